package app.data;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Date;

/**
 * One line waiting to reach the server. requestId is its id, which "received_ok" names;
 * roundsLeft counts the answered rounds left before sendSync drops it; inFlight marks it as sent
 * in the current round.
 */
public class StoredState {

	 public String line;
	 public int requestId;
	 public Date queuedAt;
	 public String module;
	 public int roundsLeft;
	 public boolean inFlight;

	 public StoredState() {
	 line = "";
	 module = "";
	 // Defaults to the creation time; readState replaces it with the stored time.
	 queuedAt = Calendar.getInstance().getTime();
	 // A new line survives five answered rounds without acknowledgement.
	 roundsLeft = 5;
	 }

	 /**
	  * Reads in writeState's order. A failure sets AppUtil.loadFailed and leaves the fields not
	  * yet read unchanged.
	  */
	 public void readState(ObjectInputStream in) {
	 try {
	 int version = (Integer) in.readObject();
	 line = (String) in.readObject();
	 requestId = (Integer) in.readObject();
	 queuedAt = (Date) in.readObject();
	 module = (String) in.readObject();
	 roundsLeft = (Integer) in.readObject();
	 inFlight = (Boolean) in.readObject();
	 } catch (Exception e) { AppUtil.loadFailed = true; }
	 }

	 public void writeState(ObjectOutputStream out) {
	 try {
	 final int CURRENT_VERSION = 0;
	 out.writeObject(CURRENT_VERSION);
	 out.writeObject(line);
	 out.writeObject(requestId);
	 out.writeObject(queuedAt);
	 out.writeObject(module);
	 out.writeObject(roundsLeft);
	 out.writeObject(inFlight);
	 } catch (Exception e) {}
	 }
}
