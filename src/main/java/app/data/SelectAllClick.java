/*
 * Click listener that checks the R.id.checkbox view, runs the diacritics filter, cancels
 * warningDialog and then shows the confirm dialog.
 */
package app.data;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import elraro.sms.OdeslatSMS;
import elraro.sms.R;

public class SelectAllClick implements View.OnClickListener {
	 public final AlertDialog warningDialog;
	 public final OdeslatSMS sms;

	 public SelectAllClick(OdeslatSMS sms, AlertDialog warningDialog) {
	 this.sms = sms;
	 this.warningDialog = warningDialog;
	 }

	 @Override
	 public void onClick(View v) {
		 // isUpdatingText is true only while the box is checked from code, and it is cleared
		 // before applyDiacriticsFilter runs.
		 sms.isUpdatingText = true;
		 ((CheckBox) sms.findViewById(R.id.checkbox)).setChecked(true);
		 sms.isUpdatingText = false;
		 sms.applyDiacriticsFilter();
		 warningDialog.cancel();
	 sms.showConfirmDialog();
}
}
