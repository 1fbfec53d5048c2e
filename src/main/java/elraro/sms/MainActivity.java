package elraro.sms;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.data.AppUtil;

/**
 * The start and login screen; AppUtil.ConnectTask drives it and calls updateLoginView.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AppUtil.currentActivity = this;
        AppUtil.loadAllData(null);

        AppUtil.styleText((TextView) findViewById(R.id.textView), 16, 0, false, "#40403f");
        AppUtil.styleText((TextView) findViewById(R.id.button), 16, 0, true, "#ffffff");
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login name is read only while no token is held. With a token, the same
                // button starts the activation check instead.
                if (AppUtil.authToken.isEmpty()) {
                    String login = ((EditText) findViewById(R.id.editText)).getText().toString().trim();
                    // A name that is blank after trimming is refused, and no connection is
                    // started.
                    if (login.isEmpty()) {
                        AppUtil.showToast("Zadejte přihlašovací jméno");
                        return;
                    }
                    AppUtil.userLogin = login;
                }
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                AppUtil.startConnectTask();
            }
        });

        updateLoginView();
        // With a stored token, the activation check starts at once, without a tap.
        if (!AppUtil.authToken.isEmpty()) AppUtil.startConnectTask();
    }

    /**
     * Shows the state AppUtil holds; ConnectTask calls it from its background thread.
     */
    public void updateLoginView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Waiting means a token is held but login is not yet confirmed. The name field is
                // then hidden and the button reads ZKONTROLOVAT.
                boolean waiting = !AppUtil.authToken.isEmpty() && !AppUtil.loggedIn;
                String text = waiting ? "Zařízení čeká na aktivaci na webu. Po aktivaci klepněte na ZKONTROLOVAT."
                        : "Zadejte své přihlašovací jméno.";
                // error-4 and error-10 get their own texts. Any other non-empty code is shown as
                // it is, in front of the base text.
                if (AppUtil.lastError.equals("error-4")) {
                    text = "Neplatné přihlašovací jméno. " + text;
                } else if (AppUtil.lastError.equals("error-10")) {
                    text = "Nepodařilo se spojit se serverem, zkontrolujte připojení k internetu. " + text;
                } else if (!AppUtil.lastError.isEmpty()) {
                    text = "Přihlášení se nezdařilo (" + AppUtil.lastError + "). " + text;
                }
                ((TextView) findViewById(R.id.textView)).setText(text);
                ((TextView) findViewById(R.id.button)).setText(waiting ? "ZKONTROLOVAT" : "PŘIHLÁSIT");
                findViewById(R.id.editText).setVisibility(waiting ? View.GONE : View.VISIBLE);
                // The progress bar is hidden whatever the outcome.
                findViewById(R.id.progressBar).setVisibility(View.GONE);
            }
        });
    }
}
