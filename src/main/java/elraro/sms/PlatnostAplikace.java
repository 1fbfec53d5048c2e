package elraro.sms;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import b.b.c.h;

import app.data.SyncHelper;

public class PlatnostAplikace extends h {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_platnost_aplikace);
        SyncHelper.currentActivity = this;
        SyncHelper.loadAllData(null);

        SyncHelper.setLayoutSize(findViewById(R.id.toppanel),0,65);

        SyncHelper.setLayoutSize(findViewById(R.id.imageButton2),45,45);
        SyncHelper.setMargins(findViewById(R.id.imageButton2),10, 0, 0, 0);
        SyncHelper.setMargins(findViewById(R.id.zacitznovutext),10, 0, 0, 0);
        SyncHelper.styleText((TextView)findViewById(R.id.zacitznovutext),16,0,true,"#ffffff");

        SyncHelper.styleSmallText((TextView)findViewById(R.id.textView),17,true);
        SyncHelper.setMargins(findViewById(R.id.textView),10, 0, 10, 0);

        SyncHelper.setMargins(findViewById(R.id.zacitznovutext),10, 0, 0, 0);
        SyncHelper.styleText((TextView)findViewById(R.id.zacitznovutext),16,0,true,"#ffffff");

        SyncHelper.setLayoutSize(findViewById(R.id.buttontopright),45,45);
        SyncHelper.setLayoutSize(findViewById(R.id.topprogress),45,45);
        SyncHelper.setMargins(findViewById(R.id.topprogress),10, 10, 10, 10);
        SyncHelper.setMargins(findViewById(R.id.buttontopright),10, 10, 10, 10);
        findViewById(R.id.buttontopright).setBackgroundResource(R.drawable.koleckoreloadtmave);


        ((TextView)findViewById(R.id.textView)).setText("Platnost aplikace vypršela, prodloužit ji lze v hlavním účtu na webu Správa MŠ.");

        if(SyncHelper.progressVisible) {
            findViewById(R.id.buttontopright).setEnabled(false);
            findViewById(R.id.topprogress).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.buttontopright).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!SyncHelper.progressVisible) SyncHelper.canFetchNow();
            }
        });

        findViewById(R.id.imageButton2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SyncHelper.showLogoutDialog();
            }
        });

        findViewById(R.id.zacitznovu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SyncHelper.showLogoutDialog();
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
