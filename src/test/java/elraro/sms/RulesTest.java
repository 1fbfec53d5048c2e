package elraro.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HexFormat;

import javax.crypto.Cipher;

import app.data.AppUtil;
import app.data.DataStore;
import app.data.ProfileEntry;
import app.data.StoredState;

public class RulesTest extends AppTestBase {

    @Test
    public void parseDateReadsEachServerFormat() {
        // Day-first with unpadded day and month, and three ISO-like forms with dashes or colons in
        // the time, all parse to the same instant.
        SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (String text : new String[]{"1.9.2024 08:30:05", "2024-09-01 08:30:05", "2024-09-01-08-30-05", "2024-09-01 08-30-05"}) {
            assertEquals(text, "2024-09-01 08:30:05", out.format(AppUtil.parseDate(text)));
        }
        assertEquals("2024-09-01 00:00:00", out.format(AppUtil.parseDate("2024-09-01")));
        // ISO dates need two-digit month and day, and empty input gives null.
        assertNull(AppUtil.parseDate("2024-9-1"));
        assertNull(AppUtil.parseDate(""));
    }

    @Test
    public void dateLabelsNameTodayYesterdayTheWeekDayOrTheDate() {
        Calendar today = Calendar.getInstance();
        // A fixed 9:05 keeps the expected labels stable; today shows only the time, with no
        // leading zero on the hour.
        today.set(Calendar.HOUR_OF_DAY, 9);
        today.set(Calendar.MINUTE, 5);
        assertEquals("9:05", AppUtil.formatDateLabel(today.getTime()));
        Calendar yesterday = (Calendar) today.clone();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals("Včera, 9:05", AppUtil.formatDateLabel(yesterday.getTime()));

        String[] names = {"", "Neděle", "Pondělí", "Úterý", "Středa", "Čtvrtek", "Pátek", "Sobota"};
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            Calendar other = (Calendar) today.clone();
            other.set(Calendar.DAY_OF_WEEK, day);
            // Days of this week in another year, or falling on today or yesterday, get other
            // labels and are skipped.
            if (other.get(Calendar.YEAR) != today.get(Calendar.YEAR) || other.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
                    || other.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) continue;
            assertEquals(names[day] + ", 9:05", AppUtil.formatDateLabel(other.getTime()));
        }

        Calendar thisYear = (Calendar) today.clone();
        // Picks a month at least five months away within the same year, so the label is day.month.
        // without a year.
        boolean late = today.get(Calendar.MONTH) >= Calendar.JULY;
        thisYear.set(Calendar.MONTH, late ? Calendar.JANUARY : Calendar.DECEMBER);
        thisYear.set(Calendar.DAY_OF_MONTH, 15);
        assertEquals(late ? "15.1., 9:05" : "15.12., 9:05", AppUtil.formatDateLabel(thisYear.getTime()));
        assertEquals("5.3.2020, 14:07", AppUtil.formatDateLabel(AppUtil.parseDate("2020-03-05 14:07:00")));
    }

    /**
     * Whatever the status, resetState always clears the error count.
     */
    static ProfileEntry reset(int errors, int status) {
        ProfileEntry entry = new ProfileEntry();
        entry.errors = errors;
        entry.status = status;
        entry.enabled = true;
        entry.resetState();
        assertEquals(0, entry.errors);
        return entry;
    }

    @Test
    public void resetStateDisablesFailedAndOddEntriesAndKeepsUnsendableOnes() {
        // Five errors with status 0 disable the entry, status 3 is disabled and set to 0, and
        // statuses 1 and 6 stay enabled and unchanged.
        ProfileEntry failed = reset(5, 0);
        assertEquals(false, failed.enabled);
        ProfileEntry sent = reset(2, 1);
        assertEquals(true, sent.enabled);
        assertEquals(1, sent.status);
        ProfileEntry odd = reset(0, 3);
        assertEquals(false, odd.enabled);
        assertEquals(0, odd.status);
        ProfileEntry unsendable = reset(0, 6);
        assertEquals(true, unsendable.enabled);
        assertEquals(6, unsendable.status);
    }

    @Test
    public void aRequestsAesIvIsNotItsKey() throws Exception {
        AppUtil.generateKeyPair();
        // Using the app's own public key as the server's lets the test decrypt data_2 with the
        // private key.
        AppUtil.serverPublicKey = AppUtil.publicKey;
        String keys = AppUtil.encryptPayload("nacist{|}all").split("&data_2=")[1];
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, AppUtil.privateKey);
        String ivAndKey = new String(rsa.doFinal(HexFormat.of().parseHex(keys)), StandardCharsets.UTF_8);
        // The decrypted text holds the IV in its first 16 characters and the key in the next 16.
        assertNotEquals(ivAndKey.substring(0, 16), ivAndKey.substring(16, 32));
    }

    static String queue() {
        StringBuilder s = new StringBuilder();
        for (StoredState line : DataStore.serverQueue) s.append(line.requestId).append('=').append(line.roundsLeft).append(' ');
        return s.toString().trim();
    }

    @Test
    public void queuedLinesCountTheirRoundsDown() {
        // Rounds per line, in request order 100 to 106.
        int[] limits = {0, 2, 5, 1, 1, 1, 1};
        for (int i = 0; i < limits.length; i++) {
            StoredState line = new StoredState();
            line.line = "13o{|}zprava-" + i;
            line.requestId = 100 + i;
            line.roundsLeft = limits[i];
            DataStore.serverQueue.add(line);
        }
        AppUtil.generateKeyPair();
        AppUtil.serverPublicKey = AppUtil.publicKey;
        AppUtil.authToken = "x";
        // Nothing listens on port 1 of localhost, so the send fails without network access.
        AppUtil.serverUrl = "https://localhost:1/";

        // The failed send drops 100 (0 rounds) and takes 101 from 2 to 3 and 103 to 105 from 1 to
        // 2, while 102 stays 5 and 106 stays 1.
        assertEquals("error-tosend", AppUtil.sendSync());
        assertEquals("101=3 102=5 103=2 104=2 105=2 106=1", queue());
        assertTrue(AppUtil.syncNeeded);
        // Acknowledging 101 removes it and lowers every other line by one, except 106, which stays
        // at 1.
        assertTrue(AppUtil.applyServerResponse("received_ok{|}101", false, false));
        assertEquals("102=4 103=1 104=1 105=1 106=1", queue());
    }
}
