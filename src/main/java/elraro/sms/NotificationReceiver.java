/*
 * Handles any broadcast delivered to it by calling AppUtil.stopSendingSms; the intent's contents
 * are ignored.
 */
package elraro.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.data.AppUtil;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtil.stopSendingSms();
    }
}
