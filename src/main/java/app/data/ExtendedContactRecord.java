package app.data;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * An employee (server line "4"). Names and phone are encrypted in the stream.
 */
public class ExtendedContactRecord {

	 public String id;
	 public String firstName;
	 public String middleName;
	 public String lastName;
	 public String street;
	 public String phone;
	 public String zip;
	 public String note;

	 /**
	  * Every field starts as an empty string, never null, until readFrom fills it.
	  */
	 public ExtendedContactRecord() {
	 id = "";
	 firstName = "";
	 middleName = "";
	 lastName = "";
	 street = "";
	 phone = "";
	 zip = "";
	 note = "";
	 }

	 /**
	  * Reads in writeTo's order. Only names and phone are decrypted; unlike ContactRecord, zip is
	  * read as stored. A failure sets AppUtil.loadFailed and leaves later fields unchanged.
	  */
	 public void readFrom(ObjectInputStream in) {
	 try {
	 int version = (Integer) in.readObject();
	 id = (String) in.readObject();
	 firstName = AppUtil.decrypt((String) in.readObject());
	 middleName = AppUtil.decrypt((String) in.readObject());
	 lastName = AppUtil.decrypt((String) in.readObject());
	 street = (String) in.readObject();
	 phone = AppUtil.decrypt((String) in.readObject());
	 zip = (String) in.readObject();
	 note = (String) in.readObject();
	 } catch (Exception e) { AppUtil.loadFailed = true; }
	 }

	 /**
	  * The order and the encrypted set (names, phone) must stay identical to readFrom.
	  */
	 public void writeTo(ObjectOutputStream out) {
	 try {
	 final int CURRENT_VERSION = 0;
	 out.writeObject(CURRENT_VERSION);
	 out.writeObject(id);
	 out.writeObject(AppUtil.encrypt(firstName));
	 out.writeObject(AppUtil.encrypt(middleName));
	 out.writeObject(AppUtil.encrypt(lastName));
	 out.writeObject(street);
	 out.writeObject(AppUtil.encrypt(phone));
	 out.writeObject(zip);
	 out.writeObject(note);
	 } catch (Exception e) {}
	 }

	 /** First, middle and last name joined by single spaces; empty parts are left out. */
	 public String getDisplayName() {
	 return AppUtil.joinNames(firstName, middleName, lastName);
	 }
}
