package elraro.sms;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Calendar;

import app.data.AppUtil;
import app.data.DataStore;
import app.data.Profile;

/**
 * The background service: stores the data, syncs with the server and sends the queued SMS, one
 * step each second.
 */
public class ElraRo extends Service {
    public static int failedSyncCount = 0;
    public Handler handler = new Handler(Looper.getMainLooper());
    public Runnable timer = new Runnable() {
        @Override
        public void run() {
            step();
            // The next step is scheduled only after this one has finished, so steps never overlap
            // on the main thread and start about a second apart.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtil.appContext = getApplicationContext();
        handler.post(timer);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(timer);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void step() {
        // A step that saves does nothing else. Pending saves always go before syncing or sending.
        if (AppUtil.saveRequested || AppUtil.sendQueueDirty) {
            AppUtil.saveRequested = false;
            AppUtil.sendQueueDirty = false;
            AppUtil.saveAllFiles();
            return;
        }
        // Only one sync or send task runs at a time; taskRunning is set here before each task
        // starts.
        if (AppUtil.taskRunning) return;
        Calendar now = Calendar.getInstance();
        if (AppUtil.loggedIn && !AppUtil.authToken.isEmpty()
                && (AppUtil.progressVisible || AppUtil.syncNeeded || now.after(AppUtil.nextSyncTime))) {
            AppUtil.syncNeeded = false;
            AppUtil.nextSyncTime = Calendar.getInstance();
            AppUtil.nextSyncTime.add(Calendar.MINUTE, 1);
            failedSyncCount++;
            AppUtil.taskRunning = true;
            new AppUtil.SyncTask().execute();
            return;
        }
        // With no record current, the first pending profile becomes activeSmsRecord. If none is
        // pending, nothing is left to send and the update flag is cleared.
        if (AppUtil.hasPendingNotice && !AppUtil.sendInProgress && now.after(AppUtil.nextSendTime)) {
            if (AppUtil.activeSmsRecord == null) {
                for (Profile profile : DataStore.profiles) {
                    if (profile.pending) {
                        AppUtil.activeSmsRecord = profile;
                        break;
                    }
                }
            }
            if (AppUtil.activeSmsRecord == null) {
                AppUtil.clearUpdateFlag();
                return;
            }
            AppUtil.taskRunning = true;
            new AppUtil.SendTask().execute();
        }
    }
}
