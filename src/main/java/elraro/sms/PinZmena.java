package elraro.sms;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import b.b.c.h;

import app.data.SyncHelper;

public class PinZmena extends h {

    public String firstPin = "";
    public static final int initialIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_zmena);

        SyncHelper.currentActivity = this;
        SyncHelper.loadAllData(null);

        SyncHelper.setupHeader("NASTAVENÍ","NASTAVENÍ");
        findViewById(R.id.buttontopleft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings();
            }
        });

        if(SyncHelper.pinHash.isEmpty()) {
            ((TextView) findViewById(R.id.nadpis)).setText("ZABEZPEČENÍ");
            findViewById(R.id.buttontopleft).setVisibility(View.INVISIBLE);
            findViewById(R.id.buttontopright).setVisibility(View.INVISIBLE);
            ((TextView)findViewById(R.id.textView)).setText("Prosíme zadejte nový čtyřmístný číselný pin pro zabezpečení aplikace");
        }
        EditText pinkod = (EditText) findViewById(R.id.editText);
        pinkod.setLetterSpacing(0.5f);

        SyncHelper.setLayoutSize(findViewById(R.id.editText),200,45);
        SyncHelper.setMargins(findViewById(R.id.editText),0, SyncHelper.dp(5),0,SyncHelper.dp(5));
        SyncHelper.setMargins(findViewById(R.id.textView),SyncHelper.dp(5), 0, SyncHelper.dp(5), 0);
        SyncHelper.setPaddings(findViewById(R.id.imageButton),SyncHelper.dp(23),SyncHelper.dp(4),SyncHelper.dp(23),SyncHelper.dp(4));
        SyncHelper.styleText((TextView)findViewById(R.id.imageButton),16,0,true, "#ffffff");
        SyncHelper.styleSmallText((TextView)findViewById(R.id.textView),16,true);
        SyncHelper.setLayoutSize(findViewById(R.id.textView),0,50);
        SyncHelper.setLayoutSize(findViewById(R.id.bottompanel),0,65);

        SyncHelper.styleText((TextView)findViewById(R.id.textView25),28,28,false, "#ffffff");
        ((TextView)findViewById(R.id.textView25)).setText(SyncHelper.applyFontTags("UCHOVEJTE SVÁ DATA\n<2>V BEZPEČÍ!</2>"));

        float screenHeight = SyncHelper.screenHeight();
        int maxSize = (int) screenHeight /2;
        SyncHelper.setViewSize(findViewById(R.id.tophalf),0,maxSize);
        SyncHelper.setMargins(findViewById(R.id.tophalf),0,65,0,0);
        SyncHelper.setViewSize(findViewById(R.id.bottomhalf),0,maxSize - SyncHelper.dp(65));

        ((EditText)findViewById(R.id.editText)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    handlePinInput();
                }
                return true;
            }
        });

        findViewById(R.id.imageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlePinInput();
            }
        });


    }

    @Override
    public void onBackPressed() {
        openSettings();
    }

    @Override
    public void onPause(){
        super.onPause();
        SyncHelper.armPinTimer();
    }

    @Override
    public void onResume(){
        super.onResume();
        SyncHelper.checkPinTimer();
    }

    public final void openSettings(){
        if(SyncHelper.pinHash.isEmpty()) return;
        ((ImageView) findViewById(R.id.buttontopleft)).setColorFilter(Color.argb(255, 64, 64, 63));
        SyncHelper.openActivity(Nastaveni.class);
    }

    public void handlePinInput(){
        EditText editText = (EditText)findViewById(R.id.editText);
        String currentText = editText.getText().toString();
        int currentIntValue = SyncHelper.parseIntSafe(currentText);
        if(currentText!=null && currentText.equals("0000")) {
            SyncHelper.showToast("Zadaný pin není dostatečně bezpečný, prosíme zadejte jiný");
            return;
        }
        if(currentText==null || currentIntValue == 0 || currentText.length()!=4) {
            SyncHelper.showToast("Zadaný pin musí obsahovat 4 číslice");
            return;
        }
        if(!firstPin.isEmpty()) {
            if(firstPin.equals(currentText)) {
                boolean firstAdd = SyncHelper.pinHash.isEmpty();
                SyncHelper.pinHash = currentText;
                if(firstAdd) {
                    SyncHelper.openActivity(PrehledSMS.class);
                } else {
                    SyncHelper.pinChanged = true;
                    SyncHelper.openActivity(Nastaveni.class);
                }
                SyncHelper.syncFinished = true;
            } else {
                SyncHelper.showToast("Zadané piny se neshodují");
                editText.setText("");
                editText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                firstPin = "";
                if(SyncHelper.pinHash.isEmpty()) {
                    ((TextView) findViewById(R.id.textView)).setText("Prosíme zadejte čtyřmístný číselný pin pro zabezpečení aplikace");
                } else {
                    ((TextView) findViewById(R.id.textView)).setText("Zadejte nový pin pro odemknutí aplikace");
                }
            }
            return;
        }
        int digit1 = SyncHelper.parseIntSafe(String.valueOf(currentText.charAt(0)));
        int digit2 = SyncHelper.parseIntSafe(String.valueOf(currentText.charAt(1)));
        int digit3 = SyncHelper.parseIntSafe(String.valueOf(currentText.charAt(2)));
        int digit4 = SyncHelper.parseIntSafe(String.valueOf(currentText.charAt(3)));
        editText.setText("");
        //VYLUCENI PIN KOMBINACI:
        //1234
        //4321
        //1111
        //2222
        //3333
        //4444
        if ((digit1 == digit2 - 1 && digit2 == digit3 - 1 && digit3 == digit4 - 1) || (digit1 == digit2 + 1 && digit2 == digit3 + 1 && digit3 == digit4 + 1) || (digit1 == digit2 && digit1 == digit3) || (digit1 == digit2 && digit1 == digit4) || (digit1 == digit3 && digit1 == digit4) || (digit2 == digit3 && digit3 == digit4)) {
            SyncHelper.showToast("Zadaný pin není dostatečně bezpečný, prosíme zadejte jiný");
        } else {
            firstPin = currentText;
            editText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            ((TextView) findViewById(R.id.textView)).setText("Prosíme potvrďte znovu zadaný pin");
        }
    }

}
