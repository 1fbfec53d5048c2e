/*
 * Click listener that only cancels the AlertDialog given at construction and changes no other
 * state.
 */
package app.data;

import android.app.AlertDialog;
import android.view.View;

import elraro.sms.OdeslatSMS;

public class DialogCancelClick implements View.OnClickListener {
	 public final AlertDialog confirmDialog;

	 public DialogCancelClick(OdeslatSMS sms, AlertDialog confirmDialog) {
	 this.confirmDialog = confirmDialog;
	 }

	 @Override
	 public void onClick(View v) {
		 confirmDialog.cancel();
	 }
}
