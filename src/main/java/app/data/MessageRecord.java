package app.data;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A group member (server line "2"); groupId is the ReportRecord.id it belongs to. Names and
 * phone are encrypted in the stream.
 */
public class MessageRecord {

	 public String id;
	 public String groupId;
	 public String firstName;
	 public String lastName;
	 public String street;
	 public String city;
	 public String phone;
	 public String note;

	 /**
	  * Every field starts as an empty string, never null, until readFrom fills it.
	  */
	 public MessageRecord() {
	 id = "";
	 groupId = "";
	 firstName = "";
	 lastName = "";
	 street = "";
	 city = "";
	 phone = "";
	 note = "";
	 }

	 /**
	  * Reads in writeTo's order. firstName, lastName and phone are decrypted; street, city and
	  * note are read as stored. A failure sets AppUtil.loadFailed.
	  */
	 public void readFrom(ObjectInputStream in) {
	 try {
	 int version = (Integer) in.readObject();
	 id = (String) in.readObject();
	 groupId = (String) in.readObject();
	 firstName = AppUtil.decrypt((String) in.readObject());
	 lastName = AppUtil.decrypt((String) in.readObject());
	 street = (String) in.readObject();
	 city = (String) in.readObject();
	 phone = AppUtil.decrypt((String) in.readObject());
	 note = (String) in.readObject();
	 } catch (Exception e) { AppUtil.loadFailed = true; }
	 }

	 /**
	  * The order and the encrypted set (firstName, lastName, phone) must stay identical to
	  * readFrom.
	  */
	 public void writeTo(ObjectOutputStream out) {
	 try {
	 final int CURRENT_VERSION = 0;
	 out.writeObject(CURRENT_VERSION);
	 out.writeObject(id);
	 out.writeObject(groupId);
	 out.writeObject(AppUtil.encrypt(firstName));
	 out.writeObject(AppUtil.encrypt(lastName));
	 out.writeObject(street);
	 out.writeObject(city);
	 out.writeObject(AppUtil.encrypt(phone));
	 out.writeObject(note);
	 } catch (Exception e) {}
	 }

	 /** First and last name joined by a space; empty parts are left out. */
	 public String getDisplayName() {
	 return AppUtil.joinNames(firstName, lastName);
	 }
}
