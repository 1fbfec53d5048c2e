package app.data;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens this app's page in the system settings, started from AppUtil.currentActivity (or the
 * activity given, when there is no current one).
 */
public final class AppSettingsClick implements DialogInterface.OnClickListener {

	 public final Activity activity;

	 public AppSettingsClick() {
	 this(null);
	 }

	 public AppSettingsClick(Activity activity) {
	 this.activity = activity;
	 }

	 @Override
	 public void onClick(DialogInterface dialog, int id) {
	 Activity act = AppUtil.currentActivity != null ? AppUtil.currentActivity : activity;
	 if (act == null) return;
	 try {
	 act.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
	 Uri.parse("package:elraro.sms")));
	 } catch (Exception e) {}
	 }
}
