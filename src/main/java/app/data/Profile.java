/*
 * Holds one stored profile with its list of ProfileEntry items and moves it to and from an object
 * stream. writeTo emits a version number, then each field in a fixed order, then the entry count
 * and each entry through ProfileEntry.writeTo. readFrom must read in exactly that order. text
 * passes through AppUtil.encrypt and AppUtil.decrypt; the other fields are written as they are.
 */
package app.data;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Stored profile holding a list of ProfileEntry items; the text is encrypted in the stream.
 */
public class Profile {

	 public String text;
	 public Date created;
	 public List<ProfileEntry> entries;
	 public int firstSmsKey;
	 public int lastSmsKey;
	 public int priority;
	 public int id;
	 public String note;
	 public boolean flagged;
	 public boolean pending;
	 public boolean hidden;
	 public boolean archived;
	 public boolean active;

	 public Profile() {
	 // created defaults to the time of construction, and readFrom overwrites it.
	 created = Calendar.getInstance().getTime();
	 entries = new ArrayList<>();
	 firstSmsKey = 0;
	 id = 0;
	 priority = 0;
	 lastSmsKey = 0;
	 note = "";
	 }

	 public void readFrom(ObjectInputStream in) {
	 // A read or cast failure stops reading and sets AppUtil.loadFailed instead of throwing.
	 // Fields read before the failure keep their new values and the rest keep their old ones.
	 try {
	 int version = (Integer) in.readObject();
	 created = (Date) in.readObject();
	 text = AppUtil.decrypt((String) in.readObject());
	 id = (Integer) in.readObject();
	 firstSmsKey = (Integer) in.readObject();
	 lastSmsKey = (Integer) in.readObject();
	 priority = (Integer) in.readObject();
	 active = (Boolean) in.readObject();
	 hidden = (Boolean) in.readObject();
	 pending = (Boolean) in.readObject();
	 // The stored pending value is read to keep the stream aligned and then dropped, so a loaded
	 // profile is never pending.
	 pending = false;
	 // Streams older than version 1 lack note and flagged, and those older than version 2 lack
	 // archived. Such fields keep their constructor values.
	 if (version >= 1) {
	 note = (String) in.readObject();
	 flagged = (Boolean) in.readObject();
	 }
	 if (version >= 2) archived = (Boolean) in.readObject();
	 int count = (Integer) in.readObject();
	 // Entries are appended to the existing list, not swapped in for it.
	 for (int i = 0; i < count; i++) {
	 ProfileEntry entry = new ProfileEntry();
	 entry.readFrom(in);
	 entries.add(entry);
	 }
	 } catch (Exception e) { AppUtil.loadFailed = true; }
	 }

	 public void writeTo(ObjectOutputStream out) {
	 try {
	 final int CURRENT_VERSION = 2;
	 out.writeObject(CURRENT_VERSION);
	 out.writeObject(created);
	 out.writeObject(AppUtil.encrypt(text));
	 out.writeObject(id);
	 out.writeObject(firstSmsKey);
	 out.writeObject(lastSmsKey);
	 out.writeObject(priority);
	 out.writeObject(active);
	 out.writeObject(hidden);
	 out.writeObject(pending);
	 out.writeObject(note);
	 out.writeObject(flagged);
	 out.writeObject(archived);
	 out.writeObject(entries.size());
	 for (ProfileEntry entry : entries) entry.writeTo(out);
	 } catch (Exception e) { throw new RuntimeException(e); }
	 }
}
