/*
 * Click listener that cancels unsavedDialog and then asks sms to show its confirm dialog, so the
 * first dialog is closed before the next one opens.
 */
package app.data;

import android.app.AlertDialog;
import android.view.View;

import elraro.sms.OdeslatSMS;

public class DialogConfirmClick implements View.OnClickListener {
	 public final AlertDialog unsavedDialog;
	 public final OdeslatSMS sms;

	 public DialogConfirmClick(OdeslatSMS sms, AlertDialog unsavedDialog) {
	 this.sms = sms;
	 this.unsavedDialog = unsavedDialog;
	 }

	 @Override
	 public void onClick(View v) {
		 unsavedDialog.cancel();
	 sms.showConfirmDialog();
}
}
