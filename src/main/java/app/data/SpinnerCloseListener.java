package app.data;

import android.view.View;

import elraro.sms.CustomSpinner;

/**
 * The overlay's click: closes the spinner's open list.
 */
public class SpinnerCloseListener implements View.OnClickListener {
	 public final CustomSpinner spinner;
	 public final CustomSpinner source;

	 public SpinnerCloseListener(CustomSpinner spinner, CustomSpinner source) {
	 this.spinner = spinner;
	 this.source = source;
	 }

	 @Override
	 public void onClick(View v) {
	 // Hides the list and the overlay; the selection and the listener stay unchanged.
	 spinner.close();
	 }
}
