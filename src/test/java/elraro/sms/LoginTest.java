package elraro.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.data.AppUtil;
import app.data.DataStore;
import app.data.KeyValueEntry;
import app.data.MessageRecord;
import app.data.ReportRecord;

public class LoginTest extends AppTestBase {

    /**
     * Idling lets the result of the login request reach the screen. The screen is returned so
     * calls can chain.
     */
    static MainActivity tapLogin(MainActivity main, String login) {
        ((EditText) main.findViewById(R.id.editText)).setText(login);
        main.findViewById(R.id.button).performClick();
        ShadowLooper.idleMainLooper();
        return main;
    }

    static String shown(MainActivity main) {
        // The bracketed button label names the step the next tap takes.
        return ((TextView) main.findViewById(R.id.textView)).getText() + " [" + ((TextView) main.findViewById(R.id.button)).getText() + "]";
    }

    @Test
    public void goodLoginRegistersThePhoneAndActivationLeadsOn() throws Exception {
        startServer("login jana activated", "0{|}1{|}Třídy", "v{|}Škola{|}0{|}2099-01-01{|}1");
        MainActivity main = tapLogin(start(MainActivity.class), "jana");
        assertEquals(4, AppUtil.accountPrefix.length());
        assertEquals("jana", AppUtil.userLogin);
        assertTrue(shown(main).contains("aktivaci") && shown(main).endsWith("[ZKONTROLOVAT]"));
        assertEquals(View.GONE, main.findViewById(R.id.editText).getVisibility());

        // The same button now runs the activation check.
        main.findViewById(R.id.button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(AppUtil.loggedIn);
        assertEquals("Škola", AppUtil.accountLabel);
        assertEquals("Třídy", DataStore.categories.get(0).value);
        List<Class<?>> screens = startedScreens(main);
        assertTrue(screens.contains(PlatnostAplikace.class) && screens.contains(PinZmena.class));
        assertEquals(ElraRo.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void emptyWrongAndUnreachableLoginsStayOnTheLoginScreen() throws Exception {
        startServer("login jana activated");
        MainActivity main = tapLogin(start(MainActivity.class), " ");
        assertEquals("Zadejte přihlašovací jméno", ShadowToast.getTextOfLatestToast());
        // A blank login is refused before any key is made.
        assertNull(AppUtil.publicKey);

        tapLogin(main, "karel");
        assertEquals("Neplatné přihlašovací jméno. Zadejte své přihlašovací jméno. [PŘIHLÁSIT]", shown(main));
        assertEquals("", AppUtil.authToken);
        assertEquals(View.VISIBLE, main.findViewById(R.id.editText).getVisibility());

        // Nothing listens on port 1, so the connection fails. The progress bar must hide again
        // afterwards.
        AppUtil.serverUrl = "https://localhost:1/";
        tapLogin(main, "jana");
        assertTrue(shown(main).startsWith("Nepodařilo se spojit se serverem"));
        assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void notActivatedPhoneWaitsWithAnAlert() throws Exception {
        startServer("login novak notactivated");
        MainActivity main = tapLogin(start(MainActivity.class), "novak");
        main.findViewById(R.id.button).performClick();
        ShadowLooper.idleMainLooper();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Zařízení ještě nebylo aktivováno na webu", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertFalse(AppUtil.loggedIn);
        assertTrue(shown(main).endsWith("[ZKONTROLOVAT]"));
        assertTrue(startedScreens(main).isEmpty());
    }

    @Test
    public void logoutClearsTheDataForGoodAndShowsTheLoginScreen() throws Exception {
        startServer("login jana activated", "0{|}1{|}Třídy");
        MainActivity login = tapLogin(start(MainActivity.class), "jana");
        login.findViewById(R.id.button).performClick();
        ShadowLooper.idleMainLooper();
        // Empties the queue so the later check sees only screens opened from settings.
        startedScreens(login);
        // A PIN hash set here must be cleared by logout as well.
        AppUtil.pinHash = "h";
        Nastaveni settings = start(Nastaveni.class);
        settings.findViewById(R.id.buttonodhlasit).performClick();
        // The button row is child 2 of the dialog's view. The first button leaves the user logged
        // in and the third logs out.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(2);
        buttons.getChildAt(0).performClick();
        assertTrue(AppUtil.loggedIn);
        settings.findViewById(R.id.buttonodhlasit).performClick();
        buttons = (ViewGroup) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(2);
        buttons.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(AppUtil.loggedIn);
        assertEquals("", AppUtil.authToken + AppUtil.pinHash);
        assertTrue(DataStore.categories.isEmpty());
        assertEquals(List.of(MainActivity.class), startedScreens(settings));

        // Static state is reset as at a new start. The empty token shows that logout left nothing
        // stored to load back.
        freshApp(); // the app started again
        MainActivity main = start(MainActivity.class);
        assertEquals("Zadejte své přihlašovací jméno. [PŘIHLÁSIT]", shown(main));
        assertEquals("", AppUtil.authToken);
        assertTrue(startedScreens(main).isEmpty());
    }

    @Test
    public void serverAnswerSetsVersionsKeepsListsAndBadTokenLogsOut() throws Exception {
        startServer("login jana activated", "verze_1{|}2024-09-01 10:00:00{|}3", "neaktualizovat_1{|}",
                "neaktualizovat_0{|}", "0{|}1{|}Třídy");
        MainActivity main = tapLogin(start(MainActivity.class), "jana");
        ReportRecord group = new ReportRecord();
        DataStore.groups.add(group);
        DataStore.contacts.add(new MessageRecord());
        DataStore.categories.add(new KeyValueEntry());
        // After sync the groups keep their object, the contacts are emptied, and the categories
        // hold only the server's single entry.
        AppUtil.sendSync();
        assertEquals(AppUtil.parseDate("2024-09-01 10:00:00"), AppUtil.syncDate1);
        assertEquals(3, AppUtil.syncCount1);
        assertSame(group, DataStore.groups.get(0));
        assertTrue(DataStore.contacts.isEmpty());
        assertEquals("1", DataStore.categories.get(0).key);
        assertEquals(1, DataStore.categories.size());
        assertEquals(List.of(PlatnostAplikace.class), startedScreens(main));

        // The server does not know this token, so sync answers badtoken. That logs out, clears the
        // groups and sends the open screen back to login.
        AppUtil.loggedIn = true;
        AppUtil.authToken = "stale";
        PlatnostAplikace screen = start(PlatnostAplikace.class);
        assertEquals("badtoken", AppUtil.sendSync());
        assertEquals("", AppUtil.authToken);
        assertFalse(AppUtil.loggedIn);
        assertTrue(DataStore.groups.isEmpty());
        assertEquals(List.of(MainActivity.class), startedScreens(screen));
        assertTrue(screen.isFinishing());
    }
}
