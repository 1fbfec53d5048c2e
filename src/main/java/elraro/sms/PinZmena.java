/*
 * Screen for setting or changing the app PIN in two steps: a first valid entry is held in firstPin
 * and must be typed again to confirm. An empty AppUtil.pinHash means first-time setup; the header
 * buttons are then hidden, and openSettings refuses to leave, which blocks both the back key and
 * the header button. Once the two entries match, first-time setup goes to PrehledSMS, while a
 * change flags a reload and returns to Nastaveni. onPause arms and onResume checks the shared pin
 * timer.
 */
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

import androidx.appcompat.app.AppCompatActivity;

import app.data.AppUtil;

public class PinZmena extends AppCompatActivity {

    /**
     * Holds the first entry until it is confirmed; empty means the next valid entry is a first
     * entry, and a mismatch resets it to empty.
     */
    public String firstPin = "";
    public static final int initialIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_zmena);

        AppUtil.currentActivity = this;
        AppUtil.loadAllData(null);

        AppUtil.setupHeader("NASTAVENÍ","NASTAVENÍ");
        findViewById(R.id.buttontopleft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings();
            }
        });

        // No stored pin yet: setup mode with a different title and prompt, and no header
        // navigation.
        if(AppUtil.pinHash.isEmpty()) {
            ((TextView) findViewById(R.id.nadpis)).setText("ZABEZPEČENÍ");
            findViewById(R.id.buttontopleft).setVisibility(View.INVISIBLE);
            findViewById(R.id.buttontopright).setVisibility(View.INVISIBLE);
            ((TextView)findViewById(R.id.textView)).setText("Prosíme zadejte nový čtyřmístný číselný pin pro zabezpečení aplikace");
        }
        EditText pinkod = (EditText) findViewById(R.id.editText);
        pinkod.setLetterSpacing(0.5f);

        AppUtil.setLayoutSize(findViewById(R.id.editText),200,45);
        AppUtil.setMargins(findViewById(R.id.editText),0, AppUtil.dp(5),0,AppUtil.dp(5));
        AppUtil.setMargins(findViewById(R.id.textView),AppUtil.dp(5), 0, AppUtil.dp(5), 0);
        AppUtil.setPaddings(findViewById(R.id.imageButton),AppUtil.dp(23),AppUtil.dp(4),AppUtil.dp(23),AppUtil.dp(4));
        AppUtil.styleText((TextView)findViewById(R.id.imageButton),16,0,true, "#ffffff");
        AppUtil.styleSmallText((TextView)findViewById(R.id.textView),16,true);
        AppUtil.setLayoutSize(findViewById(R.id.textView),0,50);
        AppUtil.setLayoutSize(findViewById(R.id.bottompanel),0,65);

        AppUtil.styleText((TextView)findViewById(R.id.textView25),28,28,false, "#ffffff");
        ((TextView)findViewById(R.id.textView25)).setText(AppUtil.applyFontTags("UCHOVEJTE SVÁ DATA\n<2>V BEZPEČÍ!</2>"));

        float screenHeight = AppUtil.screenHeight();
        int maxSize = (int) screenHeight /2;
        AppUtil.setViewSize(findViewById(R.id.tophalf),0,maxSize);
        AppUtil.setMargins(findViewById(R.id.tophalf),0,65,0,0);
        AppUtil.setViewSize(findViewById(R.id.bottomhalf),0,maxSize - AppUtil.dp(65));

        ((EditText)findViewById(R.id.editText)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    handlePinInput();
                }
                // Returns true for every action, so the editor never applies its own handling to
                // any IME action.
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
        // Back goes through openSettings, which does nothing during first-time setup, so setup
        // cannot be skipped with back.
        openSettings();
    }

    @Override
    public void onPause(){
        super.onPause();
        AppUtil.armPinTimer();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Checks the timer that onPause armed, each time this screen returns.
        AppUtil.checkPinTimer();
    }

    public final void openSettings(){
        // Without a stored pin there is nowhere to return to, so leaving is refused.
        if(AppUtil.pinHash.isEmpty()) return;
        ((ImageView) findViewById(R.id.buttontopleft)).setColorFilter(Color.argb(255, 64, 64, 63));
        AppUtil.openActivity(Nastaveni.class);
    }

    /**
     * Validates the entry, then either records it as firstPin or compares it with firstPin.
     * Exactly "0000" gets the weak-pin message first. Any entry that parseIntSafe turns into 0, or
     * whose length is not 4, gets the four-digit message; for example "123" fails on length.
     */
    public void handlePinInput(){
        EditText editText = (EditText)findViewById(R.id.editText);
        String currentText = editText.getText().toString();
        int currentIntValue = AppUtil.parseIntSafe(currentText);
        if(currentText!=null && currentText.equals("0000")) {
            AppUtil.showToast("Zadaný pin není dostatečně bezpečný, prosíme zadejte jiný");
            return;
        }
        if(currentText==null || currentIntValue == 0 || currentText.length()!=4) {
            AppUtil.showToast("Zadaný pin musí obsahovat 4 číslice");
            return;
        }
        // Second step: only exact equality with firstPin counts, and firstPin already passed the
        // weak-pattern check.
        if(!firstPin.isEmpty()) {
            if(firstPin.equals(currentText)) {
                // Read before pinHash is overwritten, because it decides whether this was
                // first-time setup or a change.
                boolean firstAdd = AppUtil.pinHash.isEmpty();
                AppUtil.pinHash = currentText;
                if(firstAdd) {
                    AppUtil.openActivity(PrehledSMS.class);
                } else {
                    AppUtil.reloadPending = true;
                    AppUtil.openActivity(Nastaveni.class);
                }
                // Requests a save in both branches, after pinHash has been set.
                AppUtil.saveRequested = true;
            } else {
                AppUtil.showToast("Zadané piny se neshodují");
                editText.setText("");
                editText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                // A mismatch restarts from the first step, and the prompt wording differs for
                // setup and for change.
                firstPin = "";
                if(AppUtil.pinHash.isEmpty()) {
                    ((TextView) findViewById(R.id.textView)).setText("Prosíme zadejte čtyřmístný číselný pin pro zabezpečení aplikace");
                } else {
                    ((TextView) findViewById(R.id.textView)).setText("Zadejte nový pin pro odemknutí aplikace");
                }
            }
            return;
        }
        // The length check above guarantees four characters, so charAt(0..3) cannot go out of
        // range.
        int digit1 = AppUtil.parseIntSafe(String.valueOf(currentText.charAt(0)));
        int digit2 = AppUtil.parseIntSafe(String.valueOf(currentText.charAt(1)));
        int digit3 = AppUtil.parseIntSafe(String.valueOf(currentText.charAt(2)));
        int digit4 = AppUtil.parseIntSafe(String.valueOf(currentText.charAt(3)));
        // Cleared before the pattern check, so both a rejected and an accepted first entry leave
        // an empty field.
        editText.setText("");
        //VYLUCENI PIN KOMBINACI:
        //1234
        //4321
        //1111
        //2222
        //3333
        //4444
        if ((digit1 == digit2 - 1 && digit2 == digit3 - 1 && digit3 == digit4 - 1) || (digit1 == digit2 + 1 && digit2 == digit3 + 1 && digit3 == digit4 + 1) || (digit1 == digit2 && digit1 == digit3) || (digit1 == digit2 && digit1 == digit4) || (digit1 == digit3 && digit1 == digit4) || (digit2 == digit3 && digit3 == digit4)) {
            // Reached for strictly ascending or descending runs, or when any three of the four
            // digits are equal, e.g. 2345, 9876, 7177 or 1118; 1123 passes because only two digits
            // match and the steps are 0, 1, 1.
            AppUtil.showToast("Zadaný pin není dostatečně bezpečný, prosíme zadejte jiný");
        } else {
            // Accepted first entry; the field is already empty, so focus and keyboard are restored
            // for the confirmation.
            firstPin = currentText;
            editText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            ((TextView) findViewById(R.id.textView)).setText("Prosíme potvrďte znovu zadaný pin");
        }
    }

}
