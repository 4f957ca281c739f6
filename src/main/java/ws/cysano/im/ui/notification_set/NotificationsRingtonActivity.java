/*
 * Lets the user pick an incoming-call ringtone, either for one friend (enterType 3, kept on
 * Friend.incomeRing) or for a phone number (kept through NotificationHelper under
 * "cm:private_phone_ring"). loadIntentData reads the extras, raises the music volume if it is low,
 * fills ringtoneNames from RINGTONE_LABELS, finds the current choice and installs the list
 * adapter. Each tap plays a looped preview through selectRingtone and saves the choice at once
 * through saveRingtone. A list position, its RINGTONE_LABELS entry and its selectRingtone case
 * must all refer to the same tone; the visible names come from R.array.notification_rington_items.
 * onDestroy stops the preview and clears AppContextHolder.appContext.
 */
package ws.cysano.im.ui.notification_set;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import app.telvivex.db.FriendTable;
import app.session.UserSession;
import app.config.NotificationHelper;
import app.config2.AppContextHolder;
import app.ui.adapter.NotificationRingtoneAdapter;
import app.chat.secretary.SecretaryAlarms;
import app.call.media.SoundManager;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;

public class NotificationsRingtonActivity extends BaseActivity implements OnClickListener {

    public StretchListView ringtoneListView;

    /**
     * Static, so the value is shared by every instance of this screen; it is set in loadIntentData
     * and on each tap, and saveRingtone reads it.
     */
    public static int selectedIndex;

    public String phoneNumber;

    /**
     * Friend key from the "Kid" extra; it is only used when enterType is 3.
     */
    public long kid = 0;

    public Friend friend;

    public NotificationRingtoneAdapter ringtoneAdapter;

    public SoundManager ringtonePlayer;

    /**
     * Filled once in loadIntentData with the labels in order, so index i holds the label that is
     * saved for list position i.
     */
    public List<String> ringtoneNames = new ArrayList<String>();

    /**
     * Twelve labels: index 0 "off" only stops playback, index 1 "default" plays the marimba sound,
     * and indexes 2 to 11 each map to one raw resource in selectRingtone.
     */
    public String RINGTONE_LABELS[] = new String[] { "off", "default", "ring", "chords", "brisk", "rhythm",
            "taiko", "relax", "beach", "humor", "lady dy", "les premiers", };

    public NotificationHelper phoneSettingsManager;

    public int enterType = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题栏
        setContentView(R.layout.notification_rington_set);

        setCommonTitle(getString(R.string.notification_settings_incoming_ringtone));// 设置标题
        initViews();
        loadIntentData();

    }

    public final void loadIntentData() {
        // The starting intent must carry extras, because getExtras returns null when there are
        // none.
        Bundle b = getIntent().getExtras();
        this.kid = b.getLong("Kid");
        Intent intent = getIntent();
        enterType = intent.getIntExtra("enterType", 0);
        phoneNumber = getIntent().getStringExtra("phone_number");

        phoneSettingsManager = new NotificationHelper(this);
        // Publishes this activity as the shared app context for as long as the screen lives;
        // onDestroy sets it back to null.
        AppContextHolder.appContext = this;

        ringtonePlayer = SoundManager.getInstance();
        // Raise the music volume to at least a quarter of its maximum
        int maxRingtoneVolume = SoundManager.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Example: a maximum of 15 and a current volume of 2 give a ratio of about 0.13, which is
        // below 0.25, so the volume is set to ceil(15 × 0.25) = ceil(3.75) = 4. Flag 0 changes the
        // volume without showing any volume UI.
        float ringtoneVolumeRatio = (float) SoundManager.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) maxRingtoneVolume;
        if (ringtoneVolumeRatio < 0.25f) {
            SoundManager.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    (int) Math.ceil(((float) maxRingtoneVolume * 0.25f)), 0);
        }

        // Fill in the default ringtones
        for (int i = 0; i < RINGTONE_LABELS.length; i++) {
            ringtoneNames.add(RINGTONE_LABELS[i]);
        }
        // Grab the current ringtone
        String ringtoneName = null;

        // Friends keep their ringtone on the Friend record, while every other entry type reads a
        // per-number setting.
        if (enterType == 3) {
            friend = FriendTable.getFriendByKid(kid, this);
            ringtoneName = friend.incomeRing;

        } else {
            ringtoneName = phoneSettingsManager.findSettingValue(phoneNumber, "cm:private_phone_ring");
        }
        // Unset or "default" selects the "default" entry
        if ((ringtoneName == null) || ringtoneName.equalsIgnoreCase("default")) {
            selectedIndex = 1;
        } else {
            // Search for the corresponding label
            selectedIndex = ringtoneNames.indexOf(ringtoneName);
        }

        ringtoneAdapter = new NotificationRingtoneAdapter(this, getResources().getStringArray(R.array.notification_rington_items), selectedIndex);

        this.ringtoneListView.setAdapter(ringtoneAdapter);

        ringtoneListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The index is stored before saveRingtone, because saveRingtone looks up the label
                // by selectedIndex. The adapter is refreshed last so the new row shows as
                // selected.
                selectedIndex = position;
                selectRingtone(position);
                saveRingtone();

                ringtoneAdapter.setSelectedIndex(selectedIndex);
                ringtoneAdapter.notifyDataSetChanged();

            }
        });
    }

    public final void initViews() {
        ringtoneListView = findViewById(R.id.notification_rington_listview);
    }

    /**
     * 播放选项
     *
     * @param position
     */
    public final void selectRingtone(int position) {
        // Play the appropriate ringtone

        switch (position) {
            // Position 0 ("off") stops any preview and plays nothing.
            case 0:
                ringtonePlayer.stopPlayback();
                break;
            // Every playing case stops the current loop first, so only one preview loops at a
            // time.
            case 1:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playLooped(this, R.raw.call_iphone_marimba_ringtone);
                break;
            case 2:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playLooped(this, R.raw.call_ring);
                break;
            case 3:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playLooped(this, R.raw.call_chords);
                break;
            case 4:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playLooped(this, R.raw.call_brisk);
                break;
            case 5:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playLooped(this, R.raw.call_rhythm);
                break;
            case 6:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playLooped(this, R.raw.call_taiko);
                break;
            case 7:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playLooped(this, R.raw.call_relax);
                break;
            case 8:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playLooped(this, R.raw.call_beach);
                break;
            case 9:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playLooped(this, R.raw.call_humor);
                break;
            case 10:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playLooped(this, R.raw.call_lady_dy);
                break;
            case 11:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playLooped(this, R.raw.call_les_premiers_sourires_de_vanessa);
                break;

        }
    }

    /**
     * 保存ringtone
     */
    public void saveRingtone() {
        // The label text is what gets stored, not a resource id; for example, tapping position 4
        // saves "brisk".
        String choice = ringtoneNames.get(selectedIndex);

        System.out.println("choice:----->" + choice);
        System.out.println("enterType:----->" + enterType);

        if (enterType == 3) {
            // Both the Friend loaded in this screen and the copy in the session's own-friend list
            // are updated, so in-memory users see the change before the database write.
            friend.incomeRing = choice;
            UserSession.getInstance().getOwnFriends().findByKid(kid).incomeRing = choice;

            // After the database update, SecretaryAlarms.setFriendNotify re-applies the friend
            // notification settings.
            FriendTable.updateMessageSettings(String.valueOf(kid), friend, this);
            SecretaryAlarms.setFriendNotify(this);
        } else {
            phoneSettingsManager.saveSetting(phoneNumber, "cm:private_phone_ring", choice);
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the looped preview so it does not keep playing after the screen is gone.
        ringtonePlayer.stopPlayback();
        AppContextHolder.appContext = null;
    }

    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;

        }

    }
}
