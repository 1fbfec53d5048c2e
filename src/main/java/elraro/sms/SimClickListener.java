/*
 * Handles taps on the SIM row of Nastaveni. Without READ_PHONE_STATE it only shows a permission
 * dialog: its own dialog pointing to system settings when the permission was asked before and no
 * rationale may be shown, or else Nastaveni.showSimPermissionDialog. With the permission it
 * re-reads both slots into the AppUtil subId and iccId fields. When at least one slot has a
 * subscription it runs SimDialogRunnable, which reads those fields and this listener's settings
 * and spinnerView.
 */
package elraro.sms;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.data.AppSettingsClick;
import app.data.AppUtil;
import app.data.DialogIgnoreClick;

public class SimClickListener implements View.OnClickListener {
    /**
     * The activity is needed for dialogs, selectedSim and simDialog; spinnerView is the label that
     * SimSelectListener updates.
     */
    public final Nastaveni settings;
    public final TextView spinnerView;

    public SimClickListener(Nastaveni settings, TextView spinnerView) {
        this.settings = settings;
        this.spinnerView = spinnerView;
    }

    @Override
    public void onClick(View view) {
        int permissionCheck = ContextCompat.checkSelfPermission(AppUtil.currentActivity, "android.permission.READ_PHONE_STATE");
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs whenever the permission is
        // missing, and it always returns before any slot is read.
        if (permissionCheck != 0) {
            // 2: asked before, denied and no rationale may be shown; 1: not asked yet, or rationale
            // may be shown
            int permissionStatus = 0;
            Activity activity = AppUtil.currentActivity;
            if (ContextCompat.checkSelfPermission(activity, "android.permission.READ_PHONE_STATE") != 0) {
                boolean showRationale = false;
                // Before API 23 there is no rationale call; showRationale stays false.
                if (Build.VERSION.SDK_INT >= 23) {
                    showRationale = activity.shouldShowRequestPermissionRationale("android.permission.READ_PHONE_STATE");
                }
                // Examples: not asked yet gives 1; asked and denied with no rationale allowed
                // gives 2, where only the settings dialog can help; rationale allowed gives 1
                // again.
                permissionStatus = showRationale || !AppUtil.phonePermissionAsked ? 1 : 2;
            }
            if (permissionStatus == 2) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.settings);
                builder.setCancelable(true);
                builder.setTitle("Detekce SIM");
                builder.setMessage("Pro zjištění zda máte více SIM je potřeba povolit potřebné oprávnění. " +
                        "Oprávnění Telefon je nutné povolit v Nastavení aplikace v systému Android. Do nastavení se přesunete kliknutím tlačítka Přejít do Nastavení.");
                DialogIgnoreClick empty = new DialogIgnoreClick();
                builder.setNegativeButton("Zrušit", empty);
                AppSettingsClick settings = new AppSettingsClick();
                builder.setPositiveButton("Přejít do Nastavení", settings);
                builder.create().show();
            } else {
                this.settings.showSimPermissionDialog();
            }
            return;
        }

        try {
            SubscriptionManager subscriptionManager = (SubscriptionManager)
                    this.settings.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

            // Cleared first so a slot that is now empty does not keep values left by onCreate or
            // an earlier tap.
            AppUtil.iccId2 = "";
            AppUtil.iccId1 = "";
            AppUtil.subId1 = 0;
            AppUtil.subId2 = 0;

            try {
                SubscriptionInfo pod = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(0);
                AppUtil.subId1 = pod.getSubscriptionId();
                AppUtil.readSim1Iccid(pod);
            } catch (Exception e) {
                AppUtil.iccId1 = "";
                AppUtil.subId1 = 0;
            }

            try {
                SubscriptionInfo polj = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(1);
                AppUtil.subId2 = polj.getSubscriptionId();
                AppUtil.readSim2Iccid(polj);
            } catch (Exception e) {
                AppUtil.iccId2 = "";
                AppUtil.subId2 = 0;
            }

            // 0 serves as the no-subscription marker, so two failed slots end here without a
            // dialog.
            if (AppUtil.subId1 == 0 && AppUtil.subId2 == 0) {
                AppUtil.showAlert("Volba SIM", "Chyba, nebylo možné detekovat SIM v zařízení");
                return;
            }
        } catch (Exception e) {
            AppUtil.showAlert("Volba SIM", "Chyba 1");
            return;
        }

        // Since onClick runs on the UI thread, runOnUiThread runs the runnable at once rather than
        // queuing it.
        AppUtil.currentActivity.runOnUiThread(new SimDialogRunnable(this));

    }
}
