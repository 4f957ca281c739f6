/*
 * Builds a help screen that shows tips as a nested, expandable list. buildTips turns string
 * resources and a few helper texts into TipItem objects at levels 0, 1 and 2, and appends them to
 * two lists: one with every item in display order and one with only the level-0 headers. Some
 * sections appear only under runtime conditions: disguise-mode support, a stored mobile number,
 * existing self-destruct messages, a super password and stored phone beans. onCreate inflates the
 * layout, finds the ListView, builds the tips and then hands both lists to a TipsAdapter whose
 * TipListClickListener handles row taps. onClick reacts to the feedback button and the title back
 * area, ignoring clicks that come too fast.
 */
package ws.cysano.im.ui.others.help;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.telvivex.db.TelviVexTableOperation;
import app.session.UserSession;
import app.consent.ConsentHelper;
import app.help.tips.TipItem;
import app.help.tips.TipListClickListener;
import app.superpassword.SuperPasswordHelper;
import app.tips.adapter.TipsAdapter;
import app.util.AppInstallUtil;
import app.util.ClickDebounce;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Implements View.OnClickListener so this activity can be the handler for the feedback button and
 * the title back area that onClick checks by id.
 */
public class TipsTricksActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Running display index handed to each TipItem in creation order. buildTips only increments it
	 * and never resets it, so the first item gets 0 only when buildTips runs on a fresh instance.
	 */
	public int next_position = 0;
	/**
	 * Every tip at every level, in the exact order it should appear; built anew by buildTips.
	 */
	public ArrayList<TipItem> tip_all_items;
	/**
	 * Only the level-0 items, kept in the same relative order as in tip_all_items; passed to the
	 * adapter alongside the full list.
	 */
	public ArrayList<TipItem> tip_header_items;
	/**
	 * Stays null until bindListView runs, and setupAdapter dereferences it, so binding must come
	 * first.
	 */
	public ListView tip_list_view;

	/**
	 * Replaces both lists on each call, then creates items in display order. Each TipItem gets its
	 * text, its level (0, 1 or 2), the next position, and either -1 for a header or the getDepth()
	 * of the item placed above it in the hierarchy. Each item is appended right after it is
	 * created, so the order of these blocks is the on-screen order.
	 */
	public final void buildTips() {
		tip_header_items = new ArrayList<TipItem>();
		tip_all_items = new ArrayList<TipItem>();
		// Add first level category. "Disguised as ..."
		String disguise_msg_intro = getString(R.string.tips_tricks_disguise_cysano);
		// First header: level 0, parent value -1, position 0 on a fresh instance. Like every
		// header, it goes into both lists.
		TipItem tip_item_disguise_msg_intro = new TipItem(disguise_msg_intro,
				0, next_position++, -1,
				true, false, Boolean.FALSE,
				0);
		tip_header_items.add(tip_item_disguise_msg_intro);
		tip_all_items.add(tip_item_disguise_msg_intro);
		// Add second level: Disguise mode for Android smart phone.
		if (!AppInstallUtil.isDisguiseModeUnsupported(this)) {
			// Reached only when AppInstallUtil does not report disguise mode as unsupported. When
			// this is skipped, no position is used, so the hide-full-screen item below takes
			// position 1 instead of 2, and every later position shifts down by one.
			String disguise_mode_android = getString(R.string.tips_tricks_disguise_mode);
			TipItem tip_item_disguise_mode = new TipItem(
					disguise_mode_android, 1,
					next_position++, tip_item_disguise_msg_intro.getDepth(),
					false, false, Boolean.TRUE,
					4);
			tip_all_items.add(tip_item_disguise_mode);
		}
		// Add second level: Hide full screen.
		String hide_full_screen = getString(R.string.tips_tricks_hide_login_screen);
		// Level-1 items under a header pass that header's getDepth() as their fourth argument,
		// tying them to the section above.
		TipItem tip_item_hide_full_screen = new TipItem(hide_full_screen,
				1, next_position++,
				tip_item_disguise_msg_intro.getDepth(), true,
				false, Boolean.FALSE, 0);
		tip_all_items.add(tip_item_hide_full_screen);
		// Add third level: How to hide full screen.
		String how_to_hide_full_screen = getString(R.string.tips_tricks_hide_login_screen_detail);
		// Level-2 detail rows pass the getDepth() of the level-1 item just before them, so each
		// detail sits under its own topic rather than directly under the header.
		TipItem tip_item_how_to_hide_full_screen = new TipItem(
				how_to_hide_full_screen, 2,
				next_position++, tip_item_hide_full_screen.getDepth(), false,
		        false, Boolean.FALSE,
				5);
		tip_all_items.add(tip_item_how_to_hide_full_screen);
		// Add second level: Set up customized Open screen.
		String setup_customized_open_screen = getString(R.string.tips_tricks_setup_customized_open_screen);
		TipItem tip_item_setup_customized_open_screen = new TipItem(
				setup_customized_open_screen, 1,
				next_position++, tip_item_disguise_msg_intro.getDepth(),
				true, false,
				Boolean.FALSE, 0);
		tip_all_items.add(tip_item_setup_customized_open_screen);
		// Add third level: How to set up customized Open screen.
		String how_to_setup_customized_open_screen = getString(R.string.tips_tricks_setup_customized_open_screen_detail);
		TipItem tip_item_how_to_setup_customized_open_screen = new TipItem(
				how_to_setup_customized_open_screen, 2,
				next_position++, tip_item_setup_customized_open_screen.getDepth(), false,
				false, Boolean.FALSE,
				6);
		tip_all_items.add(tip_item_how_to_setup_customized_open_screen);
		// Add second level: Personalized notification.
		String notification = getString(R.string.tips_tricks_setup_personalized_notification);
		TipItem tip_item_personalized_notification = new TipItem(
				notification, 1,
				next_position++, tip_item_disguise_msg_intro.getDepth(),
				true, false,
				Boolean.FALSE, 0);
		tip_all_items.add(tip_item_personalized_notification);
		// Add third level: How to set up personalized notification.
		String how_to_setup_personalized_notification = getString(R.string.tips_tricks_setup_personalized_notification_detail);
		TipItem tip_item_how_to_setup_personalized_notification = new TipItem(
				how_to_setup_personalized_notification, 2,
				next_position++, tip_item_personalized_notification.getDepth(), false,
				false, Boolean.FALSE,
				2);
		tip_all_items.add(tip_item_how_to_setup_personalized_notification);
		// Add second level: Do not disturb.
		String do_not_disturb = getString(R.string.tips_tricks_do_not_disturb);
		TipItem tip_item_do_not_disturb = new TipItem(do_not_disturb,
				1, next_position++,
				tip_item_disguise_msg_intro.getDepth(),
				true, false, Boolean.FALSE,
				0);
		tip_all_items.add(tip_item_do_not_disturb);
		// Add third level: How to set up do not disturb function.
		String how_to_setup_do_not_disturb = getString(R.string.tips_tricks_do_not_disturb_details);
		TipItem tip_item_how_to_setup_do_not_disturb = new TipItem(
				how_to_setup_do_not_disturb, 2,
				next_position++, tip_item_do_not_disturb.getDepth(), false,
				false, Boolean.FALSE,
				1);
		tip_all_items.add(tip_item_how_to_setup_do_not_disturb);
		// Add first level: Make it more secure
		String make_it_more_secure = getString(R.string.tips_tricks_make_it_more_secure);
		// Second header. It is a fresh level-0 item with parent value -1, and it opens the
		// security section that the following level-1 items point back to.
		TipItem tip_item_make_it_more_secure = new TipItem(make_it_more_secure,
				0, next_position++, -1,
				true, false, Boolean.FALSE,
				0);
		tip_header_items.add(tip_item_make_it_more_secure);
		tip_all_items.add(tip_item_make_it_more_secure);
		// Add second level: Use a strong password
		String use_strong_password = getString(R.string.tips_tricks_use_strong_password);
		TipItem tip_item_use_strong_password = new TipItem(
				use_strong_password, 1,
				next_position++, tip_item_make_it_more_secure.getDepth(),
				true, false, Boolean.FALSE,
				0);
		tip_all_items.add(tip_item_use_strong_password);
		// Add third level: What is a strong password
		String what_is_strong_pwd = getString(R.string.tips_tricks_use_strong_password_detail);
		TipItem tip_item_what_is_strong_pwd = new TipItem(
				what_is_strong_pwd, 2,
				next_position++, tip_item_use_strong_password.getDepth(), false,
				false, Boolean.FALSE,
				7);
		tip_all_items.add(tip_item_what_is_strong_pwd);
		// Add second level: Auto lock in background.
		String auto_lock_in_background = getString(R.string.tips_tricks_auto_lock_in_background);
		TipItem tip_item_auto_lock_in_background = new TipItem(
				auto_lock_in_background, 1,
				next_position++, tip_item_make_it_more_secure.getDepth(),
				true, false, Boolean.FALSE,
				0);
		tip_all_items.add(tip_item_auto_lock_in_background);
		// Add third level: Auto lock in background detail.
		String auto_lock_in_background_detail = getString(R.string.tips_tricks_auto_lock_in_background_detail);
		TipItem tip_item_lock_in_background_detail = new TipItem(
				auto_lock_in_background_detail, 2,
				next_position++, tip_item_auto_lock_in_background.getDepth(), false,
				false, Boolean.FALSE,
				8);
		tip_all_items.add(tip_item_lock_in_background_detail);
		// Add second level: Intrusion Detection!!
		String intrusion_detection = getString(R.string.tips_tricks_intrusion_detection);
		TipItem tip_item_intrusion_detection = new TipItem(intrusion_detection,
				1, next_position++,
				tip_item_make_it_more_secure.getDepth(), true,
				false, Boolean.FALSE, 0);
		tip_all_items.add(tip_item_intrusion_detection);
		// Add third level: How to report an intruder?
		String intrusion_detection_detail = getString(R.string.tips_tricks_intrusion_detection_detail);
		TipItem tip_item_intrusion_detection_detail = new TipItem(
				intrusion_detection_detail, 2,
				next_position++, tip_item_intrusion_detection.getDepth(), false,
				false, Boolean.FALSE,
				21);
		tip_all_items.add(tip_item_intrusion_detection_detail);
		// Add second level: Dot lock for the vault.
		String dot_lock = getString(R.string.tips_tricks_dot_lock_for_cysano_vault);
		TipItem tip_item_dot_lock = new TipItem(dot_lock,
				1, next_position++,
				tip_item_make_it_more_secure.getDepth(), true,
				false, Boolean.FALSE, 0);
		tip_all_items.add(tip_item_dot_lock);
		// Add third level: How do I lock the vault with dots?
		String dot_lock_detail = getString(R.string.tips_tricks_dot_lock_for_cysano_vault_detail);
		TipItem tip_item_dot_lock_detail = new TipItem(
				dot_lock_detail, 2,
				next_position++, tip_item_dot_lock.getDepth(), false,
				false, Boolean.FALSE,
				11);
		tip_all_items.add(tip_item_dot_lock_detail);
		// Add second level: What's the difference of vault vs non-vault?
		String diff_between_vault_and_nonvault = getString(R.string.tips_tricks_cysano_vs_no_cysano);
		TipItem tip_item_diff_between_vault_and_nonvault = new TipItem(diff_between_vault_and_nonvault, 1,
				next_position++, tip_item_make_it_more_secure.getDepth(), true, false, Boolean.FALSE, 0);
		tip_all_items.add(tip_item_diff_between_vault_and_nonvault);
		
		// Add third level: What's the difference of vault vs non-vault?
		String difference_detail_info = ConsentHelper.getVaultComparisonText(this);
		TipItem tip_item_diff_detail_info = new TipItem(difference_detail_info, 2, next_position++, tip_item_diff_between_vault_and_nonvault.getDepth(),
				false, false, Boolean.FALSE, 0);
		tip_all_items.add(tip_item_diff_detail_info);
		
		// Add first level: Protect privacy
		String protect_your_privacy = getString(R.string.tips_tricks_better_protect_your_privacy);
		// Third header. The privacy section under it has the most conditional rows in the method.
		TipItem tip_item_protect_your_privacy = new TipItem(
				protect_your_privacy, 0,
				next_position++, -1, true,
				false, Boolean.FALSE, 0);
		tip_header_items.add(tip_item_protect_your_privacy);
		tip_all_items.add(tip_item_protect_your_privacy);
		// Add second level: Hide online status.
		String hide_status = getString(R.string.tips_stricks_hide_online_status);
		TipItem tip_item_hide_status = new TipItem(hide_status,
				1, next_position++,
				tip_item_protect_your_privacy.getDepth(), true,
				false, Boolean.FALSE, 0);
		tip_all_items.add(tip_item_hide_status);
		// Add third level: How to hide online status?
		String tips_tricks_hide_online_status_detail = getString(R.string.tips_tricks_hide_online_status_detail);
		TipItem tip_item_hide_online_status_detail = new TipItem(tips_tricks_hide_online_status_detail, 2,
				next_position++, tip_item_hide_status.getDepth(), false,
				false, Boolean.FALSE, 12);
		tip_all_items.add(tip_item_hide_online_status_detail);
		// Add second level: Hide register phone number.
		if(TextUtil.isEmpty(UserSession.getInstance().getUserProfile().mobile)) {
		    // no phone login.
		} else {
		    // Built only when TextUtil.isEmpty reports the profile's mobile field as non-empty.
		    // Otherwise this topic and its detail are both left out, and two fewer positions are
		    // used.
		    String hide_register_number = getString(R.string.tips_tricks_hide_register_phone_number);
	        TipItem tips_tricks_hide_register_phone_number = new TipItem(hide_register_number,
	                1, next_position++,
	                tip_item_protect_your_privacy.getDepth(), true,
	                false, Boolean.FALSE, 0);
	        tip_all_items.add(tips_tricks_hide_register_phone_number);
	        // Add third level: how to hide register phone number?
	        String tips_tricks_hide_register_phone_number_detail = getString(R.string.tips_tricks_hide_register_phone_number_detail);
	        TipItem tip_item_hide_register_number_detail = new TipItem(tips_tricks_hide_register_phone_number_detail, 2,
	                next_position++, tips_tricks_hide_register_phone_number.getDepth(), false,
	                false, Boolean.FALSE, 13);
	        tip_all_items.add(tip_item_hide_register_number_detail);
		}
        // Add second level: Self-destruct message
        if (UserSession.getInstance().getSelfDestructMessages().size() < 1) {
            // Taken when the session holds no self-destruct messages (size below 1). The topic is
            // then added as a level-1 row with a level-2 detail child, which uses two positions.
            String self_destruct_message = getString(R.string.tips_tricks_self_destruct_message);
            TipItem tip_item_self_destruct_message = new TipItem(self_destruct_message,
                    1, next_position++,
                    tip_item_protect_your_privacy.getDepth(), true,
                    false, Boolean.FALSE, 0);
            tip_all_items.add(tip_item_self_destruct_message);
            // Add third level: Self-destruct message detail
            String tips_tricks_self_destruct_message_detail = getString(R.string.tips_tricks_self_destruct_message_detail);
            TipItem tip_item_self_destruct_message_detail = new TipItem(tips_tricks_self_destruct_message_detail, 2,
                    next_position++, tip_item_self_destruct_message.getDepth(), false,
                    false, Boolean.FALSE, 15);
            tip_all_items.add(tip_item_self_destruct_message_detail);
        } else {
            // Taken when at least one self-destruct message exists. The same text is added as a
            // single level-1 row with no child, with its fifth argument false, Boolean.TRUE and
            // 14, so only one position is used here.
            String self_destruct_message = getString(R.string.tips_tricks_self_destruct_message);
            TipItem tip_item_self_destruct_message = new TipItem(self_destruct_message,
                    1, next_position++,
                    tip_item_protect_your_privacy.getDepth(), false,
                    false, Boolean.TRUE, 14);
            tip_all_items.add(tip_item_self_destruct_message);
        }
		// Add second level: Remote erase message
		String remote_erase_message = getString(R.string.tips_tricks_remote_erase_message);
		// Added no matter which self-destruct branch ran; it still passes the privacy header's
		// getDepth(), so it stays in the same section.
		TipItem tip_item_remote_erase_message = new TipItem(
				remote_erase_message, 1, 
				next_position++, tip_item_protect_your_privacy.getDepth(),
				true, false, Boolean.FALSE,
				0);
		tip_all_items.add(tip_item_remote_erase_message);
		// Add third level: How to get a message erased?
		String remote_erase_message_detail = getString(R.string.tips_tricks_remote_erase_message_detail);
		TipItem tip_item_remote_erase_message_detail = new TipItem(remote_erase_message_detail,
				2, next_position++, tip_item_remote_erase_message.getDepth(),
				false, false, Boolean.FALSE,
				15);
		tip_all_items.add(tip_item_remote_erase_message_detail);

		// Add second level: Delete friend
		String delete_friend = getString(R.string.tips_tricks_delete_cysano_friend);
		TipItem tip_item_delete_friend = new TipItem(delete_friend,
				1, next_position++,
				tip_item_protect_your_privacy.getDepth(), true,
				false, Boolean.FALSE, 0);
		tip_all_items.add(tip_item_delete_friend);
		// Add third level: How to delete a friend.
		String how_to_delete_friend = getString(R.string.tips_tricks_delete_cysano_friend_detail);
		TipItem tip_item_how_to_delete_friend = new TipItem(
				how_to_delete_friend, 2,
				next_position++,  tip_item_delete_friend.getDepth(), false,
				false, Boolean.FALSE,
				0);
		tip_all_items.add(tip_item_how_to_delete_friend);
		// Add second level: Use decoy password.
		String further_protect_with_tricks = getString(R.string.tips_tricks_use_decoy_password);
		// Decoy-password topic. Its detail below is the last row of the privacy section before the
		// next header.
		TipItem tip_item_further_protect_with_tricks = new TipItem(further_protect_with_tricks,
				1, next_position++,
				tip_item_protect_your_privacy.getDepth(), true,
				false, Boolean.FALSE, 0);
		tip_all_items.add(tip_item_further_protect_with_tricks);
		// Add third level: Decoy password detail.
		String use_decoy_password = getString(R.string.tips_tricks_use_decoy_password_detail);
		TipItem tip_item_use_decoy_password = new TipItem(
				use_decoy_password, 2, next_position++,
				tip_item_further_protect_with_tricks.getDepth(), false,
				false, Boolean.FALSE,
				16);
		tip_all_items.add(tip_item_use_decoy_password);

        // Add first level: Photo & Video cannot be saved?
        String saveMessagePhotoVideo = getString(R.string.issue_message_photo_video);
        // Header whose only child, below, is a level-1 row that passes false as its fifth
        // argument. This section has no level-2 detail.
        TipItem tip_item_saveMessagePhotoVideo = new TipItem(saveMessagePhotoVideo, 0, next_position++,
                -1, true, false,
                Boolean.FALSE, 0);
        tip_header_items.add(tip_item_saveMessagePhotoVideo);
        tip_all_items.add(tip_item_saveMessagePhotoVideo);
        // Add second level: How to save a photo or video?
        String saveMessagePhotoVideo_save = getString(R.string.feedback_help_save_message_photo_video);
        TipItem tip_item_saveMessagePhotoVideo_save = new TipItem(saveMessagePhotoVideo_save, 1, next_position++,
                tip_item_saveMessagePhotoVideo.getDepth(), false, false,
                Boolean.FALSE, 0);
        tip_all_items.add(tip_item_saveMessagePhotoVideo_save);
		
		//Login on another device
		String loginOnAnotherDevice = getString(R.string.issue_login_another_device);
		// Header with a single level-1 child: the restore row that follows.
		TipItem tip_item_login_another_device = new TipItem(loginOnAnotherDevice, 0, next_position++, 
				-1, true, false, Boolean.FALSE, 0);
		tip_header_items.add(tip_item_login_another_device);
		tip_all_items.add(tip_item_login_another_device);
		//Restore
		String restoreVault = SuperPasswordHelper.hasSuperPassword() ? getString(R.string.rewrite_Key_5064_feedback_help_restore) : getString(R.string.Key_5064_feedback_help_restore);
		// Its text depends on SuperPasswordHelper.hasSuperPassword(): one string resource when a
		// super password exists and the other when not. The item's other arguments are the same
		// either way.
		TipItem tip_item_restore_vault = new TipItem(restoreVault, 1, next_position++,
				tip_item_login_another_device.getDepth(), false, false, Boolean.FALSE, 3); 
		tip_all_items.add(tip_item_restore_vault);
		
		// Add first level: Why do I need a generated phone number?
		String why_need_it = getString(R.string.tips_tricks_why_need_a_cysano_phone_number);
		// Header whose single level-1 child gets its text from ConsentHelper.getTelviVexReasonText
		// rather than from a resource.
		TipItem tip_item_why_need_it_phone_number = new TipItem(why_need_it, 0, next_position++,
				-1, true, false, Boolean.FALSE, 0);
        tip_header_items.add(tip_item_why_need_it_phone_number);
        tip_all_items.add(tip_item_why_need_it_phone_number);
		// Add second level: Why do I need a generated phone number?
		String why_need_phone_number_detail = ConsentHelper.getTelviVexReasonText(this);
        TipItem tip_item_why_need_phone_number_detail = new TipItem(why_need_phone_number_detail, 1, next_position++,
                tip_item_why_need_it_phone_number.getDepth(), false, false,
                Boolean.FALSE, 0);
        tip_all_items.add(tip_item_why_need_phone_number_detail);

		// Looks up stored phone beans for the current user, with the numeric id turned into a
		// string. The result decides whether a block-calls section is shown at all.
		List<PhoneBean> list = TelviVexTableOperation.getPhoneBeansMode1(String.valueOf(UserSession.getInstance().getUserId()));
		// A null result adds no block-calls header and no detail, and uses no positions.
		if(list != null) {
		    // Exactly one bean. Because size() == 1 already implies size() > 0, this branch runs
		    // only for a single entry, and an empty list falls through both branches and adds
		    // nothing.
		    if(list.size() >0 && list.size() == 1) {
		        // Add first level: Block calls.
                String block_calls = getString(R.string.tips_tricks_block_unwanted_call);
                // Block-calls header for the single-bean case. It is added to both lists like
                // every other level-0 item.
                TipItem tip_block_all_calls = new TipItem(block_calls, 0, next_position++,
                        -1, true, false, Boolean.FALSE, 0);
                tip_header_items.add(tip_block_all_calls);
                tip_all_items.add(tip_block_all_calls);
                // Add second level: Block unwanted calls detail.
                String block_communications = getString(R.string.tips_tricks_block_unwanted_call_detail);
                TipItem tip_item_block_communications = new TipItem(block_communications,
                        1, next_position++,
                        tip_block_all_calls.getDepth(), false,
                        false, Boolean.FALSE, 17);
                tip_all_items.add(tip_item_block_communications);
		    }
		    else if(list.size() > 1) {
                // Add first level: Block calls.
                String block_calls = getString(R.string.tips_tricks_block_unwanted_call);
                // More than one bean: the same header and detail as the branch above. Only the
                // detail's last argument differs, 18 here against 17 for exactly one bean.
                TipItem tip_block_all_calls = new TipItem(block_calls, 0, next_position++,
                        -1, true, false, Boolean.FALSE, 0);
                tip_header_items.add(tip_block_all_calls);
                tip_all_items.add(tip_block_all_calls);
                // Add second level: Block unwanted calls detail.
                String block_communications = getString(R.string.tips_tricks_block_unwanted_call_detail);
                TipItem tip_item_block_communications = new TipItem(block_communications,
                        1, next_position++,
                        tip_block_all_calls.getDepth(), false,
                        false, Boolean.FALSE, 18);
                tip_all_items.add(tip_item_block_communications);
		    }
		}
		String faqMore = getString(R.string.tips_tricks_faq);
		// Always added, after every conditional section, so it is the final entry of both lists.
		// Unlike the other headers, it passes false as its fifth argument and Boolean.TRUE with
		// 19.
		TipItem tip_item_faq = new TipItem(faqMore, 0, next_position++,
                -1, false, false,
                Boolean.TRUE, 19);
        tip_header_items.add(tip_item_faq);
        tip_all_items.add(tip_item_faq);
	}

	/**
	 * Needs bindListView and buildTips to have run first. Without the binding, tip_list_view is
	 * still null when setAdapter is called, and without the build, the adapter receives null
	 * lists.
	 */
	public final void setupAdapter() {
		TipsAdapter adapter = new TipsAdapter(tip_header_items, tip_all_items,
				TipsTricksActivity.this);
		// The click listener wraps the same adapter instance that the list shows, so row taps are
		// resolved against the lists held by the adapter.
		TipListClickListener tipListClickListener = new TipListClickListener(
				adapter);
		tip_list_view.setAdapter(adapter);
		// Replaces the default divider between rows with the more_line drawable.
		tip_list_view.setDivider(getResources().getDrawable(R.drawable.more_line));
		tip_list_view.setOnItemClickListener(tipListClickListener);
	}
	
	/**
	 * Works only after setContentView has inflated view_tips_tricks. Before that, findViewById
	 * finds no tips_tricks_listview and the field stays null.
	 */
	public final void bindListView() {
		tip_list_view = (ListView) findViewById(R.id.tips_tricks_listview);
	}

	/**
	 * Handles only the two view ids in the switch. Any other view passed in reaches the default
	 * case and does nothing.
	 */
	@Override
	public void onClick(View v) {
		//click too quickly
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }
		// Created before the switch but used only by the feedback case. The back case and the
		// default case leave it unused.
		Intent startIntent = new Intent();
		switch (v.getId()) {
		case R.id.btn_goon_feedback:
			startIntent.setClass(this, IssueTypeActivity.class);
			// Sends false under issue_only_get_issueId to IssueTypeActivity, which reads this flag
			// under that key.
			startIntent.putExtra("issue_only_get_issueId", false);
			// Starts IssueTypeActivity for a result under request code 101, so the returning
			// result can be told apart from other requests.
			startActivityForResult(startIntent, 101);
			break;
		case R.id.common_title_back_rl:
			// The title back area closes this screen and returns to the previous one.
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * The order matters: the layout must exist before bindListView, and setupAdapter needs both
	 * the bound ListView and the lists filled by buildTips.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_tips_tricks);
		// setCommonTitle comes from BaseActivity and sets the screen title from the
		// help_tips_tricks string.
		setCommonTitle(getString(R.string.help_tips_tricks));
		bindListView();
		buildTips();
		setupAdapter();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The tip list is built only in onCreate, so the conditional sections reflect the session and
	 * stored data at creation time and are not refreshed when the screen resumes.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
}
