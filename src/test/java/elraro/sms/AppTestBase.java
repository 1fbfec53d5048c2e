package elraro.sms;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.data.AppUtil;
import app.data.DataStore;
import stubs.SmsServer;

/**
 * Puts the app's static state back as a fresh start has it, runs AsyncTasks in place and gives
 * each test the server stand-in when it asks for one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final Map<Field, Object> FRESH = new HashMap<>();
    SmsServer server;
    Path data;

    @Before
    public void freshApp() throws Exception {
        for (Field field : AppUtil.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
            // putIfAbsent keeps the value from the first test, taken before any test changed it.
            // Later tests only put those values back. Final fields cannot be set, so they are
            // skipped.
            if (FRESH.size() < AppUtil.class.getFields().length) FRESH.putIfAbsent(field, field.get(null));
            field.set(null, FRESH.get(field));
        }
        // Reassigning a field leaves a shared list's contents as the last test left them. So the
        // list is emptied here, after the fields are put back.
        AppUtil.resetState();
        AppUtil.recipientEntries.clear();
        ElraRo.failedSyncCount = 0;
        // AsyncTasks run at once on the calling thread. A tap followed by idling the main looper
        // then already sees the task's result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        // Only tests that called startServer have a server to stop.
        if (server != null) server.stop();
    }

    /** Starts the stand-in with the given data lines and points the app at it. */
    SmsServer startServer(String... lines) throws Exception {
        data = Files.createTempFile("sms-data", ".txt");
        Files.write(data, java.util.Arrays.asList(lines));
        // Written in the temp directory next to the data file.
        Files.writeString(data.resolveSibling("update.apk"), "nova verze");
        // Port 0 lets the system pick a free port, and url() reports the one in use.
        server = SmsServer.start(0, data);
        server.trustInThisJvm();
        AppUtil.serverUrl = server.url();
        AppUtil.serverPublicKey = AppUtil.parsePublicKey(server.publicKeyBase64());
        return server;
    }

    static <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent());
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // setup() runs create, start and resume. Idling then runs what those posted, so the
        // returned screen is fully drawn.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** The screens that the given one asked to open, newest first. */
    static List<Class<?>> startedScreens(Activity activity) throws ClassNotFoundException {
        List<Class<?>> screens = new ArrayList<>();
        Intent next;
        // Each call removes one intent, so a later call only sees screens started since. Intents
        // without a component are skipped.
        while ((next = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() != null) screens.add(Class.forName(next.getComponent().getClassName()));
        }
        return screens;
    }
}
