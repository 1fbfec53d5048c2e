/*
 * Settings screen activity: onCreate loads shared data through AppUtil, then wires a seek bar for
 * the font step, switches for boolean options, rows for PIN change, refresh, logout and SIM
 * choice, and styles the labels. Nearly all state lives in static AppUtil fields, and each switch
 * and the seek bar write their field and set AppUtil.saveRequested. When READ_PHONE_STATE is
 * granted, SIM detection reads both slots through SubscriptionManager; otherwise
 * showSimPermissionDialog asks for the permission. The SIM row hands taps to SimClickListener,
 * which keeps a reference back to this activity for selectedSim and simDialog. onPause and
 * onResume bracket the screen with the AppUtil PIN timer.
 */
package elraro.sms;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.data.AppUtil;

public class Nastaveni extends AppCompatActivity {
    /**
     * Index of the checked entry in the SIM dialog, passed to it as the checked item; onCreate
     * overwrites it when a saved ICCID matches a slot, and SimSelectListener overwrites it when
     * the user picks.
     */
    public int selectedSim = defaultIndex;
    public SeekBar seekBar;
    /**
     * Kept so SimSelectListener can dismiss the dialog that SimDialogRunnable builds; null until
     * the first SIM dialog is created.
     */
    public AlertDialog simDialog;

    public static final int defaultIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nastaveni);

        // Set before anything else because code in this document reads AppUtil.currentActivity,
        // such as the permission request in showSimPermissionDialog and the SIM dialog builder.
        AppUtil.currentActivity = this;

        AppUtil.loadAllData(null);

        AppUtil.setupHeader("NASTAVENÍ", "NASTAVENÍ");

        AppUtil.styleSmallText((TextView) findViewById(R.id.textView16), 16, true);

        seekBar = (SeekBar) findViewById(R.id.seekBar3);

        // One-shot flag: the alert is shown once and the flag cleared, so a later creation of this
        // screen does not repeat it.
        if (AppUtil.reloadPending) {
            AppUtil.showAlert("Pin aplikace", "Pin pro odemknutí aplikace úspěšně změněn.");
            AppUtil.reloadPending = false;
        }

        AppUtil.styleText((TextView) findViewById(R.id.spinner), 16, 0, false, "#e9483f");

        applyTextStyles();

        // Maps progress 1 to 4 straight to AppUtil.fontStep and anything else to 0; for example,
        // progress 3 gives fontStep 3 and progress 0 gives 0. The field is written before
        // applyTextStyles re-sizes the labels.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                String.valueOf(i);

                switch (i) {
                    case 1: AppUtil.fontStep = 1; break;
                    case 2: AppUtil.fontStep = 2; break;
                    case 3: AppUtil.fontStep = 3; break;
                    case 4: AppUtil.fontStep = 4; break;
                    default: AppUtil.fontStep = 0;

                }

                Nastaveni.this.applyTextStyles();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // Setting saveRequested only when the drag ends marks the new font step for saving
                // once, rather than on every intermediate position.
                AppUtil.saveRequested = true;
            }
        });
        // The listener is already attached, so setProgress fires onProgressChanged when the value
        // differs and the restored step is applied to the labels. onStopTrackingTouch does not
        // run, so restoring does not request a save. At fontStep 0 the bar keeps its layout
        // progress.
        if (AppUtil.fontStep > 0) {
            seekBar.setProgress(AppUtil.fontStep);
        }

        // The top-left button and the back key both lead to openOverview.
        findViewById(R.id.buttontopleft).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Nastaveni.this.openOverview();
            }
        });

        // Logout and PIN change each have a text button and an icon wired to the same action.
        findViewById(R.id.buttonodhlasit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AppUtil.showLogoutDialog();
            }
        });

        findViewById(R.id.odhlasitikon).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AppUtil.showLogoutDialog();
            }
        });

        findViewById(R.id.buttonzamek).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AppUtil.openActivity(PinZmena.class);
            }
        });
        findViewById(R.id.zamekikon).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AppUtil.openActivity(PinZmena.class);
            }
        });

        findViewById(R.id.layoutrefresh).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AppUtil.requestFetch(true);
            }
        });

        TextView sim = (TextView) findViewById(R.id.spinner);

        // The SIM row is handled only when the first pending entry is "w" or "r"; otherwise both
        // it and the layoutpin2 row are hidden.
        if (AppUtil.pendingPhones[0].equals("w") || AppUtil.pendingPhones[0].equals("r")) {
            LinearLayout simLayout = (LinearLayout) findViewById(R.id.layoutnastavenisim);
            TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            // With READ_PHONE_STATE granted, both slots are read directly. Without it,
            // checkSimState decides the row's visibility and the user is asked for the permission.
            if (ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
                try {
                    SubscriptionManager subscription = (SubscriptionManager) this.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                    // stays true only when both SIM slots could be read
                    boolean dualSim = false;

                    try {
                        // getActiveSubscriptionInfoForSimSlotIndex returns null for a slot with no
                        // active subscription, so getSubscriptionId throws and the catch skips the
                        // rest of the slot, leaving dualSim false.
                        SubscriptionInfo pod = subscription.getActiveSubscriptionInfoForSimSlotIndex(0);
                        AppUtil.subId1 = pod.getSubscriptionId();
                        AppUtil.readSim1Iccid(pod);
                        // A saved ownNumber holds an ICCID, since SimSelectListener stores one
                        // there. A match with slot 0 preselects index 0 and labels the row "Sim
                        // 1".
                        if (AppUtil.ownNumber.isEmpty() == false) {
                            if (AppUtil.ownNumber.equals(AppUtil.iccId1)) {
                                selectedSim = 0;
                                TextView sim1Text = (TextView) findViewById(R.id.spinner);
                                sim1Text.setText("Sim 1");
                                AppUtil.styleBodyText((TextView) findViewById(R.id.spinner), 16);
                            }
                        }
                        dualSim = true;
                    } catch (Exception e) {

                    }
                    try {
                        SubscriptionInfo polj = subscription.getActiveSubscriptionInfoForSimSlotIndex(1);
                        AppUtil.subId2 = polj.getSubscriptionId();
                        AppUtil.readSim2Iccid(polj);
                        if (AppUtil.ownNumber.isEmpty() == false) {
                            // Same match for slot 1, selecting index 1; if both slots matched,
                            // slot 1 wins because it runs last.
                            if (AppUtil.ownNumber.equals(AppUtil.iccId2)) {
                                selectedSim = 1;
                                TextView sim2Text = (TextView) findViewById(R.id.spinner);
                                sim2Text.setText("Sim 2");
                                AppUtil.styleBodyText((TextView) findViewById(R.id.spinner), 16);
                            }
                        }
                    } catch (Exception e) {
                        dualSim = false;
                    }
                    // When both slots are readable the row is shown and the user is prompted: an
                    // alert when no SIM was ever chosen, or a toast when the saved ICCID matches
                    // neither slot, e.g. after the chosen card was taken out.
                    if (dualSim) {
                        if (AppUtil.ownNumber.isEmpty()) {
                            AppUtil.showAlert("Volba SIM", "Je potřeba zvolit, kterou SIM chcete pro aplikaci využívat.");
                        } else {
                            if (AppUtil.iccId1.equals(AppUtil.ownNumber) == false && AppUtil.iccId2.equals(AppUtil.ownNumber) == false) {
                                AppUtil.showToast("Předchozí vybranou SIM není možné detekovat, prosíme zvolte SIM znovu");
                            }
                        }

                        simLayout.setVisibility(View.VISIBLE);

                    } else {
                        // With one SIM or none there is nothing to choose, so the row is hidden.
                        simLayout.setVisibility(View.GONE);
                    }
                } catch (Exception e) {

                }
            } else {
                // Without the permission the slots cannot be read. When checkSimState returns true
                // the row is shown and showSimPermissionDialog asks for access; otherwise the row
                // is hidden.
                if (AppUtil.checkSimState(true)) {
                    simLayout.setVisibility(View.VISIBLE);
                    showSimPermissionDialog();
                } else {
                    simLayout.setVisibility(View.GONE);
                }
            }
        } else {
            findViewById(R.id.layoutnastavenisim).setVisibility(View.GONE);
            findViewById(R.id.layoutpin2).setVisibility(View.GONE);
        }

        // Attached even when the row is hidden; a GONE view takes no taps, so the listener only
        // acts while the row is shown.
        findViewById(R.id.layoutnastavenisim).setOnClickListener(new SimClickListener(this, sim));

        // State lists are matched top-down and the first match wins: a disabled switch gets blue
        // even when checked, an enabled checked one gets teal, and everything else gets grey. The
        // empty state set must stay last as the fallback.
        ColorStateList colors = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                },
                new int[]{
                        0xFF0000FF,
                        Color.parseColor("#00b3c6"),
                        0xFF888888
                }
        );

        TextView verze = (TextView) findViewById(R.id.textverze);
        verze.setText("Verze aplikace: 1.00");
        AppUtil.styleBodyText(verze, 16);
        AppUtil.setMargins(verze, 10, 0, 0, 10);

        // volbaB is bound to switchpin3 and volbaC to switchpin2; the row click handlers below
        // follow the same pairing.
        Switch volbaA = (Switch) findViewById(R.id.switchpin);
        Switch volbaC = (Switch) findViewById(R.id.switchpin2);
        Switch volbaB = (Switch) findViewById(R.id.switchpin3);
        volbaB.getThumbDrawable().setTintList(colors);
        volbaB.getTrackDrawable().setTintList(colors);

        volbaC.getThumbDrawable().setTintList(colors);
        volbaC.getTrackDrawable().setTintList(colors);

        volbaA.getThumbDrawable().setTintList(colors);
        volbaA.getTrackDrawable().setTintList(colors);

        // The stored value is applied before the listener is attached, so loading the screen does
        // not itself set saveRequested.
        volbaA.setChecked(AppUtil.optionA);
        volbaA.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                AppUtil.optionA = isChecked;
                AppUtil.saveRequested = true;
            }
        });

        // The layoutpin4 row and its switch are made visible and wired only when
        // AppUtil.initialized is set; otherwise the row keeps its layout visibility.
        if (AppUtil.initialized) {
            findViewById(R.id.layoutpin4).setVisibility(View.VISIBLE);
            Switch volbaD = (Switch) findViewById(R.id.switchpin4);
            volbaD.getThumbDrawable().setTintList(colors);
            volbaD.getTrackDrawable().setTintList(colors);
            volbaD.setChecked(AppUtil.alertOnSend);
            volbaD.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    AppUtil.alertOnSend = isChecked;
                    AppUtil.saveRequested = true;
                }
            });
            // Toggles from AppUtil.alertOnSend rather than from the switch; the change listener
            // keeps the two equal, so the result is the same.
            findViewById(R.id.textView21).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    volbaD.setChecked(!(AppUtil.alertOnSend));
                }
            });
        }

        volbaC.setChecked(AppUtil.selectWholeGroup);
        volbaC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                AppUtil.selectWholeGroup = isChecked;
                AppUtil.saveRequested = true;
            }
        });

        volbaB.setChecked(AppUtil.optionB);
        volbaB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                AppUtil.optionB = isChecked;
                AppUtil.saveRequested = true;
            }
        });

        // Tapping a whole row toggles its switch through setChecked, which fires the change
        // listener, so the flag and saveRequested update just as for a direct tap.
        findViewById(R.id.layoutpin1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                volbaA.setChecked(!(volbaA.isChecked()));
            }
        });
        findViewById(R.id.layoutpin2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                volbaC.setChecked(!(volbaC.isChecked()));
            }
        });
        findViewById(R.id.layoutpin3).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                volbaB.setChecked(!(volbaB.isChecked()));
            }
        });

        // Base size 16 is the same one applyTextStyles passes for these labels.
        AppUtil.styleBodyText((TextView) findViewById(R.id.textView20), 16);
        AppUtil.styleBodyText((TextView) findViewById(R.id.textView19), 16);
        AppUtil.styleBodyText((TextView) findViewById(R.id.textView18), 16);
        AppUtil.styleBodyText((TextView) findViewById(R.id.textView21), 16);
        AppUtil.styleBodyText((TextView) findViewById(R.id.textView17), 16);
        AppUtil.styleBodyText((TextView) findViewById(R.id.buttonzamek), 16);
        AppUtil.styleBodyText((TextView) findViewById(R.id.buttonreload), 16);
        AppUtil.styleBodyText((TextView) findViewById(R.id.buttonodhlasit), 16);

        AppUtil.setMargins(findViewById(R.id.seekBar3), 20, 20, 20, 0);
        AppUtil.setMargins(findViewById(R.id.textView17), 20, 0, 0, 0);
        AppUtil.setMargins(findViewById(R.id.spinner), 20, 0, 20, 0);
        AppUtil.setMargins(findViewById(R.id.layoutpin1), 20, 20, 20, 0);
        AppUtil.setMargins(findViewById(R.id.textView18), 20, 0, 0, 0);
        AppUtil.setMargins(findViewById(R.id.layoutpin2), 20, 20, 20, 0);
        AppUtil.setMargins(findViewById(R.id.textView19), 20, 0, 0, 0);
        AppUtil.setMargins(findViewById(R.id.layoutpin3), 20, 20, 20, 0);
        AppUtil.setMargins(findViewById(R.id.textView20), 20, 0, 0, 0);
        AppUtil.setMargins(findViewById(R.id.layoutpin4), 20, 20, 20, 0);
        AppUtil.setMargins(findViewById(R.id.textView21), 20, 0, 0, 0);
        AppUtil.setMargins(findViewById(R.id.layoutzamek), 25, 20, 20, 0);
        AppUtil.setMargins(findViewById(R.id.layoutnastavenisim), 25, 20, 20, 0);
        AppUtil.setMargins(findViewById(R.id.layoutrefresh), 25, 20, 20, 0);
        AppUtil.setMargins(findViewById(R.id.layoutodhlasit), 25, 20, 20, 0);
        AppUtil.setMargins(findViewById(R.id.buttonzamek), 20, 0, 0, 0);
        AppUtil.setMargins(findViewById(R.id.buttonreload), 20, 0, 0, 0);
        AppUtil.setMargins(findViewById(R.id.buttonodhlasit), 20, 0, 0, 0);

        AppUtil.setLayoutSize(findViewById(R.id.zamekikon), 45, 45);
        AppUtil.setLayoutSize(findViewById(R.id.reloadicon), 45, 45);
        AppUtil.setLayoutSize(findViewById(R.id.odhlasitikon), 45, 45);
        AppUtil.setLayoutSize(findViewById(R.id.simikon), 45, 45);
        AppUtil.setMargins(findViewById(R.id.textverze), 20, 0, 0, 20);
    }

    /**
     * Builds the permission prompt, using a different message when a SIM was chosen earlier, since
     * that choice can no longer be checked. Only a positive button is set, and cancelling the
     * dialog requests nothing.
     */
    public final void showSimPermissionDialog() {
        String message = "Pro zjištění zda máte více SIM je potřeba povolit potřebné oprávnění";

        if (AppUtil.ownNumber.isEmpty() == false) {
            message = "Předchozí vybranou SIM není možné detekovat, je potřeba povolit potřebné oprávnění";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle("Detekce SIM");
        builder.setMessage(message);
        DialogInterface.OnClickListener requestListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // The request goes through AppUtil.currentActivity with request code 99.
                // phonePermissionAsked is set so SimClickListener can tell a first refusal from a
                // later one where no rationale is shown and only system settings can grant access.
                ActivityCompat.requestPermissions(AppUtil.currentActivity, new String[]{"android.permission.READ_PHONE_STATE"}, 99);
                AppUtil.phonePermissionAsked = true;
            }
        };
        builder.setPositiveButton(builder.getContext().getText(android.R.string.yes), requestListener);
        builder.create().show();
    }

    /**
     * Re-sizes the same ten labels from base size 16; called once in onCreate and again on every
     * seek bar change.
     */
    public final void applyTextStyles() {
        AppUtil.setScaledTextSize((TextView) findViewById(R.id.textView20), 16, 0);
        AppUtil.setScaledTextSize((TextView) findViewById(R.id.textView19), 16, 0);
        AppUtil.setScaledTextSize((TextView) findViewById(R.id.textView18), 16, 0);
        AppUtil.setScaledTextSize((TextView) findViewById(R.id.textView21), 16, 0);
        AppUtil.setScaledTextSize((TextView) findViewById(R.id.textView17), 16, 0);
        AppUtil.setScaledTextSize((TextView) findViewById(R.id.buttonzamek), 16, 0);
        AppUtil.setScaledTextSize((TextView) findViewById(R.id.buttonreload), 16, 0);
        AppUtil.setScaledTextSize((TextView) findViewById(R.id.buttonodhlasit), 16, 0);
        AppUtil.setScaledTextSize((TextView) findViewById(R.id.textView16), 16, 0);
        AppUtil.setScaledTextSize((TextView) findViewById(R.id.textverze), 16, 0);
    }

    @Override
    public void onBackPressed() {
        // Back does not take the default path; it goes to the overview screen, like the top-left
        // button.
        openOverview();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The PIN timer is armed on every pause and checked on every resume, so each return to
        // this screen passes through checkPinTimer after the timer was armed on leaving.
        AppUtil.armPinTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtil.checkPinTimer();
    }

    /**
     * Tints the top-left button dark grey, then opens PrehledSMS.
     */
    public final void openOverview() {
        ((ImageView) findViewById(R.id.buttontopleft)).setColorFilter(Color.argb(255, 64, 64, 63));
        AppUtil.openActivity(PrehledSMS.class);
    }
}
