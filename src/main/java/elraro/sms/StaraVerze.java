package elraro.sms;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.data.AppUtil;

/**
 * Shown when the server marks this version of the app as obsolete.
 */
public class StaraVerze extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stara_verze);
        // Set first, so the AppUtil calls below and the dialogs the buttons open all work with
        // this screen.
        AppUtil.currentActivity = this;
        AppUtil.loadAllData(null);

        ((TextView) findViewById(R.id.textView)).setText("Tato verze aplikace je zastaralá. Stáhněte a nainstalujte si prosím novou verzi.");
        AppUtil.styleSmallText((TextView) findViewById(R.id.textView), 17, true);
        AppUtil.styleText((TextView) findViewById(R.id.button5), 14, 0, true, "#ffffff");
        AppUtil.styleText((TextView) findViewById(R.id.button6), 14, 0, true, "#40403f");
        findViewById(R.id.button5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtil.startUpdateDownload();
            }
        });
        findViewById(R.id.button6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtil.showLogoutDialog();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, not only on create, so coming back to this screen goes through
        // the PIN timer again.
        AppUtil.checkPinTimer();
    }
}
