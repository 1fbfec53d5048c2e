/*
 * Rebuilds the recipient-group picker for the SMS screen from the shared lists in DataStore. run
 * first fills sms.groupItems in a fixed order: one item per category that has at least one group,
 * then "0" for unassigned groups, then "-2" when some grouped contact has a valid phone, then "-3"
 * for employees. It then lays the items out as checkbox cells, two per row, inside container and
 * shows each item's selected/total count. It also wires listeners that flip selected flags in
 * AppUtil.recipientEntries and call sms.countRecipients. All listeners share sms.groupsInitialized
 * as a guard, so a checkbox set from code does not run its own handler.
 */
package app.data;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import elraro.sms.OdeslatSMS;
import elraro.sms.R;

public class ListRefresher implements Runnable {
	 public final OdeslatSMS sms;
	 public final LinearLayout container;

	 public ListRefresher(OdeslatSMS sms, LinearLayout container) {
	 this.sms = sms;
	 this.container = container;
	 }

	 @Override
	 public void run() {
		 // Cleared first so that repeated runs do not duplicate items. The per-category count
		 // below only feeds totalRecipients and is not kept on the item.
		 sms.groupItems.clear();
		 int totalRecipients = 0;
		 // A category with no group gets no item. The match scan reads categoryKey before the
		 // second pass below rewrites unknown keys to "0".
		 for (int i = 0; i < DataStore.categories.size(); i++) {
		 KeyValueEntry entry = DataStore.categories.get(i);
		 boolean match = false;
		 for (ReportRecord gr : DataStore.groups) {
		 if (gr.categoryKey.equals(entry.key)) { match = true; break; }
		 }
		 if (match) {
		 String groupId = entry.key;
		 int count = 0;
		 for (ReportRecord gr : DataStore.groups) {
		 if (gr.categoryKey.equals(groupId)) {
		 // Each group entry counts at most once, on the first contact whose groupId matches and
		 // whose phone passes isValidPrefix.
		 for (MessageRecord c : DataStore.contacts) {
		 if (c.groupId.equals(gr.id)) {
		 if (AppUtil.isValidPrefix(c.phone)) {
		 count++;
		 break;
		 }
		 }
		 }
		 }
		 }
		 // RecipientGroup is an inner class of OdeslatSMS, so it must be created through the sms
		 // instance.
		 OdeslatSMS.RecipientGroup group = sms.new RecipientGroup(null);
		 group.groupName = entry.value;
		 group.groupId = entry.key;
		 sms.groupItems.add(group);
		 totalRecipients += count;
		 }
		 }
		 // Example: group A has key "0", group B has key "9" that is not in categories, and group
		 // C has a category's key, each with one contact whose phone has a valid prefix. A and B
		 // add 2 to unassigned and B's key becomes "0"; C was already counted above.
		 int unassigned = 0;
		 boolean hasUnassigned = false;
		 // Groups with categoryKey "0", or whose categoryKey is not a key of categories, go into the "0" group.
		 for (ReportRecord gr : DataStore.groups) {
		 if (gr.categoryKey.equals("0")) {
		 for (MessageRecord c : DataStore.contacts) {
		 if (c.groupId.equals(gr.id)) {
		 if (AppUtil.isValidPrefix(c.phone)) {
		 unassigned++;
		 break;
		 }
		 }
		 }
		 hasUnassigned = true;
		 } else {
		 boolean found = false;
		 for (int i = 0; i < DataStore.categories.size(); i++) {
		 KeyValueEntry entry = DataStore.categories.get(i);
		 if (gr.categoryKey.equals(entry.key)) { found = true; break; }
		 }
		 if (!found) {
		 for (MessageRecord c : DataStore.contacts) {
		 if (c.groupId.equals(gr.id)) {
		 if (AppUtil.isValidPrefix(c.phone)) {
		 unassigned++;
		 break;
		 }
		 }
		 }
		 // skupina s neznamym zaznamem se stava nezarazenou
		 gr.categoryKey = "0";
		 hasUnassigned = true;
		 }
		 }
		 }
	 // The "0" item appears whenever an unassigned group exists, even when none of its contacts
	 // has a valid phone, so unassigned may add 0 here.
	 if (hasUnassigned) {
	 OdeslatSMS.RecipientGroup group = sms.new RecipientGroup(null);
	 group.groupName = "Neza\u0159azen\u00e9";
	 group.groupId = "0";
	 totalRecipients += unassigned;
	 sms.groupItems.add(group);
	 }
	 // Only group contacts count toward totalRecipients, so employees alone never add the "-2"
	 // item.
	 if (totalRecipients > 0) {
	 OdeslatSMS.RecipientGroup group = sms.new RecipientGroup(null);
	 group.groupName = "V\u0161em";
	 group.groupId = "-2";
	 sms.groupItems.add(group);
	 }
	 // Employees whose id equals accountStatus are left out of the count and so never produce
	 // the "-3" group alone.
	 int empCount = 0;
	 for (ExtendedContactRecord e : DataStore.employees) {
	 if (AppUtil.isValidPrefix(e.phone)) {
	 if (!e.id.equals(AppUtil.accountStatus)) empCount++;
	 }
	 }
	 if (empCount > 0) {
	 OdeslatSMS.RecipientGroup group = sms.new RecipientGroup(null);
	 group.groupName = "Zam\u011bstnanci";
	 group.groupId = "-3";
	 sms.groupItems.add(group);
	 }
	 // textView3 is hidden only when neither groups nor employees have a countable phone. The loop
	 // below still builds cells for any category or "0" items that were added.
	 if (totalRecipients == 0 && empCount == 0) {
	 sms.findViewById(R.id.textView3).setVisibility(View.INVISIBLE);
	 }
	 // Each cell is half of the screen width minus 20dp, less its 10dp of side margins, so two
	 // cells fill a row. Example: with 1080px and AppUtil.dp(1) equal to 3, scrWidth is 1020 and a
	 // cell is 480 wide; its 15+15 margins make 510 per cell.
	 float scrWidth = (float) AppUtil.screenWidth() - (float) AppUtil.dp(20.0f);
	 LinearLayout currentRow = new LinearLayout(AppUtil.currentActivity);
	 // The first row is attached before any cell, so container gains a row even when groupItems is
	 // empty.
	 container.addView(currentRow);
	 LinearLayout.LayoutParams llLP = new LinearLayout.LayoutParams(
	 LinearLayout.LayoutParams.WRAP_CONTENT,
	 LinearLayout.LayoutParams.WRAP_CONTENT);
	 LinearLayout.LayoutParams llLP2 = new LinearLayout.LayoutParams(
	 (int) (scrWidth / 2.0f) - AppUtil.dp(10.0f),
	 LinearLayout.LayoutParams.WRAP_CONTENT);
	 llLP2.setMargins(AppUtil.dp(5.0f), AppUtil.dp(2.0f), AppUtil.dp(5.0f), AppUtil.dp(2.0f));
	 LinearLayout.LayoutParams cbLP = new LinearLayout.LayoutParams(
	 LinearLayout.LayoutParams.WRAP_CONTENT,
	 AppUtil.dp(20.0f));
	 cbLP.setMargins(0, AppUtil.dp(5.0f), AppUtil.dp(0.0f), AppUtil.dp(5.0f));
	 cbLP.gravity = Gravity.CENTER_VERTICAL;
	 LinearLayout.LayoutParams tvLP = new LinearLayout.LayoutParams(
	 LinearLayout.LayoutParams.WRAP_CONTENT,
	 AppUtil.dp(25.0f));
	 tvLP.setMargins(0, AppUtil.dp(5.0f), AppUtil.dp(5.0f), AppUtil.dp(5.0f));
	 tvLP.weight = 1.0f;
	 LinearLayout.LayoutParams tv2LP = new LinearLayout.LayoutParams(
	 LinearLayout.LayoutParams.WRAP_CONTENT,
	 AppUtil.dp(25.0f));
	 tv2LP.setMargins(0, AppUtil.dp(5.0f), AppUtil.dp(5.0f), AppUtil.dp(5.0f));
	 int colCount = 0;
	 View lastW = null, lastG = null;
	 for (int i = 0; i < sms.groupItems.size(); i++) {
	 // lastW and lastG hold the first and second separator of the current row. They are reset only
	 // when the next row's first cell starts, so after the loop they point at the last row that
	 // received cells.
	 if (colCount == 0) { lastW = null; lastG = null; }
	 OdeslatSMS.RecipientGroup group = sms.groupItems.get(i);
	 LinearLayout rowLL = new LinearLayout(AppUtil.currentActivity);
	 rowLL.setOrientation(LinearLayout.VERTICAL);
	 rowLL.setLayoutParams(llLP);
	 LinearLayout innerLL = new LinearLayout(AppUtil.currentActivity);
	 innerLL.setLayoutParams(llLP2);
	 final CheckBox cb = new CheckBox(AppUtil.currentActivity);
	 cb.setTag(group.groupId);
	 cb.setLayoutParams(cbLP);
	 AppUtil.styleText(cb, AppUtil.RETRIEVED_FLAG, 0x0, true, "#7d4689");
	 cb.setButtonTintList(ColorStateList.valueOf(Color.argb(255, 64, 64, 64)));
	 innerLL.addView(cb);
	 final TextView tvName = new TextView(AppUtil.currentActivity);
	 tvName.setText(group.groupName);
	 tvName.setLayoutParams(tvLP);
	 AppUtil.styleText(tvName, AppUtil.RETRIEVED_FLAG, 0x0, true, "#7d4689");
	 innerLL.addView(tvName);
	 tvName.setEllipsize(TextUtils.TruncateAt.END);
	 tvName.setMaxLines(1);
	 final TextView tvCount = new TextView(AppUtil.currentActivity);
	 if (group.groupId.equals("-2")) sms.selectedCountView = tvCount;
	 group.countView = tvCount;
	 // total counts groups, not entries: a group counts if at least one recipient entry from this
	 // item's source is addressed to its id. selected counts groups with any such entry selected.
	 // Example: two entries with source "5" and address "a", one selected, give "(1/1)".
	 int total = 0, selected = 0;
	 for (ReportRecord gr : DataStore.groups) {
	 boolean found = false, isSel = false;
	 for (AppUtil.RecipientEntry e : AppUtil.recipientEntries) {
	 if (e.source.equals(group.groupId) && gr.id.equals(e.address)) {
	 if (e.selected) isSel = true;
	 found = true;
	 }
	 }
	 if (found) total++;
	 if (isSel) selected++;
	 }
	 // For "-3" the same count also runs over employees, skipping the employee whose id equals
	 // AppUtil.accountStatus, which is the same exclusion used for empCount.
	 if (group.groupId.equals("-3")) {
	 for (ExtendedContactRecord e : DataStore.employees) {
	 if (e.id.equals(AppUtil.accountStatus)) continue;
	 boolean found = false, isSel = false;
	 for (AppUtil.RecipientEntry entry : AppUtil.recipientEntries) {
	 if (entry.source.equals(group.groupId) && e.id.equals(entry.address)) {
	 if (entry.selected) isSel = true;
	 found = true;
	 }
	 }
	 if (found) total++;
	 if (isSel) selected++;
	 }
	 }
	 // The box starts checked if any counted entry is selected. Listeners are attached only
	 // further down, so this initial setChecked runs no handler.
	 if (selected > 0) cb.setChecked(true);
	 tvCount.setText("(" + selected + "/" + total + ")");
	 tvCount.setLayoutParams(tv2LP);
	 AppUtil.styleSmallText(tvCount, AppUtil.RETRIEVED_FLAG, true);
	 innerLL.addView(tvCount);
	 rowLL.addView(innerLL);
	 currentRow.addView(rowLL);
	 colCount++;
	 View sep = new View(AppUtil.currentActivity);
	 LinearLayout.LayoutParams sepLP = new LinearLayout.LayoutParams(
	 LinearLayout.LayoutParams.MATCH_PARENT,
	 AppUtil.dp(2.0f));
	 sepLP.setMargins(AppUtil.dp(10.0f), AppUtil.dp(0.0f), AppUtil.dp(10.0f), AppUtil.dp(0.0f));
	 sep.setLayoutParams(sepLP);
	 sep.setBackgroundColor(Color.parseColor("#d9d9d8"));
	 rowLL.addView(sep);
	 if (lastW == null) lastW = sep;
	 else if (lastG == null) lastG = sep;
	 // Only category and "0" boxes go into sms.checkBoxes, so the "-2" handler toggles those boxes
	 // and leaves the "-3" box as it is.
	 if (!group.groupId.equals("-2") && !group.groupId.equals("-3"))
	 sms.checkBoxes.add(cb);
	 // After the second cell a new row is attached right away and colCount returns to 0, which
	 // makes the next item reset lastW and lastG.
	 if (colCount >= 2) {
	 currentRow = new LinearLayout(AppUtil.currentActivity);
	 container.addView(currentRow);
	 colCount = 0;
	 }
	 if (group.groupId.equals("-2")) {
	 sms.selectAllCheckBox = cb;
	 innerLL.setOnClickListener(new View.OnClickListener() {
	 @Override
	 public void onClick(View v) { cb.setChecked(!cb.isChecked()); }
	 });
	 cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	 @Override
	 public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
	 // Returns when another handler is changing this box from code under the guard.
	 if (sms.groupsInitialized) return;
	 if (isChecked) {
	 // The guard stays set while the group boxes change, so their own handlers return early and
	 // only the loop below updates entries. That loop selects or clears every entry whose
	 // fromContacts is false, whatever its source, employee entries included.
	 sms.groupsInitialized = true;
	 for (CheckBox c : sms.checkBoxes) c.setChecked(true);
	 sms.groupsInitialized = false;
	 for (AppUtil.RecipientEntry e : AppUtil.recipientEntries)
	 if (!e.fromContacts) e.selected = true;
	 } else {
	 sms.groupsInitialized = true;
	 for (CheckBox c : sms.checkBoxes) c.setChecked(false);
	 sms.groupsInitialized = false;
	 for (AppUtil.RecipientEntry e : AppUtil.recipientEntries)
	 if (!e.fromContacts) e.selected = false;
	 }
	 sms.countRecipients();
	 }
	 });
	 } else if (group.groupId.equals("-3")) {
	 innerLL.setOnClickListener(new View.OnClickListener() {
	 @Override
	 public void onClick(View v) { cb.setChecked(!cb.isChecked()); }
	 });
	 cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	 @Override
	 public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
	 if (sms.groupsInitialized) return;
	 sms.groupsInitialized = true;
	 // Changing one group clears the "-2" box under the guard, so the select-all handler does not
	 // then reset every group.
	 if (sms.selectAllCheckBox != null) sms.selectAllCheckBox.setChecked(false);
	 sms.groupsInitialized = false;
	 // The tag is the item's groupId, set when the box was created, so only entries from this
	 // item's source change.
	 String sourceId = (String) cb.getTag();
	 if (isChecked) {
	 for (AppUtil.RecipientEntry e : AppUtil.recipientEntries)
	 if (e.source.equals(sourceId)) e.selected = true;
	 } else {
	 for (AppUtil.RecipientEntry e : AppUtil.recipientEntries)
	 if (e.source.equals(sourceId)) e.selected = false;
	 }
	 sms.countRecipients();
	 }
	 });
	 } else {
	 innerLL.setOnClickListener(new View.OnClickListener() {
	 @Override
	 public void onClick(View v) { cb.setChecked(!cb.isChecked()); }
	 });
	 cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	 @Override
	 public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
	 if (sms.groupsInitialized) return;
	 sms.groupsInitialized = true;
	 if (sms.selectAllCheckBox != null) sms.selectAllCheckBox.setChecked(false);
	 sms.groupsInitialized = false;
	 String sourceId = (String) cb.getTag();
	 if (isChecked) {
	 for (AppUtil.RecipientEntry e : AppUtil.recipientEntries) {
	 // Unless selectWholeGroup is set, checking a group selects only entries with order 1 or less;
	 // unchecking clears all of them.
	 if (!AppUtil.selectWholeGroup && e.order > 1) continue;
	 if (e.source.equals(sourceId)) e.selected = true;
	 }
	 } else {
	 for (AppUtil.RecipientEntry e : AppUtil.recipientEntries)
	 if (e.source.equals(sourceId)) e.selected = false;
	 }
	 sms.countRecipients();
	 }
	 });
	 }
	 }
	 // skryj oddelovace posledniho radku
	 if (lastW != null) lastW.setVisibility(View.INVISIBLE);
	 if (lastG != null) lastG.setVisibility(View.INVISIBLE);
	 }
}
