package app.data;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A group member (server line "2"); title is the ReportRecord.kind it belongs to and zip its
 * phone number. Names and zip are encrypted in the stream.
 */
public class MessageRecord {

	 public String kind;
	 public String title;
	 public String firstName;
	 public String lastName;
	 public String street;
	 public String city;
	 public String zip;
	 public String note;

	 public MessageRecord() {
	 kind = "";
	 title = "";
	 firstName = "";
	 lastName = "";
	 street = "";
	 city = "";
	 zip = "";
	 note = "";
	 }

	 public void readFrom(ObjectInputStream in) {
	 try {
	 int version = (Integer) in.readObject();
	 kind = (String) in.readObject();
	 title = (String) in.readObject();
	 firstName = AppUtil.decrypt((String) in.readObject());
	 lastName = AppUtil.decrypt((String) in.readObject());
	 street = (String) in.readObject();
	 city = (String) in.readObject();
	 zip = AppUtil.decrypt((String) in.readObject());
	 note = (String) in.readObject();
	 } catch (Exception e) { AppUtil.loadFailed = true; }
	 }

	 public void writeTo(ObjectOutputStream out) {
	 try {
	 final int CURRENT_VERSION = 0;
	 out.writeObject(CURRENT_VERSION);
	 out.writeObject(kind);
	 out.writeObject(title);
	 out.writeObject(AppUtil.encrypt(firstName));
	 out.writeObject(AppUtil.encrypt(lastName));
	 out.writeObject(street);
	 out.writeObject(city);
	 out.writeObject(AppUtil.encrypt(zip));
	 out.writeObject(note);
	 } catch (Exception e) {}
	 }

	 /** First and last name joined by a space; empty parts are left out. */
	 public String getDisplayName() {
	 return AppUtil.joinNames(firstName, lastName);
	 }
}
