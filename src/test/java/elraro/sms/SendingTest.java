package elraro.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.time.Duration;
import java.util.Calendar;

import app.data.AppUtil;
import app.data.DataStore;
import app.data.Profile;
import app.data.ProfileEntry;

/**
 * Runs pending messages through the service with a shadowed SmsManager and checks the results
 * reach the detail screen, the notification and storage.
 */
public class SendingTest extends AppTestBase {
    final Application app = RuntimeEnvironment.getApplication();
    Profile message;
    DetailSMS detail;

    /** SEND_SMS and READ_PHONE_STATE granted, SIMs in both slots, the second one chosen for sending. */
    static void phoneWithTwoSims() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(12).setSimSlotIndex(1).buildSubscriptionInfo());
        AppUtil.ownNumber = "2";
        AppUtil.simSubscriptionId = 12;
    }

    /** A pending message to two numbers (the first with its own text) in DetailSMS, the service running. */
    void pendingMessage(String firstText) {
        phoneWithTwoSims();
        message = new Profile();
        message.text = "Zítra odpadá výuka.";
        for (String number : new String[]{"604123456", "731234567"}) {
            ProfileEntry entry = new ProfileEntry();
            entry.smsKey = message.entries.size();
            entry.recipient = number;
            message.entries.add(entry);
        }
        // The first recipient's label is sent instead of the message text, as the first test
        // shows.
        message.entries.get(0).label = firstText;
        message.lastSmsKey = 1;
        message.pending = true;
        DataStore.profiles.add(message);
        AppUtil.hasPendingNotice = true;
        AppUtil.dataLoaded = true;
        detail = start(DetailSMS.class, new Intent().putExtra("MultiID", "0"));
        // The service is created only after the message is pending.
        Robolectric.buildService(ElraRo.class).create();
    }

    /** Lets n seconds pass for the service's timer and for the app's wall-clock deadlines. */
    static void later(int seconds) {
        // The app's deadlines are wall-clock Calendars that the looper clock does not move, so
        // each second also moves them back by one.
        for (int i = 0; i < seconds; i++) {
            AppUtil.nextSendTime = earlier(AppUtil.nextSendTime);
            AppUtil.nextSyncTime = earlier(AppUtil.nextSyncTime);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /**
     * Works on a copy, so the Calendar passed in is left as it was.
     */
    static Calendar earlier(Calendar time) {
        Calendar copy = (Calendar) time.clone();
        copy.add(Calendar.SECOND, -1);
        return copy;
    }

    static TextMultipartParams lastSms() {
        return shadowOf(SmsManager.getSmsManagerForSubscriptionId(12)).getLastSentMultipartTextMessageParams();
    }

    /**
     * Fires the first sent or delivery intent with a result code, then idles so the receivers run.
     */
    void result(java.util.List<android.app.PendingIntent> intents, int code) throws Exception {
        intents.get(0).send(app, code, null);
        ShadowLooper.idleMainLooper();
    }

    String status(int row) {
        return detail.rowHolders.get(row).statusText.getText().toString();
    }

    @Test
    public void smsLeaveOneByOneAndTheirResultsReachTheDetail() throws Exception {
        pendingMessage("Dobrý den, paní Nováková");
        later(1);
        TextMultipartParams first = lastSms();
        assertEquals("604123456", first.getDestinationAddress());
        assertEquals("Dobrý den, paní Nováková", String.join("", first.getParts()));
        assertEquals("Odesílá se", status(0));

        result(first.getSentIntents(), Activity.RESULT_OK);
        assertEquals("Odesláno", status(0));
        result(first.getDeliveryIntents(), Activity.RESULT_OK);
        assertEquals("Doručeno", status(0));
        // No second SMS within 3 seconds of the first, but it has left by 6.
        later(3);
        assertSame(first, lastSms());

        later(3);
        TextMultipartParams second = lastSms();
        assertEquals("731234567", second.getDestinationAddress());
        assertEquals("Zítra odpadá výuka.", String.join("", second.getParts()));
        result(second.getSentIntents(), Activity.RESULT_OK);
        assertEquals("Odesláno", status(1));
        assertEquals("Odesláno 2 z 2 SMS", ((TextView) detail.findViewById(R.id.textsmsprogress)).getText().toString());
        // Ten seconds after the last result the message is no longer pending and nothing was sent
        // again.
        later(10);
        assertFalse(message.pending);
        assertFalse(AppUtil.hasPendingNotice);
        assertSame(second, lastSms());

        AppUtil.saveAllFiles();
        // After a save and restart, the overview lists the message as sent, and deleting it with
        // confirmation empties the profiles.
        freshApp();
        AppUtil.loadAllData(app);
        ComposeTest.schoolData();
        View list = OverviewTest.overview().findViewById(R.id.scrolllayout);
        View sent = (View) ComposeTest.views(list, "ODESLANÉ ZPRÁVY:").get(0).getParent();
        assertTrue(OverviewTest.shown(sent, "ODESLÁNO") && OverviewTest.shown(sent, "2 SMS"));
        ComposeTest.tap(sent, "SMAZAT");
        ComposeTest.tap(ComposeTest.dialogRoot(), "ANO");
        assertTrue(DataStore.profiles.isEmpty());
    }

    @Test
    public void fiveFailuresInARowPauseTheSend() throws Exception {
        pendingMessage("");
        later(1);
        // Each failure retries the same number about 6 seconds later, and the second number is
        // never reached.
        for (int attempt = 1; attempt <= 5; attempt++) {
            assertEquals("604123456", lastSms().getDestinationAddress());
            result(lastSms().getSentIntents(), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
            later(6);
        }
        assertEquals("Neodesláno", status(0));
        assertEquals("604123456", lastSms().getDestinationAddress());
        assertFalse(message.pending);
        // SMS failures do not count as sync failures.
        assertEquals(0, AppUtil.syncFailures);
        TextView text = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(text.getText().toString().startsWith("Odesílání bylo pozastaveno"));
    }

    @Test
    public void theNotificationsActionStopsTheSend() throws Exception {
        pendingMessage("");
        later(1);
        Intent started = shadowOf(app).getNextStartedService();
        // Skips other started services until MyService turns up.
        while (started != null && !started.getComponent().getClassName().equals(MyService.class.getName())) {
            started = shadowOf(app).getNextStartedService();
        }
        assertNotNull(started);
        Robolectric.buildService(MyService.class, started).create().startCommand(0, 1);
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(MyService.NOTIFICATION_ID);
        // Before any result the notification counts 0 of 2.
        assertEquals("Odesláno 0 z 2 SMS", shown.extras.getString(Notification.EXTRA_TEXT));

        // The notification's first action stops the send, and nothing more leaves in the next 10
        // seconds.
        shown.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertFalse(message.pending);
        later(10);
        assertEquals("604123456", lastSms().getDestinationAddress());
    }
}
