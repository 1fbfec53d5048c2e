/*
 * Shows the recipient picker for an SMS. A spinner switches between all recipients, only the
 * marked ones, or a single section, and buildEntryList fills a scroll layout with employee rows,
 * or group rows with their members, each with a checkbox. Checkboxes write straight into the
 * selected flags of the shared AppUtil.recipientEntries list, matched by matchKey, with
 * fromContacts separating employee entries from group-member entries. loadRecipients builds the
 * sections and spinner items side by side and then renders, and refreshSelection rebuilds the
 * shared list while keeping the selection. Leaving by back or either button goes on to OdeslatSMS
 * with the text, or just closes in showOnly mode, where rows are listed read-only.
 */
package elraro.sms;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.data.MessageRecord;
import app.data.DataStore;
import app.data.ExtendedContactRecord;
import app.data.ReportRecord;
import app.data.KeyValueEntry;
import app.data.SpinnerCloseListener;
import app.data.AppUtil;
import app.data.AppUtil.RecipientEntry;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * State lives in public fields that the anonymous listeners below read and write; views are built
 * with AppUtil.currentActivity as their context, so that must point at this instance while the
 * list is rendered.
 */
public class PrijemciSMS extends AppCompatActivity {

    /**
     * Scratch list filled only inside refreshSelection with the matchKey values of selected
     * group-member entries; the next field holds those of selected employee entries, so both can
     * be restored after the shared list is rebuilt.
     */
    public List<String> selectedRecipients = new ArrayList<>();
    public List<String> selectedEmployees = new ArrayList<>();
    /**
     * Sections in spinner order: entries.get(i) belongs to spinner item i + 2, because the first
     * two spinner items are the fixed all and marked views. Example: with two categories listed,
     * spinner index 3 selects entries.get(1).
     */
    public List<Entry> entries = new ArrayList<>();
    /**
     * Message text received in the SMSText extra and passed on unchanged to OdeslatSMS by value().
     */
    public String smsText = "";
    /**
     * True only when the ShowOnly extra is exactly "1"; it limits rows to items already present in
     * the recipient list and hides the checkboxes and row clicks.
     */
    public boolean showOnly = false;
    public CustomSpinner recipientSpinner;
    public static final int DEFAULT_POSITION = 0;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_prijemci_s_m_s);
        try {
            // When the extra is absent, getStringExtra returns null and smsText then holds null.
            smsText = getIntent().getStringExtra("SMSText");
            int v = AppUtil.screenWidthOverride;
        } catch (Exception e) {
        }
        try {
            // A missing extra makes getStringExtra return null; the NullPointerException from
            // equals is caught and showOnly stays false.
            showOnly = getIntent().getStringExtra("ShowOnly").equals("1");
        } catch (Exception e) {
        }
        AppUtil.setLayoutSize(findViewById(R.id.spinnerdrop), 20, 20);
        AppUtil.setMargins(findViewById(R.id.spinnerdrop), -32, 0, 0, 0);
        // The bottom button, the top-left button below and the back key all leave through value().
        findViewById(R.id.layoutbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrijemciSMS prijemciSMS = PrijemciSMS.this;
                int DEFAULT_POSITION = PrijemciSMS.DEFAULT_POSITION;
                prijemciSMS.value();
            }
        });
        this.recipientSpinner = findViewById(R.id.prijemcispinner);
        // Must be set before loadRecipients runs, since buildEntryList creates every view with
        // AppUtil.currentActivity as its context.
        AppUtil.currentActivity = this;
        AppUtil.loadAllData(null);
        AppUtil.setupHeader("SMS", "Příjemci");
        AppUtil.setLayoutSize(findViewById(R.id.buttomlayout), 0, 65);
        AppUtil.styleText((TextView) findViewById(R.id.textnewsms), 14, 0, true, "#9f9f9f");
        AppUtil.setMargins(findViewById(R.id.textnewsms), 10, 10, 10, 10);
        AppUtil.setMargins(findViewById(R.id.layoutbutton), 0, 10, 0, 10);
        AppUtil.setLayoutSize(findViewById(R.id.button5), 0, 40);
        AppUtil.setMargins(findViewById(R.id.button5), 15, 0, 15, 0);
        AppUtil.styleText((TextView) findViewById(R.id.button5), 14, 0, true, "#ffffff");
        findViewById(R.id.buttontopleft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrijemciSMS.this.value();
            }
        });
        // A tap on the overlay view is handed to a SpinnerCloseListener built from the spinner;
        // the null check lets a layout without that view still work.
        final CustomSpinner spinner = this.recipientSpinner;
        spinner.popupView = findViewById(R.id.spinneroverlay);
        if (spinner.popupView != null) {
            spinner.popupView.setOnClickListener(new SpinnerCloseListener(spinner, spinner));
        }
        // Runs last so that the spinner field and the current activity are already set; it also
        // renders the first list.
        loadRecipients();
    }

    @Override
    public void onBackPressed() {
        // Back goes through value(), so outside showOnly mode it moves on to OdeslatSMS instead of
        // only closing.
        value();
    }

    /**
     * Tints the top-left icon, then either just finishes in showOnly mode, or starts OdeslatSMS
     * with the current text and finishes, so this screen does not stay on the back stack.
     */
    public final void value() {
        ((ImageView) findViewById(R.id.buttontopleft)).setColorFilter(Color.argb(255, 0x7d, 0x46, 0x89));
        if (this.showOnly) {
            finish();
            return;
        }
        Intent intent = new Intent(getApplicationContext(), OdeslatSMS.class);
        intent.putExtra("SMSText", smsText);
        int v = AppUtil.screenWidthOverride;
        startActivity(intent);
        finish();
    }

    /**
     * Rebuilds the scroll layout from entries for the spinner's current index. Index 0 shows every
     * section with a header, index 1 only the sections and items selected in
     * AppUtil.recipientEntries, and any index i of 2 or more only entries.get(i - 2) without a
     * header. The employee section (key "-3") lists people; every other section lists the groups
     * with that category key, each with its members.
     */
    public final void buildEntryList() {
        LinearLayout container = (LinearLayout) findViewById(R.id.scrolllayout);
        container.removeAllViews();
        // Read once and reused for the column widths of every group row.
        float screenWidth = AppUtil.screenWidth();
        for (int i = 0; i < this.entries.size(); i++) {
            Entry entry = this.entries.get(i);
            // The ungrouped spinner item keeps only the ungrouped entry
            if (!entry.key.equals("0") && this.recipientSpinner.items.get(this.recipientSpinner.selectedIndex).equals("Nezařazené děti")) {
                continue;
            }
            // Example: selectedIndex 3 keeps only i == 1; indices 0 and 1 let every entry through
            // to the checks below.
            if (this.recipientSpinner.selectedIndex > 1 && this.recipientSpinner.selectedIndex - 2 != i) {
                continue;
            }
            // In the marked view a section stays only if some selected recipient entry has a
            // source equal to the section key.
            if (this.recipientSpinner.selectedIndex == 1) {
                boolean found = false;
                for (RecipientEntry entryItem : AppUtil.recipientEntries) {
                    if (entryItem.selected && entryItem.source.equals(entry.key)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    continue;
                }
            }
            // Headers appear only in the all and marked views, where several sections can be
            // listed one after another.
            if (this.recipientSpinner.selectedIndex < 2) {
                TextView header = new TextView(AppUtil.currentActivity);
                header.setText(entry.label);
                AppUtil.styleText(header, 16, 0, true, "#7d4689");
                LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(-1, -2);
                header.setPadding(0, AppUtil.dp(10.0f), 0, AppUtil.dp(5.0f));
                header.setBackgroundColor(Color.parseColor("#f1ecf5"));
                // Gravity 17 is Gravity.CENTER, centring the header text both ways.
                header.setGravity(17);
                header.setLayoutParams(headerParams);
                container.addView(header);
            }
            // Key "-3" is the employee section added by loadRecipients; any other key lists
            // groups.
            if (entry.key.equals("-3")) {
                ArrayList<ExtendedContactRecord> results = new ArrayList<>();
                for (ExtendedContactRecord item : DataStore.employees) {
                    // Employees whose id equals AppUtil.accountStatus are always left out, the
                    // same as in the count in loadRecipients.
                    if (item.id.equals(AppUtil.accountStatus)) {
                        continue;
                    }
                    // The marked view keeps only employees that have a selected fromContacts entry
                    // whose matchKey is their id.
                    if (this.recipientSpinner.selectedIndex == 1) {
                        boolean found2 = false;
                        for (RecipientEntry entryEntry2 : AppUtil.recipientEntries) {
                            if (entryEntry2.fromContacts && entryEntry2.selected && entryEntry2.matchKey.equals(item.id)) {
                                found2 = true;
                                break;
                            }
                        }
                        if (!found2) {
                            continue;
                        }
                    }
                    // In showOnly mode an employee must have a fromContacts entry in the list,
                    // selected or not.
                    if (this.showOnly) {
                        boolean found = false;
                        for (RecipientEntry entryEntry : AppUtil.recipientEntries) {
                            if (entryEntry.fromContacts && entryEntry.matchKey.equals(item.id)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            continue;
                        }
                    }
                    // Only phones accepted by AppUtil.isValidPrefix are listed, the same test as
                    // in the count that decides whether this section exists.
                    if (AppUtil.isValidPrefix(item.phone)) {
                        results.add(item);
                    }
                }
                try {
                    // Sorts by lowercased display name with a Czech collator, so accented letters
                    // follow Czech rules; an exception while sorting is swallowed and the list is
                    // shown in whatever order it then has.
                    Collections.sort(results, new Comparator<ExtendedContactRecord>() {
                        public Collator collator = Collator.getInstance(new Locale("cs", "CZ"));

                        @Override
                        public int compare(ExtendedContactRecord first, ExtendedContactRecord second) {
                            return this.collator.compare(first.getDisplayName().toLowerCase(), second.getDisplayName().toLowerCase());
                        }
                    });
                } catch (Exception e) {
                }
                // Dividers go only between rows: the flag is cleared after the first row of this
                // section, so nothing comes before it.
                boolean firstGroup = true;
                for (final ExtendedContactRecord empItem : results) {
                    if (!firstGroup) {
                        View divider = new View(this);
                        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, AppUtil.dp(2.0f));
                        dividerParams.setMargins(0, AppUtil.dp(5.0f), 0, AppUtil.dp(5.0f));
                        divider.setLayoutParams(dividerParams);
                        divider.setBackgroundColor(Color.parseColor("#f1ecf5"));
                        container.addView(divider);
                    }
                    LinearLayout row = new LinearLayout(AppUtil.currentActivity);
                    // Orientation 0 is horizontal and 1 vertical; -1 and -2 in LayoutParams are
                    // MATCH_PARENT and WRAP_CONTENT.
                    row.setOrientation(0);
                    row.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                    container.addView(row);
                    LinearLayout nameColumn = new LinearLayout(AppUtil.currentActivity);
                    nameColumn.setOrientation(1);
                    LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(-2, -2);
                    // Weight 1 lets the name column take all the width left beside the 30dp
                    // checkbox.
                    nameParams.weight = 1.0f;
                    nameParams.setMargins(AppUtil.dp(15.0f), AppUtil.dp(5.0f), 0, 0);
                    nameColumn.setLayoutParams(nameParams);
                    TextView nameText = new TextView(AppUtil.currentActivity);
                    nameText.setText(empItem.getDisplayName());
                    TextView cityText = new TextView(AppUtil.currentActivity);
                    cityText.setText(empItem.phone);
                    nameColumn.addView(nameText);
                    nameColumn.addView(cityText);
                    AppUtil.styleSmallText(nameText, 16, true);
                    AppUtil.styleText(cityText, 14, 0, true, "#7d4689");
                    row.addView(nameColumn);
                    final CheckBox checkBox = new CheckBox(AppUtil.currentActivity);
                    LinearLayout.LayoutParams cbParams = new LinearLayout.LayoutParams(AppUtil.dp(30.0f), AppUtil.dp(30.0f));
                    cbParams.setMargins(0, 0, AppUtil.dp(5.0f), 0);
                    cbParams.gravity = 17;
                    checkBox.setTag(empItem.id);
                    checkBox.setLayoutParams(cbParams);
                    checkBox.setButtonTintList(ColorStateList.valueOf(Color.argb(255, 0x7d, 0x46, 0x89)));
                    // In showOnly mode the checkbox is built but never added, so there is nothing
                    // to toggle.
                    if (!this.showOnly) row.addView(checkBox);
                    // The initial state is set before the listener is attached, so restoring it
                    // does not run the listener.
                    for (RecipientEntry entryChecked : AppUtil.recipientEntries) {
                        if (entryChecked.fromContacts && entryChecked.selected && entryChecked.matchKey.equals(empItem.id)) {
                            checkBox.setChecked(true);
                            break;
                        }
                    }
                    // Writes the new state to every fromContacts entry whose matchKey is this
                    // employee's id, so repeated entries for the same employee stay in step.
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                            String tag = (String) checkBox.getTag();
                            if (isChecked) {
                                for (RecipientEntry recipient : AppUtil.recipientEntries) {
                                    if (recipient.fromContacts && recipient.matchKey.equals(empItem.id)) {
                                        recipient.selected = true;
                                    }
                                }
                            } else {
                                for (RecipientEntry recipient : AppUtil.recipientEntries) {
                                    if (recipient.fromContacts && recipient.matchKey.equals(empItem.id)) {
                                        recipient.selected = false;
                                    }
                                }
                            }
                        }
                    });
                    final CheckBox finalCb = checkBox;
                    // In showOnly mode the row has neither a checkbox nor a click, as for the group
                    // members, so the selection cannot change.
                    if (!this.showOnly) row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping anywhere on the row flips the checkbox, which then runs the
                            // listener above.
                            finalCb.setChecked(true ^ finalCb.isChecked());
                        }
                    });
                    firstGroup = false;
                }
            } else {
                // Collects the groups of this section's category; the marked view keeps only
                // groups with a selected non-contact entry whose address is the group id, and
                // showOnly keeps only groups present by address at all.
                ArrayList<ReportRecord> groupResults = new ArrayList<>();
                for (ReportRecord g : DataStore.groups) {
                    if (g.categoryKey.equals(entry.key)) {
                        if (this.recipientSpinner.selectedIndex == 1) {
                            boolean found3 = false;
                            for (RecipientEntry entryEntry3 : AppUtil.recipientEntries) {
                                if (!entryEntry3.fromContacts && entryEntry3.selected && entryEntry3.address.equals(g.id)) {
                                    found3 = true;
                                    break;
                                }
                            }
                            if (!found3) {
                                continue;
                            }
                        }
                        if (this.showOnly) {
                            boolean found4 = false;
                            for (RecipientEntry entryEntry4 : AppUtil.recipientEntries) {
                                if (!entryEntry4.fromContacts && entryEntry4.address.equals(g.id)) {
                                    found4 = true;
                                    break;
                                }
                            }
                            if (!found4) {
                                continue;
                            }
                        }
                        groupResults.add(g);
                    }
                }
                try {
                    Collections.sort(groupResults, new Comparator<ReportRecord>() {
                        public Collator collator = Collator.getInstance(new Locale("cs", "CZ"));

                        @Override
                        public int compare(ReportRecord first, ReportRecord second) {
                            return this.collator.compare(first.getDisplayName().toLowerCase(), second.getDisplayName().toLowerCase());
                        }
                    });
                } catch (Exception e2) {
                }
                boolean firstGroup2 = true;
                for (ReportRecord groupItem : groupResults) {
                    // Members are the contacts whose groupId is this group and whose phone passes
                    // isValidPrefix; they are not sorted and keep the order of DataStore.contacts.
                    ArrayList<MessageRecord> newVals = new ArrayList<>();
                    for (MessageRecord contact : DataStore.contacts) {
                        if (contact.groupId.equals(groupItem.id) && AppUtil.isValidPrefix(contact.phone)) {
                            newVals.add(contact);
                        }
                    }
                    // Groups with no member that has a valid phone prefix are skipped entirely, so
                    // they get no divider, row or title.
                    if (newVals.size() > 0) {
                        if (!firstGroup2) {
                            View divider2 = new View(this);
                            LinearLayout.LayoutParams divider2Params = new LinearLayout.LayoutParams(-1, AppUtil.dp(2.0f));
                            divider2Params.setMargins(0, AppUtil.dp(5.0f), 0, AppUtil.dp(5.0f));
                            divider2.setLayoutParams(divider2Params);
                            divider2.setBackgroundColor(Color.parseColor("#f1ecf5"));
                            container.addView(divider2);
                        }
                        LinearLayout groupRow = new LinearLayout(AppUtil.currentActivity);
                        groupRow.setOrientation(0);
                        groupRow.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                        container.addView(groupRow);
                        LinearLayout titleColumn = new LinearLayout(AppUtil.currentActivity);
                        titleColumn.setOrientation(1);
                        // The title column takes 45% of the screen width less its 15dp left
                        // margin, and the member column 55%; with screenWidth 1000 these come to
                        // 450 - dp(15) and 550.
                        LinearLayout.LayoutParams titleColumnParams = new LinearLayout.LayoutParams((int) (((double) screenWidth) * 0.45d) - AppUtil.dp(15.0f), -2);
                        titleColumnParams.setMargins(AppUtil.dp(15.0f), AppUtil.dp(5.0f), 0, 0);
                        titleColumn.setLayoutParams(titleColumnParams);
                        TextView groupTitle = new TextView(AppUtil.currentActivity);
                        groupTitle.setText(groupItem.getDisplayName());
                        TextView phoneText = new TextView(AppUtil.currentActivity);
                        // The second line under the group name shows the section label, not a
                        // phone number.
                        phoneText.setText(entry.label);
                        titleColumn.addView(groupTitle);
                        titleColumn.addView(phoneText);
                        AppUtil.styleSmallText(groupTitle, 16, true);
                        AppUtil.styleText(phoneText, 14, 0, true, "#7d4689");
                        groupRow.addView(titleColumn);
                        LinearLayout memberColumn = new LinearLayout(AppUtil.currentActivity);
                        memberColumn.setOrientation(1);
                        LinearLayout.LayoutParams memberParams = new LinearLayout.LayoutParams((int) (((double) screenWidth) * 0.55d), -2);
                        memberParams.setMargins(0, AppUtil.dp(0.0f), AppUtil.dp(15.0f), 0);
                        memberColumn.setLayoutParams(memberParams);
                        groupRow.addView(memberColumn);
                        LinearLayout memberList = new LinearLayout(AppUtil.currentActivity);
                        memberList.setOrientation(1);
                        memberList.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
                        memberColumn.addView(memberList);
                        for (int k = 0; k < newVals.size(); k++) {
                            final MessageRecord memberContact = newVals.get(k);
                            LinearLayout memberRow = new LinearLayout(AppUtil.currentActivity);
                            memberRow.setOrientation(0);
                            LinearLayout.LayoutParams memberRowParams = new LinearLayout.LayoutParams(-2, -2);
                            memberRowParams.setMargins(0, AppUtil.dp(5.0f), 0, AppUtil.dp(5.0f));
                            memberRow.setLayoutParams(memberRowParams);
                            memberList.addView(memberRow);
                            ImageView avatarView = new ImageView(AppUtil.currentActivity);
                            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(AppUtil.dp(30.0f), AppUtil.dp(30.0f));
                            avatarView.setImageResource(R.drawable.muzikona);
                            avatarParams.gravity = 17;
                            avatarView.setLayoutParams(avatarParams);
                            memberRow.addView(avatarView);
                            LinearLayout textColumn = new LinearLayout(AppUtil.currentActivity);
                            textColumn.setOrientation(1);
                            // Text width is the member column's 55% less 75dp, leaving room for
                            // the 30dp avatar, its 10dp gap and the 30dp checkbox; for screenWidth
                            // 1000 that is 550 - dp(75).
                            LinearLayout.LayoutParams textColumnParams = new LinearLayout.LayoutParams(((int) (((double) screenWidth) * 0.55d)) - AppUtil.dp(75.0f), -2);
                            textColumnParams.setMargins(AppUtil.dp(10.0f), 0, 0, 0);
                            textColumn.setLayoutParams(textColumnParams);
                            memberRow.addView(textColumn);
                            TextView memberName = new TextView(AppUtil.currentActivity);
                            memberName.setText(memberContact.getDisplayName());
                            AppUtil.styleSmallText(memberName, 16, true);
                            textColumn.addView(memberName);
                            TextView memberCity = new TextView(AppUtil.currentActivity);
                            memberCity.setText(memberContact.phone);
                            AppUtil.styleText(memberCity, 14, 0, true, "#7d4689");
                            textColumn.addView(memberCity);
                            // In showOnly mode members get no checkbox and no click, so the list
                            // is read-only.
                            if (!this.showOnly) {
                                final CheckBox memberCheck = new CheckBox(AppUtil.currentActivity);
                                LinearLayout.LayoutParams memberCheckParams = new LinearLayout.LayoutParams(-2, -2);
                                LinearLayout.LayoutParams memberCheckLayoutParams = new LinearLayout.LayoutParams(AppUtil.dp(30.0f), AppUtil.dp(30.0f));
                                memberCheckLayoutParams.gravity = 17;
                                memberCheck.setTag(memberContact.id);
                                memberCheck.setLayoutParams(memberCheckLayoutParams);
                                memberCheck.setButtonTintList(ColorStateList.valueOf(Color.argb(255, 0x7d, 0x46, 0x89)));
                                memberRow.addView(memberCheck);
                                // Member checkboxes match non-contact entries by matchKey against
                                // the contact id, whereas the group filters above match address
                                // against the group id.
                                for (RecipientEntry entryChecked2 : AppUtil.recipientEntries) {
                                    if (!entryChecked2.fromContacts && entryChecked2.selected && entryChecked2.matchKey.equals(memberContact.id)) {
                                        memberCheck.setChecked(true);
                                        break;
                                    }
                                }
                                // Writes the new state to every non-contact entry whose matchKey
                                // is this member's id, keeping duplicates in step.
                                memberCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                                        String tag = (String) memberCheck.getTag();
                                        if (isChecked) {
                                            for (RecipientEntry recipient : AppUtil.recipientEntries) {
                                                if (!recipient.fromContacts && recipient.matchKey.equals(memberContact.id)) {
                                                    recipient.selected = true;
                                                }
                                            }
                                        } else {
                                            for (RecipientEntry recipient : AppUtil.recipientEntries) {
                                                if (!recipient.fromContacts && recipient.matchKey.equals(memberContact.id)) {
                                                    recipient.selected = false;
                                                }
                                            }
                                        }
                                    }
                                });
                                final CheckBox finalMemberCheck = memberCheck;
                                // Only the text column toggles the checkbox; taps on the avatar do
                                // nothing.
                                textColumn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        finalMemberCheck.setChecked(true ^ finalMemberCheck.isChecked());
                                    }
                                });
                            }
                        }
                        // Set only after a group that was drawn, so skipped empty groups never
                        // cause a leading divider.
                        firstGroup2 = false;
                    }
                }
            }
        }
    }

    /**
     * Builds entries and the spinner items in step, resets the spinner to its first item and
     * renders. Items 0 and 1 are fixed; every section added to entries also adds one spinner item,
     * in the order categories, ungrouped, employees.
     */
    public void loadRecipients() {
        this.entries.clear();
        ArrayList<String> items = new ArrayList<>();
        items.add("Všichni příjemci");
        items.add("Označení příjemci");
        int iIdx = 0;
        // A category is listed only if at least one of its groups has a contact with a valid phone
        // prefix; in showOnly mode the group must also appear among the recipient entries.
        while (iIdx < DataStore.categories.size()) {
            KeyValueEntry record = DataStore.categories.get(iIdx);
            boolean hasMatch = false;
            for (ReportRecord group : DataStore.groups) {
                // The showOnly check runs before the category match, so groups absent from the
                // recipient list are skipped whatever their category.
                if (this.showOnly) {
                    boolean found = false;
                    for (RecipientEntry entry : AppUtil.recipientEntries) {
                        if (!entry.fromContacts && entry.address.equals(group.id)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        continue;
                    }
                }
                if (group.categoryKey.equals(record.key)) {
                    for (MessageRecord contact : DataStore.contacts) {
                        if (contact.groupId.equals(group.id) && AppUtil.isValidPrefix(contact.phone)) {
                            hasMatch = true;
                            break;
                        }
                    }
                    // Stops scanning groups once one qualifying contact has been found.
                    if (hasMatch) {
                        break;
                    }
                }
            }
            if (hasMatch) {
                Entry entryItem = new Entry();
                entryItem.label = record.value;
                entryItem.key = record.key;
                this.entries.add(entryItem);
                items.add(record.value);
            }
            iIdx++;
        }
        // Decides whether an ungrouped section is needed: a group keyed "0", or one whose key
        // names no category, sets the flag, and the scan stops at that group. Unlike the category
        // check, members and phone prefixes are not examined here.
        boolean hasUngrouped = false;
        for (ReportRecord group2 : DataStore.groups) {
            if (this.showOnly) {
                boolean found2 = false;
                for (RecipientEntry entry2 : AppUtil.recipientEntries) {
                    if (!entry2.fromContacts && entry2.address.equals(group2.id)) {
                        found2 = true;
                        break;
                    }
                }
                if (!found2) {
                    continue;
                }
            }
            if (!group2.categoryKey.equals("0")) {
                boolean known = false;
                for (KeyValueEntry smsRecord : DataStore.categories) {
                    if (group2.categoryKey.equals(smsRecord.key)) {
                        known = true;
                        break;
                    }
                }
                if (known) {
                    continue;
                }
                // A group pointing at a missing category is moved to the ungrouped one
                group2.categoryKey = "0";
            }
            // Reached for a group already keyed "0" or just moved there; the rewritten key on the
            // shared DataStore group is what lets buildEntryList list it in the ungrouped section.
            hasUngrouped = true;
            break;
        }
        if (hasUngrouped) {
            Entry ungroupedEntry = new Entry();
            ungroupedEntry.label = "Nezařazené";
            ungroupedEntry.key = "0";
            this.entries.add(ungroupedEntry);
            // The section label and the spinner text differ; buildEntryList compares the selected
            // spinner text with this exact string.
            items.add("Nezařazené děti");
        }
        // Counts employees with a valid phone prefix, leaving out the id equal to
        // AppUtil.accountStatus; the showOnly filter is not applied to this count.
        int employeeCount = 0;
        for (ExtendedContactRecord employee : DataStore.employees) {
            if (AppUtil.isValidPrefix(employee.phone) && !employee.id.equals(AppUtil.accountStatus)) {
                employeeCount++;
            }
        }
        if (employeeCount > 0) {
            Entry empEntry = new Entry();
            empEntry.label = "Zaměstnanci";
            empEntry.key = "-3";
            this.entries.add(empEntry);
            items.add("Zaměstnanci");
        }
        CustomSpinner spinner = this.recipientSpinner;
        spinner.hint = "#7d4689";
        spinner.items.clear();
        spinner.items.addAll(items);
        // Every reload returns to item 0, the all-recipients view.
        spinner.selectedIndex = 0;
        spinner.setText(items.size() > 0 ? spinner.items.get(0) : "");
        // Drops the dropdown layout built for the previous items.
        RelativeLayout layout = spinner.dropdownLayout;
        if (layout != null) {
            layout.removeAllViews();
            spinner.dropdownLayout = null;
        }
        AppUtil.setLayoutSize(this.recipientSpinner, 0, 40);
        AppUtil.styleText(this.recipientSpinner, 16, 0, true, "#7d4689");
        this.recipientSpinner.setBackgroundColor(Color.parseColor("#e3d9e9"));
        // Each later selection rebuilds the list; the direct call below renders the initial view.
        this.recipientSpinner.setOnSelectListener(new CustomSpinner.OnSelectListener() {
            @Override
            public void onItemSelected(int position) {
                buildEntryList();
            }
        });
        buildEntryList();
    }

    @Override
    public void onPause() {
        super.onPause();
        // armPinTimer here and checkPinTimer in onResume bracket every time the screen is in the
        // background.
        AppUtil.armPinTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtil.checkPinTimer();
    }

    public class Entry {
        /**
         * Section key: a category key, "0" for ungrouped groups or "-3" for employees; label is
         * the header text shown in the all and marked views.
         */
        public String key;
        public String label;

        public Entry() {
        }
    }

    /**
     * Keeps the selection across AppUtil.rebuildRecipientList, matching entries by matchKey
     * separately for employees and for contacts, then rebuilds the screen on the UI thread.
     */
    public void refreshSelection() {
        AppUtil.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The selection is saved as matchKey strings split by fromContacts, because after
                // buildRecipientEntries entries are matched again by key, not by object.
                PrijemciSMS.this.selectedRecipients.clear();
                PrijemciSMS.this.selectedEmployees.clear();
                for (RecipientEntry entry : AppUtil.recipientEntries) {
                    if (entry.selected) {
                        if (entry.fromContacts) {
                            PrijemciSMS.this.selectedEmployees.add(entry.matchKey);
                        } else {
                            PrijemciSMS.this.selectedRecipients.add(entry.matchKey);
                        }
                    }
                }
                AppUtil.buildRecipientEntries();
                // Restore the previous selection on the rebuilt list
                for (RecipientEntry entry2 : AppUtil.recipientEntries) {
                    if (entry2.fromContacts && PrijemciSMS.this.selectedEmployees.contains(entry2.matchKey)) {
                        entry2.selected = true;
                    } else if (!entry2.fromContacts && PrijemciSMS.this.selectedRecipients.contains(entry2.matchKey)) {
                        entry2.selected = true;
                    }
                }
                // Reloading resets the spinner to its first item and redraws, so the previously
                // chosen view is not kept.
                PrijemciSMS.this.loadRecipients();
            }
        });
    }
}
