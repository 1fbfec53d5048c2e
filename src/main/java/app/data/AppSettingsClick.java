package app.data;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens this app's page in the system settings, where a blocked permission can be allowed.
 */
public final class AppSettingsClick implements DialogInterface.OnClickListener {
	 @Override
	 public void onClick(DialogInterface dialog, int id) {
	 // Uses whichever activity AppUtil last recorded as current; the package in the URI is fixed.
	 AppUtil.currentActivity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
	 Uri.parse("package:elraro.sms")));
	 }
}
