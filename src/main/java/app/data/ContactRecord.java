package app.data;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A distribution-list contact (server line "3"). Callers match a phone number against both city
 * and zip, so names, city and zip are encrypted in the stream.
 */
public class ContactRecord {

	 public String title;
	 public String subtitle;
	 public String firstName;
	 public String middleName;
	 public String lastName;
	 public String street;
	 public String city;
	 public String zip;

	 /**
	  * Every field starts as an empty string, never null, until readFrom fills it.
	  */
	 public ContactRecord() {
	 title = "";
	 subtitle = "";
	 firstName = "";
	 middleName = "";
	 lastName = "";
	 street = "";
	 city = "";
	 zip = "";
	 }

	 /**
	  * Reads in exactly the order writeTo writes. Names, city and zip pass through
	  * AppUtil.decrypt. Any failure sets AppUtil.loadFailed; fields read before it keep their new
	  * values and the rest keep their old ones.
	  */
	 public void readFrom(ObjectInputStream in) {
	 try {
	 int version = (Integer) in.readObject();
	 title = (String) in.readObject();
	 subtitle = (String) in.readObject();
	 firstName = AppUtil.decrypt((String) in.readObject());
	 middleName = AppUtil.decrypt((String) in.readObject());
	 lastName = AppUtil.decrypt((String) in.readObject());
	 street = (String) in.readObject();
	 city = AppUtil.decrypt((String) in.readObject());
	 zip = AppUtil.decrypt((String) in.readObject());
	 } catch (Exception e) { AppUtil.loadFailed = true; }
	 }

	 /**
	  * The field order and the choice of encrypted fields must match readFrom, or every later
	  * value in the stream is misread.
	  */
	 public void writeTo(ObjectOutputStream out) {
	 try {
	 final int CURRENT_VERSION = 0;
	 out.writeObject(CURRENT_VERSION);
	 out.writeObject(title);
	 out.writeObject(subtitle);
	 out.writeObject(AppUtil.encrypt(firstName));
	 out.writeObject(AppUtil.encrypt(middleName));
	 out.writeObject(AppUtil.encrypt(lastName));
	 out.writeObject(street);
	 out.writeObject(AppUtil.encrypt(city));
	 out.writeObject(AppUtil.encrypt(zip));
	 } catch (Exception e) {}
	 }

	 /** First, middle and last name joined by single spaces; empty parts are left out. */
	 public String getDisplayName() {
	 return AppUtil.joinNames(firstName, middleName, lastName);
	 }
}
