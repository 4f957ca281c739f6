/*
 * Shows the notification settings screen and keeps its checkboxes in step with stored preferences.
 * The manual and timed do-not-disturb boxes are written through NotificationHelper.setWuraoMode
 * and then re-read from PreferenceStore flags. The vibrate and in-app sound boxes are written
 * straight to PreferenceStore. onResume reloads every box and the do-not-disturb time range each
 * time the screen becomes visible, so edits made in DisturbDurationActivity appear on return.
 * Clicks that reach onClick toggle settings, open the duration or personalize screens, or show
 * help dialogs for the two question icons.
 */
package ws.cysano.im.ui.notification_set;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import app.telvivex.db.PreferenceStore;
import app.config.NotificationHelper;
import app.util.PremiumDialogs;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBoxNew;

public class NotificationsActivity extends BaseActivity implements OnClickListener {

    public CMCheckBoxNew timerWuraoCheckbox;
    public CMCheckBoxNew manualWuraoCheckbox;
    public CMCheckBoxNew vibratorCheckbox;
    public CMCheckBoxNew inAppOneToOneCheckbox;
    public CMCheckBoxNew inAppCircleCheckbox;

    public ImageView personQuestionIcon;
    public ImageView manualDisturbQuestionIcon;

    /**
     * Created in initData during onCreate, so it exists before onResume calls refreshDurationText;
     * it both writes the do-not-disturb modes and supplies the start and end times.
     */
    public NotificationHelper durationManager;

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
        // Android requires window features to be requested before setContentView; requesting one
        // after content is added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题栏
        setContentView(R.layout.notifications_main);

        setCommonTitle(getString(R.string.dialog_menu_setting_notification_settings));// 设置标题

        // Views are bound before onResume runs, because onResume calls setChecked on every
        // checkbox field.
        bindViews();
        initData();

    }

    public final void initData() {
        durationManager = new NotificationHelper(this);
        Intent intent = getIntent();
        if (intent != null) {
            boolean fromMore = intent.getBooleanExtra("fromMore", true);
        }
    }

    public final void bindViews() {
        timerWuraoCheckbox = findViewById(R.id.notifications_timer_wurao_checkbox);
        timerWuraoCheckbox.setOnClickListener(this);
        manualWuraoCheckbox = findViewById(R.id.notifications_manual_wurao_checkbox);
        manualWuraoCheckbox.setOnClickListener(this);

        vibratorCheckbox = findViewById(R.id.notifications_vibrator_checkbox);
        vibratorCheckbox.setOnClickListener(this);
        inAppOneToOneCheckbox = findViewById(R.id.notifications_inapp_onetoone_checkbox);
        inAppOneToOneCheckbox.setOnClickListener(this);
        inAppCircleCheckbox = findViewById(R.id.notifications_inapp_circle_checkbox);
        inAppCircleCheckbox.setOnClickListener(this);
        personQuestionIcon = findViewById(R.id.person_notification_question_iv);
        personQuestionIcon.setOnClickListener(this);

        manualDisturbQuestionIcon = findViewById(R.id.manual_not_disturb_question_iv);
        manualDisturbQuestionIcon.setOnClickListener(this);
    }

    /**
     * Reads the two do-not-disturb flags back from storage instead of trusting the toggled view,
     * so each box shows what setWuraoMode actually stored.
     */
    public final void refreshCheckboxes() {

        boolean manualWurao = PreferenceStore.getFlag("notification_settings_manualwurao_notification", this);
        manualWuraoCheckbox.setChecked(manualWurao);

        boolean timerWurao = PreferenceStore.getFlag("notification_settings_timerwurao_notification", this);
        timerWuraoCheckbox.setChecked(timerWurao);
    }

    public final void refreshDurationText() {
        TextView durationTextView = findViewById(R.id.notifications_duration_wurao_textview);
        // Builds text of the form "start - end" from the helper's stored start and end times.
        String text = durationManager.getWuraoStartTime() + " - " + durationManager.getWuraoEndTime();
        durationTextView.setText(text);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;
            case R.id.notifications_manual_wurao_checkbox:// 手动勿扰
                // The box is toggled first so that isChecked on the next line passes the new
                // state, not the old one.
                manualWuraoCheckbox.toggle();
                // Mode 0 is used for the manual switch here and mode 1 for the timed switch below;
                // both are followed by refreshCheckboxes.
                durationManager.setWuraoMode(0, manualWuraoCheckbox.isChecked());
                refreshCheckboxes();
                break;
            case R.id.notifications_duration_wurao_relativelayout:// 勿扰时间
                intent.setClass(this, DisturbDurationActivity.class);
                startActivity(intent);
                break;
            case R.id.notifications_timer_wurao_checkbox:// 打开勿扰时间设置
                timerWuraoCheckbox.toggle();
                durationManager.setWuraoMode(1, timerWuraoCheckbox.isChecked());
                refreshCheckboxes();
                break;
            case R.id.notifications_vibrator_checkbox:
                vibratorCheckbox.toggle();
                // Vibrate and in-app sound settings are saved directly with putBoolean2 and are
                // not re-read after the write.
                PreferenceStore.putBoolean2("notification_settings_vibrate", vibratorCheckbox.isChecked(), this);
                break;
            case R.id.notifications_inapp_onetoone_checkbox:
                inAppOneToOneCheckbox.toggle();
                PreferenceStore.putBoolean2("notification_settings_in_app_onetoone_sound", inAppOneToOneCheckbox.isChecked(), this);

                break;
            case R.id.notifications_inapp_circle_checkbox:
                inAppCircleCheckbox.toggle();
                PreferenceStore.putBoolean2("notification_settings_in_app_group_sound", inAppCircleCheckbox.isChecked(), this);

                break;
            case R.id.notifications_personlize_relativelayout:
                intent.setClass(this, NotifyPersonalizeActivity.class);
                startActivity(intent);
                break;

            case R.id.manual_not_disturb_question_iv:
                PremiumDialogs.showMessageDialog(getString(R.string.notification_wurao_tip), this);
                break;

            // Both question icons share one helper that shows a message dialog built from a string
            // resource.
            case R.id.person_notification_question_iv:

                PremiumDialogs.showMessageDialog(getString(R.string.notification_personalize_to_notice), this);
                break;
        }
    }

    @Override
    public void onResume() {

        // get record
        refreshCheckboxes();
        // All stored values are pushed into the views before super.onResume, so the screen is
        // fully populated when it resumes.
        boolean vibrate = PreferenceStore.getBoolean2("notification_settings_vibrate", this);
        vibratorCheckbox.setChecked(vibrate);

        refreshDurationText();

        // in_app_notification_sound
        boolean sound_one_to_one = PreferenceStore.getBoolean2("notification_settings_in_app_onetoone_sound", this);
        inAppOneToOneCheckbox.setChecked(sound_one_to_one);

        boolean sound_group = PreferenceStore.getFlag("notification_settings_in_app_group_sound", this);
        inAppCircleCheckbox.setChecked(sound_group);

        super.onResume();
    }

}
