/*
 * Handles the delivery broadcast for a sent SMS: on an OK result with extras, it reads the int
 * "key", loads data if needed, and stamps deliveredAt on the matching ProfileEntry inside the
 * profile whose range holds the key. It then calls AppUtil.scrollToSms and marks the send queue
 * dirty; any exception is swallowed.
 */
package elraro.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.data.DataStore;
import app.data.Profile;
import app.data.ProfileEntry;
import app.data.AppUtil;

import java.util.Calendar;
import java.util.Iterator;

public class SMSDeliveredReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (this.getResultCode() == Activity.RESULT_OK) {
            try {
                if (intent.getExtras() == null) {
                    return;
                }

                // getInt returns 0 when no "key" extra is present.
                int smsKey = intent.getExtras().getInt("key");
                // The receiver can run before any screen has loaded data, so the data is loaded
                // here first.
                if (!AppUtil.dataLoaded) {
                    AppUtil.loadAllData(null);
                }

                Iterator<Profile> iProfile = DataStore.profiles.iterator();
                while (iProfile.hasNext()) {
                    Profile profile = iProfile.next();
                    // Profiles cover inclusive key ranges from firstSmsKey to lastSmsKey; only the first
                    // matching profile is searched.
                    if (smsKey >= profile.firstSmsKey && smsKey <= profile.lastSmsKey) {
                        Iterator<ProfileEntry> iEntry = profile.entries.iterator();
                        while (iEntry.hasNext()) {
                            ProfileEntry entry = iEntry.next();
                            if (entry.smsKey == smsKey) {
                                entry.deliveredAt = Calendar.getInstance().getTime();
                                break;
                            }
                        }
                        break;
                    }
                }

                // Runs whether or not a matching entry was found.
                AppUtil.scrollToSms(smsKey);
                int v0 = AppUtil.screenWidthOverride;
                AppUtil.sendQueueDirty = true;
            } catch (Exception e) {
                int v = AppUtil.screenWidthOverride;
            }
        }
    }
}
