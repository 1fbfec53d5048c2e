package elraro.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import app.data.AppUtil;

/** Validity (PlatnostAplikace) and update (StaraVerze, Instalace). */
public class ValidityAndUpdateTest extends AppTestBase {

    static MainActivity logIn(String login, boolean activate) throws Exception {
        MainActivity main = LoginTest.tapLogin(start(MainActivity.class), login);
        if (activate) LoginTest.tapLogin(main, login);
        return main;
    }

    static void awaitDownload() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof AppUtil.UpdateDownloader) t.join(10000);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void expiredAccountIsSentToValidityAndStaysThereAfterReload() throws Exception {
        startServer("login jana activated");
        logIn("jana", false);
        AppUtil.loggedIn = true;
        AppUtil.pinHash = "h";
        Pin pin = start(Pin.class);
        ServiceController<ElraRo> service = Robolectric.buildService(ElraRo.class).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of(PlatnostAplikace.class), startedScreens(pin));

        PlatnostAplikace validity = start(PlatnostAplikace.class);
        View reload = validity.findViewById(R.id.buttontopright);
        reload.performClick();
        assertFalse(reload.isEnabled());
        assertEquals(View.VISIBLE, validity.findViewById(R.id.topprogress).getVisibility());
        AppUtil.expiryDate = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(AppUtil.isPastExpiry());
        assertTrue(reload.isEnabled());
        assertEquals(View.GONE, validity.findViewById(R.id.topprogress).getVisibility());
        assertTrue(startedScreens(validity).isEmpty());
        service.destroy();
    }

    @Test
    public void obsoleteVersionDownloadsAndInstallsTheUpdate() throws Exception {
        startServer("login jana activated", "update update.apk", "v{|}Škola{|}2{|}{|}1");
        assertTrue(startedScreens(logIn("jana", true)).contains(StaraVerze.class));
        ActivityController<StaraVerze> controller = Robolectric.buildActivity(StaraVerze.class).setup();
        StaraVerze old = controller.get();
        old.findViewById(R.id.button5).performClick();
        awaitDownload();
        assertEquals("nova verze", Files.readString(AppUtil.updateFile.toPath()));
        Intent ask = shadowOf(old).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.getAction());
        assertEquals("package:elraro.sms", ask.getData().toString());

        controller.pause().resume();
        Intent install = shadowOf(old).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content://elraro.sms.provider/files/0.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertFalse(AppUtil.installPermissionPending);

        shadowOf(old.getPackageManager()).setCanRequestPackageInstalls(true);
        old.findViewById(R.id.button5).performClick();
        awaitDownload();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, shadowOf(old).getNextStartedActivity().getAction());
    }

    @Test
    public void failedDownloadIsReported() throws Exception {
        AppUtil.serverUrl = "https://localhost:1/";
        AppUtil.dataLoaded = true;
        Instalace screen = start(Instalace.class);
        screen.findViewById(R.id.button5).performClick();
        awaitDownload();
        assertEquals("Došlo k chybě při stahování aktualizace", ShadowToast.getTextOfLatestToast());
        assertFalse(AppUtil.updateDownloading || AppUtil.updateFile.exists());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
