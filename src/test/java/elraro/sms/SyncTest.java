package elraro.sms;

import static elraro.sms.ComposeTest.dialogRoot;
import static elraro.sms.ComposeTest.tap;
import static elraro.sms.ComposeTest.views;
import static elraro.sms.SendingTest.later;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.data.AppUtil;
import app.data.DataStore;
import app.data.Profile;

public class SyncTest extends AppTestBase {
    static final List<String> DATA = List.of("login ucitelka activated",
            "0{|}1{|}Třídy",
            "1{|}10{|}1.A{|}Třída 1.A{|}1{|}2024-09-01",
            "2{|}100{|}10{|}Jana{|}Nováková{|}Dlouhá 12{|}Praha{|}604123456{|}matka",
            "4{|}501{|}Tomáš{|}{|}Procházka{|}Letní 9{|}739112233{|}60200{|}",
            "v{|}ZŠ Vzorová{|}0{|}2099-12-31{|}500");
    static final String PUSHED = "13{|}oznameni-1{|}Dobrý den, [oslovení], zítra odpadá výuka.{|}604123456[*]paní Nováková";
    static void logIn() {
        MainActivity main = start(MainActivity.class);
        ((EditText) main.findViewById(R.id.editText)).setText("ucitelka");
        main.findViewById(R.id.button).performClick();
        ShadowLooper.idleMainLooper();
        AppUtil.loggedIn = true;
    }


    @Test
    public void syncFillsTheListsAcknowledgesTheQueueAndAPushedMessageIsSent() throws Exception {
        List<String> withPush = new ArrayList<>(DATA);
        withPush.add(PUSHED);
        startServer(withPush.toArray(new String[0]));
        logIn();
        SendingTest.phoneWithTwoSims();
        AppUtil.queueServerLine("13o{|}oznameni-0", 77, "SMS");
        start(PlatnostAplikace.class);
        Robolectric.buildService(ElraRo.class).create();
        later(2);

        assertEquals("Třídy", DataStore.categories.get(0).value);
        assertEquals("Třída 1.A", DataStore.groups.get(0).lastName);
        assertEquals("604123456", DataStore.contacts.get(0).phone);
        assertEquals("739112233", DataStore.employees.get(0).phone);
        assertEquals(List.of("13o{|}oznameni-0"), server.received);
        assertEquals(1, DataStore.serverQueue.size());
        assertEquals("13o{|}oznameni-1", DataStore.serverQueue.get(0).line);
        Profile pushed = DataStore.profiles.get(0);
        assertEquals("Dobrý den, paní Nováková, zítra odpadá výuka.", pushed.entries.get(0).label);
        assertFalse(pushed.pending);
        assertTrue(pushed.flagged);

        tap(dialogRoot(), "ODESLAT");
        assertTrue(pushed.pending);
        later(8);
        assertEquals(List.of("13o{|}oznameni-0", "13o{|}oznameni-1"), server.received);
        assertTrue(DataStore.serverQueue.isEmpty());
        TextMultipartParams sms = SendingTest.lastSms();
        assertEquals("604123456", sms.getDestinationAddress());
        assertEquals("Dobrý den, paní Nováková, zítra odpadá výuka.", String.join("", sms.getParts()));
    }

    @Test
    public void aSyncWithNoScreenOpenTakesAPushedMessageAsASuccess() throws Exception {
        startServer(DATA.toArray(new String[0]));
        logIn();
        Files.writeString(data, PUSHED + "\n", StandardOpenOption.APPEND);
        AppUtil.currentActivity = null;
        Robolectric.buildService(ElraRo.class).create();
        assertEquals(0, ElraRo.failedSyncCount);
        assertFalse(DataStore.profiles.get(0).flagged);
    }

    @Test
    public void manualRefreshWaitsAMinuteAndFiveFailedSyncsAlert() throws Exception {
        startServer(DATA.toArray(new String[0]));
        logIn();
        AppUtil.nextSyncTime = Calendar.getInstance();
        AppUtil.nextSyncTime.add(Calendar.HOUR, 1);
        DetailSMS detail = start(DetailSMS.class, new Intent().putExtra("MultiID", "0"));
        Robolectric.buildService(ElraRo.class).create();
        later(2);
        assertTrue(DataStore.groups.isEmpty());

        View reload = detail.findViewById(R.id.buttontopright);
        reload.performClick();
        assertFalse(reload.isEnabled());
        later(1);
        assertEquals(1, DataStore.groups.size());
        assertTrue(reload.isEnabled());
        assertTrue(startedScreens(detail).contains(PlatnostAplikace.class));
        reload.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Dotaz je možné opakovat za "));

        server.stop();
        server = null;
        for (int i = 0; i < 300 && ElraRo.failedSyncCount < 4; i++) later(1);
        assertEquals(4, ElraRo.failedSyncCount);
        assertNull(ShadowDialog.getLatestDialog());
        later(61);
        assertFalse(views(dialogRoot(), "Chyba spojení").isEmpty());
        assertEquals(0, ElraRo.failedSyncCount);
    }
}
