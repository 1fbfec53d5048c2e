package elraro.sms;

import static elraro.sms.ComposeTest.dialogRoot;
import static elraro.sms.ComposeTest.schoolData;
import static elraro.sms.ComposeTest.tap;
import static elraro.sms.ComposeTest.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.data.AppUtil;
import app.data.DataStore;
import app.data.Profile;
import app.data.ProfileEntry;

public class OverviewTest extends AppTestBase {

    static Profile message(String text, boolean pending, boolean hidden, int... statuses) {
        Profile p = new Profile();
        p.text = text;
        p.pending = pending;
        p.hidden = hidden;
        // recordSeq++ gives each message its own id.
        p.id = AppUtil.recordSeq++;
        // In these tests statuses 1 and 6 count as done and 0 as waiting. For example, 1, 0, 0
        // shows "1 z 3".
        for (int a : statuses) {
            ProfileEntry e = new ProfileEntry();
            // Numbers end in the entry's index (601111110, 601111111, …), so no two are alike.
            e.recipient = "60111111" + p.entries.size();
            e.status = a;
            p.entries.add(e);
        }
        DataStore.profiles.add(p);
        return p;
    }

    /** The overview as the compose screen's back arrow opens it, with one SIM ready. */
    static PrehledSMS overview() {
        TelephonyManager tel = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tel).setSimState(0, TelephonyManager.SIM_STATE_READY);
        // Slot 1 is absent, so only one SIM is ready.
        shadowOf(tel).setSimState(1, TelephonyManager.SIM_STATE_ABSENT);
        OdeslatSMS sms = start(OdeslatSMS.class);
        sms.findViewById(R.id.buttontopleft).performClick();
        return RecipientsTest.next(sms, PrehledSMS.class);
    }

    static boolean shown(View root, String text) {
        return !views(root, text).isEmpty();
    }

    @Test
    public void messagesArePausedResumedAndDeleted() throws Exception {
        schoolData();
        Profile sending = message("Výlet se ruší", true, false, 1, 0, 0);
        message("Zítra volno", false, true, 6, 1);
        PrehledSMS screen = overview();
        screen.refreshOnUiThread();
        View list = screen.findViewById(R.id.scrolllayout);
        for (String text : new String[]{"Výlet se ruší", "1 z 3 SMS", "ODESÍLÁ SE", "ZASTAVIT", "Zítra volno", "2 SMS", "ODESLÁNO", "ODESLANÉ ZPRÁVY:"})
            assertTrue(text, shown(list, text));
        TextView progress = screen.findViewById(R.id.textsmsprogress);
        assertEquals("Probíhá odesílání SMS... (1 z 3)", progress.getText().toString());

        tap(list, "ZASTAVIT");
        assertFalse(sending.pending);
        assertTrue(shown(list, "POZASTAVENO") && shown(list, "ODESLAT"));
        assertEquals("Odesílání pozastaveno", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, progress.getVisibility());

        tap(list, "ODESLAT");
        assertTrue(sending.pending && AppUtil.hasPendingNotice && AppUtil.sendQueueDirty);
        assertTrue(shown(list, "ODESÍLÁ SE") && shown(list, "ZASTAVIT"));
        assertEquals("Odesílání pokračuje", ShadowToast.getTextOfLatestToast());

        // Kept before deleting, because the row is hidden rather than removed.
        View row = screen.rows.get(0).rowView;
        tap(list, "SMAZAT");
        assertTrue(shown(dialogRoot(), "Výlet se ruší"));
        tap(dialogRoot(), "ANO");
        assertEquals(1, DataStore.profiles.size());
        assertEquals("Zítra volno", DataStore.profiles.get(0).text);
        assertEquals(View.GONE, row.getVisibility());
        // The separator hides once the only sending message is deleted.
        assertEquals(View.GONE, screen.separatorView.getVisibility());
        assertEquals("Zpráva smazána", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aMessageWithEveryNumberDoneShowsAsSentAndIsDeleted() {
        schoolData();
        message("Hotovo", false, false, 1, 6);
        View list = overview().findViewById(R.id.scrolllayout);
        assertTrue(shown(list, "ODESLÁNO") && shown(list, "2 SMS") && !shown(list, "POZASTAVENO"));
        tap(list, "SMAZAT");
        tap(dialogRoot(), "ANO");
        assertTrue(DataStore.profiles.isEmpty());
    }

    @Test
    public void noticesForMissingPermissionAndNewVersion() throws Exception {
        schoolData();
        AppUtil.pendingPhones[0] = "";
        AppUtil.accountLabel = "1";
        PrehledSMS denied = overview();
        // Without the SMS permission only the notice shows. The list, the buttons and the warning
        // stay hidden.
        assertEquals(View.VISIBLE, denied.findViewById(R.id.smsopravneni).getVisibility());
        assertTrue(((TextView) denied.findViewById(R.id.smsopravneni)).getText().toString().startsWith("Nemáte povolené oprávnění k užívání SMS Modulu."));
        assertEquals(View.GONE, denied.findViewById(R.id.scrolll).getVisibility());
        assertEquals(View.GONE, denied.findViewById(R.id.buttomlayout).getVisibility());
        assertEquals(View.GONE, denied.findViewById(R.id.layoutwarning).getVisibility());

        AppUtil.pendingPhones[0] = "r";
        AppUtil.accountLabel = "2";
        PrehledSMS warned = overview();
        assertEquals(View.GONE, warned.findViewById(R.id.smsopravneni).getVisibility());
        assertEquals(View.VISIBLE, warned.findViewById(R.id.layoutwarning).getVisibility());
        // Tapping the new-version warning opens the install screen.
        warned.findViewById(R.id.layoutwarning).performClick();
        assertEquals(List.of(Instalace.class), startedScreens(warned));
    }
}
