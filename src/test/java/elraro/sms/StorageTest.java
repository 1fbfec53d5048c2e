package elraro.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import app.data.AppUtil;
import app.data.ContactRecord;
import app.data.DataStore;
import app.data.ExtendedContactRecord;
import app.data.KeyValueEntry;
import app.data.MessageRecord;
import app.data.Profile;
import app.data.ProfileEntry;
import app.data.ReportRecord;
import app.data.StoredState;

/**
 * Saves every store to the files directory, reloads it after a restart, and checks fallback when a
 * newer file is damaged.
 */
public class StorageTest extends AppTestBase {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Fills every store and the login, key, PIN and date statics with one value each.
     */
    void fill() {
        AppUtil.generateKeyPair();
        AppUtil.userLogin = "ucitelka";
        AppUtil.authToken = "t0k3n";
        AppUtil.loggedIn = true;
        AppUtil.encryptionKey = "klic";
        AppUtil.pinHash = "hash";
        AppUtil.simSubscriptionId = 12;
        AppUtil.expiryDate = AppUtil.parseDate("2099-12-31");
        AppUtil.smsKeyCounter = 3;
        AppUtil.syncDate2 = AppUtil.parseDate("2024-09-01 08:00:00");
        KeyValueEntry category = new KeyValueEntry();
        category.value = "Třídy";
        DataStore.categories.add(category);
        ReportRecord group = new ReportRecord();
        group.lastName = "Třída 1.A";
        DataStore.groups.add(group);
        MessageRecord contact = new MessageRecord();
        contact.lastName = "Nováková";
        contact.phone = "604123456";
        DataStore.contacts.add(contact);
        ExtendedContactRecord employee = new ExtendedContactRecord();
        employee.lastName = "Procházka";
        employee.phone = "739112233";
        DataStore.employees.add(employee);
        ContactRecord list = new ContactRecord();
        list.lastName = "Dvořáková";
        list.zip = "777654321";
        DataStore.distributionLists.add(list);
        Profile profile = new Profile();
        profile.text = "Zítra odpadá výuka.";
        profile.lastSmsKey = 2;
        profile.hidden = profile.flagged = true;
        ProfileEntry entry = new ProfileEntry();
        entry.recipient = "731234567";
        entry.label = "Dobrý den, pane Svobodo";
        entry.status = 1;
        entry.deliveredAt = new Date(1700000000000L);
        profile.entries.add(entry);
        DataStore.profiles.add(profile);
        StoredState line = new StoredState();
        line.line = "13o{|}oznameni-1";
        line.roundsLeft = 3;
        DataStore.serverQueue.add(line);
    }

    /**
     * Flattens everything that is saved into one string. The private key counts only as present,
     * since its text is not compared.
     */
    static String snapshot() {
        StringBuilder s = new StringBuilder();
        s.append(AppUtil.userLogin).append(AppUtil.authToken).append(AppUtil.loggedIn).append(AppUtil.encryptionKey)
                .append(AppUtil.pinHash).append(AppUtil.simSubscriptionId).append(AppUtil.expiryDate).append(AppUtil.smsKeyCounter)
                .append(AppUtil.syncDate2).append(AppUtil.publicKey).append(AppUtil.privateKey != null).append('|');
        for (KeyValueEntry e : DataStore.categories) s.append(e.value).append('|');
        for (ReportRecord e : DataStore.groups) s.append(e.lastName).append('|');
        for (MessageRecord e : DataStore.contacts) s.append(e.lastName).append(e.phone).append('|');
        for (ExtendedContactRecord e : DataStore.employees) s.append(e.lastName).append(e.phone).append('|');
        for (ContactRecord e : DataStore.distributionLists) s.append(e.lastName).append(e.zip).append('|');
        for (Profile p : DataStore.profiles) {
            s.append(p.text).append(p.lastSmsKey).append(p.hidden).append(p.flagged).append('|');
            for (ProfileEntry e : p.entries) s.append(e.recipient).append(e.label).append(e.status).append(e.deliveredAt).append('|');
        }
        for (StoredState e : DataStore.serverQueue) s.append(e.line).append(e.roundsLeft).append('|');
        return s.toString();
    }

    @Test
    public void everythingSavedComesBackAfterARestartWithNamesAndNumbersEncrypted() throws Exception {
        AppUtil.appContext = app;
        fill();
        String saved = snapshot();
        AppUtil.saveAllFiles();
        freshApp();
        // freshApp must clear the state, or the equality after loading would prove nothing.
        assertNotEquals(saved, snapshot());
        AppUtil.loadAllData(app);
        assertEquals(saved, snapshot());

        for (File file : app.getFilesDir().listFiles()) {
            // Each file is read as ISO-8859-1 and searched for the UTF-8 bytes of each name and
            // number, so non-ASCII letters match byte for byte. None may appear as plain bytes.
            String raw = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
            for (String secret : new String[]{"604123456", "739112233", "777654321", "731234567", "Nováková", "Procházka", "Dvořáková", "Svobodo", "Zítra"}) {
                assertFalse(file.getName() + " holds " + secret, raw.contains(new String(secret.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1)));
            }
        }
    }

    Activity screen;

    /** Saves everything twice, the message renamed the second time; returns what the first save held. */
    String saveTwice() {
        // The activity is never set up, and which one is current decides which save gets loaded.
        screen = Robolectric.buildActivity(Activity.class).get();
        AppUtil.currentActivity = screen;
        fill();
        AppUtil.saveAllFiles();
        String older = snapshot();
        // The second save writes the other file of each pair; after it, getFileName gives f41.dat
        // as the newer f4 file.
        DataStore.profiles.get(0).text = "Změna";
        AppUtil.saveAllFiles();
        return older;
    }

    /** Cuts the end off each file, keeping its time, so it stays the newer or the older of its pair. */
    void damage(String... names) throws Exception {
        for (String name : names) {
            File file = app.getFileStreamPath(name);
            long saved = file.lastModified();
            // Cuts 20 bytes and restores the time, so the newer-or-older order is unchanged and
            // only the damage forces a fallback.
            Files.write(file.toPath(), Arrays.copyOf(Files.readAllBytes(file.toPath()), (int) file.length() - 20));
            file.setLastModified(saved);
        }
    }

    /** A restart that loads the data with the given screen open, or with none. */
    void restartWith(Activity open) throws Exception {
        freshApp();
        AppUtil.currentActivity = open;
        AppUtil.appContext = app;
        AppUtil.loadAllData(app);
    }

    @Test
    public void aDamagedNewerFileFallsBackToItsOlderPair() throws Exception {
        // A damaged newer f4 brings back the whole first save, not just that one file.
        String older = saveTwice();
        assertEquals("f41.dat", AppUtil.getFileName("f4"));
        damage("f41.dat");
        restartWith(screen);
        assertEquals(older, snapshot());
    }

    @Test
    public void aBackupSetDamagedPartwayLeavesNoRecordTwice() throws Exception {
        String older = saveTwice();
        // Damage in two files of different pairs still brings back exactly the first save, with no
        // record loaded twice.
        damage("f41.dat", "f20.dat");
        restartWith(screen);
        assertEquals(older, snapshot());
    }

    @Test
    public void withNoScreenOpenTheNewerSetIsLoaded() throws Exception {
        saveTwice();
        String newer = snapshot();
        // With no screen open, the undamaged newer save is loaded.
        restartWith(null);
        assertEquals(newer, snapshot());
    }
}
