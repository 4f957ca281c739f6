/*
 * Sets up the attachment tab strip and the paged emoji panel for the chat screen. It works on
 * views that it finds through the activity it holds. bindTabViews must run before initListeners or
 * setupSmsMode, because those methods size and hide the tab and clip-line fields it fills.
 * initListeners arranges the tabs, connects each tab's clicks to the activity, and then calls
 * initFacePages. initFacePages sizes the popup and the ScrollLayout, fills three GridView pages
 * from one of two code tables, and links each page change to the three page indicator lights.
 * ChatBackgroundLoader.spareHeight decides between the compact and wide sizes, and screen
 * orientation decides the tab widths.
 */
package app.chat.bottombar;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ui.adapter.FaceAdapter;
import app.chat.util.ChatBackgroundLoader;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.layout.ScrollLayout;

/**
 * 聊天 tab 面板与页签滑动管理
 * 管理图片、联系人、位置、视频、笔记、文件等 tab 按钮的可见性和点击事件，
 * 以及表情面板（ScrollLayout 分页）的初始化和页码指示灯更新。
 */
public class ChatTabPanel {
	/**
	 * Used as the source of views, resources and click listener. release sets it to null.
	 */
	public ChatListViewActivity activity;

	public ChatTabPanel(ChatListViewActivity activity) {
		this.activity = activity;
	}
	// 表情的码
	public static String[][] faceCodesCompact = new String[][] {
			{ "\\ue415", "\\ue056", "\\ue057", "\\ue414", "\\ue405",
					"\\ue106", "\\ue418", "\\ue417", "\\ue40d", "\\ue40a",
					"\\ue404", "\\ue105", "\\ue409", "\\ue40e", "\\ue402",
					"\\ue108", "\\ue403", "\\ue058", "\\ue407", "\\ue401",
					"delete1" },
			{ "\\ue40f", "\\ue411", "\\ue416", "\\ue05a", "\\ue419",
					"\\ue00e", "\\ue421", "\\ue41c", "\\ue022", "\\ue023",
					"\\ue034", "\\ue10b", "\\ue054", "\\ue306", "\\ue110",
					"\\ue305", "\\ue04a", "\\ue04c", "\\ue04b", "\\ue048",
					"delete2" },
			{ "\\ue045", "\\ue43f", "\\ue120", "\\ue340", "\\ue34b",
					"\\ue046", "\\ue047", "\\ue345", "\\ue348", "\\ue30f",
					"\\ue03c", "\\ue445", "\\ue11b", "\\ue448", "\\ue329",
					"\\ue01d", "\\ue42e", "", "", "", "delete3" } };
	/**
	 * Each row of this table fills one grid page of 22 cells, which is 2 rows of 11 columns. The
	 * compact table above has 21 cells per row, which is 3 rows of 7. Blank entries pad the last
	 * row to full size, and each row ends with its deleteN entry.
	 */
	public static String[][] faceCodesWide = new String[][] {
			{ "\\ue415", "\\ue056", "\\ue057", "\\ue414", "\\ue405",
					"\\ue106", "\\ue418", "\\ue417", "\\ue40d", "\\ue40a",
					"\\ue404", "\\ue105", "\\ue409", "\\ue40e", "\\ue402",
					"\\ue108", "\\ue403", "\\ue058", "\\ue407", "\\ue401",
					"\\ue40f", "delete1" },
			{ "\\ue411", "\\ue416", "\\ue05a", "\\ue419", "\\ue00e",
					"\\ue421", "\\ue41c", "\\ue022", "\\ue023", "\\ue034",
					"\\ue10b", "\\ue054", "\\ue306", "\\ue110", "\\ue305",
					"\\ue04a", "\\ue04c", "\\ue04b", "\\ue048", "\\ue045",
					"\\ue43f", "delete2" },
			{ "\\ue120", "\\ue340", "\\ue34b", "\\ue046", "\\ue047",
					"\\ue345", "\\ue348", "\\ue30f", "\\ue03c", "\\ue445",
					"\\ue11b", "\\ue448", "\\ue329", "\\ue01d", "\\ue42e", "",
					"", "", "", "", "", "delete3" } };

	/**
	 * These values match the row lengths of the two tables: 21 cells for the compact table and 22
	 * for the wide one.
	 */
	public static int FACE_PAGE_SIZE_COMPACT = 21;
	public static int FACE_PAGE_SIZE_WIDE = 22;

	public RelativeLayout imageTab;
	public RelativeLayout locationTab;
	public RelativeLayout contactTab;
	public RelativeLayout videoTab;
	public RelativeLayout noteTab;
	public RelativeLayout documentTab;
	public RelativeLayout audioTab;
	public RelativeLayout giftTab;

	/**
	 * callTab only gets a click listener in setupSmsMode.
	 */
	public RelativeLayout callTab;
	public ImageView stickerTabImage;

	public TextView faceText;
	public TextView stickerText;
	public ImageView faceIcon;
    public ImageView stickerIcon;
	public LinearLayout clipLineOne;
	public LinearLayout clipLineTwo;
	public RelativeLayout smsPopDownLayout;

	public ScrollLayout scrollLayout;
	public ScrollLayout.OnScrollToScreenListener scrollListener;

	public void initListeners() {
		// initHook does nothing here, and because it is neither private nor final a subclass can
		// override it to run first.
		initHook();
		adjustTabLayout();
		// hideGiftTab runs after bindTabViews has filled giftTab; otherwise it would dereference
		// null for any chatType other than 0.
		hideGiftTab();
		int[] btnArr = new int[] { R.id.chat_tab_image, R.id.chat_tab_contact,
				R.id.chat_tab_location, R.id.chat_tab_video, R.id.chat_tab_note,
				R.id.chat_tab_document, R.id.chat_tab_audio, R.id.chat_tab_gift };
		for (int i = 0; i < btnArr.length; i++) {
			// The activity is registered as the click listener, so it must implement
			// View.OnClickListener and tell the taps apart by view id.
			activity.findViewById(btnArr[i]).setOnClickListener(activity);
		}

		initFacePages();

		int[] lightArr = new int[] { R.id.chat_light_1, R.id.chat_light_2,
				R.id.chat_light_3 };
		for (int i = 0; i < lightArr.length; i++) {
			activity.findViewById(lightArr[i]).setOnClickListener(activity);
		}
	}

	public void initHook() {}

	public void bindTabViews() {
		contactTab = (RelativeLayout) activity.findViewById(R.id.chat_tab_contact);
		documentTab = (RelativeLayout) activity.findViewById(R.id.chat_tab_document);
		imageTab = (RelativeLayout) activity.findViewById(R.id.chat_tab_image);
		locationTab = (RelativeLayout) activity.findViewById(R.id.chat_tab_location);
		noteTab = (RelativeLayout) activity.findViewById(R.id.chat_tab_note);
		videoTab = (RelativeLayout) activity.findViewById(R.id.chat_tab_video);
		audioTab = (RelativeLayout) activity.findViewById(R.id.chat_tab_audio);
		giftTab = (RelativeLayout) activity.findViewById(R.id.chat_tab_gift);
		callTab = (RelativeLayout) activity.findViewById(R.id.chat_tab_call);
		clipLineOne = (LinearLayout) activity.findViewById(R.id.chat_clip_line_1);
		clipLineTwo = (LinearLayout) activity.findViewById(R.id.chat_clip_line_2);
	}

	/** 绑定 sticker tab 的图标 */
	public void bindStickerImage() {
		stickerTabImage = (ImageView) activity.findViewById(R.id.chat_tab_sticker_imageview);
	}

	/**
	 * SMS mode keeps only the image, location and call tabs. It puts clip line two to the right of
	 * line one, pads both vertically by twice space_5, and hides the other tabs and the SMS
	 * pop-down layout.
	 */
	public void setupSmsMode() {
		int paddingSize = activity.getResources().getDimensionPixelSize(R.dimen.space_5);
		RelativeLayout.LayoutParams paddingParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paddingParams.addRule(RelativeLayout.RIGHT_OF, R.id.chat_clip_line_1);
		clipLineTwo.setPadding(0, 2 * paddingSize, 0, 2 * paddingSize);
		clipLineTwo.setLayoutParams(paddingParams);
		clipLineOne.setPadding(0, 2 * paddingSize, 0, 2 * paddingSize);
		// adjustTabWidths splits the row among the three tabs that stay visible.
		adjustTabWidths();
		contactTab.setVisibility(View.GONE);
		documentTab.setVisibility(View.GONE);
		noteTab.setVisibility(View.GONE);
		videoTab.setVisibility(View.GONE);
		audioTab.setVisibility(View.GONE);
		giftTab.setVisibility(View.GONE);
		smsPopDownLayout = (RelativeLayout) activity.findViewById(R.id.sms_pop_down_outer_relativelayout);
		smsPopDownLayout.setVisibility(View.GONE);
		int[] btnArr = new int[] { R.id.chat_tab_image, R.id.chat_tab_location, R.id.chat_tab_call };
		for (int id : btnArr) {
			activity.findViewById(id).setOnClickListener(activity);
		}
	}

	/**
	 * 调整图片、位置、通话 Tab 的宽度
	 * 竖屏取 displayHeight 的 1/3，否则取 displayWidth 的 1/3
	 */
	public void adjustTabWidths() {
		// An orientation of 1 is Configuration.ORIENTATION_PORTRAIT. For example, in portrait with
		// displayHeight 1920 each tab is 640 pixels wide.
		boolean portrait = activity.getResources().getConfiguration().orientation == 1;
		int tabWidth = portrait ? ChatListViewActivity.displayHeight / 3 :
				ChatListViewActivity.displayWidth / 3;
		LinearLayout.LayoutParams tabLp = new LinearLayout.LayoutParams(tabWidth, LayoutParams.WRAP_CONTENT);
		imageTab.setLayoutParams(tabLp);
		locationTab.setLayoutParams(tabLp);
		callTab.setLayoutParams(tabLp);
	}

	// chatType 不为 0 时隐藏 gift tab
	public final void hideGiftTab() {
		// This is the only method here that checks activity for null, so it is the only one that
		// can still be called safely after release.
		if (activity != null) {
			if (activity.chatType != 0) {
				giftTab.setVisibility(View.GONE);
			}
		}
	}

	public final void updateLightIndicators(int currentPage) {
        int[] lightArr = new int[] { R.id.chat_light_1, R.id.chat_light_2, R.id.chat_light_3 };
        int viewIndex = 0;
        // viewIndex always equals i, so light i matches page i. The current page gets light_off
        // and every other page gets light_on.
        for (int i = 0; i < lightArr.length; i++) {
            int viewID = lightArr[i];
            if (currentPage == viewIndex) {
                activity.findViewById(viewID).setBackgroundResource(
                        R.drawable.light_off);
            } else {
                activity.findViewById(viewID).setBackgroundResource(
                        R.drawable.light_on);
            }
            viewIndex++;
        }
	}

	public void adjustTabLayout() {
		boolean portrait = activity.getResources().getConfiguration().orientation == 1;
		int tabWidth;
		// In portrait, clip line two sits below line one, and each of the eight tabs gets a
		// quarter of displayHeight. For example, 1920 / 4 gives 480 pixels.
		if (portrait) {
			int paddingSize = activity.getResources().getDimensionPixelSize(R.dimen.space_5);
			RelativeLayout.LayoutParams paddingParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			clipLineOne.setPadding(0, paddingSize, 0, 0);
			clipLineOne.setLayoutParams(paddingParams);
			int spaceTen = activity.getResources().getDimensionPixelSize(R.dimen.space_10);
			RelativeLayout.LayoutParams tenParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			tenParams.addRule(RelativeLayout.BELOW, R.id.chat_clip_line_1);
			clipLineTwo.setPadding(0, spaceTen, 0, spaceTen * 2);
			clipLineTwo.setLayoutParams(tenParams);
			tabWidth = ChatListViewActivity.displayHeight / 4;
		} else {
			// In landscape, both clip lines get the same fixed height of space_126 plus space_2,
			// line two sits to the right of line one, and each tab gets an eighth of displayWidth.
			int spaceTotal = activity.getResources().getDimensionPixelSize(R.dimen.space_126)
					+ activity.getResources().getDimensionPixelSize(R.dimen.space_2);
			RelativeLayout.LayoutParams wrapParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, spaceTotal);
			clipLineOne.setPadding(0, 0, 0, 0);
			clipLineOne.setLayoutParams(wrapParams);
			clipLineOne.setGravity(Gravity.CENTER_VERTICAL);
			RelativeLayout.LayoutParams wrapParams2 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, spaceTotal);
			wrapParams2.addRule(RelativeLayout.RIGHT_OF, R.id.chat_clip_line_1);
			clipLineTwo.setPadding(0, 0, 0, 0);
			clipLineTwo.setLayoutParams(wrapParams2);
			clipLineTwo.setGravity(Gravity.CENTER_VERTICAL);
			tabWidth = ChatListViewActivity.displayWidth / 8;
		}
		// A single LayoutParams instance is shared by all eight tabs, so they always share one
		// width.
		LinearLayout.LayoutParams tabLp = new LinearLayout.LayoutParams(tabWidth, LayoutParams.WRAP_CONTENT);
		contactTab.setLayoutParams(tabLp);
		documentTab.setLayoutParams(tabLp);
		imageTab.setLayoutParams(tabLp);
		locationTab.setLayoutParams(tabLp);
		noteTab.setLayoutParams(tabLp);
		videoTab.setLayoutParams(tabLp);
		audioTab.setLayoutParams(tabLp);
		giftTab.setLayoutParams(tabLp);
	}

	public void setFaceTabSelected(boolean isFaceTabVisible) {
		// The four views are looked up again whenever any one of them is null, and the lookups are
		// cached in the fields for later calls.
		if (faceIcon == null || stickerIcon == null || faceText == null || stickerText == null) {
			faceIcon = (ImageView) activity.findViewById(R.id.chat_face_imageview);
			stickerIcon = (ImageView) activity.findViewById(R.id.chat_sticker_imageview);
			faceText = (TextView) activity.findViewById(R.id.face_textview);
			stickerText = (TextView) activity.findViewById(R.id.sticker_textview);
		}
		// The two tabs are always styled oppositely: the selected one gets the colour icon and
		// black text, the other gets the gray icon and color_aaaaaa text.
		if (isFaceTabVisible) {
			faceIcon.setBackgroundResource(R.drawable.chat_bottom_inner_face);
			faceText.setTextColor(activity.getResources().getColor(R.color.black));
			stickerIcon.setBackgroundResource(R.drawable.chat_bottom_inner_sticker_gray);
			stickerText.setTextColor(activity.getResources().getColor(R.color.color_aaaaaa));
		} else {
			faceIcon.setBackgroundResource(R.drawable.chat_bottom_inner_face_gray);
			faceText.setTextColor(activity.getResources().getColor(R.color.color_aaaaaa));
			stickerIcon.setBackgroundResource(R.drawable.chat_bottom_inner_sticker);
			stickerText.setTextColor(activity.getResources().getColor(R.color.black));
		}
	}

	/**
	 * 根据 spareHeight 设置底部弹出面板的高度
	 */
	public final void adjustTopLayoutHeight() {
		RelativeLayout.LayoutParams topLp;
		// With spareHeight 1 the popup is space_126 plus space_40 tall; otherwise it is a fixed
		// space_130.
		if (1 == ChatBackgroundLoader.spareHeight) {
			// 面板的高度
			int magim126 = activity.getResources().getDimensionPixelSize(R.dimen.space_126);
			int margin40 = activity.getResources().getDimensionPixelSize(R.dimen.space_40);
			int layoutHeight = magim126 + margin40;
			topLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, layoutHeight);
		} else {
			int layoutHeight = activity.getResources().getDimensionPixelSize(R.dimen.space_130);
			topLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, layoutHeight);
		}
		// bottomPopupLayout is read from the activity, which must have bound it before this runs.
		activity.bottomPopupLayout.setLayoutParams(topLp);
	}

	/** 表情滚动 */
	public void initFacePages() {
		// The popup height is set first, and then the ScrollLayout inside it gets space_109 or
		// space_73, with a top margin of space_1.
		adjustTopLayoutHeight();

		int scrollLayoutHeight = 0;
		if (1 == ChatBackgroundLoader.spareHeight) {
			scrollLayoutHeight = activity.getResources().getDimensionPixelOffset(R.dimen.space_109);
		} else {
			scrollLayoutHeight = activity.getResources().getDimensionPixelOffset(R.dimen.space_73);
		}
		int scrollLayoutMarginTop = activity.getResources().getDimensionPixelOffset(R.dimen.space_1);
		scrollLayout = (ScrollLayout) activity.findViewById(R.id.chat_scroll_layout);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				scrollLayoutHeight);
		params.setMargins(0, scrollLayoutMarginTop, 0, 0);
		scrollLayout.setLayoutParams(params);
		scrollListener = new ScrollLayout.OnScrollToScreenListener() {
			@Override
			public void doAction(int which) {
				// The ScrollLayout reports the page index it has scrolled to, and that index picks
				// the light to switch.
				updateLightIndicators(which);
			}
		};
		scrollLayout.setOnScrollToScreen(scrollListener);
		// Starting on screen 0 matches the first code row and the first light.
		scrollLayout.setDefaultScreen(0);

		// 把表情放入控件中
		if (1 == ChatBackgroundLoader.spareHeight) {
			int[] ids = { R.id.chat_face_grid_1, R.id.chat_face_grid_2, R.id.chat_face_grid_3 };
			int faceCodesIndex = 0;
			// faceCodesIndex advances together with viewIndex, so grid page i gets row i of
			// faceCodesCompact. 7 columns lay out the 21 entries of each row as 3 rows.
			for (int viewIndex = 0; viewIndex < ids.length; viewIndex++) {
				GridView facesGrid = (GridView) activity.findViewById(ids[viewIndex]);
				facesGrid.setNumColumns(7);
				FaceAdapter faceAdapter = new FaceAdapter(activity, activity.inputEditText,
						faceCodesCompact[faceCodesIndex++], ChatListViewActivity.displayHeight,
						ChatListViewActivity.displayWidth, viewIndex);
				facesGrid.setAdapter(faceAdapter);
			}
		} else {
			int[] ids = { R.id.chat_face_grid_1, R.id.chat_face_grid_2, R.id.chat_face_grid_3 };
			int faceCodesIndex = 0;
			for (int viewIndex = 0; viewIndex < ids.length; viewIndex++) {
				GridView facesGrid = (GridView) activity.findViewById(ids[viewIndex]);
				// 11 columns lay out each 22-entry row of faceCodesWide as 2 rows.
				facesGrid.setNumColumns(11);
				FaceAdapter faceAdapter = new FaceAdapter(activity, activity.inputEditText,
						faceCodesWide[faceCodesIndex++], ChatListViewActivity.displayHeight,
						ChatListViewActivity.displayWidth, viewIndex);
				facesGrid.setAdapter(faceAdapter);
			}
		}
	}

	/** 释放对 Activity 的引用 */
	public void release() {
		// After this, every method except hideGiftTab would throw on the null activity, so release
		// must be the last call.
		activity = null;
	}
}
