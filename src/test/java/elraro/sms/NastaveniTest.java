package elraro.sms;

import static elraro.sms.PinTest.behindLicence;
import static elraro.sms.PinTest.dialogMessage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import app.data.AppUtil;

public class NastaveniTest extends AppTestBase {
    final Application app = RuntimeEnvironment.getApplication();

    static SubscriptionInfo sim(int slot, int id) {
        // Only the id and the slot are used. The id is what gets stored, and slot 1 is labelled
        // "Sim 2".
        return SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(slot).buildSubscriptionInfo();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void fontStepAndOptionSwitchesAreStored() {
        behindLicence("1357");
        AppUtil.fontStep = 2;
        AppUtil.optionB = false;
        AppUtil.initialized = true;
        AppUtil.alertOnSend = true;
        Nastaveni settings = start(Nastaveni.class);
        SeekBar bar = settings.findViewById(R.id.seekBar3);
        TextView label = settings.findViewById(R.id.textView16);
        assertEquals(2, bar.getProgress());
        float size = label.getTextSize();
        // Each change is stored at once. A higher step gives the sample label larger text, and 0
        // is accepted.
        bar.setProgress(4);
        assertEquals(4, AppUtil.fontStep);
        assertTrue(label.getTextSize() > size);
        bar.setProgress(0);
        assertEquals(0, AppUtil.fontStep);

        assertFalse(((Switch) settings.findViewById(R.id.switchpin3)).isChecked());
        // Each tap flips one stored option. Together they also ask for a save.
        settings.findViewById(R.id.layoutpin1).performClick();
        settings.findViewById(R.id.layoutpin2).performClick();
        settings.findViewById(R.id.layoutpin3).performClick();
        settings.findViewById(R.id.textView21).performClick();
        assertFalse(AppUtil.optionA);
        assertFalse(AppUtil.selectWholeGroup);
        assertTrue(AppUtil.optionB);
        assertFalse(AppUtil.alertOnSend);
        assertTrue(AppUtil.saveRequested);
    }

    @Test
    public void withTwoSimsTheChoiceIsAskedForAndSim2IsStored() {
        behindLicence("1357");
        AppUtil.pendingPhones[0] = "w";
        // With the permission and two active subscriptions, the screen asks for a SIM as soon as
        // it opens.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(sim(0, 11), sim(1, 12));
        Nastaveni settings = start(Nastaveni.class);
        assertEquals("Je potřeba zvolit, kterou SIM chcete pro aplikaci využívat.", dialogMessage());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layoutnastavenisim).getVisibility());

        settings.findViewById(R.id.layoutnastavenisim).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog choice = latestDialog();
        ListView list = choice.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Sim 2", list.getAdapter().getItem(1));
        // Position 1 is the second SIM. Its subscription id 12 is stored and the own number
        // becomes "2".
        list.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(12, AppUtil.simSubscriptionId);
        assertEquals("2", AppUtil.ownNumber);
        assertFalse(choice.isShowing());

        // A new screen reads the stored choice back as index 1 and the "Sim 2" label.
        Nastaveni again = start(Nastaveni.class);
        assertEquals("Sim 2", ((TextView) again.findViewById(R.id.spinner)).getText().toString());
        assertEquals(1, again.selectedSim);
    }

    @Test
    public void withoutPhoneStatePermissionTheDialogsAskForItAndLeadToTheAppSettings() {
        behindLicence("1357");
        AppUtil.pendingPhones[0] = "r";
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // Two ready SIMs without READ_PHONE_STATE: the screen cannot list subscriptions, so it
        // asks for the permission.
        shadowOf(telephony).setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimState(1, TelephonyManager.SIM_STATE_READY);
        Nastaveni settings = start(Nastaveni.class);
        assertEquals("Pro zjištění zda máte více SIM je potřeba povolit potřebné oprávnění", dialogMessage());
        // Cancelling does not stop the row from asking again.
        latestDialog().cancel();
        settings.findViewById(R.id.layoutnastavenisim).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Pro zjištění zda máte více SIM je potřeba povolit potřebné oprávnění", dialogMessage());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE},
                shadowOf(settings).getLastRequestedPermission().requestedPermissions);

        // The permission is still not granted after the request, so this ask leads to the system
        // settings instead.
        settings.findViewById(R.id.layoutnastavenisim).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(dialogMessage().contains("Přejít do Nastavení"));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        // The settings intent targets this app's own package.
        assertEquals("package:elraro.sms", next.getDataString());
    }
}
