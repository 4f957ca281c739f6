/*
 * Edits four slideshow options: display duration, transition effect, repeat and shuffle.
 * loadSettings reads the current SlideSettings from UserSession, builds the label arrays and a
 * key-to-label map, and updateViews renders them. Duration and transition are chosen in
 * single-choice dialogs that save at once; the two checkboxes exclude each other and are saved on
 * back or title-bar back. saveSettings writes to both the session and PreferenceStore.
 */
package ws.cysano.im.ui.others;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.telvivex.db.PreferenceStore;
import app.session.UserSession;
import app.config.SlideSettings;
import app.util.AppStateUtil;

import java.util.HashMap;
import java.util.Map;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;

public class SlideShowSettingsActivity extends BaseActivity implements
        android.view.View.OnClickListener {
    /**
     * Set only by checkbox taps; onBackPressed saves only when it is true, since the dialogs save
     * on their own.
     */
    private boolean changed = false;//状态是否已经改变
    private SlideSettings slideShowSettings;
    private CMCheckBox shuffleCheckBox, repeatCheckBox;
    private TextView transitionText, durationText;
    private UserSession userManager = null;
    /**
     * Seconds per slide, index-aligned with durationLabels.
     */
    private int[] durations = null;//各时间周期数组
    private String[] durationLabels = null, transitionLabels = null, transitionKeys = null;//各时间周期值，切换效果名的中英文值及实际值
    private String timeUnit, language;
    private RelativeLayout durationLayout, transitionLayout;
    /**
     * Key to display label, used only when the language is "zh".
     */
    private Map<String, String> transitionNames;

    /**
     * 绑定控件
     */
    private void bindViews() {
        durationText = (TextView) findViewById(R.id.slideshow_settings_duration_3seconds_textview);
        durationLayout = (RelativeLayout) findViewById(R.id.slideshow_settings_duration_relativelayout);
        durationLayout.setOnClickListener(this);

        transitionText = (TextView) findViewById(R.id.slideshow_settings_transition_blur_textview);
        transitionLayout = (RelativeLayout) findViewById(R.id.slideshow_settings_transition_relativelayout);
        transitionLayout.setOnClickListener(this);

        repeatCheckBox = (CMCheckBox) findViewById(R.id.slideshow_settings_repeat_checkbox);
        repeatCheckBox.setOnClickListener(this);

        shuffleCheckBox = (CMCheckBox) findViewById(R.id.slideshow_settings_shuffle_checkbox);
        shuffleCheckBox.setOnClickListener(this);
    }

    /**
     * 加载设置
     */
    private void loadSettings() {

        userManager = UserSession.getOrCreate(this);
        slideShowSettings = userManager.getSlideshowSettings();
        language = AppStateUtil.getLanguage2();
        timeUnit = getResources().getString(R.string.slideshowsettings_interval_time_unit);//获取单位：秒钟s
        transitionKeys = SlideSettings.getSlideTransitionKeys(this);
        transitionLabels = SlideSettings.getSlideTransitionValues(this);
        // The dialog stores durations[which], so durationLabels must list the same five values in
        // this order; e.g. picking the fourth entry (which = 3) stores 10.
        durations = new int[]{2, 3, 5, 10, 20};
        durationLabels = SlideSettings.getSlideDurations(this);

        transitionNames = new HashMap<>();
        // Indexes transitionLabels with the same i as transitionKeys, so the label array must be
        // at least as long and in the same order.
        for (int i = 0; i < transitionKeys.length; i++) {
            transitionNames.put(transitionKeys[i], transitionLabels[i]);
        }

        updateViews();
    }

    /**
     * 保存设置
     */
    private void saveSettings() {

        // The repeat box goes into transitionEnabled and the shuffle box into durationEnabled; the
        // preference writes and updateViews use the same pairing.
        slideShowSettings.transitionEnabled = repeatCheckBox.isChecked();
        slideShowSettings.durationEnabled = shuffleCheckBox.isChecked();
        userManager.setSlideshowSettings(slideShowSettings);

        // Each value is stored as text by concatenation, e.g. a duration of 5 becomes "5" and a
        // flag "true" or "false".
        PreferenceStore.putString2("slideshowsettings_duration", slideShowSettings.slideDuration + "", this);
        PreferenceStore.putString2("slideshowsettings_transition", slideShowSettings.slideTransition + "", this);
        PreferenceStore.putString2("slideshowsettings_repeat", slideShowSettings.transitionEnabled + "", this);
        PreferenceStore.putString2("slideshowsettings_shuffle", slideShowSettings.durationEnabled + "", this);
    }

    /**
     * 更新设置界面-设置文本数据
     */
    private void updateViews() {
        // A space is added only for one-digit durations: 5 gives "5 " plus the unit, 20 gives "20"
        // plus the unit.
        String durationLabel = slideShowSettings.slideDuration + (slideShowSettings.slideDuration < 10 ? " " : "") + timeUnit;
        durationText.setText(durationLabel);

        String transitionLabel = "";
        // Only "zh" shows the translated label; other languages show the stored key itself.
        if (language.equals("zh")) {
            transitionLabel = transitionNames.get(slideShowSettings.slideTransition);
        } else {
            transitionLabel = slideShowSettings.slideTransition;
        }
        transitionText.setText(transitionLabel);

        repeatCheckBox.setChecked(slideShowSettings.transitionEnabled);
        shuffleCheckBox.setChecked(slideShowSettings.durationEnabled);

    }

    @Override
    public void onBackPressed() {
        // Unchanged checkboxes leave with the default back handling; otherwise saves, then
        // finishes.
        if (!changed) {
            super.onBackPressed();
        } else {
            saveSettings();
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.slideshow_settings);
        setCommonTitle(getString(R.string.slideshow_settings_top_title));//set top title -"SlideShow Settings"
        bindViews();
        loadSettings();

    }

    /**
     * dialog
     */
    @Override
    public Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;
        View textView = null;
        int current = 0;

        switch (id) {
            case 2:
                LayoutInflater factorys = (LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                textView = factorys.inflate(R.layout.sexlist, null); //调用框架


                // Preselects the entry matching the stored duration; if none matches, current
                // stays 0 and the first entry is checked.
                for (int i = 0; i < durations.length; i++) {//时间
                    if (slideShowSettings.slideDuration == durations[i]) {
                        current = i;
                        break;
                    }
                }

                dialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.slideshow_settings_duration_tip)).setSingleChoiceItems(durationLabels,
                        current, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                slideShowSettings.slideDuration = durations[which];
                                saveSettings();
                                updateViews();
                                // removeDialog drops the managed dialog so the next showDialog(2)
                                // runs onCreateDialog again and preselects the new value.
                                removeDialog(2);
                            }
                        }).setNegativeButton(R.string.cancel, null).show();

                dialog.setView(textView, 0, 0, 0, 0);
                break;
            case 3:
                LayoutInflater factory = (LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                textView = factory.inflate(R.layout.sexlist, null); //调用框架

                // Same lookup for transitions, comparing the stored key by string equality.
                for (int i = 0; i < transitionKeys.length; i++) {//切换效果
                    if (slideShowSettings.slideTransition.equals(transitionKeys[i])) {
                        current = i;
                        break;
                    }
                }
                dialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.slideshow_settings_transition_tip)).setSingleChoiceItems(transitionLabels,
                        current, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                slideShowSettings.slideTransition = transitionKeys[which];
                                saveSettings();
                                updateViews();
                                removeDialog(3);
                            }
                        }).setNegativeButton(R.string.cancel,
                        null).show();
                dialog.setView(textView, 0, 0, 0, 0);
                break;
        }
        // Ids other than 2 and 3 return null.
        return dialog;
    }

    /**
     * 绑定控件点击事件
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.common_title_back_rl:
                // The title-bar back always saves, unlike the system back, which saves only after
                // a checkbox change.
                saveSettings();
                finish();
                break;
            case R.id.slideshow_settings_duration_relativelayout://时间周期
                showDialog(2);//Dialog showDialog(int dialogID)；id是区分dialog的唯一标识
                break;
            case R.id.slideshow_settings_transition_relativelayout://切换效果
                showDialog(3);
                break;
            case R.id.slideshow_settings_repeat_checkbox://重复播放
                // The tapped box is toggled here and the other unchecked, so repeat and shuffle
                // are never both on after a tap.
                repeatCheckBox.toggle();
                shuffleCheckBox.setChecked(false);
                changed = true;
                break;
            case R.id.slideshow_settings_shuffle_checkbox://随机播放
                shuffleCheckBox.toggle();
                repeatCheckBox.setChecked(false);
                changed = true;
                break;
            default:
                break;
        }
    }
}
