package app.data;

import android.app.Activity;
import android.view.View;

import elraro.sms.R;

/**
 * Run on the UI thread by sendSync after an answer: enables the reload button in the top panel
 * again and hides its progress.
 */
public final class RestoreViewsTask implements Runnable {
	 @Override
	 public void run() {
	 Activity activity = AppUtil.currentActivity;
	 // No activity may be current when the answer arrives, and the current layout may lack these
	 // views.
	 if (activity == null) return;
	 View button = activity.findViewById(R.id.buttontopright);
	 if (button != null) button.setEnabled(true);
	 View progress = activity.findViewById(R.id.topprogress);
	 if (progress != null) progress.setVisibility(View.GONE);
	 }
}
