package elraro.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import app.data.AppUtil;

public class LoginTest extends AppTestBase {

    @Test
    public void goodLoginRegistersThePhoneAndActivationLeadsOn() throws Exception {
        startServer("login jana activated", "v{|}Škola{|}0{|}2099-01-01{|}1");
        MainActivity main = start(MainActivity.class);
        ((EditText) main.findViewById(R.id.editText)).setText("jana");
        main.findViewById(R.id.button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(4, AppUtil.accountPrefix.length());
        assertTrue(((TextView) main.findViewById(R.id.textView)).getText().toString().contains("aktivaci"));

        main.findViewById(R.id.button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(AppUtil.loggedIn);
        assertTrue(startedScreens(main).contains(PlatnostAplikace.class));
    }
}
