package app.data;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Date;

/**
 * One line waiting to reach the server. failCount is its request id, which "received_ok" names;
 * limit counts the answered rounds left before sendSync drops it; blocked marks it as sent in the
 * current round.
 */
public class StoredState {

	 public String label;
	 public int failCount;
	 public Date sentDate;
	 public String extra;
	 public int limit;
	 public boolean blocked;

	 public StoredState() {
	 label = "";
	 extra = "";
	 sentDate = Calendar.getInstance().getTime();
	 limit = 5;
	 }

	 public void readState(ObjectInputStream in) {
	 try {
	 int version = (Integer) in.readObject();
	 label = (String) in.readObject();
	 failCount = (Integer) in.readObject();
	 sentDate = (Date) in.readObject();
	 extra = (String) in.readObject();
	 limit = (Integer) in.readObject();
	 blocked = (Boolean) in.readObject();
	 } catch (Exception e) { AppUtil.loadFailed = true; }
	 }

	 public void writeState(ObjectOutputStream out) {
	 try {
	 final int CURRENT_VERSION = 0;
	 out.writeObject(CURRENT_VERSION);
	 out.writeObject(label);
	 out.writeObject(failCount);
	 out.writeObject(sentDate);
	 out.writeObject(extra);
	 out.writeObject(limit);
	 out.writeObject(blocked);
	 } catch (Exception e) {}
	 }
}
