package app.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared static lists for the whole app; ListRefresher reads them and also rewrites the categoryKey
 * field of entries in groups.
 */
public class DataStore {
	 public static List<ReportRecord> groups = new ArrayList<>();
	 public static List<MessageRecord> contacts = new ArrayList<>();
	 public static List<KeyValueEntry> categories = new ArrayList<>();
	 public static List<ExtendedContactRecord> employees = new ArrayList<>();
	 public static List<ContactRecord> distributionLists = new ArrayList<>();
	 public static List<Profile> profiles = new ArrayList<>();
	 public static List<StoredState> serverQueue = new ArrayList<>();
}
