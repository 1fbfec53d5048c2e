/*
 * Holds one entry of a profile, with its timestamps, status and error count, and moves it to and
 * from an object stream. writeTo emits version 4 and then every field in a fixed order that
 * readFrom mirrors. recipient, label and contactName pass through AppUtil.encrypt and
 * AppUtil.decrypt, while address and note are written as they are. getDisplayName resolves
 * recipient against the shared lists in DataStore.
 */
package app.data;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Date;

public class ProfileEntry {

	 public Date createdAt;
	 public String recipient;
	 public int smsKey;
	 public boolean enabled;
	 public Date dispatchedAt;
	 public Date deliveredAt;
	 public int status;
	 public String address;
	 public int errors;
	 public String label;
	 public Date failedAt;
	 public String note;
	 public String contactName;

	 public ProfileEntry() {
	 deliveredAt = null;
	 dispatchedAt = null;
	 failedAt = null;
	 createdAt = Calendar.getInstance().getTime();
	 status = 0;
	 errors = 0;
	 address = "";
	 recipient = "";
	 smsKey = 0;
	 label = "";
	 note = "";
	 contactName = "";
	 }

	 public void readFrom(ObjectInputStream in) {
	 try {
	 // Fields were added by version: label from 1, failedAt from 2, note from 3 and contactName
	 // from 4. Older streams leave those fields at their constructor defaults. A failure sets
	 // AppUtil.loadFailed instead of throwing.
	 int version = (Integer) in.readObject();
	 createdAt = (Date) in.readObject();
	 recipient = AppUtil.decrypt((String) in.readObject());
	 smsKey = (Integer) in.readObject();
	 enabled = (Boolean) in.readObject();
	 dispatchedAt = (Date) in.readObject();
	 deliveredAt = (Date) in.readObject();
	 status = (Integer) in.readObject();
	 address = (String) in.readObject();
	 errors = (Integer) in.readObject();
	 if (version >= 1) label = AppUtil.decrypt((String) in.readObject());
	 if (version >= 2) failedAt = (Date) in.readObject();
	 if (version >= 3) note = (String) in.readObject();
	 if (version >= 4) contactName = AppUtil.decrypt((String) in.readObject());
	 } catch (Exception e) { AppUtil.loadFailed = true; }
	 }

	 /**
	  * Five or more errors disables the entry. errors is then always zeroed, and status outside
	  * 0..1 resets to 0 and disables it, except 6, which returns with status untouched.
	  */
	 public void resetState() {
	 // Pokud ma 5 nebo vice chyb, nastav enabled false
	 if (errors >= 5) {
	 enabled = false;
	 }
	 // Vynuluj chyby
	 errors = 0;
	 // Pokud status neni 0 ani 1, vynuluj ho a vypni zaznam
	 if (status < 0 || status > 1) {
	 // Example: errors 7 and status 6 give enabled false, errors 0 and status 6. Errors 2 and
	 // status 3 give errors 0, status 0 and enabled false.
	 if (status == 6) return; // stav 6 se nemeni
	 status = 0;
	 enabled = false;
	 }
	 }

	 public String getDisplayName() {
	 // The lookup order settles ties: employees by phone, then contacts by phone, then
	 // distribution lists by zip. The first match wins, and no match or an empty recipient gives
	 // an empty string.
	 if (recipient == null || recipient.isEmpty()) return "";
	 for (ExtendedContactRecord e : DataStore.employees)
	 if (recipient.equals(e.phone)) return e.getDisplayName();
	 for (MessageRecord c : DataStore.contacts)
	 if (recipient.equals(c.phone)) return c.getDisplayName();
	 for (ContactRecord d : DataStore.distributionLists)
	 if (recipient.equals(d.zip)) return d.getDisplayName();
	 return "";
	 }

	 public void writeTo(ObjectOutputStream out) {
	 // A write failure is rethrown as an unchecked exception, unlike readFrom, which only sets a
	 // flag.
	 try {
	 final int CURRENT_VERSION = 4;
	 out.writeObject(CURRENT_VERSION);
	 out.writeObject(createdAt);
	 out.writeObject(AppUtil.encrypt(recipient));
	 out.writeObject(smsKey);
	 out.writeObject(enabled);
	 out.writeObject(dispatchedAt);
	 out.writeObject(deliveredAt);
	 out.writeObject(status);
	 out.writeObject(address);
	 out.writeObject(errors);
	 out.writeObject(AppUtil.encrypt(label));
	 out.writeObject(failedAt);
	 out.writeObject(note);
	 out.writeObject(AppUtil.encrypt(contactName));
	 } catch (Exception e) { throw new RuntimeException(e); }
	 }
}
