/*
 * Turns tip text into a SpannableString. The linkType chooses a phrase from string resources, the
 * last regex match of that phrase in the content becomes a clickable span, and type 301 also
 * colours a second phrase. Clicking a span hands linkType and linkArg to SettingsNavigator to open
 * a page. All work reads the static appContext that getInstance overwrites on every call, so
 * getInstance must run before buildTip. Case 300 also reads source and fromLogin, which setSource
 * stores on the shared singleton until they are set again.
 */
package app.help.tips;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import j.a.a.g.model.SettingsNavigator;
import app.superpassword.SuperPasswordHelper;
import app.util.TextUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ws.cysano.burnerline.R;

public class TipFormatter {
	/**
	 * Replaced on every getInstance call, not only the first, so spans clicked later use whichever
	 * context was passed last.
	 */
	public static Context appContext;
	public static TipFormatter instance;

	public static TipFormatter getInstance(Context context) {
		appContext = context;
		if (instance == null) {
			appContext = context;
			instance = new TipFormatter();
		}
		return instance;
	}

	/**
	 * Read only by case 300 of buildTip; both fields persist on the singleton between calls.
	 */
	public String source;
	public boolean fromLogin;

	/**
	 * Only linkType and linkArg reach SettingsNavigator on click. linkKey keeps the text the span covers.
	 */
	@SuppressLint("NewApi")
	public class TipLinkSpan extends ClickableSpan implements View.OnClickListener {

		public String linkKey;
		public int linkType;
		public String linkArg;

		public TipLinkSpan(String key, int type, String linkArg) {
			this.linkKey = key;
			this.linkType = type;
			this.linkArg = linkArg;
		}

		@Override
		public void onClick(View widget) {
			// Uses the static appContext as it is at click time, not the context current when the
			// span was built.
			SettingsNavigator friendSync = new SettingsNavigator();
			friendSync.openPage(appContext, linkType, linkArg);
		}

	}

	// colours the last match of key in content
	public final void highlightLastMatch(SpannableString name, String key, String content) {
		// The key is compiled as a regular expression, so any metacharacters in it act as pattern
		// syntax rather than literal text.
		Pattern lpattern = Pattern.compile(key);
		Matcher lmatcher = lpattern.matcher(content);
		int lPos1 = 0;
		int lPos2 = 0;
		String str = "";
		// Each find overwrites the positions, so only the last match is coloured; for key "here"
		// in "tap here or here" the span covers 12..16.
		while (lmatcher.find()) {
			str = lmatcher.group();
			lPos1 = lmatcher.start();
			lPos2 = lmatcher.end();
		}

		// With no match lPos2 stays 0, and an empty match leaves str empty, so in both cases
		// nothing is coloured.
		if (lPos2 > 0 && lPos2 > lPos1 && !TextUtil.isEmpty(str)) {
			name.setSpan(new ForegroundColorSpan(appContext.getResources().getColor(R.color.text_red)),
					lPos1, lPos2, 18);
		}
	}

	public SpannableString buildTip(int linkType, String content, String linkArg) {
		String linkKey = "";
		String specialColorKey = "";

		// Types without a case, such as 0, 3 or 14, leave linkKey empty. The empty pattern's last
		// match then sits at the end of the content with zero length, so no link is attached.
		switch (linkType) {
			case 1:
				linkKey = appContext
						.getString(R.string.tips_tricks_goto_do_not_disturb);
				break;
			case 5:
				linkKey = appContext
						.getString(R.string.tips_tricks_goto_hide_login_screen);
				break;
			case 6:
				linkKey = appContext
						.getString(R.string.tips_tricks_goto_setup_customized_open_screen);
				break;
			case 7:
				linkKey = appContext
						.getString(R.string.tips_tricks_goto_use_strong_password);
				break;
			case 8:
				linkKey = appContext
						.getString(R.string.tips_tricks_goto_auto_lock_in_background);
				break;
			case 9:
				linkKey = appContext.getString(R.string.Key_5079_tips_email_alarm_link_2);
				break;
			case 10:
				linkKey = appContext.getString(R.string.Key_5075_tips_email_alarm_link);
				break;
			case 11:
				linkKey = appContext
						.getString(R.string.tips_tricks_goto_dot_lock_for_cysano_vault);
				break;
			case 12:
				linkKey = appContext
						.getString(R.string.tips_tricks_goto_hide_online_status);
				break;
			case 13:
				linkKey = appContext
						.getString(R.string.tips_tricks_goto_hide_register_phone_number);
				break;
			case 15:
				linkKey = appContext
						.getString(R.string.tips_tricks_goto_remote_erase_message);
				break;
			case 16:
				linkKey = appContext
						.getString(R.string.tips_tricks_goto_use_decoy_password);
				break;
			case 17:
				linkKey = appContext
						.getString(R.string.tips_tricks_goto_block_unwanted_call);
				break;
			case 18:
				linkKey = appContext
						.getString(R.string.tips_tricks_goto_block_unwanted_call);
				break;
			case 24:
				linkKey = appContext
						.getString(R.string.friend_tips_tricks_goto_msg_secure_set);
				break;
			case 25:
				linkKey = appContext
						.getString(R.string.phone_number_tips_tricks_here_click);
				break;
			case 26:
				linkKey = appContext
						.getString(R.string.phone_number_tips_tricks_here_click);
				break;
			case 27:
				linkKey = appContext
						.getString(R.string.phone_number_tips_tricks_here_click);
				break;
			case 28:
				linkKey = appContext
						.getString(R.string.phone_number_tips_tricks_here_click);
				break;
			case 29:
				linkKey = appContext
						.getString(R.string.tips_tricks_goto_setup_personalized_notification);
				break;
			case 31:
				linkKey = appContext
						.getString(R.string.tips_tricks_goto_remote_erase_message);
				break;
			case 2:
				linkKey = appContext
						.getString(R.string.tips_tricks_goto_setup_personalized_notification);
				break;
			// Uses the alternate restore text when a super password exists, or when the source is
			// FirstLoginHelpActivity and the call did not come from login.
			case 300:
				if (SuperPasswordHelper.hasSuperPassword()
						|| ("FirstLoginHelpActivity".equals(source) && !fromLogin)) {
					linkKey = appContext
							.getString(R.string.rewrite_Key_6311_login_restore_a_6_click);
				} else
					linkKey = appContext
							.getString(R.string.Key_6311_login_restore_a_6_click);
				break;
			// Only this type sets a second phrase, which is coloured below in addition to the
			// link.
			case 301:
				linkKey = appContext.getString(R.string.Key_6568_qa_phone_link_a3);
				specialColorKey = appContext.getString(R.string.Key_6567_qa_phone_link_a2);
				break;
		}

		SpannableString result = new SpannableString(content);

		String str = "";
		int lPos1 = 0;
		int lPos2 = 0;

		Pattern lpattern = Pattern.compile(linkKey);

		Matcher lmatcher = lpattern.matcher(content);

		// the link covers the last match
		while (lmatcher.find()) {
			str = lmatcher.group();
			lPos1 = lmatcher.start();
			lPos2 = lmatcher.end();
		}

		// If the link phrase is absent from the content, the tip is returned as plain text with no
		// clickable span.
		if (lPos2 > 0 && lPos2 > lPos1 && !TextUtil.isEmpty(str)) {
			result.setSpan(new TipLinkSpan(str, linkType, linkArg), lPos1, lPos2,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// Colouring searches the original content on its own, so it happens whether or not a link
		// span was added.
		if (!TextUtil.isEmpty(specialColorKey)) {
			// add color
			highlightLastMatch(result, specialColorKey, content);
		}
		return result;

	}

	public void setSource(String source, boolean fromLogin) {
		this.source = source;
		this.fromLogin = fromLogin;
	}
}
