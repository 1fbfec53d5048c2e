package elraro.sms;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import app.data.AppUtil;
import app.data.DataStore;
import app.data.Profile;
import app.data.ProfileEntry;

/**
 * One message's detail: its text and a row per recipient with the state of its SMS.
 */
public class DetailSMS extends AppCompatActivity {
    public Profile currentGroup;
    public List<SmsRow> rowHolders = new ArrayList<>();

    public class SmsRow {
        public int smsId;
        public TextView statusText;
    }

    @Override
    public void onBackPressed() {
        AppUtil.openActivity(PrehledSMS.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_s_m_s);
        AppUtil.currentActivity = this;
        // loadAllData runs first, because the profile lookup below reads DataStore.profiles.
        AppUtil.loadAllData(null);
        AppUtil.setupHeader("SMS", "Detail zprávy");
        findViewById(R.id.buttontopleft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtil.openActivity(PrehledSMS.class);
            }
        });

        // MultiID arrives as a string and is matched against Profile.id. With no match,
        // currentGroup stays null and the screen shows no text and no rows.
        int id = AppUtil.parseIntSafe(getIntent().getStringExtra("MultiID"));
        for (Profile profile : DataStore.profiles) {
            if (profile.id == id) {
                currentGroup = profile;
                break;
            }
        }
        AppUtil.styleSmallText((TextView) findViewById(R.id.textnewsms), 16, false);
        AppUtil.styleSmallText((TextView) findViewById(R.id.textsmsprogress), 16, true);
        AppUtil.setMargins(findViewById(R.id.textnewsms), 15, 10, 15, 10);
        AppUtil.setMargins(findViewById(R.id.textsmsprogress), 15, 0, 15, 10);
        refreshRows();
    }

    /**
     * Rebuilds every row from currentGroup. rowHolders is cleared together with the views, so
     * updateRow only ever finds rows on screen.
     */
    public void refreshRows() {
        LinearLayout list = (LinearLayout) findViewById(R.id.scrolllayout);
        list.removeAllViews();
        rowHolders.clear();
        if (currentGroup == null) return;
        ((TextView) findViewById(R.id.textnewsms)).setText(currentGroup.text);
        for (ProfileEntry entry : currentGroup.entries) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(AppUtil.dp(15), AppUtil.dp(5), AppUtil.dp(15), AppUtil.dp(5));

            TextView name = new TextView(this);
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            nameParams.weight = 1;
            name.setLayoutParams(nameParams);
            // contactName takes precedence; the entry's own display name is used when contactName
            // is null or empty.
            String displayName = entry.contactName == null || entry.contactName.isEmpty() ? entry.getDisplayName() : entry.contactName;
            name.setText(displayName + "\n" + entry.recipient);
            AppUtil.styleSmallText(name, 15, false);

            SmsRow holder = new SmsRow();
            holder.smsId = entry.smsKey;
            holder.statusText = new TextView(this);
            row.addView(name);
            row.addView(holder.statusText);
            list.addView(row);
            rowHolders.add(holder);
            showStatus(holder, statusOf(entry));
        }
        updateProgress();
    }

    /**
     * The order of checks matters: five or more errors override any status, and status 6 overrides
     * status 1.
     */
    public String statusOf(ProfileEntry entry) {
        if (entry.errors >= 5) return "Neodesláno";
        if (entry.status == 6) return "Nelze odeslat";
        if (entry.status == 1) return entry.deliveredAt != null ? "Doručeno" : "Odesláno";
        if (entry.enabled) return "Odesílá se";
        return "Čeká";
    }

    public void showStatus(SmsRow row, String status) {
        row.statusText.setText(status);
        // The colour is chosen by the label text from statusOf, so renaming a label there changes
        // its colour here. Red is for labels starting with "Ne".
        String color = status.equals("Doručeno") || status.equals("Odesláno") ? "#2e7d32"
                : status.startsWith("Ne") ? "#c62828" : "#7d4689";
        AppUtil.styleText(row.statusText, 15, 0, true, color);
    }

    /**
     * Called from the sending task's thread, so the view change is posted to the UI thread.
     */
    public void updateRow(final int id, final String status, ProfileEntry entry) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (SmsRow row : rowHolders) {
                    // Rows are matched by smsKey, and only the first match is updated.
                    if (row.smsId == id) {
                        showStatus(row, status);
                        break;
                    }
                }
                // Progress is recounted from the whole group each time, not derived from the
                // changed row.
                updateProgress();
            }
        });
    }

    public void updateProgress() {
        if (currentGroup == null) return;
        int sent = 0;
        // Only status 1 counts as sent, whether or not the SMS was delivered.
        for (ProfileEntry entry : currentGroup.entries) if (entry.status == 1) sent++;
        ((TextView) findViewById(R.id.textsmsprogress)).setText("Odesláno " + sent + " z " + currentGroup.entries.size() + " SMS");
    }

    @Override
    public void onPause() {
        super.onPause();
        // armPinTimer on pause pairs with checkPinTimer on resume, as on the other screens.
        AppUtil.armPinTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtil.checkPinTimer();
    }
}
