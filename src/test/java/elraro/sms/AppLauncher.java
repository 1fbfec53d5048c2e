package elraro.sms;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

import app.data.AppUtil;
import stubs.SmsServer;

/** Runs the app against a stand-in already started: mvn -B test -Dtest=AppLauncher -Dport=8443 -Dlogin=ucitelka */
public class AppLauncher extends AppTestBase {

    @Test
    public void launch() throws Exception {
        int port = Integer.getInteger("port", 8443);
        // The key is taken from the server already listening on that port. The port defaults to
        // 8443, the same as -Dport in the class comment.
        AppUtil.serverPublicKey = AppUtil.parsePublicKey(SmsServer.trustRunning(port));
        AppUtil.serverUrl = "https://localhost:" + port + "/";
        MainActivity main = start(MainActivity.class);
        String login = System.getProperty("login", "ucitelka");
        System.out.println("login screen: " + LoginTest.shown(main) + "\ntyped " + login + ", tapped PŘIHLÁSIT");
        LoginTest.tapLogin(main, login);
        report(main);
        System.out.println("tapped " + ((TextView) main.findViewById(R.id.button)).getText());
        // Same login again. After a good login the button names the next step, as printed above,
        // so this tap runs that step.
        LoginTest.tapLogin(main, login);
        report(main);
    }

    static void report(MainActivity main) throws Exception {
        Dialog alert = ShadowDialog.getLatestDialog();
        List<Class<?>> screens = startedScreens(main);
        // startedScreens gives the newest first. Reversing it prints the screens in the order they
        // opened.
        Collections.reverse(screens);
        // A finishing login screen has moved on, so its text is no longer printed.
        if (!main.isFinishing()) System.out.println("login screen: " + LoginTest.shown(main)
                + (alert != null && alert.isShowing() ? "\nalert: " + ((TextView) alert.findViewById(android.R.id.message)).getText() : ""));
        for (Class<?> screen : screens) System.out.println("moves to " + screen.getSimpleName());
    }
}
