package elraro.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import app.data.AppUtil;
import app.data.FingerprintAuthCallback;

/**
 * Drives the PIN screens under Robolectric and checks the toasts, prompts and AppUtil statics they
 * leave behind.
 */
public class PinTest extends AppTestBase {
    static final String WEAK = "Zadaný pin není dostatečně bezpečný, prosíme zadejte jiný";
    static final String NOT_FOUR = "Zadaný pin musí obsahovat 4 číslice";

    /**
     * Sets the static state the PIN screens read: data loaded, logged in, a token, no expiry date,
     * and the given PIN.
     */
    static void behindLicence(String pin) {
        AppUtil.dataLoaded = true;
        AppUtil.loggedIn = true;
        AppUtil.authToken = "x";
        AppUtil.expiryDate = null;
        // The PIN goes in as plain digits, and the asserts below expect pinHash to equal the
        // digits typed.
        AppUtil.pinHash = pin;
    }

    /** Types the PIN, taps the screen's button and returns the toast it left (null if none). */
    static String enter(Activity screen, String pin) {
        // Resetting keeps a toast from an earlier entry from being returned as this entry's
        // result.
        ShadowToast.reset();
        ((EditText) screen.findViewById(R.id.editText)).setText(pin);
        screen.findViewById(R.id.imageButton).performClick();
        // Runs the work the click posted, so any toast it raises exists before it is read.
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Returns the instruction text, which switches between first entry and confirmation.
     */
    static String prompt(Activity screen) {
        return ((TextView) screen.findViewById(R.id.textView)).getText().toString();
    }

    static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void changingThePinFromSettingsEndsInTheChangedAlert() throws Exception {
        behindLicence("1357");
        Nastaveni settings = start(Nastaveni.class);
        settings.findViewById(R.id.buttonzamek).performClick();
        PinZmena change = start(PinZmena.class, shadowOf(settings).getNextStartedActivity());
        // A null toast means the first entry was accepted and the screen now asks for the
        // confirmation.
        assertNull(enter(change, "2468"));
        assertEquals("Prosíme potvrďte znovu zadaný pin", prompt(change));
        assertNull(enter(change, "2468"));
        // The new PIN is stored only once the confirmation matches.
        assertEquals("2468", AppUtil.pinHash);

        // The settings screen PinZmena reopens is what shows the changed alert.
        start(Nastaveni.class, shadowOf(change).getNextStartedActivity());
        assertEquals("Pin pro odemknutí aplikace úspěšně změněn.", dialogMessage());
        assertFalse(AppUtil.reloadPending);
    }

    @Test
    public void weakAndMalformedPinsAreRefusedAndAMismatchStartsOver() throws Exception {
        behindLicence("");
        PinZmena first = start(PinZmena.class);
        first.findViewById(R.id.buttontopleft).performClick();
        // Refused as weak: four equal digits, runs up or down by one, and three equal digits in
        // any position.
        for (String weak : new String[]{"0000", "2345", "9876", "7771", "7717", "7177", "1777"}) {
            assertEquals(weak, WEAK, enter(first, weak));
        }
        // Empty, short and non-digit input get the length message, never the weak one.
        for (String malformed : new String[]{"", "123", "12a4"}) {
            assertEquals(malformed, NOT_FOUR, enter(first, malformed));
        }
        assertNull(enter(first, "1357"));
        // A mismatched confirmation is refused, stores nothing and goes back to the first prompt.
        assertEquals("Zadané piny se neshodují", enter(first, "1358"));
        assertEquals("Prosíme zadejte čtyřmístný číselný pin pro zabezpečení aplikace", prompt(first));
        assertEquals("", AppUtil.pinHash);

        // After a mismatch a full new pair is needed before anything is stored.
        assertNull(enter(first, "1358"));
        assertNull(enter(first, "1358"));
        assertEquals("1358", AppUtil.pinHash);
        assertEquals(List.of(PrehledSMS.class), startedScreens(first));
    }

    @Test
    public void wrongPinsCountDownFiveBlockAndTheRightOneOpensTheOverview() throws Exception {
        behindLicence("1357");
        Pin pin = start(Pin.class);
        // An empty entry has its own message and uses no attempt: the first wrong PIN still leaves
        // 4.
        assertEquals("Není zadán PIN ", enter(pin, ""));
        // Five attempts in all, so wrong entries count 4, 3, 2.
        for (int left = 4; left >= 2; left--) {
            assertEquals("Nesprávně zadaný PIN, zbývá pokusů: " + left, enter(pin, "2468"));
        }
        // The count outlives the screen: a reopened Pin reports 1 left on the next wrong entry.
        Pin reopened = start(Pin.class);
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.editText).getVisibility());
        assertEquals("Nesprávně zadaný PIN, zbývá pokusů: 1", enter(reopened, "2468"));
        // The right PIN with one attempt left clears errorCounter and opens the overview.
        enter(reopened, "1357");
        assertEquals(0, AppUtil.errorCounter);
        assertEquals(List.of(PrehledSMS.class), startedScreens(reopened));

        Pin blocked = start(Pin.class);
        // Five wrong entries in a row hide the input and show the block dialog; a later start
        // keeps the button hidden.
        for (int i = 0; i < 5; i++) enter(blocked, "2468");
        assertEquals(View.INVISIBLE, blocked.findViewById(R.id.editText).getVisibility());
        assertTrue(dialogMessage().startsWith("Byl dosažen maximální počet"));
        Pin later = start(Pin.class);
        assertEquals(View.INVISIBLE, later.findViewById(R.id.imageButton).getVisibility());
    }

    @Test
    public void leavingTheAppLocksItOnlyAfterTheTimeout() throws Exception {
        behindLicence("1357");
        ActivityController<Nastaveni> settings = Robolectric.buildActivity(Nastaveni.class).setup();
        // An immediate pause and resume does not lock.
        settings.pause().resume();
        assertTrue(startedScreens(settings.get()).isEmpty());

        settings.pause();
        // Moving the deadline 6 seconds back puts it in the past, so the resume starts Pin.
        AppUtil.pinTimeout.add(Calendar.SECOND, -6);
        settings.resume();
        Pin pin = start(Pin.class, shadowOf(settings.get()).getNextStartedActivity());
        assertTrue(AppUtil.pinScreenPending);
        enter(pin, "1357");
        // Unlocking after a timeout finishes Pin and returns to the screen below, without opening
        // the overview.
        assertTrue(pin.isFinishing());
        assertFalse(AppUtil.pinScreenPending);
        assertTrue(startedScreens(pin).isEmpty());
        assertEquals(settings.get(), AppUtil.currentActivity);
    }

    @Test
    public void aRecognisedFingerUnlocks() throws Exception {
        behindLicence("1357");
        ActivityController<Pin> controller = Robolectric.buildActivity(Pin.class).setup();
        Pin pin = controller.get();
        // Set before the pause and resume so the resume has a manager and a callback to listen
        // with.
        pin.fingerprintManager = pin.getSystemService(FingerprintManager.class);
        pin.fingerprintAuthenticator = new FingerprintAuthCallback(pin);
        controller.pause().resume();
        ShadowFingerprintManager finger = Shadow.extract(pin.fingerprintManager);
        // A failed read only toasts; only the success opens the overview.
        finger.authenticationFails();
        assertEquals("Otisk prstu nebyl rozpoznán", ShadowToast.getTextOfLatestToast());
        finger.authenticationSucceeds();
        assertEquals(List.of(PrehledSMS.class), startedScreens(pin));
    }
}
