package elraro.sms;

import static elraro.sms.ComposeTest.groupBox;
import static elraro.sms.ComposeTest.groupCount;
import static elraro.sms.ComposeTest.schoolData;
import static elraro.sms.ComposeTest.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.data.AppUtil;
import app.data.ExtendedContactRecord;
import app.data.DataStore;

/**
 * Checks the recipient chooser: category filter, ticks across filters, the read-only list, and how
 * entries are rebuilt.
 */
public class RecipientsTest extends AppTestBase {

    /**
     * Asserts the next started screen is the expected one and builds it from that intent, so the
     * extras carry over.
     */
    static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T opened = Robolectric.buildActivity(screen, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return opened;
    }

    /**
     * True if the text appears anywhere in the screen's recipient list.
     */
    static boolean shows(PrijemciSMS screen, String text) {
        return !views(screen.findViewById(R.id.scrolllayout), text).isEmpty();
    }

    @Test
    public void ticksAndCategoryFilterGoBackToCompose() {
        schoolData();
        OdeslatSMS sms = start(OdeslatSMS.class);
        ((EditText) sms.findViewById(R.id.editText2)).setText("Třídní schůzky");
        sms.findViewById(R.id.textView3).performClick();
        PrijemciSMS choose = next(sms, PrijemciSMS.class);
        assertTrue(shows(choose, "Jan Novák") && shows(choose, "Karel Učitel") && !shows(choose, "Bez Čísla") && !shows(choose, "Já Sám"));

        CustomSpinner spinner = choose.findViewById(R.id.prijemcispinner);
        spinner.performClick();
        assertEquals(View.VISIBLE, spinner.dropdownLayout.getVisibility());
        // The two fixed choices come first, then the categories in order.
        assertEquals(List.of("Všichni příjemci", "Označení příjemci", "1.A", "2.B", "Zaměstnanci"), spinner.items);
        // Picking a choice closes the dropdown and filters the list.
        views(spinner.dropdownLayout, "2.B").get(0).performClick();
        assertEquals(View.GONE, spinner.dropdownLayout.getVisibility());
        assertTrue(shows(choose, "Petr Dvořák") && shows(choose, "Třída B"));
        assertFalse(shows(choose, "Jan Novák") || shows(choose, "Karel Učitel"));

        ((CheckBox) choose.findViewById(R.id.scrolllayout).findViewWithTag("p4")).performClick();
        spinner.performClick();
        views(spinner.dropdownLayout, "1.A").get(0).performClick();
        assertTrue(shows(choose, "Jan Novák") && shows(choose, "Kroužek") && !shows(choose, "Petr Dvořák"));
        spinner.performClick();
        views(spinner.dropdownLayout, "Zaměstnanci").get(0).performClick();
        ((CheckBox) choose.findViewById(R.id.scrolllayout).findViewWithTag("e2")).performClick();
        spinner.performClick();
        // This choice lists only ticked recipients, from every category.
        views(spinner.dropdownLayout, "Označení příjemci").get(0).performClick();
        assertTrue(shows(choose, "Petr Dvořák") && shows(choose, "Karel Učitel") && !shows(choose, "Jan Novák"));

        choose.findViewById(R.id.buttontopleft).performClick();
        OdeslatSMS back = next(choose, OdeslatSMS.class);
        assertEquals("Třídní schůzky", ((EditText) back.findViewById(R.id.editText2)).getText().toString());
        // Back in compose, group 20 is fully ticked, group 10 is not, and the employee source -3
        // counts as its own group.
        assertTrue(groupBox(back, "20").isChecked());
        assertFalse(groupBox(back, "10").isChecked());
        assertEquals("(1/1)", groupCount(back, "20").getText().toString());
        assertEquals("(1/1)", groupCount(back, "-3").getText().toString());
        assertEquals("Celkový počet příjemců: 2", ((TextView) back.findViewById(R.id.textView7)).getText().toString());
    }

    @Test
    public void theShowOnlyListChangesNoSelection() {
        schoolData();
        start(OdeslatSMS.class);
        // With ShowOnly the list is read-only: tapping a row selects nobody and no checkbox is
        // built.
        PrijemciSMS shown = start(PrijemciSMS.class, new Intent().putExtra("ShowOnly", "1"));
        View employee = views(shown.findViewById(R.id.scrolllayout), "Karel Učitel").get(0);
        ((View) employee.getParent().getParent()).performClick();
        assertEquals(0, AppUtil.countSelected());
        assertEquals(null, shown.findViewById(R.id.scrolllayout).findViewWithTag("e2"));
    }

    @Test
    public void recipientEntriesKeepTheirSelectionAcrossRebuilds() {
        schoolData();
        // An employee sharing the contact id p1 but with a different phone.
        ExtendedContactRecord twin = new ExtendedContactRecord();
        twin.id = "p1";
        twin.phone = "606666666";
        DataStore.employees.add(twin);
        AppUtil.buildRecipientEntries();
        List<String> built = new ArrayList<>();
        for (AppUtil.RecipientEntry e : AppUtil.recipientEntries) {
            built.add(e.tag + " " + e.source + " " + e.matchKey + " " + e.address + " " + e.fromContacts);
            // Selects the contact p1 but not the employee twin, plus employee e2.
            if (e.matchKey.equals("p1") && !e.fromContacts || e.matchKey.equals("e2")) e.selected = true;
        }
        // Contacts come first, then employees with source -3. The same phone in two groups (p1,
        // p5) gives two entries, and the two p1 entries differ only in fromContacts.
        assertEquals(List.of("601111111 10 p1 g1 false", "602222222 10 p2 g1 false", "601111111 10 p5 g3 false",
                "603333333 20 p4 g2 false", "605555555 -3 e2 e2 true", "606666666 -3 p1 p1 true"), built);

        // Removing a contact and rebuilding keeps selections matched by matchKey and fromContacts,
        // so the twin stays unselected.
        DataStore.contacts.remove(1);
        AppUtil.buildRecipientEntries();
        List<String> selected = new ArrayList<>();
        for (AppUtil.RecipientEntry e : AppUtil.recipientEntries) if (e.selected) selected.add(e.matchKey + " " + e.fromContacts);
        assertEquals(List.of("p1 false", "e2 true"), selected);
        assertEquals(2, AppUtil.countSelected());
    }
}
