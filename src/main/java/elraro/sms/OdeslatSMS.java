/*
 * Composes an outgoing SMS: the user types text, picks recipients through group rows, and sends to
 * every selected entry of the shared AppUtil.recipientEntries list. An optional checkbox turns
 * accented letters into plain ASCII. It does this once over the existing text
 * (applyDiacriticsFilter) and then on each later edit (AsciiInputFilter through removeDiacritics),
 * which can lower the number of SMS parts. The live counter, the send checks and the offer to
 * strip accents all cap a message at 3 parts as counted by AppUtil.countSmsParts. Sending goes
 * through showConfirmDialog, which packs the selected, de-duplicated recipients into a Profile,
 * queues it in DataStore.profiles, starts MyService unless suppressed and opens DetailSMS.
 * Selection lives in AppUtil's static list, so goBack clears it and reloadRecipients rebuilds it
 * while keeping the chosen keys.
 */
package elraro.sms;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.data.DataStore;
import app.data.DialogCancelClick;
import app.data.DialogConfirmClick;
import app.data.ExtendedContactRecord;
import app.data.ListRefresher;
import app.data.Profile;
import app.data.ProfileEntry;
import app.data.ReportRecord;
import app.data.SelectAllClick;
import app.data.AppUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Compose screen for one message. It keeps its recipients in AppUtil's static lists rather than in
 * its own fields, so two live instances would share one selection. Dialogs and UI-thread calls go
 * through AppUtil.currentActivity, which onCreate points at this instance.
 */
public class OdeslatSMS extends AppCompatActivity {

    public static final int DEFAULT_MODE;

    // Guards against re-entry while the text is being replaced
    public boolean isUpdatingText;

    /**
     * Emptied each time refreshGroups rebuilds the group rows, before the new rows are laid out.
     */
    public List<CheckBox> checkBoxes = new ArrayList<>();

    public CheckBox selectAllCheckBox = null;
    /**
     * When set, countRecipients writes the "(selected/total)" figure for entries not from contacts
     * into it. While it is null, that label is skipped.
     */
    public TextView selectedCountView = null;
    /**
     * Rows that countRecipients walks to refresh each group's "(selected/total)" label. Rows whose
     * countView is null are skipped there.
     */
    public List<RecipientGroup> groupItems = new ArrayList<>();
    public boolean groupsInitialized = false;
    /**
     * Scratch list for reloadRecipients: matchKeys of selected entries not from contacts, saved
     * before AppUtil.recipientEntries is rebuilt and used to reselect them afterwards.
     */
    public List<String> selectedKeys = new ArrayList<>();

    /**
     * Same as selectedKeys but for entries from contacts. Keeping the two apart stops a key chosen
     * on one side from selecting an entry of the other kind.
     */
    public List<String> selectedContactKeys = new ArrayList<>();

    static {
        DEFAULT_MODE = 0;
    }

    /**
     * Input filter installed while the checkbox is ticked. It builds the text as it would read
     * after the edit. If that text is not entirely ASCII, it replaces only the inserted part with
     * its removeDiacritics form. Under the Android InputFilter contract, returning null keeps the
     * edit as typed.
     */
    public static class AsciiInputFilter implements InputFilter {
        /**
         * With matches() and the + quantifier, the whole string must be one or more ASCII
         * characters, so an empty result also fails the test.
         */
        public Pattern mAlphaPattern = Pattern.compile("\\p{ASCII}+");

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String sourceText = "source=" + source;
            int i = AppUtil.screenWidthOverride;
            String destText = "dest=" + dest;
            // The prospective text is the old text before the replaced range, then the new source
            // slice, then the old text after dend.
            String before = dest.subSequence(0, dstart).toString();
            String inserted = source.subSequence(start, end).toString();
            CharSequence result = TextUtils.concat(before, inserted, dest.subSequence(dend, dest.length()).toString());
            // Example: typing a mapped non-ASCII letter into "ab" fails the match, so the letter
            // is swapped for the single ASCII char its table entry appends; a char with no entry
            // is dropped. A deletion inserts nothing, and mapping nothing gives nothing, so
            // deletions still take effect when the field becomes empty or already holds non-ASCII
            // text.
            if (!mAlphaPattern.matcher(result).matches()) {
                return OdeslatSMS.removeDiacritics(inserted);
            }
            // Every edit whose full result is ASCII passes through unchanged here.
            return null;
        }
    }

    /**
     * One recipient group row. groupId picks the counting rule in countRecipients: "-3" counts
     * employees, and any other value counts DataStore.groups records. countView, when set,
     * receives the row's selected/total figure.
     */
    public class RecipientGroup {
        /**
         * Compared with "-3" and with each entry's source field in countRecipients.
         */
        public String groupId;
        public String groupName;
        /**
         * Left null by the constructor. countRecipients ignores the group until something assigns
         * this view.
         */
        public TextView countView;

        public RecipientGroup(ListRefresher refresher) {
        }
    }

    /**
     * Maps a string one char at a time. Printable ASCII from space through 126 is copied. Each
     * code point listed below becomes the single ASCII char its branch appends. Any other char is
     * dropped, including control chars such as newline and tab. The output is never longer than
     * the input, and callers run countSmsParts on it to see how many parts an accent-free version
     * would need. A null argument throws inside the try and comes back unchanged. The same table
     * is repeated inline in applyDiacriticsFilter, so a new mapping must be added in both.
     */
    public static String removeDiacritics(String appName) {
        try {
            String str = "";
            for (int i = 0; i < appName.length(); i++) {
                Character c = Character.valueOf(appName.charAt(i));
                if (c.charValue() < ' ' || c.charValue() >= 127) {
                    char charValue = c.charValue();
                    // 262 and 382 are tested the other way round: their mappings sit in the else
                    // branches at the end of this chain, not in the switches.
                    if (charValue != 262) {
                        if (charValue == 263) {
                            str = str + "c";
                        } else if (charValue == 268) {
                            str = str + "C";
                        } else if (charValue == 269) {
                            str = str + "c";
                        } else if (charValue == 270) {
                            str = str + "D";
                        } else if (charValue == 271) {
                            str = str + "d";
                        } else if (charValue == 8211) {
                            str = str + "-";
                        } else if (charValue == 366) {
                            str = str + "U";
                        } else if (charValue == 367) {
                            str = str + "u";
                        } else if (charValue == 377) {
                            str = str + "Z";
                        } else if (charValue == 378) {
                            str = str + "z";
                        } else if (charValue == 381) {
                            str = str + "Z";
                        } else if (charValue != 382) {
                            // Code points not matched by the if-chain fall into nested switches.
                            // Each default hands the char to the next switch, and a value missing
                            // from every switch appends nothing.
                            switch (charValue) {
                                case 192:
                                    str = str + "A";
                                    break;
                                case 193:
                                    str = str + "A";
                                    break;
                                case 194:
                                    str = str + "A";
                                    break;
                                case 195:
                                    str = str + "A";
                                    break;
                                case 196:
                                    str = str + "A";
                                    break;
                                case 200:
                                    str = str + "E";
                                    break;
                                case 201:
                                    str = str + "E";
                                    break;
                                case 202:
                                    str = str + "E";
                                    break;
                                case 203:
                                    str = str + "E";
                                    break;
                                case 204:
                                    str = str + "I";
                                    break;
                                case 205:
                                    str = str + "I";
                                    break;
                                case 206:
                                    str = str + "I";
                                    break;
                                case 207:
                                    str = str + "I";
                                    break;
                                case 282:
                                    str = str + "E";
                                    break;
                                case 283:
                                    str = str + "e";
                                    break;
                                case 313:
                                    str = str + "L";
                                    break;
                                case 314:
                                    str = str + "l";
                                    break;
                                case 317:
                                    str = str + "L";
                                    break;
                                case 318:
                                    str = str + "l";
                                    break;
                                case 323:
                                    str = str + "N";
                                    break;
                                case 324:
                                    str = str + "n";
                                    break;
                                case 327:
                                    str = str + "N";
                                    break;
                                case 328:
                                    str = str + "n";
                                    break;
                                case 336:
                                    str = str + "O";
                                    break;
                                case 337:
                                    str = str + "o";
                                    break;
                                case 340:
                                    str = str + "R";
                                    break;
                                case 341:
                                    str = str + "r";
                                    break;
                                case 344:
                                    str = str + "R";
                                    break;
                                case 345:
                                    str = str + "r";
                                    break;
                                case 346:
                                    str = str + "S";
                                    break;
                                case 347:
                                    str = str + "s";
                                    break;
                                case 352:
                                    str = str + "S";
                                    break;
                                case 353:
                                    str = str + "s";
                                    break;
                                case 356:
                                    str = str + "T";
                                    break;
                                case 357:
                                    str = str + "t";
                                    break;
                                case 360:
                                    str = str + "U";
                                    break;
                                case 361:
                                    str = str + "u";
                                    break;
                                default:
                                    switch (charValue) {
                                        case 209:
                                            str = str + "N";
                                            break;
                                        case 210:
                                            str = str + "O";
                                            break;
                                        case 211:
                                            str = str + "O";
                                            break;
                                        case 212:
                                            str = str + "O";
                                            break;
                                        case 213:
                                            str = str + "O";
                                            break;
                                        case 214:
                                            str = str + "O";
                                            break;
                                        default:
                                            switch (charValue) {
                                                case 217:
                                                    str = str + "U";
                                                    break;
                                                case 218:
                                                    str = str + "U";
                                                    break;
                                                case 219:
                                                    str = str + "U";
                                                    break;
                                                case 220:
                                                    str = str + "U";
                                                    break;
                                                case 221:
                                                    str = str + "Y";
                                                    break;
                                                default:
                                                    switch (charValue) {
                                                        case 224:
                                                            str = str + "a";
                                                            break;
                                                        case 225:
                                                            str = str + "a";
                                                            break;
                                                        case 226:
                                                            str = str + "a";
                                                            break;
                                                        case 227:
                                                            str = str + "a";
                                                            break;
                                                        case 228:
                                                            str = str + "a";
                                                            break;
                                                        default:
                                                            switch (charValue) {
                                                                case 232:
                                                                    str = str + "e";
                                                                    break;
                                                                case 233:
                                                                    str = str + "e";
                                                                    break;
                                                                case 234:
                                                                    str = str + "e";
                                                                    break;
                                                                case 235:
                                                                    str = str + "e";
                                                                    break;
                                                                case 236:
                                                                    str = str + "i";
                                                                    break;
                                                                case 237:
                                                                    str = str + "i";
                                                                    break;
                                                                case 238:
                                                                    str = str + "i";
                                                                    break;
                                                                case 239:
                                                                    str = str + "i";
                                                                    break;
                                                                default:
                                                                    switch (charValue) {
                                                                        case 241:
                                                                            str = str + "n";
                                                                            break;
                                                                        case 242:
                                                                            str = str + "o";
                                                                            break;
                                                                        case 243:
                                                                            str = str + "o";
                                                                            break;
                                                                        case 244:
                                                                            str = str + "o";
                                                                            break;
                                                                        case 245:
                                                                            str = str + "o";
                                                                            break;
                                                                        case 246:
                                                                            str = str + "o";
                                                                            break;
                                                                        default:
                                                                            switch (charValue) {
                                                                                case 249:
                                                                                    str = str + "u";
                                                                                    break;
                                                                                case 250:
                                                                                    str = str + "u";
                                                                                    break;
                                                                                case 251:
                                                                                    str = str + "u";
                                                                                    break;
                                                                                case 252:
                                                                                    str = str + "u";
                                                                                    break;
                                                                                case 253:
                                                                                    str = str + "y";
                                                                                    break;
                                                                            }
                                                                    }
                                                            }
                                                    }
                                            }
                                    }
                            }
                        } else {
                            // Reached only for 382.
                            str = str + "z";
                        }
                    } else {
                        // Reached only for 262.
                        str = str + "C";
                    }
                } else {
                    str = str + c;
                }
            }
            return str;
        } catch (Exception e) {
            e.toString();
            int i2 = AppUtil.screenWidthOverride;
            return appName;
        }
    }

    /**
     * Builds the compose screen. It registers itself in AppUtil, loads data and recipient entries,
     * and styles the static views. It then fills the text box from the SMSText extra and wires the
     * checkbox, the counter watcher, and the back, recipients and send buttons. The prefilled text
     * is set before the TextWatcher exists, so the counter for it is computed once by hand.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_odeslat_s_m_s);
        // Set before anything else runs, because the dialogs and runOnUiThread calls in this class
        // go through AppUtil.currentActivity.
        AppUtil.currentActivity = this;
        String str = null;
        // countRecipients iterates DataStore.groups and DataStore.employees, so these collections
        // must be non-null by the time refreshGroups runs below.
        AppUtil.loadAllData(null);
        AppUtil.setupHeader("SMS", "Nová zpráva");
        // Fills AppUtil.recipientEntries, which countRecipients, the send checks and
        // showConfirmDialog all read.
        AppUtil.buildRecipientEntries();
        DataStore.groups.size();
        DataStore.categories.size();
        DataStore.employees.size();
        AppUtil.styleText((TextView) findViewById(R.id.textnewsms), 14, 0, true, "#9f9f9f");
        AppUtil.styleSmallText((TextView) findViewById(R.id.textView4), 14, true);
        AppUtil.styleSmallText((TextView) findViewById(R.id.textView2), 14, true);
        AppUtil.styleText((TextView) findViewById(R.id.textView3), 14, 0, true, "#ffffff");
        AppUtil.styleSmallText((TextView) findViewById(R.id.textView7), 14, true);
        AppUtil.styleSmallText((TextView) findViewById(R.id.textView6), 14, true);
        AppUtil.styleSmallText((TextView) findViewById(R.id.textView5), 14, true);
        AppUtil.styleText((TextView) findViewById(R.id.button2), 14, 0, true, "#ffffff");
        ((EditText) findViewById(R.id.editText2)).setInputType(147457);
        AppUtil.setPaddings(findViewById(R.id.textView3), AppUtil.dp(5.0f), AppUtil.dp(2.0f), AppUtil.dp(5.0f), AppUtil.dp(2.0f));
        AppUtil.setLayoutSize(findViewById(R.id.layoutodeslat), 0, 35);
        AppUtil.setLayoutSize(findViewById(R.id.odeslatsipky), 35, 35);
        AppUtil.setLayoutSize(findViewById(R.id.editText2), 0, 200);
        AppUtil.setMargins(findViewById(R.id.editText2), 20, 10, 20, 10);
        AppUtil.setMargins(findViewById(R.id.textlayout), 40, 0, 40, 0);
        AppUtil.setMargins(findViewById(R.id.line1), 20, 10, 20, 10);
        AppUtil.setMargins(findViewById(R.id.textlayout2), 40, 0, 40, 0);
        AppUtil.setMargins(findViewById(R.id.layoutsmsbottom), 0, 0, 0, 20);
        AppUtil.setMargins(findViewById(R.id.layoutsmsskupiny), 10, 0, 10, 0);
        AppUtil.setMargins(findViewById(R.id.textView4), 10, 5, 10, 5);
        AppUtil.setMargins(findViewById(R.id.textnewsms), 10, 10, 10, 10);
        AppUtil.setMargins(findViewById(R.id.textlayoutsmsbottom), 20, 0, 20, 0);
        AppUtil.styleText((TextView) findViewById(R.id.textsmswarning), 16, 18, false, "#40403f");
        findViewById(R.id.textsmswarning).setPadding(0, AppUtil.dp(5.0f), 0, AppUtil.dp(5.0f));
        findViewById(R.id.textsmswarning).setBackgroundColor(Color.parseColor("#f1ecf5"));
        // Ticking this box turns on accent stripping for the current text and every later edit.
        final CheckBox checkBox = (CheckBox) findViewById(R.id.checkbox);
        final EditText editText = (EditText) findViewById(R.id.editText2);
        AppUtil.styleSmallText(checkBox, 14, true);
        checkBox.setButtonTintList(ColorStateList.valueOf(Color.argb(255, 125, 70, 137)));
        // On tick, the existing text is stripped first, then the filter is installed so later
        // typing and pastes are mapped as they arrive, then the counter is refreshed. On untick,
        // the filter list is replaced with an empty array, which removes every filter on the box.
        // Text that was already stripped stays stripped.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                String str;
                if (z) {
                    OdeslatSMS.this.applyDiacriticsFilter();
                    editText.setFilters(new InputFilter[]{new AsciiInputFilter()});
                    // Length in chars as shown in the box, not in SMS units.
                    int length = editText.getText().length();
                    // An empty box counts as 0 parts without calling countSmsParts.
                    int count = length > 0 ? AppUtil.countSmsParts(editText.getText().toString()) : 0;
                    int i = AppUtil.screenWidthOverride;
                    // Colour tiers for the counter. Over 3 parts is red when the box is ticked or
                    // stripping would still leave more than 3. It is orange when stripping would
                    // bring the text to 3 or fewer. Otherwise it is dark grey. Inside this branch
                    // the box is ticked, so any count over 3 is red.
                    if (count > 3) {
                        if (checkBox.isChecked() || AppUtil.countSmsParts(OdeslatSMS.removeDiacritics(editText.getText().toString())) > 3) {
                            str = "#ff4242";
                        } else {
                            str = "#e66f00";
                        }
                    } else {
                        str = "#40403f";
                    }
                    ((TextView) OdeslatSMS.this.findViewById(R.id.textView5)).setText(Html.fromHtml("Počet znaků: <font color=\"" + str + "\">" + length + " (" + count + "/3 SMS)</font>"));
                    return;
                }
                // Unticking only drops filters. It does not restore the text changed earlier.
                editText.setFilters(new InputFilter[0]);
            }
        });
        // getStringExtra gives null when the extra is absent, leaving str null and the box empty.
        // The try only guards the lookup.
        try {
            str = getIntent().getStringExtra("SMSText");
        } catch (Exception unused) {
        }
        // Opens PrijemciSMS with the current draft under the same SMSText key read above, then
        // finishes this screen, so the draft is carried only through that extra.
        findViewById(R.id.textView3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OdeslatSMS.this.getApplicationContext(), (Class<?>) PrijemciSMS.class);
                intent.putExtra("SMSText", ((TextView) OdeslatSMS.this.findViewById(R.id.editText2)).getText().toString());
                OdeslatSMS.this.startActivity(intent);
                OdeslatSMS.this.finish();
            }
        });
        // Filled before the TextWatcher below is attached, so this does not run afterTextChanged.
        // The counter for it is computed right after.
        if (str != null) {
            editText.setText(str);
        }
        // The top-left button uses goBack, the same path as system back.
        findViewById(R.id.buttontopleft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OdeslatSMS.this.goBack();
            }
        });
        // Startup counter, same rules as the tick listener and the watcher.
        int length = editText.getText().length();
        int countSmsParts = length > 0 ? AppUtil.countSmsParts(editText.getText().toString()) : 0;
        int i = AppUtil.screenWidthOverride;
        String str2 = "#40403f";
        // Example: text that counts 4 parts, would count 3 after stripping, with the box unticked,
        // gives orange. If it would still count 4, it gives red.
        if (countSmsParts > 3) {
            if (checkBox.isChecked() || AppUtil.countSmsParts(removeDiacritics(editText.getText().toString())) > 3) {
                str2 = "#ff4242";
            } else {
                str2 = "#e66f00";
            }
        }
        ((TextView) findViewById(R.id.textView5)).setText(Html.fromHtml("Počet znaků: <font color=\"" + str2 + "\">" + length + " (" + countSmsParts + "/3 SMS)</font>"));
        // Recomputes the counter after every edit, including edits rewritten by AsciiInputFilter
        // and the whole-text replacement in applyDiacriticsFilter. The 3-part limit and the
        // colours here match the tick listener and the startup block, so a change to the limit
        // must be made in all three and in the send checks.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                String str3;
                int length2 = editText.getText().length();
                int count = length2 > 0 ? AppUtil.countSmsParts(editText.getText().toString()) : 0;
                int i2 = AppUtil.screenWidthOverride;
                // Same tiers as above. Here the box may be unticked, so orange is possible.
                if (count > 3) {
                    if (checkBox.isChecked() || AppUtil.countSmsParts(OdeslatSMS.removeDiacritics(editText.getText().toString())) > 3) {
                        str3 = "#ff4242";
                    } else {
                        str3 = "#e66f00";
                    }
                } else {
                    str3 = "#40403f";
                }
                ((TextView) OdeslatSMS.this.findViewById(R.id.textView5)).setText(Html.fromHtml("Počet znaků: <font color=\"" + str3 + "\">" + length2 + " (" + count + "/3 SMS)</font>"));
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i2, int i3, int i4) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i2, int i3, int i4) {
            }
        });
        // Rows and totals are built before the send button is wired, so the first press already
        // sees current counts.
        refreshGroups();
        // Send button. Checks run in this order and the first failure shows one toast:
        // permissions, empty text, more than 3 parts, no recipients. When all pass and the box is
        // unticked, an offer to strip accents is shown instead of the confirmation if stripping
        // saves parts. Otherwise showConfirmDialog opens.
        findViewById(R.id.layoutodeslat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String str3;
                // Stops without a toast when the permission check returns false.
                if (!AppUtil.checkSendPermissions()) {
                    return;
                }
                // Re-strips the whole text when the box is ticked, so the count below sees the
                // form that will be sent.
                if (checkBox.isChecked()) {
                    OdeslatSMS.this.applyDiacriticsFilter();
                }
                // Counting uses the trimmed text, so leading and trailing spaces never add a part.
                String trim = ((EditText) OdeslatSMS.this.findViewById(R.id.editText2)).getText().toString().trim();
                int countSmsParts = AppUtil.countSmsParts(trim);
                // With the box ticked the text is already stripped, so its own count is reused.
                // Otherwise the stripped form of the untrimmed text is counted to see whether
                // stripping would bring it within 3.
                int strippedParts = !checkBox.isChecked()
                        ? AppUtil.countSmsParts(OdeslatSMS.removeDiacritics(editText.getText().toString()))
                        : countSmsParts;
                // String.trim never returns null, so in practice this stops an empty or
                // whitespace-only message.
                if (trim == null || trim.isEmpty()) {
                    str3 = "Zpráva k odeslání nemůže být prázdná";
                } else {
                    int i2 = AppUtil.screenWidthOverride;
                    // Example: 4 parts that stay at 4 after stripping give the plain over-length
                    // toast. 4 parts that drop to 3 give the longer message, which adds that
                    // removing accents would shorten it.
                    if (countSmsParts > 3) {
                        if (strippedParts > 3) {
                            str3 = "Byla přesažena maximální délka zprávy";
                        } else {
                            str3 = "Byla přesažena maximální délka zprávy. SMS je možné zkrátit odstraněním diakritiky.";
                        }
                    } else {
                        // Returns the number of distinct tags among selected entries and, as a
                        // side effect, refreshes the total and group labels.
                        int countTotalRecipients = OdeslatSMS.this.countRecipients();
                        AppUtil.countSelected();
                        // Sending needs both a non-zero distinct count from countRecipients and a
                        // non-zero count from AppUtil.countRecipientsInList.
                        if (countTotalRecipients > 0 && AppUtil.countSelected() != 0) {
                            // The offer is made only when the box is unticked. With it ticked, the
                            // text was already stripped at the top of this handler.
                            if (!checkBox.isChecked()) {
                                // Recounted on the trimmed text, unlike strippedParts above.
                                int countSmsParts2 = AppUtil.countSmsParts(OdeslatSMS.removeDiacritics(trim));
                                // If the stripped text counts 0 parts, sending is blocked with an
                                // alert instead of a toast.
                                if (countSmsParts2 == 0) {
                                    AppUtil.showAlert("Odeslat SMS", "Prázdnou zprávu nelze odeslat");
                                    return;
                                }
                                // Shown only when stripping saves at least one part. Example: 3
                                // parts with accents, 2 without, and 10 selected prints 20 instead
                                // of 30 SMS. Equal counts skip straight to the confirmation.
                                if (countSmsParts2 < countSmsParts) {
                                    // Builds the offer dialog in code: a coloured title bar with a
                                    // close icon, the explanation text, and a row holding the NE
                                    // button, a spacer with weight 1, and the ANO button.
                                    LinearLayout linearLayout = new LinearLayout(AppUtil.currentActivity);
                                    linearLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
                                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                                    LinearLayout linearLayout2 = new LinearLayout(AppUtil.currentActivity);
                                    linearLayout2.setLayoutParams(new LinearLayout.LayoutParams(-1, AppUtil.dp(40.0f)));
                                    linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
                                    TextView textView = new TextView(AppUtil.currentActivity);
                                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -1);
                                    layoutParams.setMargins(AppUtil.dp(20.0f), 0, 0, 0);
                                    layoutParams.weight = 1.0f;
                                    textView.setLayoutParams(layoutParams);
                                    textView.setGravity(16);
                                    textView.setText("Odstranit diakritiku:");
                                    AppUtil.styleText(textView, 16, 0, true, "#ffffff");
                                    linearLayout2.setBackgroundColor(Color.parseColor("#7d4689"));
                                    ImageView imageView = new ImageView(AppUtil.currentActivity);
                                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(AppUtil.dp(40.0f), AppUtil.dp(40.0f));
                                    layoutParams2.gravity = 16;
                                    imageView.setImageResource(R.drawable.krizekbily);
                                    imageView.setLayoutParams(layoutParams2);
                                    linearLayout2.addView(textView);
                                    linearLayout2.addView(imageView);
                                    linearLayout.addView(linearLayout2);
                                    TextView textView2 = new TextView(OdeslatSMS.this);
                                    LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-1, -2);
                                    layoutParams3.setMargins(AppUtil.dp(20.0f), AppUtil.dp(10.0f), AppUtil.dp(20.0f), AppUtil.dp(10.0f));
                                    // Both totals multiply by AppUtil.countSelected(), not by the
                                    // distinct-tag count that countRecipients returns.
                                    textView2.setText(AppUtil.applyFontTags("Zpráva může být zkrácena na <1>" + countSmsParts2 + "  SMS</1> odstraněním diakritiky a jiných nepovolených znaků, celkem tak bude odesláno:\n<1>" + (AppUtil.countSelected() * countSmsParts2) + " namísto " + (AppUtil.countSelected() * countSmsParts) + " SMS</1>, chcete SMS zkrátit?"));
                                    AppUtil.styleSmallText(textView2, 15, false);
                                    textView2.setLayoutParams(layoutParams3);
                                    linearLayout.addView(textView2);
                                    LinearLayout linearLayout3 = new LinearLayout(OdeslatSMS.this);
                                    linearLayout3.setOrientation(LinearLayout.HORIZONTAL);
                                    LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(-1, AppUtil.dp(35.0f));
                                    layoutParams4.setMargins(AppUtil.dp(20.0f), AppUtil.dp(10.0f), AppUtil.dp(20.0f), AppUtil.dp(10.0f));
                                    linearLayout3.setLayoutParams(layoutParams4);
                                    TextView textView3 = new TextView(OdeslatSMS.this);
                                    textView3.setText("NE");
                                    AppUtil.styleText(textView3, 14, 0, true, "#ffffff");
                                    textView3.setPadding(AppUtil.dp(10.0f), AppUtil.dp(5.0f), AppUtil.dp(10.0f), AppUtil.dp(5.0f));
                                    textView3.setBackgroundResource(R.drawable.fialovyoval);
                                    textView3.setGravity(17);
                                    View view2 = new View(OdeslatSMS.this);
                                    LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(-1, -1);
                                    layoutParams5.weight = 1.0f;
                                    view2.setLayoutParams(layoutParams5);
                                    TextView textView4 = new TextView(OdeslatSMS.this);
                                    textView4.setText("ANO");
                                    LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(-2, -1);
                                    AppUtil.styleText(textView4, 14, 0, true, "#ffffff");
                                    textView4.setLayoutParams(layoutParams6);
                                    layoutParams6.gravity = 5;
                                    textView4.setPadding(AppUtil.dp(10.0f), AppUtil.dp(5.0f), AppUtil.dp(10.0f), AppUtil.dp(5.0f));
                                    textView4.setBackgroundResource(R.drawable.fialovyoval);
                                    textView4.setGravity(16);
                                    // Measures ANO at its natural size, then gives NE the same
                                    // width so the two buttons line up.
                                    textView4.measure(0, 0);
                                    float measuredWidth = textView4.getMeasuredWidth();
                                    textView3.setLayoutParams(new LinearLayout.LayoutParams((int) measuredWidth, -1));
                                    linearLayout3.addView(textView3);
                                    linearLayout3.addView(view2);
                                    linearLayout3.addView(textView4);
                                    linearLayout.addView(linearLayout3);
                                    // Built on AppUtil.currentActivity, which onCreate set to this
                                    // activity.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(AppUtil.currentActivity);
                                    builder.setView(linearLayout);
                                    final AlertDialog create = builder.create();
                                    create.getWindow().setLayout(-1, -1);
                                    create.setCancelable(true);
                                    create.setCanceledOnTouchOutside(true);
                                    // Handlers are attached after show(). Each is constructed with
                                    // this activity and the dialog. The method then returns, so
                                    // the confirmation is not opened from this path.
                                    create.show();
                                    textView3.setOnClickListener(new DialogConfirmClick(OdeslatSMS.this, create));
                                    textView4.setOnClickListener(new SelectAllClick(OdeslatSMS.this, create));
                                    imageView.setOnClickListener(new DialogCancelClick(OdeslatSMS.this, create));
                                    return;
                                }
                            }
                            // Reached when the box is ticked or when stripping would save nothing.
                            OdeslatSMS.this.showConfirmDialog();
                            return;
                        }
                        // Reached when either recipient count is zero.
                        str3 = "Ve zvoleném výběru není žádná osoba, které by bylo možné SMS odeslat";
                    }
                }
                // Every validation failure above ends here with a single toast.
                AppUtil.showToast(str3);
            }
        });
    }

    /**
     * Rebuilds the group rows inside layoutsmsskupiny and refreshes every count. Old views and
     * check boxes are cleared first so rows are not duplicated.
     */
    public void refreshGroups() {
        this.checkBoxes.clear();
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layoutsmsskupiny);
        linearLayout.removeAllViews();
        // On the UI thread, runOnUiThread runs the ListRefresher immediately, so countRecipients
        // below sees whatever it left in groupItems. From another thread the refresher is only
        // queued, and countRecipients does not wait for it.
        AppUtil.currentActivity.runOnUiThread(new ListRefresher(this, linearLayout));
        countRecipients();
    }

    /**
     * Hides the soft keyboard when a touch with either of the two tested action codes lands
     * outside the focused EditText. It then always hands the event to the normal dispatch, so the
     * touched view still receives it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        View view = getCurrentFocus();
        // Edit views whose class lives in android.webkit are left alone.
        if (view != null && (motionEvent.getAction() == 1 || motionEvent.getAction() == 2) && (view instanceof EditText) && !view.getClass().getName().startsWith("android.webkit.")) {
            int[] iArr = new int[2];
            view.getLocationOnScreen(iArr);
            // Moves the screen position into the parent's coordinates by adding getLeft() and
            // subtracting the view's screen x. Example: a view at screen x 100 with left 20 and a
            // touch at raw x 50 gives 50 + 20 - 100 = -30. That is below 20, so the touch is
            // outside.
            float rawX = motionEvent.getRawX() + view.getLeft() - iArr[0];
            float rawY = motionEvent.getRawY() + view.getTop() - iArr[1];
            // A point past any one of the four edges counts as outside. A point exactly on an edge
            // counts as inside.
            if (rawX < view.getLeft() || rawX > view.getRight() || rawY < view.getTop() || rawY > view.getBottom()) {
                ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
            }
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    /**
     * The default back handling is not called, so the activity is not simply finished. It goes
     * through goBack, which also clears the shared selection.
     */
    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with checkPinTimer in onResume: one runs on every pause and the other on every
        // resume of this screen.
        AppUtil.armPinTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counterpart of armPinTimer in onPause.
        AppUtil.checkPinTimer();
    }

    /**
     * Leaves for PrehledSMS after tinting the back icon.
     */
    public final void goBack() {
        ((ImageView) findViewById(R.id.buttontopleft)).setColorFilter(Color.argb(255, 125, 70, 137));
        // Clearing the shared list drops this draft's selection. The next compose screen rebuilds
        // entries in its own onCreate.
        AppUtil.recipientEntries.clear();
        AppUtil.openActivity(PrehledSMS.class);
    }

    /**
     * Rebuilds AppUtil.recipientEntries while keeping the user's choices. It saves the matchKey of
     * each selected entry, rebuilds the list, marks entries whose key was saved, then refreshes
     * the rows and counts. The loop only ever sets selected to true, so entries that come out of
     * the rebuild already selected stay selected. Entries whose key no longer exists are not
     * reselected. The work is posted through runOnUiThread.
     */
    public void reloadRecipients() {
        AppUtil.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both lists are cleared first, so keys from an earlier reload never carry over.
                OdeslatSMS.this.selectedKeys.clear();
                OdeslatSMS.this.selectedContactKeys.clear();
                for (AppUtil.RecipientEntry recipientEntry : AppUtil.recipientEntries) {
                    if (recipientEntry.selected) {
                        if (recipientEntry.fromContacts) {
                            OdeslatSMS.this.selectedContactKeys.add(recipientEntry.matchKey);
                        } else {
                            OdeslatSMS.this.selectedKeys.add(recipientEntry.matchKey);
                        }
                    }
                }
                // From here the list is whatever buildRecipientEntries produced. Only the saved
                // keys link it to the old selection.
                AppUtil.buildRecipientEntries();
                for (AppUtil.RecipientEntry recipientEntry2 : AppUtil.recipientEntries) {
                    // Example: a selected non-contact entry keyed k and an unselected contact
                    // entry also keyed k save k only in selectedKeys. After the rebuild the
                    // non-contact k is selected and the contact k is not, unless the rebuild
                    // selected it already.
                    if ((!recipientEntry2.fromContacts && OdeslatSMS.this.selectedKeys.contains(recipientEntry2.matchKey)) || (recipientEntry2.fromContacts && OdeslatSMS.this.selectedContactKeys.contains(recipientEntry2.matchKey))) {
                        recipientEntry2.selected = true;
                    }
                }
                OdeslatSMS.this.refreshGroups();
            }
        });
    }

    /**
     * Shows the final confirmation: a title bar with a close icon, a scrollable copy of the text,
     * a divider, a line with the recipient count and total SMS, and an ODESLAT button. Pressing
     * that button turns the selection into a queued Profile and moves to DetailSMS. The close icon
     * only cancels the dialog.
     */
    public void showConfirmDialog() {
        // Every view is created on each call, so the dialog reflects the text and selection at the
        // moment it opens.
        LinearLayout linearLayout = new LinearLayout(AppUtil.currentActivity);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundResource(R.drawable.bilyoval);
        LinearLayout linearLayout2 = new LinearLayout(AppUtil.currentActivity);
        linearLayout2.setLayoutParams(new LinearLayout.LayoutParams(-1, AppUtil.dp(50.0f)));
        linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
        TextView textView = new TextView(AppUtil.currentActivity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -1);
        layoutParams.setMargins(AppUtil.dp(40.0f), 0, 0, 0);
        layoutParams.weight = 1.0f;
        textView.setLayoutParams(layoutParams);
        textView.setGravity(17);
        textView.setText("ODESLAT ZPRÁVU");
        AppUtil.styleText(textView, 16, 0, true, "#ffffff");
        linearLayout2.setBackgroundResource(R.drawable.ovalsmstmavy);
        ImageView imageView = new ImageView(AppUtil.currentActivity);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(AppUtil.dp(40.0f), AppUtil.dp(40.0f));
        layoutParams2.gravity = 16;
        imageView.setImageResource(R.drawable.krizekbily);
        imageView.setLayoutParams(layoutParams2);
        linearLayout2.addView(textView);
        linearLayout2.addView(imageView);
        linearLayout.addView(linearLayout2);
        // The live text box is read for both the preview and the part count.
        EditText editText = (EditText) findViewById(R.id.editText2);
        ScrollView scrollView = new ScrollView(AppUtil.currentActivity);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-1, -1);
        layoutParams3.setMargins(AppUtil.dp(20.0f), AppUtil.dp(10.0f), AppUtil.dp(20.0f), AppUtil.dp(10.0f));
        scrollView.setLayoutParams(layoutParams3);
        LinearLayout linearLayout3 = new LinearLayout(AppUtil.currentActivity);
        linearLayout3.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        linearLayout3.setOrientation(LinearLayout.VERTICAL);
        TextView textView2 = new TextView(this);
        LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams4.setMargins(0, AppUtil.dp(5.0f), 0, 0);
        textView2.setLayoutParams(layoutParams4);
        // The preview shows the untrimmed text, while the Profile below stores the trimmed form.
        textView2.setText(editText.getText().toString());
        AppUtil.styleSmallText(textView2, 15, true);
        linearLayout3.addView(textView2);
        scrollView.addView(linearLayout3);
        linearLayout.addView(scrollView);
        View view2 = new View(this);
        LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(-1, AppUtil.dp(2.0f));
        layoutParams5.setMargins(AppUtil.dp(10.0f), AppUtil.dp(10.0f), AppUtil.dp(10.0f), AppUtil.dp(10.0f));
        view2.setLayoutParams(layoutParams5);
        view2.setBackgroundColor(Color.parseColor("#d9d9d8"));
        linearLayout.addView(view2);
        TextView textView3 = new TextView(this);
        LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams6.setMargins(AppUtil.dp(20.0f), 0, AppUtil.dp(20.0f), 0);
        textView3.setLayoutParams(layoutParams6);
        // The word after the count depends on AppUtil.countSelected() being below 5, not on the
        // distinct count printed beside it.
        String str = "příjemců";
        if (AppUtil.countSelected() < 5) {
            str = "příjemce";
        }
        // Parts are counted on the untrimmed text, as in the preview.
        int countSmsParts = AppUtil.countSmsParts(editText.getText().toString());
        // Distinct tags of selected entries, the same rule countRecipients uses. Example: 4
        // distinct tags and 2 parts print 4 recipients and 8 SMS.
        ArrayList arrayList = new ArrayList();
        for (AppUtil.RecipientEntry recipientEntry : AppUtil.recipientEntries) {
            if (recipientEntry.selected && !arrayList.contains(recipientEntry.tag)) {
                arrayList.add(recipientEntry.tag);
            }
        }
        textView3.setText("Pro celkem " + arrayList.size() + " " + str + " (" + (arrayList.size() * countSmsParts) + " SMS)");
        AppUtil.styleSmallText(textView3, 15, true);
        linearLayout.addView(textView3);
        TextView textView4 = new TextView(this);
        textView4.setText("ODESLAT");
        LinearLayout.LayoutParams layoutParams7 = new LinearLayout.LayoutParams(AppUtil.dp(200.0f), AppUtil.dp(40.0f));
        layoutParams7.gravity = 1;
        AppUtil.styleText(textView4, 16, 0, true, "#ffffff");
        textView4.setLayoutParams(layoutParams7);
        layoutParams7.setMargins(0, AppUtil.dp(20.0f), 0, AppUtil.dp(20.0f));
        textView4.setGravity(17);
        textView4.setBackgroundResource(R.drawable.smsovalbutton);
        linearLayout.addView(textView4);
        AlertDialog.Builder builder = new AlertDialog.Builder(AppUtil.currentActivity);
        builder.setView(linearLayout);
        final AlertDialog create = builder.create();
        create.getWindow().setLayout(-1, -1);
        create.setCancelable(true);
        create.setCanceledOnTouchOutside(true);
        create.show();
        // Colour value 0 has zero alpha, so the window background becomes transparent and only the
        // bilyoval background of the content shows. It is set after show().
        create.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Closes the dialog, then builds one ProfileEntry per distinct tag among selected entries
        // that passes AppUtil.isValidPrefix. Each entry takes the next smsKeyCounter value. The
        // Profile is then queued and the screen moves to DetailSMS.
        textView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view3) {
                // Cancelled first, so the dialog is gone before any toast or activity switch.
                create.cancel();
                OdeslatSMS sms = OdeslatSMS.this;
                Profile profile = new Profile();
                int i = -1;
                int i2 = -1;
                for (AppUtil.RecipientEntry recipientEntry : AppUtil.recipientEntries) {
                    if (recipientEntry.selected) {
                        boolean z = false;
                        // Linear scan over entries added so far, so a tag already present is
                        // skipped. The cost grows with the square of the selection size.
                        Iterator<ProfileEntry> it = profile.entries.iterator();
                        while (true) {
                            if (it.hasNext()) {
                                if (it.next().recipient.equals(recipientEntry.tag)) {
                                    z = true;
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                        // Example: selected tags A, A, B with smsKeyCounter at 40 give entries A
                        // with key 40 and B with key 41. The counter is left at 42 and the range
                        // is 40 through 41. A tag rejected by isValidPrefix takes no key.
                        if (!z && AppUtil.isValidPrefix(recipientEntry.tag)) {
                            ProfileEntry profileEntry = new ProfileEntry();
                            profileEntry.recipient = recipientEntry.tag;
                            // Each entry takes the next value of the shared counter. firstSmsKey keeps
                            // the first value and lastSmsKey the last, so they bound the range used by
                            // this message. If no entry is added, both stay -1, but that case
                            // returns early below.
                            profileEntry.smsKey = AppUtil.smsKeyCounter;
                            AppUtil.smsKeyCounter++;
                            if (i == -1) {
                                i = profileEntry.smsKey;
                            }
                            i2 = profileEntry.smsKey;
                            profileEntry.contactName = recipientEntry.displayName;
                            profile.entries.add(profileEntry);
                        }
                    }
                }
                // With no valid recipient, a toast is shown and no Profile is queued.
                if (profile.entries.size() <= 0) {
                    AppUtil.showToast("Ve zvoleném výběru není žádná osoba, které by bylo možné SMS odeslat");
                    return;
                }
                // Read again from the box. An empty trimmed text returns without a toast and
                // without queuing.
                String trim = ((EditText) sms.findViewById(R.id.editText2)).getText().toString().trim();
                if (trim == null || trim.isEmpty()) {
                    return;
                }
                // profile.id is taken from a global sequence. The same value is passed as
                // MultiID to open this message's detail screen.
                profile.id = AppUtil.recordSeq;
                AppUtil.recordSeq++;
                profile.firstSmsKey = i;
                profile.lastSmsKey = i2;
                profile.pending = true;
                // The stored text is the trimmed form, not the untrimmed one shown in the preview.
                profile.text = trim;
                // The Profile is added to DataStore.profiles and set as AppUtil.activeSmsRecord
                // before MyService is started.
                DataStore.profiles.add(profile);
                AppUtil.hasPendingNotice = true;
                AppUtil.activeSmsRecord = profile;
                AppUtil.hasPendingNotice = true;
                // MyService is started only when AppUtil.serviceSuppressed is false.
                // sendQueueDirty below is set either way.
                if (!AppUtil.serviceSuppressed) {
                    Intent serviceIntent = new Intent(AppUtil.currentActivity, (Class<?>) MyService.class);
                    AppUtil.currentActivity.startService(serviceIntent);
                }
                AppUtil.sendQueueDirty = true;
                // The id is passed as a decimal string under MultiID. This screen then finishes,
                // so back does not return to the sent draft.
                Intent intent = new Intent(sms.getApplicationContext(), (Class<?>) DetailSMS.class);
                intent.putExtra("MultiID", "" + profile.id);
                sms.startActivity(intent);
                sms.finish();
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view3) {
                create.cancel();
            }
        });
    }

    /**
     * Replaces the whole text of editText2 with its accent-stripped form, using the
     * removeDiacritics table written out inline, and keeps the cursor near where it was. It does
     * nothing while isUpdatingText is set or while the checkbox is unticked. The tick listener and
     * the send button call it.
     */
    public void applyDiacriticsFilter() {
        if (this.isUpdatingText) {
            return;
        }
        if (((CheckBox) findViewById(R.id.checkbox)).isChecked()) {
            try {
                EditText editText = (EditText) findViewById(R.id.editText2);
                String obj = editText.getText().toString();
                // Only the selection start is saved, so a range selection collapses to a cursor
                // after the replacement.
                int selectionStart = editText.getSelectionStart();
                String str = "";
                AppUtil.emptyHook();
                for (int i = 0; i < obj.length(); i++) {
                    Character c = Character.valueOf(obj.charAt(i));
                    // Same mapping as removeDiacritics. Printable ASCII is copied, listed code
                    // points map to one ASCII char, and others are dropped. A change to either
                    // table must be mirrored in the other.
                    if (c.charValue() < ' ' || c.charValue() >= 127) {
                        char charValue = c.charValue();
                        if (charValue != 262) {
                            if (charValue == 263) {
                                str = str + "c";
                            } else if (charValue == 268) {
                                str = str + "C";
                            } else if (charValue == 269) {
                                str = str + "c";
                            } else if (charValue == 270) {
                                str = str + "D";
                            } else if (charValue == 271) {
                                str = str + "d";
                            } else if (charValue == 8211) {
                                str = str + "-";
                            } else if (charValue == 366) {
                                str = str + "U";
                            } else if (charValue == 367) {
                                str = str + "u";
                            } else if (charValue == 377) {
                                str = str + "Z";
                            } else if (charValue == 378) {
                                str = str + "z";
                            } else if (charValue == 381) {
                                str = str + "Z";
                            } else if (charValue != 382) {
                                switch (charValue) {
                                    case 192:
                                        str = str + "A";
                                        break;
                                    case 193:
                                        str = str + "A";
                                        break;
                                    case 194:
                                        str = str + "A";
                                        break;
                                    case 195:
                                        str = str + "A";
                                        break;
                                    case 196:
                                        str = str + "A";
                                        break;
                                    case 200:
                                        str = str + "E";
                                        break;
                                    case 201:
                                        str = str + "E";
                                        break;
                                    case 202:
                                        str = str + "E";
                                        break;
                                    case 203:
                                        str = str + "E";
                                        break;
                                    case 204:
                                        str = str + "I";
                                        break;
                                    case 205:
                                        str = str + "I";
                                        break;
                                    case 206:
                                        str = str + "I";
                                        break;
                                    case 207:
                                        str = str + "I";
                                        break;
                                    case 282:
                                        str = str + "E";
                                        break;
                                    case 283:
                                        str = str + "e";
                                        break;
                                    case 313:
                                        str = str + "L";
                                        break;
                                    case 314:
                                        str = str + "l";
                                        break;
                                    case 317:
                                        str = str + "L";
                                        break;
                                    case 318:
                                        str = str + "l";
                                        break;
                                    case 323:
                                        str = str + "N";
                                        break;
                                    case 324:
                                        str = str + "n";
                                        break;
                                    case 327:
                                        str = str + "N";
                                        break;
                                    case 328:
                                        str = str + "n";
                                        break;
                                    case 336:
                                        str = str + "O";
                                        break;
                                    case 337:
                                        str = str + "o";
                                        break;
                                    case 340:
                                        str = str + "R";
                                        break;
                                    case 341:
                                        str = str + "r";
                                        break;
                                    case 344:
                                        str = str + "R";
                                        break;
                                    case 345:
                                        str = str + "r";
                                        break;
                                    case 346:
                                        str = str + "S";
                                        break;
                                    case 347:
                                        str = str + "s";
                                        break;
                                    case 352:
                                        str = str + "S";
                                        break;
                                    case 353:
                                        str = str + "s";
                                        break;
                                    case 356:
                                        str = str + "T";
                                        break;
                                    case 357:
                                        str = str + "t";
                                        break;
                                    case 360:
                                        str = str + "U";
                                        break;
                                    case 361:
                                        str = str + "u";
                                        break;
                                    default:
                                        switch (charValue) {
                                            case 209:
                                                str = str + "N";
                                                break;
                                            case 210:
                                                str = str + "O";
                                                break;
                                            case 211:
                                                str = str + "O";
                                                break;
                                            case 212:
                                                str = str + "O";
                                                break;
                                            case 213:
                                                str = str + "O";
                                                break;
                                            case 214:
                                                str = str + "O";
                                                break;
                                            default:
                                                switch (charValue) {
                                                    case 217:
                                                        str = str + "U";
                                                        break;
                                                    case 218:
                                                        str = str + "U";
                                                        break;
                                                    case 219:
                                                        str = str + "U";
                                                        break;
                                                    case 220:
                                                        str = str + "U";
                                                        break;
                                                    case 221:
                                                        str = str + "Y";
                                                        break;
                                                    default:
                                                        switch (charValue) {
                                                            case 224:
                                                                str = str + "a";
                                                                break;
                                                            case 225:
                                                                str = str + "a";
                                                                break;
                                                            case 226:
                                                                str = str + "a";
                                                                break;
                                                            case 227:
                                                                str = str + "a";
                                                                break;
                                                            case 228:
                                                                str = str + "a";
                                                                break;
                                                            default:
                                                                switch (charValue) {
                                                                    case 232:
                                                                        str = str + "e";
                                                                        break;
                                                                    case 233:
                                                                        str = str + "e";
                                                                        break;
                                                                    case 234:
                                                                        str = str + "e";
                                                                        break;
                                                                    case 235:
                                                                        str = str + "e";
                                                                        break;
                                                                    case 236:
                                                                        str = str + "i";
                                                                        break;
                                                                    case 237:
                                                                        str = str + "i";
                                                                        break;
                                                                    case 238:
                                                                        str = str + "i";
                                                                        break;
                                                                    case 239:
                                                                        str = str + "i";
                                                                        break;
                                                                    default:
                                                                        switch (charValue) {
                                                                            case 241:
                                                                                str = str + "n";
                                                                                break;
                                                                            case 242:
                                                                                str = str + "o";
                                                                                break;
                                                                            case 243:
                                                                                str = str + "o";
                                                                                break;
                                                                            case 244:
                                                                                str = str + "o";
                                                                                break;
                                                                            case 245:
                                                                                str = str + "o";
                                                                                break;
                                                                            case 246:
                                                                                str = str + "o";
                                                                                break;
                                                                            default:
                                                                                switch (charValue) {
                                                                                    case 249:
                                                                                        str = str + "u";
                                                                                        break;
                                                                                    case 250:
                                                                                        str = str + "u";
                                                                                        break;
                                                                                    case 251:
                                                                                        str = str + "u";
                                                                                        break;
                                                                                    case 252:
                                                                                        str = str + "u";
                                                                                        break;
                                                                                    case 253:
                                                                                        str = str + "y";
                                                                                        break;
                                                                                }
                                                                        }
                                                                }
                                                        }
                                                }
                                        }
                                }
                            } else {
                                str = str + "z";
                            }
                        } else {
                            str = str + "C";
                        }
                    } else {
                        str = str + c;
                    }
                }
                // The flag is raised only around setText, which also runs the box's input filters
                // and text watchers. Any call back into this method during that time returns at
                // the guard.
                this.isUpdatingText = true;
                editText.setText(str);
                int length = str.length();
                // Clamped because dropped chars can shorten the text. Example: a cursor at 12 in a
                // 12-char text with two dropped chars leaves 10 chars, so the cursor goes to 10.
                // Chars dropped before the cursor shift the text under it left by the same count.
                editText.setSelection(Math.max(0, Math.min(selectionStart, length)));
                this.isUpdatingText = false;
                AppUtil.emptyHook();
            } catch (Exception e) {
                e.toString();
                AppUtil.emptyHook();
                this.isUpdatingText = false;
            }
        }
    }

    /**
     * Counts recipients and refreshes three kinds of label: the overall total on textView7, each
     * group row's "(selected/total)", and, when selectedCountView is set, the non-contact
     * "(selected/total)". It returns the number of distinct tags among selected entries, so two
     * selected entries sharing a tag count once.
     */
    public int countRecipients() {
        ArrayList arrayList = new ArrayList();
        // Counts selected entries not from contacts. Unlike the returned total, entries sharing a
        // tag each count here.
        int i3 = 0;
        for (AppUtil.RecipientEntry recipientEntry : AppUtil.recipientEntries) {
            if (recipientEntry.selected) {
                if (!recipientEntry.fromContacts) {
                    i3++;
                }
                // Tags are compared with equals through ArrayList.contains, so a repeated tag adds
                // nothing.
                if (!arrayList.contains(recipientEntry.tag)) {
                    arrayList.add(recipientEntry.tag);
                }
            }
        }
        for (RecipientGroup recipientGroup : this.groupItems) {
            if (recipientGroup.countView != null) {
                int size2 = AppUtil.recipientEntries.size();
                int i = 0;
                int i2 = 0;
                // Group "-3" counts employees from DataStore.employees against contact entries.
                // Every other group counts DataStore.groups records against entries not from
                // contacts. In both cases an entry belongs to the group when its source equals
                // groupId and its address equals the record's id.
                if (recipientGroup.groupId.equals("-3")) {
                    for (ExtendedContactRecord employeeRecord : DataStore.employees) {
                        // The employee whose id equals AppUtil.accountStatus is left out of both
                        // figures.
                        if (!employeeRecord.id.equals(AppUtil.accountStatus)) {
                            boolean z = false;
                            boolean z2 = false;
                            for (AppUtil.RecipientEntry recipientEntry2 : AppUtil.recipientEntries) {
                                if (recipientEntry2.fromContacts && recipientEntry2.source.equals(recipientGroup.groupId) && employeeRecord.id.equals(recipientEntry2.address)) {
                                    if (recipientEntry2.selected) {
                                        z2 = true;
                                    }
                                    z = true;
                                }
                            }
                            // Each record counts at most once however many entries point at it. It
                            // counts once in the total if any entry matches, and once in the
                            // selected figure if any matching entry is selected. Example: 3
                            // matching records, one with a selected entry, prints (1/3).
                            if (z) {
                                i++;
                            }
                            if (z2) {
                                i2++;
                            }
                        }
                    }
                } else {
                    for (ReportRecord reportRecord : DataStore.groups) {
                        boolean z3 = false;
                        boolean z4 = false;
                        for (AppUtil.RecipientEntry recipientEntry3 : AppUtil.recipientEntries) {
                            // Same rule as the employee branch, except only entries not from
                            // contacts qualify.
                            if (!recipientEntry3.fromContacts && recipientEntry3.source.equals(recipientGroup.groupId) && reportRecord.id.equals(recipientEntry3.address)) {
                                if (recipientEntry3.selected) {
                                    z4 = true;
                                }
                                z3 = true;
                            }
                        }
                        if (z3) {
                            i++;
                        }
                        if (z4) {
                            i2++;
                        }
                    }
                }
                // Each group walks records times entries, and every refresh repeats this for all
                // groups with a countView.
                recipientGroup.countView.setText("(" + i2 + "/" + i + ")");
            }
        }
        ((TextView) findViewById(R.id.textView7)).setText("Celkový počet příjemců: " + arrayList.size());
        // Example: 5 entries not from contacts with 2 selected prints (2/5). The second figure
        // counts every such entry, selected or not.
        if (this.selectedCountView != null) {
            int i4 = 0;
            for (AppUtil.RecipientEntry recipientEntry4 : AppUtil.recipientEntries) {
                if (!recipientEntry4.fromContacts) {
                    i4++;
                }
            }
            this.selectedCountView.setText("(" + i3 + "/" + i4 + ")");
        }
        // This distinct count is the one the send button requires to be above zero.
        return arrayList.size();
    }
}
