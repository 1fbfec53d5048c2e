/*
 * Shows the SMS send jobs held in DataStore.profiles as a scrolling list of cards, each with its
 * text, date, status, counts, a three-part progress bar and play, pause or delete actions.
 * onCreate styles the fixed views, shows either the list or a text saying SMS use is not allowed,
 * and reads the two SIM slots to decide whether to open Nastaveni. rebuildList recreates every
 * card and fills the rows list with one RowHolder per profile. refreshRow and updateRowProgress
 * then redraw one card in place, and showDeleteDialog removes a profile and its card. These
 * methods share rows, sentLabel, separatorView and static state in AppUtil and DataStore, and they
 * post UI work through AppUtil.currentActivity, which onCreate sets to this screen.
 */
package elraro.sms;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.data.AppUtil;
import app.data.DataStore;
import app.data.Profile;
import app.data.ProfileEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PrehledSMS extends AppCompatActivity {
	/**
	 * Computed once when the activity object is created: screen width minus dp(130), in pixels. It
	 * is the full length shared by the sent, failed and pending segments of every progress bar.
	 * For example, a 1000 px screen with dp(130) = 390 gives 610 px.
	 */
	public float barMaxWidth = AppUtil.screenWidth()-AppUtil.dp(130);
	/**
	 * Holds one RowHolder per drawn card, in display order. rebuildList clears and refills it,
	 * refreshRow searches it by profile id, and the delete dialog removes entries from it.
	 */
	public List<RowHolder> rows = new ArrayList<>();

	@Override
	public void onBackPressed() {
		// Back only finishes this screen. No other screen is opened from here.
		finish();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		AppUtil.recipientEntries.clear();
        setContentView(R.layout.activity_prehled_s_m_s);
        
		findViewById(R.id.buttontopleft).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
			AppUtil.openActivity(Nastaveni.class);
		}});

		// Must point at this screen before the AppUtil calls below and before any row update,
		// because refreshOnUiThread and updateRowProgress post their work through
		// AppUtil.currentActivity.
		AppUtil.currentActivity=this;
        AppUtil.loadAllData(null);
		AppUtil.setupHeader("SMS","Seznam zpráv");

		AppUtil.styleText((TextView)findViewById(R.id.textnewsms),14,0,true,"#9f9f9f");
		AppUtil.setMargins(findViewById(R.id.textnewsms),10,10,10,10);		
		AppUtil.setLayoutSize(findViewById(R.id.buttomlayout),0,65);
		AppUtil.setMargins(findViewById(R.id.textsmsprogress),15,10,10,0);
		AppUtil.styleSmallText((TextView)findViewById(R.id.textsmsprogress),16,true);

		AppUtil.styleText((TextView)findViewById(R.id.textsmswarning),16,18,false,"#40403f");
		findViewById(R.id.textsmswarning).setPadding(0,AppUtil.dp(5),0,AppUtil.dp(5));
		findViewById(R.id.textsmswarning).setBackgroundColor(Color.parseColor("#f1ecf5"));
		AppUtil.styleText((TextView)findViewById(R.id.verzetext),16,16,true,"#ffffff");
		AppUtil.setLayoutSize(findViewById(R.id.layoutwarning),0,50);
		AppUtil.setLayoutSize(findViewById(R.id.verzeicon1),30,30);
		AppUtil.setLayoutSize(findViewById(R.id.verzeicon2),30,30);
		AppUtil.setMargins(findViewById(R.id.verzeicon1),10,10,5,10);
		AppUtil.setMargins(findViewById(R.id.verzeicon2),5,10,10,10);

		AppUtil.setLayoutSize(findViewById(R.id.button5),0,40);
		AppUtil.setLayoutSize(findViewById(R.id.button6),0,40);
		AppUtil.setMargins(findViewById(R.id.button5),20,0,20,0);
		AppUtil.setMargins(findViewById(R.id.button6),20,0,20,0);
		AppUtil.styleText((TextView)findViewById(R.id.button5),14,16,true,"#ffffff");
		AppUtil.styleText((TextView)findViewById(R.id.button6),14,16,true,"#40403f");

		// Fills the "last update" line from AppUtil.lastResponseTime before anything else is
		// decided.
		updateLastUpdated();
				
		boolean showWarning = false;
		// The warning bar appears only when accountLabel parses as a number above 1. For example,
		// "2.5" shows it, while "1", "" or "abc" do not, because a failed parse leaves balance at
		// 0.
		if (AppUtil.accountLabel!=null && !AppUtil.accountLabel.isEmpty()) {
			double balance = 0;
			try {balance = Double.parseDouble(AppUtil.accountLabel);} catch (Exception e) {}	
			if (balance>1) showWarning = true;
		}
			
		if (showWarning) {
			findViewById(R.id.layoutwarning).setVisibility(View.VISIBLE);
			findViewById(R.id.layoutwarning).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
				// Devices on API 26 or newer open Instalace and older ones open Instalace2.
				AppUtil.openActivity(android.os.Build.VERSION.SDK_INT >= 26 ? Instalace.class : Instalace2.class);
			}});
		}		
		
		findViewById(R.id.layoutbutton).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
			AppUtil.openActivity(OdeslatSMS.class);
		}});
		findViewById(R.id.layoutbutton2).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
			// Taps are ignored while AppUtil.progressVisible is true, so a fetch is only requested
			// when none is shown as running.
			if (!AppUtil.progressVisible) AppUtil.canFetchNow();
		}});
		
		// The list and SIM checks run only when the first entry of AppUtil.pendingPhones is "w" or
		// "r". Any other value takes the else branch, which hides the list and shows the
		// permission text instead.
		if (AppUtil.pendingPhones[0].equals("w") || AppUtil.pendingPhones[0].equals("r")) {
			rebuildList();
			
			// SIM slots are read only with READ_PHONE_STATE granted. Without it,
			// checkSimState(true) alone decides whether settings open.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)==PackageManager.PERMISSION_GRANTED) {
			  try {
				SubscriptionManager subscriptionManager = (SubscriptionManager)getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
				  // The ids are reset first, so an empty slot leaves "" and -1 rather than values
				  // from an earlier run.
				  AppUtil.iccId1="";
				  AppUtil.subId1=-1;
				  AppUtil.iccId2="";
				  AppUtil.subId2=-1;
				  boolean found1=false;
				  boolean found2=false;
				  
				  try {
					  // For a slot with no active subscription this call returns null, so
					  // getSubscriptionId throws, the empty catch swallows it, and found1 stays
					  // false.
					  SubscriptionInfo sub = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(0);
					  AppUtil.subId1=sub.getSubscriptionId();
					  AppUtil.readSim1Iccid(sub);
					  found1=true;
				  }
				  catch (Exception e) {}
				  try {
					  SubscriptionInfo sub = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(1);					  
					  AppUtil.subId2=sub.getSubscriptionId();
					  AppUtil.readSim2Iccid(sub);
					  found2=true;
				  }
				  catch (Exception e) {}
				  
				  // Runs only when both slots hold a SIM. Settings open when ownNumber is empty or
				  // equals neither stored ICCID. For example, iccId1 "A", iccId2 "B" and ownNumber
				  // "C" opens Nastaveni, while ownNumber "B" does not.
				  if (found1 && found2) {
					  if (AppUtil.ownNumber.isEmpty() || (!AppUtil.iccId1.equals(AppUtil.ownNumber) && !AppUtil.iccId2.equals(AppUtil.ownNumber))) AppUtil.openActivity(Nastaveni.class);
				  }
			} catch (Exception e) {}
			}
			
			else {
				if (AppUtil.checkSimState(true)) AppUtil.openActivity(Nastaveni.class);
			}
			
		}
		else {
			// Without list rights, the bottom bar, the list and the warning strip are hidden and
			// only the explanatory text is shown.
			findViewById(R.id.buttomlayout).setVisibility(View.GONE);
			findViewById(R.id.scrolll).setVisibility(View.GONE);
			findViewById(R.id.textsmswarning).setVisibility(View.GONE);
			
			((TextView)findViewById(R.id.nadpis)).setText("SMS Modul");
			TextView tv = (TextView)findViewById(R.id.smsopravneni);
			tv.setVisibility(View.VISIBLE);
			tv.setText(Html.fromHtml("Nemáte povolené oprávnění k užívání SMS Modulu.<br><br>Práva lze nastavit v administrativním účtu v sekci Nastavení mobilní aplikace."));
			AppUtil.styleText(tv,20,24,true,"#40403f");
			tv.setPadding(AppUtil.dp(50),AppUtil.dp(25),AppUtil.dp(50),AppUtil.dp(25));
		}
	}
	
	/**
	 * Safe to call from a background thread. The rebuild and the timestamp update both run later
	 * on the UI thread of AppUtil.currentActivity.
	 */
	public void refreshOnUiThread() {
		AppUtil.currentActivity.runOnUiThread(new Runnable() { @Override public void run() {
			rebuildList();
			updateLastUpdated();
		}});
	}
	
	public void updateProgressText() {
		// Counts only profiles that are sending (pending) and not hidden. Entries with status 1
		// are counted as sent, and every entry counts toward the total. For example, two such
		// profiles at 3 of 5 and 1 of 4 give "4 z 9". A total of 0 hides the line.
		int totalSendSms = 0;
		int sentSms = 0;
		
		for (Profile profile : DataStore.profiles) {
			if (profile.pending && !profile.hidden) {
				for (ProfileEntry se : profile.entries) if (se.status==1) sentSms++;
				totalSendSms+=profile.entries.size();
			}
		}
		
		if (totalSendSms==0) findViewById(R.id.textsmsprogress).setVisibility(View.GONE);
		else {
			findViewById(R.id.textsmsprogress).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.textsmsprogress)).setText("Probíhá odesílání SMS... ("+sentSms+" z "+totalSendSms+")");
		}
	}
	
	/**
	 * Keeps the views of one card so it can be redrawn without a rebuild. The bar fields
	 * (sentSegment, pendingSegment, failedSegment, progressBar) are filled only for profiles that
	 * are not hidden. firstSmsKey and lastSmsKey are copied only for unfinished ones, and done
	 * mirrors profile.hidden.
	 */
	public class RowHolder {
		public int profileId;
		public View rowView;
		public TextView countText;
		public TextView statusText;
		public boolean done=false;
		public View sentSegment,pendingSegment,failedSegment;
		public ProgressBar progressBar;
		public int firstSmsKey,lastSmsKey;
		public ImageView actionIcon;
		public TextView actionText;
		public String messageText;
		public View rowContent;
	}
	
	/**
	 * Only the first profile whose id equals profileId is drawn. The view changes are posted to the UI
	 * thread and the loop stops right after.
	 */
	public void updateRowProgress(int profileId, RowHolder row) {
		// The timestamp is written on the calling thread, while everything below is posted to the
		// UI thread.
		updateLastUpdated();		
		
		for (Profile profile : DataStore.profiles) {
			if (profile.id==profileId) {
			
				AppUtil.currentActivity.runOnUiThread(new Runnable() { @Override public void run() {
						int sentCount = 0;
						int failedCount = 0;
						int deliveredCount = 0;
						
						// Entries are classified like this: status 1 is sent. Any other non-zero
						// status, or status 0 with 5 or more errors, is failed. Status 6 is also
						// counted as delivered, so it falls into both failed and delivered. For
						// example, statuses 1, 0, 6 and 0 with 5 errors give sent 1, failed 2 and
						// delivered 1.
						for (ProfileEntry se : profile.entries) {
							if (se.status==1) sentCount++;
							else if (se.status!=0 || se.errors>=5) failedCount++;
							if (se.status==6) deliveredCount++;
						}
						
						int total = profile.entries.size();
						// Segment widths are proportional to their counts. With barMaxWidth 600,
						// 10 entries, 3 sent and 2 failed, this gives 180, 120 and 300 px for
						// pending. With no entries, 0f/0f is NaN, and the int casts below turn
						// every width into 0.
						float sentRatio = ((float)sentCount * barMaxWidth)/((float)total);
						float failedRatio = 0;
						if (failedCount>0) failedRatio = ((float)failedCount * barMaxWidth)/((float)total);
						// Pending takes whatever length is left, so the three segments always add
						// up to barMaxWidth before the int casts.
						float pendingRatio = barMaxWidth-(sentRatio+failedRatio);
						
						LinearLayout.LayoutParams layoutSent = new LinearLayout.LayoutParams((int)sentRatio, AppUtil.dp(3));
						layoutSent.setMargins(0,0,0,0);
						row.sentSegment.setLayoutParams(layoutSent);
						
						LinearLayout.LayoutParams layoutFailed = new LinearLayout.LayoutParams((int)failedRatio, AppUtil.dp(3));
						layoutFailed.setMargins(0,0,0,0);
						row.failedSegment.setLayoutParams(layoutFailed);
						
						LinearLayout.LayoutParams layoutPending = new LinearLayout.LayoutParams((int)pendingRatio, AppUtil.dp(3));
						layoutPending.setMargins(0,0,0,0);
						row.pendingSegment.setLayoutParams(layoutPending);
						
						LinearLayout.LayoutParams layoutProgress = new LinearLayout.LayoutParams((int)pendingRatio, AppUtil.dp(3));
						// The progress bar is laid over the pending segment. Its left edge is the
						// sent plus failed width plus dp(15), which matches the footer's own left
						// margin. The negative top margin of dp(4.75) lifts it onto the 3 dp line.
						layoutProgress.setMargins((int)(sentRatio + failedRatio)+AppUtil.dp(15),0-AppUtil.dp(4.75f),0,0);
						row.progressBar.setLayoutParams(layoutProgress);
												
						// A card counts as unfinished while it is not hidden and sent plus
						// delivered is below its entry count. Unfinished cards show pause or play
						// depending on profile.pending; all others switch to the done look.
						if (!profile.hidden && deliveredCount+sentCount!=profile.entries.size()) {
							if (profile.pending) {
								row.actionIcon.setBackgroundResource(R.drawable.iconpause);
								row.progressBar.setIndeterminate(true);
								row.statusText.setText("ODESÍLÁ SE");
							}
							else {
								row.actionIcon.setBackgroundResource(R.drawable.iconplay);
								row.progressBar.setIndeterminate(false);
								row.statusText.setText("POZASTAVENO");
							}
							
							row.countText.setText(sentCount+" z "+profile.entries.size()+" SMS");
						}
						else {
							row.progressBar.setIndeterminate(false);
							row.actionIcon.setBackgroundResource(R.drawable.checkpurple2);
							row.countText.setText(profile.entries.size()+" SMS");
							row.actionText.setText("HOTOVO");
							row.statusText.setText("ODESLÁNO");
						}		
						
						// The header line is recomputed from all profiles, not only this one, so
						// it stays in step after each row change.
						updateProgressText();			
					}
				});
				// Only the first profile with a matching id is used.
				break;
			}
		}
		
	}
	
	/**
	 * The label shows AppUtil.lastResponseTime through formatDateLabel, and is refreshed from
	 * onCreate, refreshOnUiThread and updateRowProgress.
	 */
	public void updateLastUpdated() {
		((TextView)findViewById(R.id.textnewsms)).setText("Poslední aktualizace: "+AppUtil.formatDateLabel(AppUtil.lastResponseTime));			
	}
	
	/**
	 * Only the first row with a matching profile id is refreshed.
	 */
	public void refreshRow(int profileId) {
		// Rows are searched in display order. The first one whose profileId matches is passed on
		// to updateRowProgress.
		for (RowHolder row : rows) {
			if (profileId==row.profileId) {
				updateRowProgress(row.profileId,row);
				break;
			}
		}		
	}
	
	/**
	 * Set by rebuildList when the "sent" heading or the separator is created, and hidden by the
	 * delete dialog when their section empties.
	 */
	public View sentLabel=null;
	public View separatorView=null;
	/**
	 * Rebuilds the whole list from DataStore.profiles. Profiles are split by hidden into two
	 * containers, pending cards above and hidden ones below, with a grey separator only when both
	 * are non-empty. Each group is sorted newest first, and the two are joined so the card loop
	 * walks pending profiles first. For each profile it builds a card, records a RowHolder, and
	 * finally rewrites the header progress text from the sending profiles.
	 */
	public void rebuildList() {
		List<Profile> pendingList = new ArrayList<Profile>();
		List<Profile> sentList = new ArrayList<Profile>();
		
		for (Profile profile : DataStore.profiles) {
			if (profile.hidden) sentList.add(profile);
			else pendingList.add(profile);
		}
								
		LinearLayout scrollL = (LinearLayout)findViewById(R.id.scrolllayout);
        // Clearing the container and rows together keeps rows matching the cards that are actually
        // shown.
        scrollL.removeAllViews();
        rows.clear();
		
		LinearLayout listPending = new LinearLayout(this);
		LinearLayout.LayoutParams paramsP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The bottom gap under the pending group is added only when that group has cards.
		if (pendingList.size()>0) paramsP.setMargins(AppUtil.dp(0),AppUtil.dp(0),AppUtil.dp(0),AppUtil.dp(10));
		listPending.setOrientation(LinearLayout.VERTICAL); listPending.setLayoutParams(paramsP);
		
		LinearLayout listSent = new LinearLayout(this); 
		LinearLayout.LayoutParams paramsS = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		paramsS.setMargins(AppUtil.dp(0),AppUtil.dp(0),AppUtil.dp(0),AppUtil.dp(10));
		listSent.setOrientation(LinearLayout.VERTICAL); listSent.setLayoutParams(paramsS);
		
		scrollL.addView(listPending);
		
		if (pendingList.size()>0 && sentList.size()>0) {
			View blackLine = new View(AppUtil.currentActivity);
			LinearLayout.LayoutParams lineP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtil.dp(2));
			lineP.setMargins(AppUtil.dp(0),AppUtil.dp(0),AppUtil.dp(0),AppUtil.dp(0));
			blackLine.setLayoutParams(lineP);
			blackLine.setBackgroundColor(Color.parseColor("#d9d9d8"));
            scrollL.addView(blackLine);
            separatorView=blackLine;
		}
		
		if (sentList.size()>0) {
			TextView label = new TextView(this);
			label.setText("ODESLANÉ ZPRÁVY:");
			AppUtil.styleText(label,14,0,true,"#40403f");
			LinearLayout.LayoutParams labelP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			labelP.setMargins(0,AppUtil.dp(10),0,AppUtil.dp(0));
			label.setLayoutParams(labelP);
			label.setGravity(Gravity.CENTER_HORIZONTAL);
			listSent.addView(label);
            sentLabel=label;
		}
		
        scrollL.addView(listSent);
		
		try {
			// Sorted by created in descending order. If the comparator throws, for example on a
			// null created, the exception is ignored and the list keeps whatever order it has.
			Collections.sort(pendingList, new Comparator<Profile>() {
				@Override public int compare(final Profile o1, final Profile o2) {
					return o2.created.compareTo(o1.created);
				}
			});
		} catch (Exception e) {}

		try {
			Collections.sort(sentList, new Comparator<Profile>() {
				@Override public int compare(final Profile o1, final Profile o2) {
					return o2.created.compareTo(o1.created);
				}
			});
		} catch (Exception e) {}
		
		// Sent profiles are appended after pending ones. Each card is still placed by its own
		// hidden flag below, so the joined order matters only within each container.
		pendingList.addAll(sentList);
		
		// The text column gets this width minus dp(50), which is the screen width minus dp(100) in
		// total. The rest is left for the divider and the action buttons.
		float minMaxWidth =AppUtil.screenWidth()-AppUtil.dp(50);
		
		int totalSendSms=0;
		int sentSms=0;
		
		for (int i =0;i<pendingList.size();i++) {
			final Profile profile = pendingList.get(i);
			final RowHolder row = new RowHolder();
			
			LinearLayout item = new LinearLayout(this);
			item.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams paramsRoot = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			paramsRoot.setMargins(AppUtil.dp(20),AppUtil.dp(15),AppUtil.dp(20),AppUtil.dp(5));
			item.setLayoutParams(paramsRoot);
			
			RelativeLayout head = new RelativeLayout(this);
			item.addView(head);
				
			LinearLayout bodyL = new LinearLayout(this); bodyL.setOrientation(LinearLayout.HORIZONTAL);
			bodyL.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
			item.setBackgroundResource(profile.hidden ? R.drawable.ovalsmsdone : R.drawable.ovalsms);
			item.addView(bodyL);
			
			// The card goes into the container that matches its hidden flag, built above.
			if (profile.hidden) listSent.addView(item); else listPending.addView(item);
			
			LinearLayout labelsL = new LinearLayout(this); labelsL.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams paramsLabelsL = new LinearLayout.LayoutParams((int)minMaxWidth-AppUtil.dp(50), ViewGroup.LayoutParams.MATCH_PARENT);						
			paramsLabelsL.setMargins(0,AppUtil.dp(5),0,AppUtil.dp(5));
			labelsL.setLayoutParams(paramsLabelsL);
			final Profile p = profile;
			labelsL.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
				Intent myIntent = new Intent(PrehledSMS.this.getApplicationContext(), DetailSMS.class);
				// The profile id is passed as a string. The overview finishes, so going back
				// from the detail screen does not return here.
				myIntent.putExtra("MultiID",""+p.id);
				PrehledSMS.this.startActivity(myIntent); finish();
			}});
			
			LinearLayout.LayoutParams headP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			headP.weight=1;
			head.setLayoutParams(headP);
			bodyL.addView(labelsL);
						
			View verticalLine = new View(this);
			LinearLayout.LayoutParams lineVP = new LinearLayout.LayoutParams(AppUtil.dp(2), ViewGroup.LayoutParams.MATCH_PARENT);
			lineVP.setMargins(0,0,0,0);
			verticalLine.setLayoutParams(lineVP);
			verticalLine.setBackgroundColor(profile.hidden ? Color.parseColor("#c6c6c5") : Color.parseColor("#ffffff"));
			bodyL.addView(verticalLine);
						
			TextView tvDate = new TextView(this);
			tvDate.setId(View.generateViewId());
			RelativeLayout.LayoutParams layoutLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// For parent-alignment rules RelativeLayout treats any non-zero subject as on. Passing
			// tvDate's generated id therefore works like RelativeLayout.TRUE here and below.
			layoutLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT, tvDate.getId());
			layoutLP.setMargins(AppUtil.dp(15),AppUtil.dp(8),0,AppUtil.dp(8));
			tvDate.setLayoutParams(layoutLP);
			tvDate.setText(AppUtil.formatDate(profile.created,"d.M.yyyy"));
			
			TextView tvStatus = new TextView(this);
			tvStatus.setId(View.generateViewId());
			RelativeLayout.LayoutParams layoutCP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutCP.addRule(RelativeLayout.CENTER_IN_PARENT, tvDate.getId());
			layoutCP.setMargins(0,AppUtil.dp(8),AppUtil.dp(10),AppUtil.dp(8));
			tvStatus.setLayoutParams(layoutCP);
			
			TextView tvCount = new TextView(this);
			tvCount.setId(View.generateViewId());
			RelativeLayout.LayoutParams layoutRP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutRP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, tvDate.getId());
			layoutRP.setMargins(0,AppUtil.dp(8),AppUtil.dp(15),AppUtil.dp(8));
			tvCount.setLayoutParams(layoutRP);
			
			head.addView(tvDate); 
			head.addView(tvStatus);
			head.addView(tvCount);			
			head.setBackgroundResource(profile.hidden ? R.drawable.ovalsmstmavydone : R.drawable.ovalsmstmavy);
			
			AppUtil.styleText(tvDate,14,0,false,profile.hidden ? "#40403f" : "#ffffff");
			AppUtil.styleText(tvStatus,14,0,true,profile.hidden ? "#40403f" : "#ffffff");
			AppUtil.styleText(tvCount,14,0,false,profile.hidden ? "#40403f" : "#ffffff");		
						
			TextView tvMessage = new TextView(this);
			LinearLayout.LayoutParams layoutMP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			layoutMP.setMargins(AppUtil.dp(15),0,AppUtil.dp(15),0);
			layoutMP.weight=1;
			tvMessage.setLayoutParams(layoutMP);
			tvMessage.setText(profile.text);
			tvMessage.setEllipsize(TextUtils.TruncateAt.END);
			// Long message text is cut to four lines and ends with an ellipsis.
			tvMessage.setMaxLines(4);
			labelsL.addView(tvMessage);
			AppUtil.styleSmallText(tvMessage,16,false);			

			ImageView img = new ImageView(this);
			LinearLayout.LayoutParams layoutP = new LinearLayout.LayoutParams(AppUtil.dp(20),AppUtil.dp(20));
			layoutP.setMargins(AppUtil.dp(0),AppUtil.dp(5),AppUtil.dp(0),AppUtil.dp(5));
			layoutP.gravity=Gravity.CENTER;
			
			int sentCount = 0;
			int failedCount = 0;
			int deliveredCount = 0;
			
			// Uses the same sent, failed and delivered rules as updateRowProgress, so a fresh card
			// and a redrawn one agree.
			for (ProfileEntry se : profile.entries) {
				if (se.status==1) sentCount++; //sms odeslana 
				else if (se.status!=0 || se.errors>=5) failedCount++;
				if (se.status==6) deliveredCount++;
			}
						
			img.setLayoutParams(layoutP);
			
			LinearLayout btnL2 = new LinearLayout(this);
			LinearLayout.LayoutParams lb2P = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lb2P.setMargins(AppUtil.dp(0),AppUtil.dp(5),AppUtil.dp(0),AppUtil.dp(5));
			lb2P.gravity=Gravity.CENTER;
			btnL2.setOrientation(LinearLayout.VERTICAL);
			btnL2.setLayoutParams(lb2P);
			
			LinearLayout btnL = new LinearLayout(this);
			LinearLayout.LayoutParams lbP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			btnL.setOrientation(LinearLayout.VERTICAL);
			btnL.setLayoutParams(lbP);
			btnL2.addView(btnL);
			
			TextView txt = new TextView(this);
			LinearLayout.LayoutParams layoutP2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			txt.setGravity(Gravity.CENTER_HORIZONTAL);
			txt.setLayoutParams(layoutP2);
			btnL.addView(img);
			btnL.addView(txt);
						
			row.rowView = item;
			row.messageText = p.text;
			row.countText = tvCount;
			row.statusText = tvStatus;
			row.done = profile.hidden;
			row.rowContent = head;
									
			if (profile.hidden) AppUtil.styleText(txt,10,12,false,"#40403f");
			else AppUtil.styleText(txt,10,12,false,"#7d4689");
			
			// Unfinished cards get the play or pause button plus a separate delete button under a
			// white line. Finished or hidden cards turn the first button itself into delete.
			if (!profile.hidden && deliveredCount+sentCount!=profile.entries.size()) {
				if (profile.pending) {
					txt.setText("ZASTAVIT");
					img.setBackgroundResource(R.drawable.iconpause);
				}
				else {
					txt.setText("ODESLAT");
					img.setBackgroundResource(R.drawable.iconplay);
				}
				
				View whiteLine = new View(AppUtil.currentActivity);
				LinearLayout.LayoutParams whiteLineP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtil.dp(2));
				whiteLineP.setMargins(AppUtil.dp(0),AppUtil.dp(5),AppUtil.dp(0),AppUtil.dp(5));
				whiteLine.setLayoutParams(whiteLineP);
				whiteLine.setBackgroundColor(Color.parseColor("#ffffff"));
				btnL2.addView(whiteLine);
				
				LinearLayout btnL3a = new LinearLayout(this);
				LinearLayout.LayoutParams lb3aP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				btnL3a.setOrientation(LinearLayout.VERTICAL);
				btnL3a.setLayoutParams(lb3aP);
				btnL2.addView(btnL3a);
			
				ImageView img2 = new ImageView(this);
				LinearLayout.LayoutParams layoutP2a = new LinearLayout.LayoutParams(AppUtil.dp(20),AppUtil.dp(20));
				layoutP2a.setMargins(AppUtil.dp(0),AppUtil.dp(5),AppUtil.dp(0),AppUtil.dp(5));
				layoutP2a.gravity=Gravity.CENTER;
				img2.setLayoutParams(layoutP2a);
				
				TextView txt2 = new TextView(this);
				LinearLayout.LayoutParams layoutP2b = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				txt2.setGravity(Gravity.CENTER_HORIZONTAL);
				txt2.setLayoutParams(layoutP2b);
				AppUtil.styleText(txt2,10,12,false,"#7d4689");

				btnL3a.addView(img2);
				btnL3a.addView(txt2);

				txt2.setText("SMAZAT");
				img2.setBackgroundResource(R.drawable.krizekfialovy2);
				btnL3a.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
					// The delete button of an unfinished card opens the same confirmation as the
					// finished-card delete.
					showDeleteDialog(row);
				}});
				
			}
			else {
				txt.setText("SMAZAT");
				img.setBackgroundResource(R.drawable.krizektmavy2);
				btnL.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
					showDeleteDialog(row);
				}});
			}
			
			bodyL.addView(btnL2); 
		
			// The progress bar is built for every card that is not hidden, including ones already
			// fully sent. Hidden cards get none, which leaves their RowHolder bar fields null.
			if (!profile.hidden) {
				int maxTries = profile.entries.size();
				int pending = maxTries-(sentCount+failedCount); //cekajici na odeslani
				
				// Only cards that are currently sending add to the header totals.
				if (profile.pending) {
					sentSms+=sentCount;
					totalSendSms+=maxTries;
				}
				
				float sentRatio = ((float)sentCount * barMaxWidth)/((float)maxTries); //ratio mezi odeslanymi
				float failedRatio = 0;
				if (failedCount>0) failedRatio = ((float)failedCount * barMaxWidth)/((float)maxTries);
				float pendingRatio = barMaxWidth-(sentRatio+failedRatio);
				
				LinearLayout footL = new LinearLayout(this);
				footL.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams paramsFooterL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				paramsFooterL.setMargins(AppUtil.dp(15),0,0,AppUtil.dp(2));
				footL.setLayoutParams(paramsFooterL);
				
				View sentLine = new View(this);
				LinearLayout.LayoutParams layoutGP = new LinearLayout.LayoutParams((int)sentRatio, AppUtil.dp(3));
				layoutGP.setMargins(0,0,0,0);
				sentLine.setLayoutParams(layoutGP);
				
				sentLine.setBackgroundColor(Color.parseColor("#7d4689"));
				// The solid colour is replaced by a drawable. The left-rounded one is used when
				// failed or pending parts follow, and the fully rounded one when sent fills the
				// whole bar.
				sentLine.setBackgroundResource(failedCount>0 || pending>0 ? R.drawable.progressdoneleft : R.drawable.progressdone);
				footL.addView(sentLine);
				
				View failedLine = new View(this);
				LinearLayout.LayoutParams layoutFP = new LinearLayout.LayoutParams((int)failedRatio, AppUtil.dp(3));
				layoutFP.setMargins(0,0,0,0);
				failedLine.setLayoutParams(layoutFP);
				
				// The failed part uses a right-rounded drawable when a sent part sits to its left,
				// and a fully rounded one otherwise.
				failedLine.setBackgroundResource(sentCount>0 ? R.drawable.progressfailedright : R.drawable.progressfailed);
				footL.addView(failedLine);
				
				View pendingLine = new View(this);
				LinearLayout.LayoutParams layoutRP2 = new LinearLayout.LayoutParams((int)pendingRatio, AppUtil.dp(3));
				layoutRP2.setMargins(0,0,0,0);
				pendingLine.setLayoutParams(layoutRP2);
				pendingLine.setBackgroundColor(Color.parseColor("#a8a8a8"));
				footL.addView(pendingLine);
				
				labelsL.addView(footL);				
								
				ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
								
				LinearLayout.LayoutParams layoutPP = new LinearLayout.LayoutParams((int)pendingRatio, AppUtil.dp(3));
				layoutPP.setMargins((int)(sentRatio + failedRatio+AppUtil.dp(15)),0-AppUtil.dp(4.75f),0,0);
				progress.setLayoutParams(layoutPP);
                // The indeterminate animation is tinted a half-transparent purple. It runs only
                // while the profile is sending.
                progress.setIndeterminateTintList(ColorStateList.valueOf(Color.argb(125, 125, 70, 137)));
			
				labelsL.addView(progress);
				row.sentSegment=sentLine;
				row.pendingSegment=pendingLine;
				row.failedSegment=failedLine;
				row.progressBar=progress;
				
			if (profile.pending) progress.setIndeterminate(true);
			
				
			}
			
			rows.add(row);
						
			// The id is set after the add, but rows holds the same object, so the value is in
			// place before any lookup.
			row.profileId = profile.id;
			// Rows that are not hidden and not finished get the play or pause action; finished ones
			// keep the delete action set above.
			if (!profile.hidden && deliveredCount+sentCount!=profile.entries.size()) {
				tvCount.setText(sentCount+" z "+profile.entries.size()+" SMS");
			
				row.firstSmsKey = profile.firstSmsKey;
				row.lastSmsKey = profile.lastSmsKey;
				
				row.actionIcon = img;
				row.actionText = txt;
				tvStatus.setText(profile.pending ? "ODESÍLÁ SE" : "POZASTAVENO");
				
				final Profile pp = profile;
				// Counts are taken again at tap time because entry statuses can change after the
				// card was built. Taps on hidden or finished profiles do nothing. Pausing clears
				// pending and calls clearUpdateFlag. Resuming first checks send permissions, then
				// resets every entry, sets pending and raises hasPendingNotice.
				btnL.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
					int sentCount = 0;
					int deliveredCount = 0;
					
					for (ProfileEntry se : pp.entries) {
						if (se.status==1) sentCount++; //sms odeslana 
						if (se.status==6) deliveredCount++;
					}			
					if (pp.hidden || deliveredCount+sentCount==pp.entries.size()) return;
									
					if (pp.pending) {	
						if (row.progressBar!=null) row.progressBar.setIndeterminate(false);
						pp.pending = false; AppUtil.clearUpdateFlag();
						img.setBackgroundResource(R.drawable.iconplay);
						txt.setText("ODESLAT");
						AppUtil.showToast("Odesílání pozastaveno");
					}
					else {
					  // When send permissions are missing, the tap changes nothing, and
					  // sendQueueDirty is not set.
					  if (!AppUtil.checkSendPermissions()) return;
					  for (ProfileEntry se : pp.entries) se.resetState();
					  pp.pending=true;
					  img.setBackgroundResource(R.drawable.iconpause);
					  AppUtil.showToast("Odesílání pokračuje");
					  txt.setText("ZASTAVIT");
					  AppUtil.hasPendingNotice=true;
				    }
					  
					  // Both pausing and resuming flag the send queue as changed, then redraw this
					  // card's bar and status through refreshRow.
					  AppUtil.sendQueueDirty = true;
					  refreshRow(pp.id);
				}});
			}
			else {
				row.actionIcon = img; row.actionText = txt;
				// Finished or hidden cards show only the total entry count and the sent status.
				tvCount.setText(""+pendingList.get(i).entries.size()+" SMS");
				tvStatus.setText("ODESLÁNO");
			}
		}
		View ll = findViewById(R.id.textsmsprogress);
		// Same format and counting rules as updateProgressText, built from the totals gathered
		// during the card loop.
		if (totalSendSms==0) {			
			ll.setVisibility(View.GONE);
		}
		else { ll.setVisibility(View.VISIBLE); ((TextView)ll).setText("Probíhá odesílání SMS... ("+sentSms+" z "+totalSendSms+")"); }
	}
	
	/**
	 * Shows a confirmation dialog with the row's message text. The close icon and "NE" just cancel
	 * it. "ANO" hides the card, stops and removes the profile from DataStore.profiles, drops its
	 * RowHolder, hides the separator or sent heading when a section empties, refreshes the header
	 * text and flags the send queue.
	 */
	public void showDeleteDialog(final RowHolder holder) {
		final LinearLayout layout = new LinearLayout(AppUtil.currentActivity);
		layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundResource(R.drawable.bilyoval);
			
		LinearLayout headl = new LinearLayout(AppUtil.currentActivity); headl.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,AppUtil.dp(40))); headl.setOrientation(LinearLayout.HORIZONTAL);
		TextView tvd = new TextView(AppUtil.currentActivity); LinearLayout.LayoutParams tvdp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		tvdp.setMargins(AppUtil.dp(20),0,0,0); tvdp.weight=1; tvd.setLayoutParams(tvdp); tvd.setGravity(Gravity.CENTER_VERTICAL); tvd.setText("Odstranit zprávu:");
		AppUtil.styleText(tvd,16,0,true,"#ffffff"); headl.setBackgroundResource(R.drawable.ovalsmstmavy);
		
		ImageView imgc = new ImageView(AppUtil.currentActivity); LinearLayout.LayoutParams imgcp = new LinearLayout.LayoutParams(AppUtil.dp(40),AppUtil.dp(40));
		imgcp.gravity=Gravity.CENTER_VERTICAL; imgc.setImageResource(R.drawable.krizekbily); imgc.setLayoutParams(imgcp);
		headl.addView(tvd); headl.addView(imgc); layout.addView(headl);
		
		TextView tvdesc = new TextView(this); LinearLayout.LayoutParams tvdescp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tvdescp.setMargins(AppUtil.dp(20),AppUtil.dp(10),AppUtil.dp(20),AppUtil.dp(10));
		tvdesc.setText(Html.fromHtml("Opravdu chcete smazat zprávu:")); AppUtil.styleSmallText(tvdesc,15,false); tvdesc.setLayoutParams(tvdescp); layout.addView(tvdesc);
		
		LinearLayout disname = new LinearLayout(this); LinearLayout.LayoutParams disnamep = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		disnamep.setMargins(AppUtil.dp(20),AppUtil.dp(10),AppUtil.dp(20),AppUtil.dp(10));
		disname.setOrientation(LinearLayout.HORIZONTAL); disname.setLayoutParams(disnamep); disname.setBackgroundResource(R.drawable.ovalsmsfull); layout.addView(disname);
		
		TextView dispname = new TextView(this); dispname.setText(holder.messageText); LinearLayout.LayoutParams dispnamep = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dispnamep.setMargins(AppUtil.dp(20),AppUtil.dp(10),AppUtil.dp(20),AppUtil.dp(10)); dispname.setLayoutParams(dispnamep); AppUtil.styleSmallText(dispname,15,false); disname.addView(dispname);
		
		LinearLayout btnL = new LinearLayout(this); btnL.setOrientation(LinearLayout.HORIZONTAL); LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtil.dp(35));
		btnLp.setMargins(AppUtil.dp(20),AppUtil.dp(10),AppUtil.dp(20),AppUtil.dp(10)); btnL.setLayoutParams(btnLp);
		TextView button1 = new TextView(this); button1.setText("NE"); AppUtil.styleText(button1,14,0,true,"#ffffff"); button1.setPadding(AppUtil.dp(10),AppUtil.dp(5),AppUtil.dp(10),AppUtil.dp(5));
		button1.setBackgroundResource(R.drawable.fialovyoval); button1.setGravity(Gravity.CENTER);
		
		View spView = new View(this); LinearLayout.LayoutParams spp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		spp.weight=1; spView.setLayoutParams(spp);				
	
		TextView button2 = new TextView(this); button2.setText("ANO"); LinearLayout.LayoutParams button2p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		AppUtil.styleText(button2,14,0,true,"#ffffff"); button2.setLayoutParams(button2p); button2p.gravity = Gravity.RIGHT;
		button2.setPadding(AppUtil.dp(10),AppUtil.dp(5),AppUtil.dp(10),AppUtil.dp(5)); button2.setBackgroundResource(R.drawable.fialovyoval); button2.setGravity(Gravity.CENTER_VERTICAL);
		
		// Measuring with unspecified specs gives the natural width of "ANO". "NE" is then given
		// the same width so both buttons match.
		button2.measure(0,0); float w = button2.getMeasuredWidth();
		LinearLayout.LayoutParams button1p = new LinearLayout.LayoutParams((int)w, ViewGroup.LayoutParams.MATCH_PARENT);
		button1.setLayoutParams(button1p);
		
		btnL.addView(button1); btnL.addView(spView); btnL.addView(button2); layout.addView(btnL);
					
		AlertDialog.Builder dlg = new AlertDialog.Builder(AppUtil.currentActivity);
        dlg.setView(layout);
        final AlertDialog finalalert = dlg.create();		
        // The window is stretched to full size, and after show() its own background is made
        // transparent so only the rounded layout is drawn.
        finalalert.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		finalalert.setCancelable(true); finalalert.setCanceledOnTouchOutside(true); finalalert.show(); 	
				
		ColorDrawable cd = new ColorDrawable(0); finalalert.getWindow().setBackgroundDrawable(cd);
						
		imgc.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            finalalert.cancel();
        } });	
		        
		final RowHolder rowDetach = holder;
        button1.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
			finalalert.cancel();
		} });
				
		button2.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
			rowDetach.rowView.setVisibility(View.GONE);
			// rowContent is the card header, which already sits inside rowView, so hiding rowView
			// alone also hides it.
			if (rowDetach.rowContent!=null) rowDetach.rowContent.setVisibility(View.GONE);

			// Stops the indeterminate animation of a card that was sending, if the card has a bar.
			if (rowDetach.progressBar!=null) rowDetach.progressBar.setIndeterminate(false);
			
			Profile toRemove = null;
			for (Profile profile : DataStore.profiles) {
				if (profile.id==rowDetach.profileId) {
					// A sending profile is stopped the same way as the pause action, including
					// clearUpdateFlag, before it is removed.
					if (profile.pending) {
						profile.pending=false; AppUtil.clearUpdateFlag();}
					toRemove = profile;
					break;
				}
			}
			
			// Removal happens after the loop, by object reference. If no profile matches,
			// DataStore.profiles is left unchanged.
			if (toRemove!=null) DataStore.profiles.remove(toRemove);
			
			boolean allAreDone = true;
			boolean allAreDoneLast = true;
			// The loop walks backwards so remove(i) does not shift rows still to be checked. Every
			// row with this id is dropped. allAreDone stays true only when no remaining row is
			// done, and allAreDoneLast only when no remaining row is undone. For example, if only
			// sending cards remain, the separator and heading are hidden, and if only done cards
			// remain, just the separator is.
			for (int i=rows.size()-1;i>=0;i--) {
				RowHolder r = rows.get(i);
				if (r.profileId==rowDetach.profileId) rows.remove(i);
				else {
					if (r.done) allAreDone=false; else allAreDoneLast=false;
				}
			}
			
			if (allAreDone) {
				if (separatorView!=null) separatorView.setVisibility(View.GONE);
				if (sentLabel!=null) sentLabel.setVisibility(View.GONE);
			
            }
			else if (allAreDoneLast) {
			
				if (separatorView!=null) separatorView.setVisibility(View.GONE);
				
            }
            // The header line is recounted because the removed profile no longer contributes to
            // the totals.
            updateProgressText();
			
			// The send queue is flagged as changed so the removed profile's entries stop being
			// treated as queued.
			AppUtil.sendQueueDirty=true;
			AppUtil.showToast("Zpráva smazána");
            finalalert.cancel();
        }});
	}	
}
