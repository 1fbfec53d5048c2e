package elraro.sms;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.data.AppUtil;

/**
 * Offers the download and installation of a new version (API 26 and newer; Instalace2 before).
 */
public class Instalace extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        // Back always returns to the overview, not to the previous screen.
        AppUtil.openActivity(PrehledSMS.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instalace);
        // Recorded before the AppUtil calls below, which receive no activity as an argument.
        AppUtil.currentActivity = this;
        AppUtil.loadAllData(null);
        AppUtil.setupHeader("INSTALACE", "INSTALACE");
        findViewById(R.id.buttontopleft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtil.openActivity(PrehledSMS.class);
            }
        });

        ((TextView) findViewById(R.id.textView)).setText("Je k dispozici nová verze aplikace. Po stažení ji potvrďte v instalaci systému Android.");
        AppUtil.styleSmallText((TextView) findViewById(R.id.textView), 16, false);
        AppUtil.styleText((TextView) findViewById(R.id.button5), 14, 0, true, "#ffffff");
        findViewById(R.id.button5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The download starts only on a tap; opening this screen starts nothing.
                AppUtil.startUpdateDownload();
            }
        });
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
