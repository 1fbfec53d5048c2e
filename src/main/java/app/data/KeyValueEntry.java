package app.data;

/**
 * One recipient category (server line "0"); AppUtil reads and writes key and value itself.
 */
public class KeyValueEntry {

	 public String key;
	 public String value;

	 /**
	  * Both fields start empty, never null, until AppUtil fills them.
	  */
	 public KeyValueEntry() {
	 key = "";
	 value = "";
	 }
}
