/*
 * Shows one server-pushed secretary message in a ServerPushDialog and acts on the user's tap. The
 * "from" extra selects the source: "push" shows the plain pushContent, while "pushAfterLogin"
 * sorts a serialized list, deletes its first item from the offline store and shows it as a link or
 * a localized push text by schema type. Button and link clicks go through handleAction, which maps
 * action codes "20" to "23" to a browser or an app screen and finishes the activity in every case.
 * Any input that cannot be shown finishes the activity at once.
 */
package ws.cysano.im.ui.chat.secretary;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;

import app.chat.secretary.ServerPushDialog;
import app.chat.util.MessageAlertHelper;
import app.secretary.SecretaryItem;
import app.util.TextUtil;
import app.util.FileUtils;

import java.util.ArrayList;
import java.util.Collections;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.applockmanager.AppLockManagerActivity;
import ws.cysano.im.ui.others.UpgradeFormalVersionActivity;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class ServerSecretaryActivity extends BaseActivity {

	/**
	 * Set by buildLinkText and read back when the link dialog's button is clicked, so it holds the
	 * link text of the last built message.
	 */
	public String inAppLink; 
	public String pushContent;
	public String fromSource;
	public ArrayList<SecretaryItem> pendingMessages;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.server_secretary);
		readIntent();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Any other or missing "from" value leaves the activity open with only its layout.
	 */
	public final void readIntent() {
		Intent intent = getIntent();		
		fromSource = intent.getStringExtra("from"); 
		if("push".equals(fromSource)) {
			pushContent = intent.getStringExtra("pushContent");
		} else if("pushAfterLogin".equals(fromSource)) {
			pendingMessages = (ArrayList<SecretaryItem>) intent.getSerializableExtra("list");
			Collections.sort(pendingMessages);
		}
		
		if("push".equals(fromSource)) {
			if(!TextUtil.isEmpty(pushContent)) {
				showContentDialog();
			} else {
				finish();
			}		
		} else if("pushAfterLogin".equals(fromSource)) {
			if(pendingMessages != null && !pendingMessages.isEmpty()) {
				// Only the first item after sorting is shown; the rest of the list is not used
				// here.
				SecretaryItem item = pendingMessages.get(0);
				
				// remove it immediately
				Jucore.getInstance().getMessageInstance().DelWebOfflineMessageByID(0L, 0, item.getMsgId(), true);
				
				if(item.getSchemaType() == 1) { 
					showLinkDialog(item.getAction(), item.getDisplay());
				} else if(item.getSchemaType() == 2) { 
					showPushDialog(item);
				} else {
					finish();
				}
			} else {
				finish();
			}
		}
	}
	
	// turns the text between <inapplink> and </inapplink> into a clickable span
	public final SpannableStringBuilder buildLinkText(String text, final String action) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		if(!TextUtil.isEmpty(text)) {
			int start = text.indexOf("<inapplink>");
			int end = text.indexOf("</inapplink>");
			
			if(-1 != start && -1 != end) {			
				ssb.append(text.substring(0, start));
				inAppLink = text.substring(start + 11, end);
				SpannableString customTxt = new SpannableString(inAppLink);  
		        int len = customTxt.length();  
		        ClickableSpan click_span = new ActionLinkSpan(action, inAppLink);
		        customTxt.setSpan(click_span, 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);								
				ssb.append(customTxt);
				ssb.append(text.substring(end + 12));
			}
		}
		return ssb;
	}	
	
	public void closeActivity() {
		finish();
	}
	
	/**
	 * Static entry points let the span and the dialog listeners reach the activity's action
	 * handling and link text.
	 */
	public static void runAction(ServerSecretaryActivity act, String action, String data) {
		act.handleAction(action, data);		
	}
	
	public static String getInAppLink(ServerSecretaryActivity act) {
		return act.inAppLink;
	}
	
	/**
	 * Plays the default ringtone before a dialog appears; any exception is printed and the dialog
	 * still shows.
	 */
	public final void runPreCheck() {
		MessageAlertHelper messageAlertHelper = new MessageAlertHelper();
		try {
			messageAlertHelper.playDefaultRingtone(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final void handleAction(String action, String data) {
		if("20".equals(action)) { 
			if(!TextUtil.isEmpty(data)) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW); 
					intent.setData(Uri.parse(data));
					// The stock browser is addressed by component first; if starting it throws, a
					// plain ACTION_VIEW lets the system choose a handler.
					intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
					startActivity(intent);
				} catch(Exception e) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data)));
					} catch(Exception e2) {
						e2.printStackTrace();
					}
				}
			}
			// An empty data value skips opening a URL but still closes the activity.
			finish();
		} else if("21".equals(action)) { 
			startActivity(new Intent(this, UpgradeFormalVersionActivity.class));
			finish();
		} else if("22".equals(action)) {
			startActivity(new Intent(this, AdvancedVersionActivity.class));
			finish();
		} else if("23".equals(action)) {
			startActivity(new Intent(this, AppLockManagerActivity.class));
			finish();
		} else {
			finish();
		}
	}
	
	/**
	 * Clicking the span runs its action with the link text as data, so for action "20" the text
	 * between the tags is parsed as the URL.
	 */
	public class ActionLinkSpan extends ClickableSpan implements View.OnClickListener {
		public String action;
		public String data;
		
		public ActionLinkSpan(String action, String data) {
			this.action = action;
			this.data = data;
		}
		
		@Override
		public void onClick(View v) {
			runAction(ServerSecretaryActivity.this, action, data);
		}
	}
	
	public final void showLinkDialog(final String action, String text) {
		SpannableStringBuilder ssb = buildLinkText(text, action);
		// An empty result means the text had no usable link tags, so nothing is shown.
		if(ssb.length() == 0) {
			finish();
			return;
		}
		
		runPreCheck();
		ServerPushDialog dialog = new ServerPushDialog(ServerSecretaryActivity.this);
		dialog.setRichText(false, ssb);
		dialog.setButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runAction(ServerSecretaryActivity.this, action, getInAppLink(ServerSecretaryActivity.this));
			}
		});
		dialog.show();
	}
	
	public final void showPushDialog(SecretaryItem item) {
		// Only the keys "p2", "p3" and "p4" map to text; any other key finishes the activity
		// without a dialog.
		String locKey = item.getPushLocKey();
		final String action = item.getAction();

		String text = "";
		if("p2".equals(locKey)) {
			text = getResources().getString(R.string.push_181_p2); 	
		} else if("p3".equals(locKey)) {
			text = getResources().getString(R.string.push_181_p3); 		
		} else if("p4".equals(locKey)) {
			text = getResources().getString(R.string.push_181_p4); 		
		}
		
		if(!TextUtil.isEmpty(text)) {
			runPreCheck();
			
			ServerPushDialog dialog = new ServerPushDialog(this);
			dialog.setText(false, text);
			dialog.setButtonListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Data is empty here, so action "20" opens nothing and just finishes.
					runAction(ServerSecretaryActivity.this, action, "");
				}
			});			
			dialog.show();
		} else {
			finish();
		}
	}

	public final void showContentDialog() {
		runPreCheck();
		ServerPushDialog dialog = new ServerPushDialog(this);
		dialog.setText(false, pushContent);
		dialog.setButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The content is marked read only from the button click, not when the dialog is
				// shown.
				FileUtils.setPushContentRead(true);
				finish();
			}
		});			
		dialog.show();		
	}
}
