/*
 * Lock screen that unlocks the app either by a typed PIN compared with AppUtil.pinHash or, from
 * Android M on, by fingerprint authentication bound to an AES/CBC key in the Android keystore.
 * onCreate uses the shared AppUtil.pinScreenPending flag to pick a mode. Over a running screen it
 * registers as pendingActivity and later just finishes. As the entry screen it becomes
 * currentActivity, loads data and on success opens PrehledSMS. Failed attempts are counted in the
 * shared AppUtil.errorCounter, and at five the input is hidden. onPause and onResume stop and
 * restart the fingerprint listener, and unlockApp resets the counters.
 */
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

import androidx.appcompat.app.AppCompatActivity;

import app.data.FingerprintAuthCallback;
import app.data.AppUtil;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class Pin extends AppCompatActivity {
    public FingerprintManager fingerprintManager;
    public KeyguardManager keyguardManager;
    public KeyStore keyStore;
    public KeyGenerator keyGenerator;
    /**
     * Initialised for encryption with the keystore key in onCreate and wrapped in cryptoObject;
     * because the key requires user authentication, it becomes usable only through a successful
     * fingerprint match.
     */
    public Cipher cipher;
    /**
     * Non-null only when fingerprint setup got as far as starting authentication; onPause and
     * onResume use this null check to decide whether to stop or restart listening.
     */
    public FingerprintAuthCallback fingerprintAuthenticator;
    public FingerprintManager.CryptoObject cryptoObject;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);

        // Set before the mode branch, so dialogActivity points here in both modes; onDestroy
        // clears it again.
        AppUtil.dialogActivity = this;
        // Not pending means this is the entry screen: a leftover pending lock screen is finished,
        // this one becomes current and data is loaded. Otherwise it only records itself so
        // unlockApp can simply finish it.
        if(!AppUtil.pinScreenPending) {
            if(AppUtil.pendingActivity!=null) AppUtil.pendingActivity.finish();
            AppUtil.currentActivity = this;
            AppUtil.loadAllData(null);
        } else {
            AppUtil.pendingActivity = this;
        }
        Intent intent = getIntent();
        try{ intent.getStringExtra("CAS");} catch(Exception e){}

        AppUtil.setLayoutSize(findViewById(R.id.bottompanel),0,65);
        AppUtil.setLayoutSize(findViewById(R.id.toppanel),0,65);
        float screenHeight = AppUtil.screenHeight();
        // Each half takes half the screen height, and the bottom half also gives up dp(65) for the
        // bottom panel; with a 1600 px screen the top half is 800 and the bottom half is 800 minus
        // dp(65).
        int maxSize = (int) screenHeight /2;
        AppUtil.setViewSize(findViewById(R.id.tophalf),0,maxSize);
        AppUtil.setMargins(findViewById(R.id.tophalf),0,65,0,0);
        AppUtil.setViewSize(findViewById(R.id.bottomhalf),0,maxSize - AppUtil.dp(65));

        // Reset so it ends true only if the cipher was initialised and listening started; the
        // fingerprint wording below and unlockApp's introShown update both depend on it.
        AppUtil.initialized = false;
        // Fingerprint unlock needs hardware, permission, enrolled fingerprints and a secure lock screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (fingerprintManager != null && fingerprintManager.isHardwareDetected() && ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED && fingerprintManager.hasEnrolledFingerprints() && keyguardManager.isKeyguardSecure()) {
                try {
                    // Generates the key under the alias looked up below; createKey swallows its
                    // own exceptions, so a failure only surfaces when the lookup or init below
                    // throws.
                    createKey();
                    boolean cipherOK = false;
                    try {
                        // The transformation must match the CBC block mode and PKCS7 padding the
                        // key was generated with, or cipher.init throws.
                        cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
                        keyStore.load(null);
                        SecretKey key = (SecretKey) keyStore.getKey("SPRAVAMSFP", null);
                        // Any exception in this block leaves cipherOK false, so fingerprint unlock
                        // is not offered and only the PIN remains.
                        cipher.init(Cipher.ENCRYPT_MODE, key);
                        cipherOK = true;
                    } catch (Exception e){
                    }
                    if(cipherOK) {
                        cryptoObject = new FingerprintManager.CryptoObject(cipher);
                        fingerprintAuthenticator = new FingerprintAuthCallback(this);
                        fingerprintAuthenticator.startAuthentication(fingerprintManager, cryptoObject);
                        AppUtil.initialized = true;
                    }
                } catch(Exception e){
                }
            }
        }

        // The fingerprint icons and prompt appear only when listening started, alertOnSend is set
        // and the intro has been marked shown, which unlockApp does only after an unlock on a
        // fingerprint-capable screen.
        if(AppUtil.alertOnSend && AppUtil.initialized && AppUtil.introShown) {
            ((ImageView) findViewById(R.id.imageView)).setImageResource(R.drawable.zamek22);
            ((ImageView) findViewById(R.id.icon)).setImageResource(R.drawable.pinlockfpsms);
            ((TextView) findViewById(R.id.textView)).setText("Zajdete čtyřmístný číselný kód, nebo přiložete otisk prstu pro odemknutí aplikace");
        }

        EditText pinEntry = (EditText)findViewById(R.id.editText);
        // Only the keyboard Done action submits; other actions return false so the editor keeps
        // its default handling.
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

        // Same view as pinEntry, looked up again for styling and focus.
        EditText pinkod = (EditText) findViewById(R.id.editText);
        pinkod.setLetterSpacing(0.5f);

        AppUtil.setLayoutSize(findViewById(R.id.imageButton2),45,45);
        AppUtil.setLayoutSize(findViewById(R.id.editText),200,45);
        AppUtil.setMargins(findViewById(R.id.editText),0, AppUtil.dp(5),0,AppUtil.dp(5));
        AppUtil.setMargins(findViewById(R.id.imageButton2),AppUtil.dp(5), 0, 0, 0);
        AppUtil.setMargins(findViewById(R.id.zacitznovutext),AppUtil.dp(5), 0, 0, 0);
        AppUtil.styleText((TextView)findViewById(R.id.zacitznovutext),16,0,true, "#ffffff");
        AppUtil.styleText((TextView)findViewById(R.id.editText),20,0,true, "#7d4689");
        AppUtil.setPaddings(findViewById(R.id.imageButton),AppUtil.dp(23),AppUtil.dp(4),AppUtil.dp(23),AppUtil.dp(4));
        AppUtil.styleText((TextView)findViewById(R.id.imageButton),16,0,true, "#ffffff");
        AppUtil.styleSmallText((TextView)findViewById(R.id.textView),16,true);
        AppUtil.setMargins(findViewById(R.id.textView),20, 10, 20, 0);
        AppUtil.setMargins(findViewById(R.id.icon),0, 10, 0, 0);
        AppUtil.styleText((TextView)findViewById(R.id.textView25),28,28,false, "#ffffff");
        ((TextView)findViewById(R.id.textView25)).setText(AppUtil.applyFontTags("UCHOVEJTE SVÁ DATA \n<2>V BEZPEČÍ!</2>"));

        // Both this icon and the start-over text below open the same logout dialog.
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

        pinkod.requestFocus();

        // Because errorCounter is shared in AppUtil, a lock screen opened after five failures
        // starts already locked, with field and button hidden.
        if(AppUtil.errorCounter >= 5) {
            findViewById(R.id.imageButton).setVisibility(View.INVISIBLE);
            findViewById(R.id.editText).setVisibility(View.INVISIBLE);
            ((TextView)findViewById(R.id.textView)).setText(Html.fromHtml("Byl dosažen maximální počet neúspěšný pokusů pro odemknutí.<br><br>Prosíme proveďte odhlášení a znovu se přihlašte."));
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Arms the shared pin timer when leaving; onResume clears pinTimerArmed again, so the
        // timer stays armed only while this screen is paused.
        AppUtil.armPinTimer();
        // Marks the callback stopped and cancels a running fingerprint request so listening does
        // not continue while paused.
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
        int screenWidth = AppUtil.screenWidthOverride;
        // Restarts listening with the same cryptoObject built in onCreate.
        if(fingerprintAuthenticator!=null) {
            fingerprintAuthenticator.stopped = false;
            fingerprintAuthenticator.startAuthentication(fingerprintManager, cryptoObject);
        }
        // Unlike PinZmena, which calls checkPinTimer on resume, the lock screen only disarms the
        // timer.
        AppUtil.pinTimerArmed = false;
    }

    /**
     * Compares the typed text with AppUtil.pinHash using equals; a match calls unlockApp and a
     * mismatch counts a failure. For example, after the third wrong entry errorCounter is 3 and
     * the toast shows 5 - 3 = 2 attempts left; the fifth wrong entry takes the lockout branch.
     */
    public void checkPin(){
        String pinValue = ((EditText)findViewById(R.id.editText)).getText().toString();
        // An empty field only shows a toast and does not count as an attempt.
        if(pinValue!=null && !pinValue.isEmpty()) {
            if(pinValue.equals(AppUtil.pinHash)) {
                unlockApp();
            } else {
                AppUtil.errorCounter++;
                // Requests a save of the shared state, as unlockApp also does after resetting the
                // counter.
                AppUtil.saveRequested = true;
                if(AppUtil.errorCounter < 5) {
                    AppUtil.showToast("Nesprávně zadaný PIN, zbývá pokusů: " + (5 - AppUtil.errorCounter));
                    EditText pinEdit = ((EditText) findViewById(R.id.editText));
                    // Clears the wrong entry and reopens the keyboard for the next try.
                    pinEdit.setText("");
                    pinEdit.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(pinEdit, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    // Fifth failure: hides keyboard, field and button, shows the same lockout text
                    // that onCreate shows, and adds a dialog.
                    AppUtil.hideKeyboard(this);
                    findViewById(R.id.imageButton).setVisibility(View.INVISIBLE);
                    findViewById(R.id.editText).setVisibility(View.INVISIBLE);
                    ((TextView)findViewById(R.id.textView)).setText(Html.fromHtml("Byl dosažen maximální počet neúspěšný pokusů pro odemknutí.<br><br>Prosíme proveďte odhlášení a znovu se přihlašte."));
                    AppUtil.showDialog("Zablokování","Byl dosažen maximální počet neúspěšný pokusů pro odemknutí. Prosíme proveďte odhlášení a znovu se přihlašte.",null, this);
                }
            }
        } else {
            AppUtil.showToast("Není zadán PIN ");
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so back cannot close
        // the lock screen and expose the screen beneath.
        moveTaskToBack(true);
    }

    @Override
    public void onDestroy(){
        // Clears both shared references so AppUtil keeps no pointer to a destroyed activity.
        AppUtil.pendingActivity = null;
        AppUtil.dialogActivity = null;
        super.onDestroy();
    }

    /**
     * Resets sentCounter and errorCounter, marks introShown only if fingerprint was initialised,
     * and requests a save. If the lock was shown over a running screen, it hides the keyboard on
     * the current activity, clears pinScreenPending and finishes to reveal that screen; as the
     * entry screen it opens PrehledSMS instead.
     */
    public void unlockApp(){
        AppUtil.sentCounter = 0;
        AppUtil.errorCounter = 0;
        if (AppUtil.initialized) AppUtil.introShown = true;
        AppUtil.saveRequested = true;
        boolean pinScreenPending = AppUtil.pinScreenPending;
        if(pinScreenPending) {
            AppUtil.hideKeyboard(AppUtil.currentActivity);
            AppUtil.pinScreenPending = false;
            finish();
        } else {
            AppUtil.openActivity(PrehledSMS.class);
        }
    }

    /**
     * Generates an AES keystore key under the alias onCreate looks up, restricted to CBC with
     * PKCS7 and requiring user authentication, which is what lets the fingerprint CryptoObject use
     * it. It returns early below M, and any exception is swallowed, which can leave keyStore null;
     * that null then fails inside the caught block in onCreate.
     */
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
