package elraro.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.data.AppUtil;
import app.data.DataStore;
import app.data.Profile;
import app.data.ProfileEntry;

/**
 * The result of one SMS leaving the phone: marks it sent, or lets it be sent again.
 */
public class SMSSentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getExtras() == null) return;
        int smsKey = intent.getExtras().getInt("key");
        // The result may arrive before this process has loaded its data.
        if (!AppUtil.dataLoaded) AppUtil.loadAllData(null);

        for (Profile profile : DataStore.profiles) {
            // The key range picks one profile. Only the first profile whose range holds the key is
            // searched.
            if (smsKey >= profile.firstSmsKey && smsKey <= profile.lastSmsKey) {
                for (ProfileEntry entry : profile.entries) {
                    if (entry.smsKey == smsKey) {
                        if (getResultCode() == Activity.RESULT_OK) {
                            entry.status = 1;
                            AppUtil.syncFailures = 0;
                        } else {
                            // A failure clears enabled so the entry can be sent again.
                            // syncFailures counts failures in a row, and any success resets it.
                            entry.enabled = false;
                            AppUtil.syncFailures++;
                        }
                        break;
                    }
                }
                break;
            }
        }
        AppUtil.scrollToSms(smsKey);
        // The service's next step saves the changed entry.
        AppUtil.sendQueueDirty = true;
    }
}
