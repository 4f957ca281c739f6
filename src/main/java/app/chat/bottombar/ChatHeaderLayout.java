/*
 * Lays out the chat top bar and sets which of its texts are visible. The choice rests on the
 * static ChatBackgroundLoader.spareHeight, where the value 1 takes one layout and any other value
 * takes the other, and on public fields of the passed activity. applyTopBarLayout picks which
 * button container shows, sizes nameLayout, pads bottomPanelLayout and contentView, and then calls
 * layoutFriendName, which moves the name and status texts only when chatType is 10.
 * updateFriendNameVisibility and setTopTextsVisible switch between the status texts and the count
 * and typing texts. The class keeps no state of its own.
 */
package app.chat.bottombar;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import app.chat.util.ChatBackgroundLoader;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

/**
 * 聊天顶栏布局管理
 *
 * 负责调整顶栏各子元素（好友名字、状态文本、设置按钮等）的布局参数，
 * 以及相关文本的可见性控制。
 *
 * <p>全部为静态方法，不持有任何 Activity 或 View 引用。</p>
 *
 * @see ChatListViewActivity 宿主 Activity
 */
public class ChatHeaderLayout {

	/**
	 * 更新顶部状态文本的可见性（仅在 spareHeight 为 1 时生效）
	 *
	 * @param activity     聊天列表 Activity
	 * @param isTyping     为 true 时恢复状态文本显示；否则按 filterText 决定 callStatusText 的可见性
	 */
	public static void updateFriendNameVisibility(ChatListViewActivity activity, boolean isTyping) {
		// A missing activity or callStatusText makes the call do nothing, because the branches
		// below write to callStatusText.
		if (activity == null || activity.callStatusText == null) {
			return;
		}

		// When spareHeight is any value other than 1, this method changes nothing.
		if (ChatBackgroundLoader.spareHeight == 1) {
			if (isTyping) {
				// Passing false to setTopTextsVisible shows callStatusText and
				// friendLandscapeStatusText and hides countView and friendLandscapeTypingText.
				setTopTextsVisible(activity, false);
			} else {
				// The comparison is made on the literal, so a null filterText does not throw and
				// hides the status text.
				if (!"fromPhoneActivity".equals(activity.filterText)) {
					activity.callStatusText.setVisibility(View.GONE);
				} else {
					activity.callStatusText.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * 调整顶栏各子元素的布局
	 *
	 * <p>spareHeight 为 1 时显示 topLeftBtnLayout、隐藏 topRightBtnLayout，否则相反；
	 * 同时调整 bottomPanelLayout 和 contentView 的内边距与布局参数。</p>
	 *
	 * @param topLeftBtnLayout  spareHeight 为 1 时显示的布局
	 * @param topRightBtnLayout spareHeight 不为 1 时显示的布局
	 * @param nameLayout        顶部名字布局容器
	 * @param activity     聊天列表 Activity
	 */
	public static void applyTopBarLayout(RelativeLayout topLeftBtnLayout,
										 RelativeLayout topRightBtnLayout,
							  			 RelativeLayout nameLayout,
							  			 ChatListViewActivity activity) {
		// Here the left container shows and the right one is hidden, and the name row takes its
		// height from its content.
		if (ChatBackgroundLoader.spareHeight == 1) {
			topLeftBtnLayout.setVisibility(View.VISIBLE);
			topRightBtnLayout.setVisibility(View.GONE);

			LayoutParams nameLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			nameLayout.setLayoutParams(nameLp);

			activity.getResources().getDimensionPixelSize(R.dimen.space_18);
			int space15 = activity.getResources().getDimensionPixelSize(R.dimen.space_15);

			LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			// bottomPanelLayout and contentView are used without a null check, so the activity
			// must have bound them before this runs.
			activity.bottomPanelLayout.setPadding(space15, space15, space15, space15);
			activity.bottomPanelLayout.setLayoutParams(lp);

			LayoutParams visibleContentLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			visibleContentLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			visibleContentLp.addRule(RelativeLayout.CENTER_VERTICAL);
			// contentView is pinned to the parent's right edge and centred vertically, with
			// space_15 padding on all four sides.
			activity.contentView.setPadding(space15, space15, space15, space15);
			activity.contentView.setLayoutParams(visibleContentLp);
		} else {
			topLeftBtnLayout.setVisibility(View.GONE);
			topRightBtnLayout.setVisibility(View.VISIBLE);
			// In this layout the name row has a fixed height of space_35 instead of wrapping its
			// content.
			int height = activity.getResources().getDimensionPixelSize(R.dimen.space_35);
			LayoutParams nameLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
			nameLayout.setLayoutParams(nameLp);
			int space15 = activity.getResources().getDimensionPixelSize(R.dimen.space_15);

			LayoutParams bottomLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			bottomLp.addRule(RelativeLayout.CENTER_VERTICAL);
			// Horizontal padding stays at space_15, but vertical padding is 0 so the panel fits
			// inside the fixed-height row.
			activity.bottomPanelLayout.setPadding(space15, 0, space15, 0);
			activity.bottomPanelLayout.setLayoutParams(bottomLp);

			LayoutParams contentLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			contentLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			contentLp.addRule(RelativeLayout.CENTER_VERTICAL);
			activity.contentView.setPadding(space15, 0, space15, 0);
			activity.contentView.setLayoutParams(contentLp);
		}

		// 好友名字的布局
		layoutFriendName(topLeftBtnLayout, topRightBtnLayout, nameLayout, activity);
	}

	/**
	 * 集中管理顶部文本的可见性
	 *
	 * <p>当 {@code showInput} 为 true 时隐藏 callStatusText、friendLandscapeStatusText，
	 * 显示 countView、friendLandscapeTypingText；为 false 时相反。</p>
	 *
	 * @param activity     聊天列表 Activity
	 * @param showInput true 显示输入/计数模式，隐藏状态文本；
	 *                 false 显示状态文本模式，隐藏输入/计数
	 */
	public static void setTopTextsVisible(ChatListViewActivity activity, boolean showInput) {
		// Each view is checked for null on its own, so a partly bound activity still gets its
		// other views switched.
		if (activity == null) {
			return;
		}

		// The two groups always get opposite visibilities: when one group is VISIBLE, the other is
		// GONE.
		if (showInput) {
			if (activity.callStatusText != null) activity.callStatusText.setVisibility(View.GONE);
			if (activity.friendLandscapeStatusText != null) activity.friendLandscapeStatusText.setVisibility(View.GONE);
			if (activity.countView != null) activity.countView.setVisibility(View.VISIBLE);
			if (activity.friendLandscapeTypingText != null) activity.friendLandscapeTypingText.setVisibility(View.VISIBLE);
		} else {
			if (activity.callStatusText != null) activity.callStatusText.setVisibility(View.VISIBLE);
			if (activity.friendLandscapeStatusText != null) activity.friendLandscapeStatusText.setVisibility(View.VISIBLE);
			if (activity.countView != null) activity.countView.setVisibility(View.GONE);
			if (activity.friendLandscapeTypingText != null) activity.friendLandscapeTypingText.setVisibility(View.GONE);
		}
	}

	/**
	 * 设置顶栏设置按钮的可点击状态
	 *
	 * <p>两种状态下图标均为 chat_setting_btn。</p>
	 *
	 * @param settingBtn 设置按钮父容器
	 * @param settingImg 设置按钮图标（ImageView）
	 * @param enabled    true 可点击，false 不可点击
	 */
	public static void setSettingButtonEnabled(View settingBtn, ImageView settingImg, boolean enabled) {
		// Both branches set the same icon, so only clickability changes, and it is set on the
		// parent and on the icon so neither takes taps when disabled.
		if (enabled) {
			settingBtn.setClickable(true);
			settingImg.setClickable(true);
			settingImg.setImageResource(R.drawable.chat_setting_btn);
		} else {
			settingBtn.setClickable(false);
			settingImg.setClickable(false);
			settingImg.setImageResource(R.drawable.chat_setting_btn);
		}
	}

	/**
	 * 调整好友名字文本与状态文本的位置和 gravity
	 *
	 * <p>spareHeight 为 1 时状态文本位于名字下方；否则状态文本位于名字右侧，左边距 space_5。
	 * isLoading 为 true 时隐藏状态文本。非 chatType==10 时不做调整。</p>
	 *
	 * @param topLeftBtnLayout  spareHeight 为 1 时调整的布局
	 * @param topRightBtnLayout spareHeight 不为 1 时调整的布局
	 * @param nameLayout        顶部名字布局容器
	 * @param activity     聊天列表 Activity
	 */
	public static void layoutFriendName(RelativeLayout topLeftBtnLayout,
							 RelativeLayout topRightBtnLayout,
							 RelativeLayout nameLayout,
							 ChatListViewActivity activity) {
		// 名称居中
		if (activity != null && 10 == activity.chatType) {
			// The chatType check above limits this to chatType 10. In this branch topLeftBtnLayout
			// is placed between the views chat_top_left_btn and chat_top_right_btn and its
			// contents are centred.
			if (ChatBackgroundLoader.spareHeight == 1) {
				LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.LEFT_OF, R.id.chat_top_right_btn);
				lp.addRule(RelativeLayout.RIGHT_OF, R.id.chat_top_left_btn);
				lp.addRule(RelativeLayout.CENTER_VERTICAL);
				topLeftBtnLayout.setGravity(Gravity.CENTER);
				topLeftBtnLayout.setLayoutParams(lp);

				LayoutParams friendLandscapeNameLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				friendLandscapeNameLp.addRule(RelativeLayout.CENTER_VERTICAL);
				// While loading, the name keeps only CENTER_VERTICAL. Otherwise ALIGN_PARENT_TOP
				// is added so that the status text fits beneath it.
				if (!activity.isLoading) {
					friendLandscapeNameLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				}
				activity.circleNameText.setGravity(Gravity.CENTER);
				activity.circleNameText.setLayoutParams(friendLandscapeNameLp);

				if (!activity.isLoading) {
					LayoutParams friendLandscapeStateLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					friendLandscapeStateLp.addRule(RelativeLayout.CENTER_VERTICAL);
					// The status is placed below chat_friend_name and made visible each time,
					// which undoes a hide from an earlier loading pass.
					friendLandscapeStateLp.addRule(RelativeLayout.BELOW, R.id.chat_friend_name);
					activity.callStatusText.setGravity(Gravity.CENTER);
					activity.callStatusText.setLayoutParams(friendLandscapeStateLp);
					activity.callStatusText.setVisibility(View.VISIBLE);
				} else {
					// While loading, no status line is laid out and callStatusText is hidden.
					activity.callStatusText.setVisibility(View.GONE);
				}
			} else {
				// This branch works like the one above, but it uses topRightBtnLayout, countText
				// and friendLandscapeStatusText.
				LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.LEFT_OF, R.id.chat_top_right_btn);
				lp.addRule(RelativeLayout.RIGHT_OF, R.id.chat_top_left_btn);
				lp.addRule(RelativeLayout.CENTER_VERTICAL);
				topRightBtnLayout.setGravity(Gravity.CENTER);
				topRightBtnLayout.setLayoutParams(lp);

				// 好友名字
				LayoutParams friendNameLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				friendNameLp.addRule(RelativeLayout.CENTER_VERTICAL);
				if (!activity.isLoading) {
					friendNameLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				}
				activity.countText.setGravity(Gravity.CENTER);
				activity.countText.setLayoutParams(friendNameLp);

				// 好友状态
				if (!activity.isLoading) {
					LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					lp2.addRule(RelativeLayout.CENTER_VERTICAL);
					// The status sits to the right of chat_friend_landscape_name on the same row,
					// spaced by a left margin of space_5.
					lp2.addRule(RelativeLayout.RIGHT_OF, R.id.chat_friend_landscape_name);
					lp2.leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.space_5);
					activity.friendLandscapeStatusText.setLayoutParams(lp2);
					activity.friendLandscapeStatusText.setVisibility(View.VISIBLE);
				} else {
					// While loading, friendLandscapeStatusText is hidden and its layout params are
					// left as they were.
					activity.friendLandscapeStatusText.setVisibility(View.GONE);
				}
			}
		}
	}
}
