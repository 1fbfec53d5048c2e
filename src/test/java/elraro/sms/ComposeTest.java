package elraro.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import com.android.internal.telephony.ISms;

import app.data.AppUtil;
import app.data.DataStore;
import app.data.Profile;
import app.data.ProfileEntry;

public class ComposeTest extends AppTestBase {
    /**
     * CZ_ASCII is CZ with every accented letter turned into its base letter and the dash into "-".
     * removeDiacritics must give exactly this.
     */
    static final String CZ = "Příliš žluťoučký kůň úpěl ďábelské ódy – ÁČĎÉĚÍŇÓŘŠŤÚŮÝŽ";
    static final String CZ_ASCII = "Prilis zlutoucky kun upel dabelske ody - ACDEEINORSTUUYZ";

    /** Robolectric has no "isms" service, which SmsManager.getDefault().divideMessage asks for its subscription. */
    static void smsService() {
        Binder binder = new Binder();
        ISms sms = new ISms.Default() {
            @Override
            public int getPreferredSmsSubscription() {
                return 1;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }
        };
        // asBinder and the attached interface hand back this same object, so in-process callers
        // use it directly.
        binder.attachInterface(sms, ISms.class.getName());
        ShadowServiceManager.addBinderService("isms", ISms.class, sms);
    }

    /** Categories 1.A (groups g1, g3) and 2.B (g2), five parents, the user's own employee e1 and e2. */
    static void schoolData() {
        // Records are split by {\/} and fields by {|}. p5 repeats p1's name and number, p3 has the
        // five-digit 12345 and e3 has 0. The send test's counts depend on all three.
        AppUtil.applyServerResponse(String.join("{\\/}",
                "0{|}10{|}1.A", "0{|}20{|}2.B",
                "1{|}g1{|}Třída{|}A{|}10{|}", "1{|}g3{|}Kroužek{|}{|}10{|}", "1{|}g2{|}Třída{|}B{|}20{|}",
                "2{|}p1{|}g1{|}Jan{|}Novák{|}{|}{|}601111111{|}", "2{|}p2{|}g1{|}Eva{|}Nová{|}{|}{|}602222222{|}",
                "2{|}p3{|}g2{|}Bez{|}Čísla{|}{|}{|}12345{|}", "2{|}p4{|}g2{|}Petr{|}Dvořák{|}{|}{|}603333333{|}",
                "2{|}p5{|}g3{|}Jan{|}Novák{|}{|}{|}601111111{|}",
                "4{|}e1{|}Já{|}{|}Sám{|}{|}604444444{|}{|}", "4{|}e2{|}Karel{|}{|}Učitel{|}{|}605555555{|}{|}",
                "4{|}e3{|}Bez{|}{|}Telefonu{|}{|}0{|}{|}"), true, false);
        AppUtil.dataLoaded = true;
        AppUtil.loggedIn = true;
        AppUtil.authToken = "x";
        AppUtil.accountStatus = "e1";
        AppUtil.pendingPhones[0] = "w";
        AppUtil.serviceDisabled = true;
        smsService();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
    }

    static List<View> views(View root, String text) {
        List<View> found = new ArrayList<>();
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) found.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), text));
        return found;
    }

    /** Taps the nearest view that handles clicks, from the view showing the text upwards. */
    static void tap(View root, String text) {
        // The text must be shown under root, and some ancestor must handle clicks. Otherwise the
        // lookup or the cast fails the test here.
        View v = views(root, text).get(0);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    static View dialogRoot() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static String counter(OdeslatSMS sms) {
        CharSequence text = ((TextView) sms.findViewById(R.id.textView5)).getText();
        Spanned s = new SpannableString(text);
        // Masking with 0xffffff drops the alpha, so the colour prints as #rrggbb. Only the first
        // span is read.
        int color = s.getSpans(0, s.length(), ForegroundColorSpan.class)[0].getForegroundColor() & 0xffffff;
        return text + String.format(" #%06x", color);
    }

    static CheckBox groupBox(OdeslatSMS sms, String id) {
        return sms.findViewById(R.id.layoutsmsskupiny).findViewWithTag(id);
    }

    static TextView groupCount(OdeslatSMS sms, String id) {
        ViewGroup cell = (ViewGroup) groupBox(sms, id).getParent();
        return (TextView) cell.getChildAt(2);
    }

    @Test
    public void sendQueuesOneProfileWithAnEntryPerDistinctNumber() throws Exception {
        schoolData();
        OdeslatSMS sms = start(OdeslatSMS.class);
        ((EditText) sms.findViewById(R.id.editText2)).setText(" Zítra odpadá výuka ");
        groupBox(sms, "10").performClick();
        groupBox(sms, "-3").performClick();
        // Category 10 holds p1, p2 and p5, but p5 repeats p1's number, so its total is 2. Group 20
        // totals 1 because p3's 12345 is not counted.
        assertEquals("(2/2)", groupCount(sms, "10").getText().toString());
        assertEquals("(0/1)", groupCount(sms, "20").getText().toString());
        assertEquals("(1/1)", groupCount(sms, "-3").getText().toString());
        assertEquals("(3/4)", groupCount(sms, "-2").getText().toString());
        // Three, not four: a number that appears twice goes out once.
        assertEquals("Celkový počet příjemců: 3", ((TextView) sms.findViewById(R.id.textView7)).getText().toString());

        sms.findViewById(R.id.layoutodeslat).performClick();
        ShadowLooper.idleMainLooper();
        // Three recipients at one part each give 3 SMS.
        assertEquals(1, views(dialogRoot(), "Pro celkem 3 příjemce (3 SMS)").size());
        tap(dialogRoot(), "ODESLAT");

        assertEquals(1, DataStore.profiles.size());
        Profile profile = DataStore.profiles.get(0);
        // The spaces typed around the text are trimmed before storing.
        assertEquals("Zítra odpadá výuka", profile.text);
        assertTrue(profile.pending);
        List<String> sent = new ArrayList<>();
        for (ProfileEntry e : profile.entries) {
            sent.add(e.recipient + " " + e.contactName);
            assertEquals("", e.label);
        }
        assertEquals(List.of("601111111 Jan Novák", "602222222 Eva Nová", "605555555 Karel Učitel"), sent);
        Intent next = shadowOf(sms).getNextStartedService();
        assertEquals(MyService.class.getName(), next.getComponent().getClassName());
        Intent detail = shadowOf(sms).getNextStartedActivity();
        assertEquals(DetailSMS.class.getName(), detail.getComponent().getClassName());
        // The detail screen is given the message id as a string.
        assertEquals("" + profile.id, detail.getStringExtra("MultiID"));
        assertTrue(sms.isFinishing());
    }

    @Test
    public void counterColoursAndTheDiacriticsToggle() {
        schoolData();
        OdeslatSMS sms = start(OdeslatSMS.class);
        EditText text = sms.findViewById(R.id.editText2);
        // Three parts is the limit. With an accented letter each part of a long message holds 67
        // characters: 201 = 3 × 67 fits in 3 parts, 202 needs 4 (orange) and 460 needs 7 (red).
        assertEquals("Počet znaků: 0 (0/3 SMS) #40403f", counter(sms));
        text.setText("č".repeat(201));
        assertEquals("Počet znaků: 201 (3/3 SMS) #40403f", counter(sms));
        text.setText("č".repeat(202));
        assertEquals("Počet znaků: 202 (4/3 SMS) #e66f00", counter(sms));
        text.setText("č".repeat(460));
        assertEquals("Počet znaků: 460 (7/3 SMS) #ff4242", counter(sms));

        // Ticking the box rewrites text already typed, and the newline is dropped as well.
        text.setText(CZ + "\n!");
        ((CheckBox) sms.findViewById(R.id.checkbox)).setChecked(true);
        assertEquals(CZ_ASCII + "!", text.getText().toString());
        // While ticked, new letters are filtered wherever they are inserted, at the end or at the
        // start.
        text.append("ř");
        text.getText().insert(0, "Š");
        assertEquals("S" + CZ_ASCII + "!r", text.getText().toString());
        ((CheckBox) sms.findViewById(R.id.checkbox)).setChecked(false);
        // Unticking stops the filter but leaves the earlier text plain.
        text.append("ř");
        assertTrue(text.getText().toString().endsWith("rř"));
    }

    @Test
    public void sendIsRefusedOrOffersToShorten() {
        schoolData();
        OdeslatSMS sms = start(OdeslatSMS.class);
        EditText text = sms.findViewById(R.id.editText2);
        View send = sms.findViewById(R.id.layoutodeslat);
        // Every refusal is a toast with no dialog. 202 plain letters still fit in 2 parts of 153,
        // so shortening is offered. 460 plain letters exceed 3 × 153 = 459, so it is not. "Ahoj"
        // fails because nobody is selected yet.
        String[][] refused = {
                {"   ", "Zpráva k odeslání nemůže být prázdná"},
                {"č".repeat(202), "Byla přesažena maximální délka zprávy. SMS je možné zkrátit odstraněním diakritiky."},
                {"č".repeat(460), "Byla přesažena maximální délka zprávy"},
                {"Ahoj", "Ve zvoleném výběru není žádná osoba, které by bylo možné SMS odeslat"}};
        for (String[] c : refused) {
            text.setText(c[0]);
            send.performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            assertNull(ShadowDialog.getLatestDialog());
        }

        groupBox(sms, "20").performClick();
        // The euro sign is removed along with diacritics, which would leave nothing to send.
        text.setText("€€");
        send.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, views(dialogRoot(), "Prázdnou zprávu nelze odeslat").size());

        // 100 accented letters need 2 parts (over 70). Without accents they fit in 1, which is why
        // shortening is offered.
        text.setText("č".repeat(100));
        send.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(views(dialogRoot(), "Odstranit diakritiku:").size() == 1);
        tap(dialogRoot(), "ANO");
        assertTrue(((CheckBox) sms.findViewById(R.id.checkbox)).isChecked());
        assertEquals("c".repeat(100), text.getText().toString());
        assertEquals(1, views(dialogRoot(), "Pro celkem 1 příjemce (1 SMS)").size());
        // Nothing is queued until the final ODESLAT is tapped.
        assertTrue(DataStore.profiles.isEmpty());
    }

    @Test
    public void rulesBehindTheComposeScreen() {
        smsService();
        assertEquals(CZ_ASCII, OdeslatSMS.removeDiacritics(CZ));
        assertEquals("ab", OdeslatSMS.removeDiacritics("a\n€b"));
        OdeslatSMS.AsciiInputFilter filter = new OdeslatSMS.AsciiInputFilter();
        SpannableString dest = new SpannableString("abc");
        // A null result accepts the input as typed. A returned text replaces it.
        assertNull(filter.filter("x", 0, 1, dest, 3, 3));
        assertEquals("Zu", filter.filter("Žů", 0, 2, dest, 1, 2).toString());
        // Empty input gives an empty text, not null.
        assertEquals("", filter.filter("", 0, 0, dest, 0, 3).toString());

        assertTrue(AppUtil.isValidPrefix("601123456") && AppUtil.isValidPrefix("799123456"));
        // Eight and ten digits fail, as do a 600 start and a +420 prefix. Null gives false rather
        // than an exception.
        for (String bad : new String[]{null, "60112345", "6011234567", "600123456", "+42060112"})
            assertFalse(bad, AppUtil.isValidPrefix(bad));

        // Plain text fits 160 in one part and 153 per part after that: 459 = 3 × 153. One accented
        // letter lowers these to 70 and 67.
        assertEquals(0, AppUtil.countSmsParts(""));
        assertEquals(1, AppUtil.countSmsParts("a".repeat(160)));
        assertEquals(2, AppUtil.countSmsParts("a".repeat(161)));
        assertEquals(3, AppUtil.countSmsParts("a".repeat(459)));
        assertEquals(4, AppUtil.countSmsParts("a".repeat(460)));
        assertEquals(1, AppUtil.countSmsParts("č".repeat(70)));
        assertEquals(2, AppUtil.countSmsParts("č".repeat(71)));
    }
}
