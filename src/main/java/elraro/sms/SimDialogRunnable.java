/*
 * Builds and shows the SIM choice dialog from the AppUtil slot subscription ids, with
 * Nastaveni.selectedSim as the checked entry and SimSelectListener handling the pick. The dialog
 * is stored in the activity's simDialog so the listener can dismiss it.
 */
package elraro.sms;

import androidx.appcompat.app.AlertDialog;

import app.data.AppUtil;

public class SimDialogRunnable implements Runnable {
    public final SimClickListener clickListener;

    public SimDialogRunnable(SimClickListener clickListener) {
        this.clickListener = clickListener;

    }

    @Override
    public void run() {
        String[] sims;
        // Nonzero ids decide the list: both give two entries, only slot 1 gives "Sim 1", and
        // otherwise "Sim 2".
        if (AppUtil.subId1 != 0 && AppUtil.subId2 != 0) {
            sims = new String[]{"Sim 1", "Sim 2"};
        } else if (AppUtil.subId1 != 0) {
            sims = new String[]{"Sim 1"};
        } else {
            sims = new String[]{"Sim 2"};
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(AppUtil.currentActivity);
        Nastaveni settings = clickListener.settings;
        int selected = settings.selectedSim;
        SimSelectListener listener = new SimSelectListener(this);
        builder.setSingleChoiceItems(sims, selected, listener);
        builder.setTitle("Zvolte sim");
        // Not cancelable, so it closes only through SimSelectListener's dismiss.
        builder.setCancelable(false);
        settings.simDialog = builder.create();
        clickListener.settings.simDialog.show();
    }
}
