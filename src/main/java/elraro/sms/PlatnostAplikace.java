/*
 * Shows a fixed message screen whose only actions are a refresh button in the top panel and two
 * controls that open the logout dialog. The refresh button calls AppUtil.canFetchNow only while
 * AppUtil.progressVisible is false. If the screen opens during such progress, the button starts
 * disabled and the progress indicator is shown. Sizes, margins and text styles are applied in code
 * through AppUtil helpers.
 */
package elraro.sms;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.data.AppUtil;

public class PlatnostAplikace extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_platnost_aplikace);
        // Becomes currentActivity and loads shared data, as the other screens do on creation.
        AppUtil.currentActivity = this;
        AppUtil.loadAllData(null);

        AppUtil.setLayoutSize(findViewById(R.id.toppanel),0,65);

        AppUtil.setLayoutSize(findViewById(R.id.imageButton2),45,45);
        AppUtil.setMargins(findViewById(R.id.imageButton2),10, 0, 0, 0);
        AppUtil.setMargins(findViewById(R.id.zacitznovutext),10, 0, 0, 0);
        AppUtil.styleText((TextView)findViewById(R.id.zacitznovutext),16,0,true,"#ffffff");

        AppUtil.styleSmallText((TextView)findViewById(R.id.textView),17,true);
        AppUtil.setMargins(findViewById(R.id.textView),10, 0, 10, 0);

        AppUtil.setMargins(findViewById(R.id.zacitznovutext),10, 0, 0, 0);
        AppUtil.styleText((TextView)findViewById(R.id.zacitznovutext),16,0,true,"#ffffff");

        AppUtil.setLayoutSize(findViewById(R.id.buttontopright),45,45);
        AppUtil.setLayoutSize(findViewById(R.id.topprogress),45,45);
        AppUtil.setMargins(findViewById(R.id.topprogress),10, 10, 10, 10);
        AppUtil.setMargins(findViewById(R.id.buttontopright),10, 10, 10, 10);
        findViewById(R.id.buttontopright).setBackgroundResource(R.drawable.koleckoreloadtmave);


        ((TextView)findViewById(R.id.textView)).setText("Platnost aplikace vypršela, prodloužit ji lze v hlavním účtu na webu Správa MŠ.");

        // Reflects progress already running when the screen is created by disabling refresh and
        // showing the spinner.
        if(AppUtil.progressVisible) {
            findViewById(R.id.buttontopright).setEnabled(false);
            findViewById(R.id.topprogress).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.buttontopright).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guarded so a tap while progress is visible does not call canFetchNow again.
                if(!AppUtil.progressVisible) AppUtil.canFetchNow();
            }
        });

        // This icon and the start-over text below both open the same logout dialog.
        findViewById(R.id.imageButton2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtil.showLogoutDialog();
            }
        });

        findViewById(R.id.zacitznovu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtil.showLogoutDialog();
            }
        });

    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

}
