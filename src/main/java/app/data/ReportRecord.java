package app.data;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

/**
 * A recipient group (server line "1"); categoryKey is the key of the category it belongs to, "0"
 * when none. The names are encrypted in the stream.
 */
public class ReportRecord {

	 public String id;
	 public String firstName;
	 public String lastName;
	 public String categoryKey;
	 /**
	  * The constructor leaves this null; it stays null until readFrom or a caller sets it.
	  */
	 public Date createdAt;

	 public ReportRecord() {
	 id = "";
	 firstName = "";
	 lastName = "";
	 categoryKey = "";
	 }

	 /**
	  * Reads in writeTo's order; only the two names are decrypted. A failure sets
	  * AppUtil.loadFailed and leaves the later fields unchanged.
	  */
	 public void readFrom(ObjectInputStream in) {
	 try {
	 int version = (Integer) in.readObject();
	 id = (String) in.readObject();
	 firstName = AppUtil.decrypt((String) in.readObject());
	 lastName = AppUtil.decrypt((String) in.readObject());
	 categoryKey = (String) in.readObject();
	 createdAt = (Date) in.readObject();
	 } catch (Exception e) { AppUtil.loadFailed = true; }
	 }

	 /**
	  * The order and the encrypted set must stay identical to readFrom.
	  */
	 public void writeTo(ObjectOutputStream out) {
	 try {
	 final int CURRENT_VERSION = 0;
	 out.writeObject(CURRENT_VERSION);
	 out.writeObject(id);
	 out.writeObject(AppUtil.encrypt(firstName));
	 out.writeObject(AppUtil.encrypt(lastName));
	 out.writeObject(categoryKey);
	 out.writeObject(createdAt);
	 } catch (Exception e) {}
	 }

	 /** First and last name joined by a space; empty parts are left out. */
	 public String getDisplayName() {
	 return AppUtil.joinNames(firstName, lastName);
	 }
}
