/*
 * Shows a chat's secret-level picker, lets the user choose a level and, for level 1, an expiry
 * time in minutes, then returns the choice to the caller as an activity result. onCreate binds the
 * views, reads the starting level, time, sync-delete flag and chat group id from the launching
 * intent, and lays out the three panels for the current orientation. Taps go through onClick. Most
 * of them store the new value in lockLevel or lockTimeChoose and then call backSetScreen, which
 * packs both fields into the result and finishes. The sync-delete checkbox works on its own: each
 * toggle is written straight to ChatGroupTable and is not part of the returned result.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.DtAnalytics;
import app.telvivex.db.ChatGroupTable;
import app.ui.dialog.MessageDialog;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;

/**
 * Acts as its own click listener for the time labels, the info icon, the background area and the
 * sync-delete tip icon. The level rows' ids are also handled in onClick.
 */
public class ChatChooseLockActivity extends BaseActivity implements View.OnClickListener {

    public TextView pop_lock_msg_textview;
    public TextView pop_lock_protect_msg_textview;
    public TextView pop_lock_copy_textview;
    public TextView pop_lock_destory_textview;
    public TextView pop_lock_time_5mins;
    public TextView pop_lock_time_15mins;
    public TextView pop_lock_time_30mins;
    public TextView pop_lock_time_1hours;
    public TextView pop_lock_time_3hours;
    public TextView pop_lock_time_12hours;
    public TextView pop_lock_time_1days;
    public TextView pop_lock_time_7days;
    public TextView pop_lock_time_30days;
    public ImageView green_lock_choosed_imageview;
    public ImageView blue_lock_choosed_imageview;
    public ImageView yellow_lock_choosed_imageview;
    public ImageView red_lock_choosed_imageview;

    public RelativeLayout chat_choose_lock_1_relativelayout, chat_choose_lock_2_relativelayout;

    /**
     * Current secret level as used by setVisibleLevel (0 to 3). It is -1 when the launching intent
     * carries no "lockLevel" extra. It is read by setVisibleTimeChooseArea and written into the
     * result by backSetScreen.
     */
    public int lockLevel;
    /**
     * Chosen expiry in minutes (5, 15, 30, 60, 180, 720, 1440, 10080 or 43200). It stays at the
     * intent's value, or -1, until setVisibleTimeChooseColor runs; that method replaces any
     * unlisted value with 5.
     */
    public int lockTimeChoose;

    public RelativeLayout chat_choose_lock_3_relativelayout;

    public ImageView message_setting_sycdelete_tip_imageview;

    public CMCheckBox message_setting_sycdelete_checkbox;

    /**
     * Sync-delete flag: 1 when on, 0 when off, -1 when the intent gave no "synDelete" extra and
     * the user has not toggled the checkbox yet.
     */
    public int globalSynDelete;
    /**
     * Chat group row that the sync-delete toggle updates. It is -1 when the intent carries no
     * "chatGroupId" extra.
     */
    public int chatGroupId;
    public TextView message_setting_sycdelete_textview;

    /**
     * Persists the sync-delete choice the moment the checkbox changes, independently of the
     * level/time result returned by backSetScreen.
     */
    public CMCheckBox.OnCheckedChangeListener onCheckedChangeListener = new CMCheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CMCheckBox checkbox,
                                     boolean isChecked) {
            // The id check keeps this listener tied to the sync-delete checkbox alone, even if it
            // were attached to other CMCheckBox views.
            if (checkbox.getId() == R.id.message_setting_sycdelete_checkbox) { // 同删
                if (isChecked) {
                    globalSynDelete = 1;
                    DtAnalytics.trackEvent("message", "chat_local_deleted_msg_guide_on");
                } else {
                    globalSynDelete = 0;
                    DtAnalytics.trackEvent("message", "chat_local_deleted_msg_guide_off");
                }
                // Re-applies the checkbox state from globalSynDelete so the box and the field
                // agree: any value other than 1 unchecks it.
                setVisibleSynDelete(globalSynDelete);
                // Stores the flag as the string "1" or "0" in the "data1" column of the row for
                // chatGroupId.
                ChatGroupTable.updateColumn(ChatChooseLockActivity.this, chatGroupId, "" + globalSynDelete, "data1");
            }
        }
    };

    /**
     * Android calls this only when the activity handles the configuration change itself; otherwise
     * the activity is recreated and onCreate applies the layout for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reads the orientation from the current resources rather than from newConfig; by the time
        // this runs after super, both should report the same value.
        int orientation = getResources().getConfiguration().orientation;
        setLayoutParams(orientation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView, or the window feature request fails.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat_choose_lock_activity);
        // findViews must run first because initData and setLayoutParams both use the view fields
        // it assigns.
        findViews();
        initData();
        // Layout parameters are applied after initData, so the visibility chosen there for the
        // time panel is kept; only size and position change.
        int orientation = getResources().getConfiguration().orientation;
        setLayoutParams(orientation);
    }

    /**
     * Looks up every view by id into the public fields. Each time label, the info icon, the
     * background area and the tip icon get this activity as click listener, and the sync-delete
     * checkbox gets onCheckedChangeListener.
     */
    public final void findViews() {
        pop_lock_msg_textview = (TextView) findViewById(R.id.pop_lock_msg_textview);
        pop_lock_protect_msg_textview = (TextView) findViewById(R.id.pop_lock_protect_msg_textview);
        pop_lock_copy_textview = (TextView) findViewById(R.id.pop_lock_copy_textview);
        pop_lock_destory_textview = (TextView) findViewById(R.id.pop_lock_destory_textview);

        pop_lock_time_5mins = (TextView) findViewById(R.id.pop_lock_time_5mins);
        pop_lock_time_5mins.setOnClickListener(this);
        pop_lock_time_15mins = (TextView) findViewById(R.id.pop_lock_time_15mins);
        pop_lock_time_15mins.setOnClickListener(this);
        pop_lock_time_30mins = (TextView) findViewById(R.id.pop_lock_time_30mins);
        pop_lock_time_30mins.setOnClickListener(this);
        pop_lock_time_1hours = (TextView) findViewById(R.id.pop_lock_time_1hours);
        pop_lock_time_1hours.setOnClickListener(this);
        pop_lock_time_3hours = (TextView) findViewById(R.id.pop_lock_time_3hours);
        pop_lock_time_3hours.setOnClickListener(this);
        pop_lock_time_12hours = (TextView) findViewById(R.id.pop_lock_time_12hours);
        pop_lock_time_12hours.setOnClickListener(this);
        pop_lock_time_1days = (TextView) findViewById(R.id.pop_lock_time_1days);
        pop_lock_time_1days.setOnClickListener(this);
        pop_lock_time_7days = (TextView) findViewById(R.id.pop_lock_time_7days);
        pop_lock_time_7days.setOnClickListener(this);
        pop_lock_time_30days = (TextView) findViewById(R.id.pop_lock_time_30days);
        pop_lock_time_30days.setOnClickListener(this);
        green_lock_choosed_imageview = (ImageView) findViewById(R.id.green_lock_choosed_imageview);
        blue_lock_choosed_imageview = (ImageView) findViewById(R.id.blue_lock_choosed_imageview);
        yellow_lock_choosed_imageview = (ImageView) findViewById(R.id.yellow_lock_choosed_imageview);
        red_lock_choosed_imageview = (ImageView) findViewById(R.id.red_lock_choosed_imageview);
        chat_choose_lock_1_relativelayout = (RelativeLayout) findViewById(R.id.chat_choose_lock_1_relativelayout);
        chat_choose_lock_2_relativelayout = (RelativeLayout) findViewById(R.id.chat_choose_lock_2_relativelayout);
        pop_lock_info_imageview = (ImageView) findViewById(R.id.pop_lock_info_imageview);
        pop_lock_info_imageview.setOnClickListener(this);

        chat_talk_relativelayout = (RelativeLayout) findViewById(R.id.chat_talk_relativelayout);
        chat_talk_relativelayout.setOnClickListener(this);

        chat_choose_lock_3_relativelayout = (RelativeLayout) findViewById(R.id.chat_choose_lock_3_relativelayout);
        message_setting_sycdelete_tip_imageview = (ImageView) findViewById(R.id.message_setting_sycdelete_tip_imageview);
        message_setting_sycdelete_tip_imageview.setOnClickListener(this);
        message_setting_sycdelete_checkbox = (CMCheckBox) findViewById(R.id.message_setting_sycdelete_checkbox);
        // Attaching the listener here, before initData sets the initial checked state, means that
        // any callback CMCheckBox makes for that programmatic change reaches onCheckedChanged.
        message_setting_sycdelete_checkbox.setOnCheckedChangeListener(onCheckedChangeListener);

        message_setting_sycdelete_textview = (TextView) findViewById(R.id.message_setting_sycdelete_textview);
    }

    /**
     * Rebuilds fresh layout params for the three panels on each call, so results from an earlier
     * orientation are not carried over.
     */
    public final void setLayoutParams(int orientation) {
        if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            // Portrait stacks the panels at full width: panel 1 at the top, panel 2 below it,
            // panel 3 below panel 2 with side margins.
            RelativeLayout.LayoutParams alock1Params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            alock1Params.topMargin = this.getResources().getDimensionPixelSize(R.dimen.space_20);
            chat_choose_lock_1_relativelayout.setLayoutParams(alock1Params);

            RelativeLayout.LayoutParams alock2Params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            alock2Params.topMargin = this.getResources().getDimensionPixelSize(R.dimen.space_5);
            // Because panel 3 is anchored below panel 2, it moves up when setVisibleTimeChooseArea
            // sets panel 2 to GONE; RelativeLayout then uses a gone anchor's own top position.
            alock2Params.addRule(RelativeLayout.BELOW, chat_choose_lock_1_relativelayout.getId());
            chat_choose_lock_2_relativelayout.setLayoutParams(alock2Params);

            RelativeLayout.LayoutParams alock3Params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            alock3Params.topMargin = this.getResources().getDimensionPixelSize(R.dimen.space_5);
            alock3Params.addRule(RelativeLayout.BELOW, chat_choose_lock_2_relativelayout.getId());
            alock3Params.leftMargin = this.getResources().getDimensionPixelSize(R.dimen.space_15);
            alock3Params.rightMargin = this.getResources().getDimensionPixelSize(R.dimen.space_15);
            chat_choose_lock_3_relativelayout.setLayoutParams(alock3Params);

            message_setting_sycdelete_textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.text_size_15));
        } else {
            // In landscape each panel is half the display width as recorded in
            // ChatListViewActivity.displayWidth; for example, 1080 px gives 540 px. The space_250
            // dimension is used only while that static value is still 0.
            int layoutWidth = getResources().getDimensionPixelSize(R.dimen.space_250);
            if (ChatListViewActivity.displayWidth != 0) {
                layoutWidth = ChatListViewActivity.displayWidth / 2;
            }
            RelativeLayout.LayoutParams alock1Params = new RelativeLayout.LayoutParams(layoutWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Panel 1 sits on the right half, and panels 2 and 3 are placed to its left, so the
            // screen shows two columns side by side.
            alock1Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            alock1Params.topMargin = this.getResources().getDimensionPixelSize(R.dimen.space_20);
            chat_choose_lock_1_relativelayout.setLayoutParams(alock1Params);


            RelativeLayout.LayoutParams alock2Params = new RelativeLayout.LayoutParams(layoutWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
            alock2Params.topMargin = this.getResources().getDimensionPixelSize(R.dimen.space_20);
            // Panel 2 is also given a 20-unit top margin here, unlike the 5-unit margin in
            // portrait, so it lines up with panel 1's top.
            alock2Params.addRule(RelativeLayout.LEFT_OF, chat_choose_lock_1_relativelayout.getId());
            chat_choose_lock_2_relativelayout.setLayoutParams(alock2Params);

            RelativeLayout.LayoutParams alock3Params = new RelativeLayout.LayoutParams(layoutWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
            alock3Params.topMargin = this.getResources().getDimensionPixelSize(R.dimen.space_20);
            // Panel 3 needs both rules: LEFT_OF keeps it in the left column, and BELOW stacks it
            // under panel 2.
            alock3Params.addRule(RelativeLayout.LEFT_OF, chat_choose_lock_1_relativelayout.getId());
            alock3Params.addRule(RelativeLayout.BELOW, chat_choose_lock_2_relativelayout.getId());
            alock3Params.leftMargin = this.getResources().getDimensionPixelSize(R.dimen.space_15);
            alock3Params.rightMargin = this.getResources().getDimensionPixelSize(R.dimen.space_15);
            chat_choose_lock_3_relativelayout.setLayoutParams(alock3Params);
            message_setting_sycdelete_textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.text_size_15));
        }
    }

    /**
     * Reads the starting state from the launching intent. Both missing extras default to -1, which
     * matches no level case and no time case.
     */
    public final void initData() {
        Intent intent = getIntent();
        lockLevel = intent.getIntExtra("lockLevel", -1);
        lockTimeChoose = intent.getIntExtra("lockTimeChoose", -1);
        // setVisibleLevel assigns lockLevel before setVisibleTimeChooseArea reads it, so this
        // order decides whether the time panel is shown.
        setVisibleLevel(lockLevel);
        setVisibleTimeChooseArea(lockTimeChoose);
        setVisibleCopyMessage(lockTimeChoose);
        // The sync-delete state is read last and does not depend on the level or time.
        getSynDeleteDataFromIntent(intent);
    }

    /**
     * Resets all four level labels to the neutral color so that only the label setVisibleLevel
     * highlights afterwards stands out.
     */
    public final void setVisibleTexColor(int colorId) {
        int textColorId = R.color.color_333333;
        pop_lock_msg_textview.setTextColor(getResources().getColor(textColorId));
        pop_lock_protect_msg_textview.setTextColor(getResources().getColor(textColorId));
        pop_lock_copy_textview.setTextColor(getResources().getColor(textColorId));
        pop_lock_destory_textview.setTextColor(getResources().getColor(textColorId));
    }

    // 根据传过来的secret level进行界面显示 (0 protected, 1 copy, 2 destroy, 3 normal)
    public final void setVisibleLevel(int colorId) {
        // Stores the level first so later reads of lockLevel, including the one inside
        // setVisibleTimeChooseArea, see the new value.
        lockLevel = colorId;
        green_lock_choosed_imageview.setVisibility(View.GONE);
        blue_lock_choosed_imageview.setVisibility(View.GONE);
        yellow_lock_choosed_imageview.setVisibility(View.GONE);
        red_lock_choosed_imageview.setVisibility(View.GONE);
        // Hides every indicator and greys every label before the switch marks one. A value outside
        // 0 to 3, such as -1, leaves nothing marked.
        setVisibleTexColor(colorId);

        switch (colorId) {
            case 0:
                blue_lock_choosed_imageview.setVisibility(View.VISIBLE);
                pop_lock_protect_msg_textview.setTextColor(getResources().getColor(R.color.color_3bb0ff));
                break;
            case 1:
                yellow_lock_choosed_imageview.setVisibility(View.VISIBLE);
                pop_lock_copy_textview.setTextColor(getResources().getColor(R.color.color_ffba00));
                // Selecting level 1 reveals the time panel and highlights the current time. If
                // lockTimeChoose is -1, setVisibleTimeChooseColor falls to its default, marks 5
                // minutes and stores 5.
                setVisibleTimeChooseArea(lockTimeChoose);
                break;
            case 2:
                red_lock_choosed_imageview.setVisibility(View.VISIBLE);
                pop_lock_destory_textview.setTextColor(getResources().getColor(R.color.color_ff3b30));
                break;
            case 3:
                green_lock_choosed_imageview.setVisibility(View.VISIBLE);
                pop_lock_msg_textview.setTextColor(getResources().getColor(R.color.color_5dc68f));
                break;
            default:
                break;
        }
    }

    // 根据传过来的secret time进行界面显示
    public final void setVisibleTimeChooseColor(int lockTimeChoose) {
        // Greys all nine time labels so that exactly one ends up highlighted after the switch.
        pop_lock_time_5mins.setTextColor(getResources().getColor(R.color.color_333333));
        pop_lock_time_15mins.setTextColor(getResources().getColor(R.color.color_333333));
        pop_lock_time_1hours.setTextColor(getResources().getColor(R.color.color_333333));
        pop_lock_time_12hours.setTextColor(getResources().getColor(R.color.color_333333));
        pop_lock_time_1days.setTextColor(getResources().getColor(R.color.color_333333));
        pop_lock_time_7days.setTextColor(getResources().getColor(R.color.color_333333));
        pop_lock_time_30days.setTextColor(getResources().getColor(R.color.color_333333));
        pop_lock_time_30mins.setTextColor(getResources().getColor(R.color.color_333333));
        pop_lock_time_3hours.setTextColor(getResources().getColor(R.color.color_333333));
        // The cases are minutes: 60 is one hour, 1440 is 24 * 60 for a day, 10080 is seven days,
        // and 43200 is thirty days, matching the values onClick passes.
        switch (lockTimeChoose) {
            case 5:
                pop_lock_time_5mins.setTextColor(getResources().getColor(R.color.color_ffba00));
                break;
            case 15:
                pop_lock_time_15mins.setTextColor(getResources().getColor(R.color.color_ffba00));
                break;
            case 30:
                pop_lock_time_30mins.setTextColor(getResources().getColor(R.color.color_ffba00));
                break;
            case 60:
                pop_lock_time_1hours.setTextColor(getResources().getColor(R.color.color_ffba00));
                break;
            case 180:
                pop_lock_time_3hours.setTextColor(getResources().getColor(R.color.color_ffba00));
                break;
            case 720:
                pop_lock_time_12hours.setTextColor(getResources().getColor(R.color.color_ffba00));
                break;
            case 1440:
                pop_lock_time_1days.setTextColor(getResources().getColor(R.color.color_ffba00));
                break;
            case 10080:
                pop_lock_time_7days.setTextColor(getResources().getColor(R.color.color_ffba00));
                break;
            case 43200:
                pop_lock_time_30days.setTextColor(getResources().getColor(R.color.color_ffba00));
                break;
            default:
                // Any unlisted value, for example -1 from a missing extra, is replaced with 5. The
                // 5-minute label is highlighted, and 5 is what gets stored below.
                lockTimeChoose = 5;
                pop_lock_time_5mins.setTextColor(getResources().getColor(R.color.color_ffba00));
                break;
        }
        // Writing the field last lets onClick call backSetScreen right after this method and
        // return the normalized value.
        this.lockTimeChoose = lockTimeChoose;
    }

    // 从内容面获取secret time然后进行文字拼接
    public final void setVisibleCopyMessage(int lockTimeChoose) {
        // Builds the level-1 description from the pop_lock_copy format and the duration string for
        // the current time. This runs only from initData, so it reflects the intent's starting
        // time.
        switch (lockTimeChoose) {
            case 5:
                pop_lock_copy_textview.setText(this.getString(R.string.pop_lock_copy, this.getString(R.string.array_chat_lock_time_0)));
                break;
            case 15:
                pop_lock_copy_textview.setText(this.getString(R.string.pop_lock_copy, this.getString(R.string.array_chat_lock_time_1)));
                break;
            case 30:
                pop_lock_copy_textview.setText(this.getString(R.string.pop_lock_copy, this.getString(R.string.array_chat_lock_time_7)));
                break;
            case 60:
                pop_lock_copy_textview.setText(this.getString(R.string.pop_lock_copy, this.getString(R.string.array_chat_lock_time_2)));
                break;
            case 180:
                pop_lock_copy_textview.setText(this.getString(R.string.pop_lock_copy, this.getString(R.string.array_chat_lock_time_8)));
                break;
            case 720:
                pop_lock_copy_textview.setText(this.getString(R.string.pop_lock_copy, this.getString(R.string.array_chat_lock_time_3)));
                break;
            case 1440:
                pop_lock_copy_textview.setText(this.getString(R.string.pop_lock_copy, this.getString(R.string.array_chat_lock_time_4)));
                break;
            case 10080:
                pop_lock_copy_textview.setText(this.getString(R.string.pop_lock_copy, this.getString(R.string.array_chat_lock_time_5)));
                break;
            case 43200:
                pop_lock_copy_textview.setText(this.getString(R.string.pop_lock_copy, this.getString(R.string.array_chat_lock_time_6)));
                break;
            // An unknown or missing time, such as -1, uses the same duration string as the
            // 5-minute case, which is consistent with setVisibleTimeChooseColor treating such
            // values as 5.
            default:
                pop_lock_copy_textview.setText(this.getString(R.string.pop_lock_copy, this.getString(R.string.array_chat_lock_time_0)));
                break;
        }
    }

    // 仅在copy等级时显示secret time区域并刷新选中的时间
    public final void setVisibleTimeChooseArea(int lockTimeChoose) {
        // Depends on the lockLevel field, not on the argument, so the level must already be set
        // before this is called.
        if (1 == lockLevel) {
            chat_choose_lock_2_relativelayout.setVisibility(View.VISIBLE);
            setVisibleTimeChooseColor(lockTimeChoose);
        } else {
            chat_choose_lock_2_relativelayout.setVisibility(View.GONE);
        }
    }

    /**
     * Info icon that opens the secret-level explanation screen. It is assigned in findViews.
     */
    public ImageView pop_lock_info_imageview;

    /**
     * Level taps for 0, 2 and 3 close the screen at once. Level 1 only reveals the time panel, and
     * a later time tap closes it. The info and tip icons open help without closing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pop_lock_info_imageview: // 显示加密等级信息界面
                startActivity(new Intent(ChatChooseLockActivity.this, ChatLockIllustrateActivity.class));
                DtAnalytics.trackEvent("message", "chat_secret_level_guide");
                break;
            // The protected-level row returns level 0 with whatever lockTimeChoose currently
            // holds, which may still be -1 if the time panel was never shown.
            case R.id.pop_lock_protect_msg_relativelayout:
                setVisibleLevel(0);
                backSetScreen();
                DtAnalytics.trackEvent("message", "chat_secret_level_protected");
                break;
            case R.id.pop_lock_copy_relativelayout:
                // No backSetScreen here: the screen stays open so the user can pick an expiry from
                // the time panel that setVisibleLevel(1) has just shown.
                setVisibleLevel(1);
                DtAnalytics.trackEvent("message", "chat_secret_level_deleted_time");
                break;
            case R.id.pop_lock_destory_relativelayout:
                setVisibleLevel(2);
                backSetScreen();
                DtAnalytics.trackEvent("message", "chat_secret_level_deleted");
                break;
            case R.id.pop_lock_msg_relativelayout:
                setVisibleLevel(3);
                backSetScreen();
                DtAnalytics.trackEvent("message", "chat_secret_level_normal");
                break;
            case R.id.pop_lock_time_5mins:
                // setVisibleTimeChooseColor must run before backSetScreen, because it is what
                // writes the tapped value into lockTimeChoose for the result.
                setVisibleTimeChooseColor(5);
                backSetScreen();
                break;
            case R.id.pop_lock_time_15mins:
                setVisibleTimeChooseColor(15);
                backSetScreen();
                break;
            case R.id.pop_lock_time_30mins:
                setVisibleTimeChooseColor(30);
                backSetScreen();
                break;
            case R.id.pop_lock_time_1hours:
                setVisibleTimeChooseColor(60);
                backSetScreen();
                break;
            case R.id.pop_lock_time_3hours:
                setVisibleTimeChooseColor(180);
                backSetScreen();
                break;
            case R.id.pop_lock_time_12hours:
                setVisibleTimeChooseColor(720);
                backSetScreen();
                break;
            case R.id.pop_lock_time_1days:
                // 24 * 60 = 1440 minutes, the value the 1440 cases in the two switch methods
                // expect.
                setVisibleTimeChooseColor(24 * 60);
                backSetScreen();
                break;
            case R.id.pop_lock_time_7days:
                setVisibleTimeChooseColor(24 * 60 * 7);
                backSetScreen();
                break;
            case R.id.pop_lock_time_30days:
                setVisibleTimeChooseColor(24 * 60 * 30);
                backSetScreen();
                break;
            // Tapping the background area returns the current level and time unchanged and closes
            // the picker.
            case R.id.chat_talk_relativelayout:
                backSetScreen();
                break;
            case R.id.message_setting_sycdelete_tip_imageview:
                // Shows the sync-delete explanation in a one-button dialog. The OK button gets a
                // null listener, and the picker stays open.
                MessageDialog messageDialog = new MessageDialog(ChatChooseLockActivity.this);
                messageDialog.setTitle(R.string.message_setting_syndelete);
                messageDialog.setMessageText(getString(R.string.message_setting_syndelete_tip));
                messageDialog.setSingleButton(R.string.ok, null);
                messageDialog.show();
                DtAnalytics.trackEvent("message", "chat_local_deleted_msg_guide");
                break;
            default:
                break;
        }
    }

    /**
     * Returns the current lockLevel and lockTimeChoose under the same extra keys initData reads.
     * The caller therefore gets back -1 for any value that was never set or chosen.
     */
    public final void backSetScreen() {
        Intent intent = new Intent(ChatChooseLockActivity.this, ChatListViewActivity.class);
        intent.putExtra("lockLevel", lockLevel);
        intent.putExtra("lockTimeChoose", lockTimeChoose);
        // RESULT_OK is sent for every path through here, including the background tap that changes
        // nothing.
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Area outside the option panels. A tap on it closes the picker through backSetScreen.
     */
    public RelativeLayout chat_talk_relativelayout;

    /**
     * Also records chatGroupId, which onCheckedChangeListener needs in order to persist later
     * toggles.
     */
    public final void getSynDeleteDataFromIntent(Intent intent) { // 得到同删的值
        // -1 when the intent has no "synDelete" extra. setVisibleSynDelete then shows the box
        // unchecked, the same as 0.
        globalSynDelete = intent.getIntExtra("synDelete", -1);
        chatGroupId = intent.getIntExtra("chatGroupId", -1);
        setVisibleSynDelete(globalSynDelete);
    }

    /**
     * Only the value 1 checks the box. 0, -1 and any other value uncheck it.
     */
    public final void setVisibleSynDelete(int synDelete) { // 设置同删的值
        if (1 == synDelete) {
            message_setting_sycdelete_checkbox.setChecked(true);
        } else {
            message_setting_sycdelete_checkbox.setChecked(false);
        }
    }
}
