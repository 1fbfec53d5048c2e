/*
 * Applies a pick from the SIM dialog: it stores the index in Nastaveni.selectedSim, labels the
 * row, and copies that slot's subscription id to AppUtil.simSubscriptionId and its ICCID to
 * AppUtil.ownNumber. It then requests a save and closes the dialog.
 */
package elraro.sms;

import android.content.DialogInterface;
import android.widget.TextView;

import app.data.AppUtil;

public class SimSelectListener implements DialogInterface.OnClickListener {
    public final SimDialogRunnable runnable;

    public SimSelectListener(SimDialogRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        String iccId;
        SimClickListener clickListener = runnable.clickListener;
        clickListener.settings.selectedSim = i;
        TextView spinnerView = clickListener.spinnerView;
        // Index 0 takes the slot 1 values; any other index takes the slot 2 values.
        if (i == 0) {
            spinnerView.setText("Sim 1");
            AppUtil.styleBodyText(runnable.clickListener.spinnerView, 16);
            AppUtil.simSubscriptionId = AppUtil.subId1;
            iccId = AppUtil.iccId1;
        } else {
            spinnerView.setText("Sim 2");
            AppUtil.styleBodyText(runnable.clickListener.spinnerView, 16);
            AppUtil.simSubscriptionId = AppUtil.subId2;
            iccId = AppUtil.iccId2;
        }
        AppUtil.ownNumber = iccId;
        AppUtil.saveRequested = true;
        // Single-choice clicks do not close an AlertDialog on their own, so the dialog is
        // dismissed here.
        if (runnable.clickListener.settings.simDialog.isShowing()) {
            runnable.clickListener.settings.simDialog.dismiss();
        }
    }
}
