package elraro.sms;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import b.b.c.h;

import app.data.FingerprintAuthCallback;
import app.data.SyncHelper;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class Pin extends h {
    public FingerprintManager fingerprintManager;
    public KeyguardManager keyguardManager;
    public KeyStore keyStore;
    public KeyGenerator keyGenerator;
    public Cipher cipher;
    public FingerprintAuthCallback fingerprintAuthenticator;
    public FingerprintManager.CryptoObject cryptoObject;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);

        SyncHelper.dialogActivity = this;
        if(!SyncHelper.pinScreenPending) {
            if(SyncHelper.pendingActivity!=null) SyncHelper.pendingActivity.finish();
            SyncHelper.currentActivity = this;
            SyncHelper.loadAllData(null);
        } else {
            SyncHelper.pendingActivity = this;
        }
        Intent intent = getIntent();
        try{ intent.getStringExtra("CAS");} catch(Exception e){}

        SyncHelper.setLayoutSize(findViewById(R.id.bottompanel),0,65);
        SyncHelper.setLayoutSize(findViewById(R.id.toppanel),0,65);
        float screenHeight = SyncHelper.screenHeight();
        int maxSize = (int) screenHeight /2;
        SyncHelper.setViewSize(findViewById(R.id.tophalf),0,maxSize);
        SyncHelper.setMargins(findViewById(R.id.tophalf),0,65,0,0);
        SyncHelper.setViewSize(findViewById(R.id.bottomhalf),0,maxSize - SyncHelper.dp(65));

        SyncHelper.initialized = false;
        // Fingerprint unlock needs hardware, permission, enrolled fingerprints and a secure lock screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (fingerprintManager != null && fingerprintManager.isHardwareDetected() && ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED && fingerprintManager.hasEnrolledFingerprints() && keyguardManager.isKeyguardSecure()) {
                try {
                    createKey();
                    boolean cipherOK = false;
                    try {
                        cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
                        keyStore.load(null);
                        SecretKey key = (SecretKey) keyStore.getKey("SPRAVAMSFP", null);
                        cipher.init(Cipher.ENCRYPT_MODE, key);
                        cipherOK = true;
                    } catch (Exception e){
                    }
                    if(cipherOK) {
                        cryptoObject = new FingerprintManager.CryptoObject(cipher);
                        fingerprintAuthenticator = new FingerprintAuthCallback(this);
                        fingerprintAuthenticator.startAuthentication(fingerprintManager, cryptoObject);
                        SyncHelper.initialized = true;
                    }
                } catch(Exception e){
                }
            }
        }

        if(SyncHelper.alertOnSend && SyncHelper.initialized && SyncHelper.introShown) {
            ((ImageView) findViewById(R.id.imageView)).setImageResource(R.drawable.zamek22);
            ((ImageView) findViewById(R.id.icon)).setImageResource(R.drawable.pinlockfpsms);
            ((TextView) findViewById(R.id.textView)).setText("Zajdete čtyřmístný číselný kód, nebo přiložete otisk prstu pro odemknutí aplikace");
        }

        EditText pinEntry = (EditText)findViewById(R.id.editText);
        pinEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkPin();
                    handled = true;
                }
                return handled;
            }
        });

        findViewById(R.id.imageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPin();
            }
        });

        EditText pinkod = (EditText) findViewById(R.id.editText);
        pinkod.setLetterSpacing(0.5f);

        SyncHelper.setLayoutSize(findViewById(R.id.imageButton2),45,45);
        SyncHelper.setLayoutSize(findViewById(R.id.editText),200,45);
        SyncHelper.setMargins(findViewById(R.id.editText),0, SyncHelper.dp(5),0,SyncHelper.dp(5));
        SyncHelper.setMargins(findViewById(R.id.imageButton2),SyncHelper.dp(5), 0, 0, 0);
        SyncHelper.setMargins(findViewById(R.id.zacitznovutext),SyncHelper.dp(5), 0, 0, 0);
        SyncHelper.styleText((TextView)findViewById(R.id.zacitznovutext),16,0,true, "#ffffff");
        SyncHelper.styleText((TextView)findViewById(R.id.editText),20,0,true, "#7d4689");
        SyncHelper.setPaddings(findViewById(R.id.imageButton),SyncHelper.dp(23),SyncHelper.dp(4),SyncHelper.dp(23),SyncHelper.dp(4));
        SyncHelper.styleText((TextView)findViewById(R.id.imageButton),16,0,true, "#ffffff");
        SyncHelper.styleSmallText((TextView)findViewById(R.id.textView),16,true);
        SyncHelper.setMargins(findViewById(R.id.textView),20, 10, 20, 0);
        SyncHelper.setMargins(findViewById(R.id.icon),0, 10, 0, 0);
        SyncHelper.styleText((TextView)findViewById(R.id.textView25),28,28,false, "#ffffff");
        ((TextView)findViewById(R.id.textView25)).setText(SyncHelper.applyFontTags("UCHOVEJTE SVÁ DATA \n<2>V BEZPEČÍ!</2>"));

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

        pinkod.requestFocus();

        if(SyncHelper.errorCounter >= 3) {
            findViewById(R.id.imageButton).setVisibility(View.INVISIBLE);
            findViewById(R.id.editText).setVisibility(View.INVISIBLE);
            ((TextView)findViewById(R.id.textView)).setText(Html.fromHtml("Byl dosažen maximální počet neúspěšný pokusů pro odemknutí.<br><br>Prosíme proveďte odhlášení a znovu se přihlašte."));
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        SyncHelper.armPinTimer();
        if(fingerprintAuthenticator!=null) {
            fingerprintAuthenticator.stopped = true;
            if(fingerprintAuthenticator.cancellationSignal!=null && !fingerprintAuthenticator.cancellationSignal.isCanceled()) {
                fingerprintAuthenticator.cancellationSignal.cancel();
                fingerprintAuthenticator.cancellationSignal = null;
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        int screenWidth = SyncHelper.screenWidthOverride;
        if(fingerprintAuthenticator!=null) {
            fingerprintAuthenticator.stopped = false;
            fingerprintAuthenticator.startAuthentication(fingerprintManager, cryptoObject);
        }
        SyncHelper.pinTimerArmed = false;
    }

    public void checkPin(){
        String pinValue = ((EditText)findViewById(R.id.editText)).getText().toString();
        if(pinValue!=null && !pinValue.isEmpty()) {
            if(pinValue.equals(SyncHelper.pinHash)) {
                unlockApp();
            } else {
                SyncHelper.errorCounter++;
                SyncHelper.syncFinished = true;
                if(SyncHelper.errorCounter < 5) {
                    SyncHelper.showToast("Nesprávně zadaný PIN, zbývá pokusů: " + (5 - SyncHelper.errorCounter));
                    EditText pinEdit = ((EditText) findViewById(R.id.editText));
                    pinEdit.setText("");
                    pinEdit.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(pinEdit, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    SyncHelper.hideKeyboard(this);
                    findViewById(R.id.imageButton).setVisibility(View.INVISIBLE);
                    findViewById(R.id.editText).setVisibility(View.INVISIBLE);
                    ((TextView)findViewById(R.id.textView)).setText(Html.fromHtml("Byl dosažen maximální počet neúspěšný pokusů pro odemknutí.<br><br>Prosíme proveďte odhlášení a znovu se přihlašte."));
                    SyncHelper.showDialog("Zablokování","Byl dosažen maximální počet neúspěšný pokusů pro odemknutí. Prosíme proveďte odhlášení a znovu se přihlašte.",null, this);
                }
            }
        } else {
            SyncHelper.showToast("Není zadán PIN ");
        }
    }

    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    @Override
    public void onDestroy(){
        SyncHelper.pendingActivity = null;
        SyncHelper.dialogActivity = null;
        super.onDestroy();
    }

    public void unlockApp(){
        SyncHelper.sentCounter = 0;
        SyncHelper.errorCounter = 0;
        if (SyncHelper.initialized) SyncHelper.introShown = true;
        SyncHelper.syncFinished = true;
        boolean pinScreenPending = SyncHelper.pinScreenPending;
        if(pinScreenPending) {
            SyncHelper.hideKeyboard(SyncHelper.currentActivity);
            SyncHelper.pinScreenPending = false;
            finish();
        } else {
            SyncHelper.openActivity(PrehledSMS.class);
        }
    }

    public void createKey() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyGenerator = KeyGenerator.getInstance("AES",  "AndroidKeyStore");
            keyStore.load(null);
            keyGenerator.init(new KeyGenParameterSpec.Builder("SPRAVAMSFP",KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_CBC).setUserAuthenticationRequired(true).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build());
            keyGenerator.generateKey();
        } catch (Exception e) {

        }
    }
}
