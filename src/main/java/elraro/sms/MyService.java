package elraro.sms;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.data.DataStore;
import app.data.Profile;
import app.data.ProfileEntry;

/**
 * Keeps a notification of the send in progress, with an action that ends the send.
 */
public class MyService extends Service {
    public static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int total = 0;
        int sent = 0;
        // Counts only pending profiles; an entry counts as sent only with status 1.
        for (Profile profile : DataStore.profiles) {
            if (!profile.pending) continue;
            total += profile.entries.size();
            for (ProfileEntry entry : profile.entries) if (entry.status == 1) sent++;
        }
        // With nothing pending, the notification is removed and the service stops itself.
        if (total == 0) {
            manager.cancel(NOTIFICATION_ID);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Channels exist only from Android 8.0, and creating the same channel again on every start
        // is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("sms", "Odesílání SMS", NotificationManager.IMPORTANCE_LOW));
        }
        // Request code 0 with FLAG_UPDATE_CURRENT keeps a single stop PendingIntent across
        // updates.
        PendingIntent stop = PendingIntent.getBroadcast(this, 0, new Intent(this, NotificationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "sms")
                .setSmallIcon(R.drawable.ovalsmstmavy)
                .setContentTitle("Probíhá odesílání SMS")
                .setContentText("Odesláno " + sent + " z " + total + " SMS")
                .setOngoing(true)
                .addAction(R.drawable.krizekbily, "UKONČIT ODESÍLÁNÍ", stop);
        // The fixed NOTIFICATION_ID replaces the earlier notification instead of adding another.
        manager.notify(NOTIFICATION_ID, builder.build());
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
