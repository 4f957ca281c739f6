/*
 * Lists the message sounds from msg_rington_array, plays a preview when one is tapped and saves
 * the choice at once. Intent extras choose what is being edited: enterType 2 is a friend ("Kid"),
 * 4 is a circle ("cid") and 7 is a setting keyed by "phone_number". Any other enterType starts at
 * position 1 and saves nothing. Each tap records the position, plays it, writes it to the chosen
 * target and re-marks the list. The shared SoundManager player is stopped when the activity is
 * destroyed.
 */
package ws.cysano.im.ui.notification_set;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import app.telvivex.db.CircleDao;
import app.telvivex.db.FriendTable;
import app.ui.adapter.NotificationRingtoneAdapter;
import app.chat.util.MessageAlertHelper;
import app.chat.secretary.SecretaryAlarms;
import app.call.media.SoundManager;
import app.session.UserSession;
import app.friends.GroupInfo;
import app.config2.AppContextHolder;
import app.config.NotificationHelper;

import java.io.IOException;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;

public class MsgNotificationsRingtonActivity extends BaseActivity implements View.OnClickListener{
    public StretchListView ringtoneListView;
    public TextView titleTextView;
    public SoundManager ringtonePlayer;
    public NotificationHelper settingsHelper;
    public NotificationRingtoneAdapter ringtoneAdapter;
    public Friend friend;
    public GroupInfo circleNotifySettings;
    /**
     * Read from "Kid"; stays 0 when the extra is absent.
     */
    public long friendId =0;
    /**
     * Read from "cid"; stays 0 when the extra is absent.
     */
    public long circleId =0;
    public int enterType;
    public String phoneNumber;
    /**
     * Static, so the value is shared by all instances and keeps the last choice after this screen
     * closes.
     */
    public static int selectedRingtone;

    /**
     * Requires the intent to carry an extras bundle, because getExtras() is dereferenced directly.
     */
    public final void setupRingtones() {
        Bundle extras = getIntent().getExtras();
        friendId = extras.getLong("Kid");
        circleId = extras.getLong("cid");
        enterType = getIntent().getIntExtra("enterType", 0);
        phoneNumber = getIntent().getStringExtra("phone_number");

        settingsHelper = new NotificationHelper(this);
        AppContextHolder.appContext = this;
        ringtonePlayer = SoundManager.getInstance();

        // Raise the music stream to at least a quarter of its maximum volume.
        int maxVolume = SoundManager.audioManager.getStreamMaxVolume(3);
        float currentVolume = SoundManager.audioManager.getStreamVolume(3);
        float maxVolumeValue = maxVolume;
        // The volume is divided as a float so small values don't truncate to 0. Example: with a
        // maximum of 15 and current 2, 2/15 ≈ 0.13 < 0.25, so the volume is set to ceil(3.75) = 4;
        // with current 4, 4/15 ≈ 0.27 and nothing changes.
        if (currentVolume / maxVolumeValue < 0.25F) {
            SoundManager.audioManager.setStreamVolume(3, (int) Math.ceil(maxVolumeValue * 0.25F), 0);
        }

        // 0 means no sound, 1 the default ringtone.
        int defaultValue = 1;
        if (enterType == 2) {
            // The loaded Friend is kept in a field because saveRingtoneChoice updates and stores
            // this same object.
            friend = FriendTable.getFriendByKid(friendId, this);
            defaultValue = friend.msgRingOn;
        } else if (enterType == 4) {
            circleNotifySettings = CircleDao.getCircle(circleId, this);
            defaultValue = circleNotifySettings.groupMsgTone;
        } else if (enterType == 7) {
            // The stored setting is text and is parsed as an int; a non-numeric value throws
            // NumberFormatException here.
            defaultValue = Integer.parseInt(settingsHelper.findSettingValue(phoneNumber, "cm:private_sms_voice"));
        }

        selectedRingtone = defaultValue;
        // The starting choice is passed to the adapter so the list opens with it marked.
        ringtoneAdapter = new NotificationRingtoneAdapter(this, getResources().getStringArray(R.array.msg_rington_array), selectedRingtone);
        ringtoneListView.setAdapter(ringtoneAdapter);

        ringtoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The order is: record the position, preview it, save it, then refresh the list so
                // the new choice is shown marked.
                selectedRingtone = position;
                playRingtone(position);
                saveRingtoneChoice();
                ringtoneAdapter.setSelectedIndex(selectedRingtone);
                ringtoneAdapter.notifyDataSetChanged();
            }

        });
    }

    public final void findViews(){
        ringtoneListView = (StretchListView)findViewById(R.id.notification_rington_listview);
        titleTextView = (TextView)findViewById(R.id.common_title_tv);
        titleTextView.setText(getResources().getString(R.string.notification_msg_sound));
    }

    /**
     * Maps a list position to a sound. Each case stops current playback first so previews don't
     * overlap. Position 0 only stops playback. Position 1 plays the default ringtone through
     * MessageAlertHelper, and any exception there is printed and ignored. Positions 2 to 29 each
     * play one raw resource once. Other values do nothing.
     */
    public final void playRingtone(int which){
        switch (which) {
            case 0:
                ringtonePlayer.stopPlayback();
                break;

            case 1:
                MessageAlertHelper messageAlertHelper = new MessageAlertHelper();
                ringtonePlayer.stopPlayback();

                try {
                    messageAlertHelper.playDefaultRingtone(this);
                } catch(Exception e){
                    e.printStackTrace();
                }
                break;

            case 2:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playOnce(this, R.raw.msg_ice);
                break;

            case 3:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playOnce(this, R.raw.msg_glass);
                break;

            case 4:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playOnce(this, R.raw.msg_flash);
                break;

            case 5:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playOnce(this, R.raw.msg_insect);
                break;

            case 6:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playOnce(this, R.raw.msg_machine);
                break;

            case 7:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playOnce(this, R.raw.msg_aurora);
                break;

            case 8:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playOnce(this, R.raw.msg_rapid);
                break;

            case 9:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playOnce(this, R.raw.msg_coin);
                break;

            case 10:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playOnce(this, R.raw.msg_tension);
                break;

            case 11:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playOnce(this, R.raw.msg_snare);
                break;

            case 12:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playOnce(this, R.raw.msg_begin);
                break;

            case 13:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playOnce(this, R.raw.msg_clever);
                break;

            case 14:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playOnce(this, R.raw.msg_vibration);
                break;

            case 15:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playOnce(this, R.raw.msg_magic);
                break;

            case 16:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playOnce(this, R.raw.msg_birdsing);
                break;

            case 17:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playOnce(this, R.raw.msg_bubble);
                break;

            case 18:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playOnce(this, R.raw.msg_warning);
                break;

            case 19:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playOnce(this, R.raw.msg_pluck);
                break;

            case 20:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playOnce(this, R.raw.msg_whistle);
                break;

            case 21:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playOnce(this, R.raw.msg_knock);
                break;

            case 22:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playOnce(this, R.raw.msg_harp);
                break;

            case 23:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playOnce(this, R.raw.msg_drop);
                break;

            case 24:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playOnce(this, R.raw.msg_drop2);
                break;

            case 25:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playOnce(this, R.raw.msg_witchcraft);
                break;

            case 26:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playOnce(this, R.raw.msg_witchcraft2);
                break;

            case 27:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playOnce(this, R.raw.msg_pleasure);
                break;

            case 28:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playOnce(this, R.raw.msg_correct);
                break;

            case 29:
                ringtonePlayer.stopPlayback();
                ringtonePlayer.playOnce(this, R.raw.msg_snooker);
                break;

            default:
                break;
        }
    }

    /**
     * For a friend, writes the tone to the loaded Friend, to the session's in-memory friend entry
     * and to FriendTable, then calls SecretaryAlarms.setFriendNotify. For a circle, writes to the
     * loaded GroupInfo, the session group list and CircleDao. For enterType 7, stores the value as
     * text under the phone number. Any other enterType leaves everything unchanged.
     */
    public void saveRingtoneChoice() {
        if (enterType == 2) {
            friend.msgRingOn = selectedRingtone;
            UserSession.getInstance().getOwnFriends().findByKid(friendId).msgRingOn = selectedRingtone;
            FriendTable.updateMessageSettings(String.valueOf(friendId), friend, this);
            SecretaryAlarms.setFriendNotify(this);
        } else if (enterType == 4) {
            circleNotifySettings.groupMsgTone = selectedRingtone;
            UserSession.getInstance().getGroupList().getGroupInfo(circleId).groupMsgTone = selectedRingtone;
            CircleDao.updateCircleFlags(String.valueOf(circleId), this, circleNotifySettings);
        } else if (enterType == 7) {
            settingsHelper.saveSetting(phoneNumber, "cm:private_sms_voice", String.valueOf(selectedRingtone));
        }
    }

    @Override
    public void finish() {
        // Writes enterType to standard output before closing.
        System.out.println("enterType:----->"+enterType);
        super.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//设置无标题
        setContentView(R.layout.notification_rington_set);
        findViews();
        setupRingtones();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any preview still playing so it does not continue after the screen is gone.
        ringtonePlayer.stopPlayback();
    }

}
