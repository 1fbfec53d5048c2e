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

public class StorageTest extends AppTestBase {
    final Application app = RuntimeEnvironment.getApplication();

    void fill() {
        AppUtil.generateKeyPair();
        AppUtil.userLogin = "ucitelka";
        AppUtil.authToken = "t0k3n";
        AppUtil.accountPrefix = "AbCd";
        AppUtil.loggedIn = true;
        AppUtil.encryptionKey = "klic";
        AppUtil.pinHash = "hash";
        AppUtil.ownNumber = "2";
        AppUtil.simSubscriptionId = 12;
        AppUtil.expiryDate = AppUtil.parseDate("2099-12-31");
        AppUtil.accountLabel = "ZŠ Vzorová";
        AppUtil.messageCounter = 7;
        AppUtil.smsKeyCounter = 3;
        AppUtil.recordSeq = 1;
        AppUtil.syncDate2 = AppUtil.parseDate("2024-09-01 08:00:00");
        AppUtil.syncCount2 = 4;
        KeyValueEntry category = new KeyValueEntry();
        category.key = "1";
        category.value = "Třídy";
        DataStore.smsRecords.add(category);
        ReportRecord group = new ReportRecord();
        group.kind = "10";
        group.lastName = "Třída 1.A";
        DataStore.groups.add(group);
        MessageRecord contact = new MessageRecord();
        contact.title = "10";
        contact.firstName = "Jana";
        contact.lastName = "Nováková";
        contact.zip = "604123456";
        DataStore.contacts.add(contact);
        ExtendedContactRecord employee = new ExtendedContactRecord();
        employee.firstName = "Tomáš";
        employee.lastName = "Procházka";
        employee.city = "739112233";
        DataStore.employees.add(employee);
        ContactRecord list = new ContactRecord();
        list.firstName = "Eva";
        list.lastName = "Dvořáková";
        list.zip = "777654321";
        DataStore.distributionLists.add(list);
        Profile profile = new Profile();
        profile.name = "Zítra odpadá výuka.";
        profile.note = "oznameni-1";
        profile.weight = 2;
        ProfileEntry entry = new ProfileEntry();
        entry.recipient = "731234567";
        entry.label = "Dobrý den, pane Svobodo";
        entry.contactName = "Petr Svoboda";
        entry.kind = 2;
        entry.attempts = 1;
        entry.sentAt = new Date(1700000000000L);
        profile.entries.add(entry);
        DataStore.profiles.add(profile);
        StoredState line = new StoredState();
        line.label = "13o{|}oznameni-1";
        line.failCount = 6;
        line.limit = 3;
        DataStore.templates.add(line);
    }

    static String snapshot() {
        StringBuilder s = new StringBuilder();
        s.append(AppUtil.userLogin).append(AppUtil.authToken).append(AppUtil.accountPrefix).append(AppUtil.loggedIn)
                .append(AppUtil.encryptionKey).append(AppUtil.pinHash).append(AppUtil.ownNumber).append(AppUtil.simSubscriptionId)
                .append(AppUtil.expiryDate).append(AppUtil.accountLabel).append(AppUtil.messageCounter).append(AppUtil.smsKeyCounter)
                .append(AppUtil.recordSeq).append(AppUtil.syncDate2).append(AppUtil.syncCount2)
                .append(AppUtil.publicKey).append(AppUtil.privateKey != null).append('|');
        for (KeyValueEntry e : DataStore.smsRecords) s.append(e.key).append(e.value).append('|');
        for (ReportRecord e : DataStore.groups) s.append(e.kind).append(e.lastName).append('|');
        for (MessageRecord e : DataStore.contacts) s.append(e.title).append(e.getDisplayName()).append(e.zip).append('|');
        for (ExtendedContactRecord e : DataStore.employees) s.append(e.getDisplayName()).append(e.city).append('|');
        for (ContactRecord e : DataStore.distributionLists) s.append(e.getDisplayName()).append(e.zip).append('|');
        for (Profile p : DataStore.profiles) {
            s.append(p.name).append(p.note).append(p.weight).append('|');
            for (ProfileEntry e : p.entries) {
                s.append(e.recipient).append(e.label).append(e.contactName).append(e.kind).append(e.attempts).append(e.sentAt).append('|');
            }
        }
        for (StoredState e : DataStore.templates) s.append(e.label).append(e.failCount).append(e.limit).append('|');
        return s.toString();
    }

    @Test
    public void everythingSavedComesBackAfterARestartWithNamesAndNumbersEncrypted() throws Exception {
        AppUtil.appContext = app;
        fill();
        String saved = snapshot();
        AppUtil.saveAllFiles();
        freshApp();
        assertNotEquals(saved, snapshot());
        AppUtil.loadAllData(app);
        assertEquals(saved, snapshot());

        for (File file : app.getFilesDir().listFiles()) {
            String raw = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
            for (String secret : new String[]{"604123456", "739112233", "777654321", "731234567", "Nováková", "Procházka", "Dvořáková", "Svobod", "Zítra"}) {
                assertFalse(file.getName() + " holds " + secret, raw.contains(new String(secret.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1)));
            }
        }
    }

    @Test
    public void aDamagedNewerFileFallsBackToItsOlderPair() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).get();
        AppUtil.currentActivity = screen;
        fill();
        AppUtil.saveAllFiles();
        String older = snapshot();
        DataStore.profiles.get(0).name = "Změna";
        AppUtil.saveAllFiles();
        assertEquals("f41.dat", AppUtil.getFileName("f4"));
        Files.write(app.getFileStreamPath("f41.dat").toPath(), new byte[0]);

        freshApp();
        AppUtil.currentActivity = screen;
        AppUtil.loadAllData(app);
        assertEquals(older, snapshot());
    }
}
