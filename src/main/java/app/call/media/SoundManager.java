/*
 * Drives call audio through a lazily built singleton that holds the system AudioManager and one
 * MediaPlayer, which every play method reuses. The ringtone and in-call tone methods first
 * snapshot mode, speakerphone and music volume with saveAudioState, then switch routing through
 * setAudioMode, and restoreAudioState later puts the snapshot back. Playback is prepared
 * synchronously but started from the prepared callback. playRequested, read and written under the
 * instance lock, lets stopPlayback cancel a start that has not happened yet. Vibration begins in
 * the ringtone methods and is cancelled by stopPlayback and stopTone.
 */
package app.call.media;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import app.config.NotificationHelper;
import app.config.PushRule;
import app.premium.util.PremiumFeatures;
import app.session.FileLog;
import app.session.UserSession;
import app.util.VibratorUtils;

import java.io.IOException;

import ws.cysano.burnerline.R;

public class SoundManager {
    /**
     * Not guarded by a lock, unlike CallPlusManager, so first use should come from one thread.
     */
    public static SoundManager instance;
    public static AudioManager audioManager;
    /**
     * -99999 marks that no state is saved; restoreAudioState acts only when this differs and then
     * sets it back.
     */
    public int savedMode = -99999;
    public boolean savedSpeakerphone = false;
    public int savedVolume;
    /**
     * Last mode passed to setAudioMode; playInCallTone applies it again, so the in-call tone
     * follows whatever route was chosen most recently.
     */
    public int audioMode = 2;
    public MediaPlayer mediaPlayer;
    /**
     * Cleared by stopPlayback and checked in the prepared callback, so a stop that lands between
     * prepare and start keeps the tone silent.
     */
    public boolean playRequested;
    public static int quietVolume;
    public static int loudVolume;

    /**
     * The AudioManager and both volume levels are set only on first creation, from the UserSession
     * app context, which must exist by then. With a music stream maximum of 15, loudVolume is
     * ceil(11.25) = 12 and quietVolume is ceil(6.0) = 6.
     */
    public static SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
            audioManager = (AudioManager) UserSession.getInstance().getAppContext().getSystemService(Context.AUDIO_SERVICE);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            loudVolume = (int) Math.ceil(0.75f * maxVolume);  // 75%
            quietVolume = (int) Math.ceil(0.4f * maxVolume); // 40%
        }
        return instance;
    }

    public void saveAudioState() {
        this.savedMode = audioManager.getMode();
        this.savedSpeakerphone = audioManager.isSpeakerphoneOn();
        this.savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Only cancels vibration; a tone started by the play methods keeps playing until stopPlayback.
     */
    public void stopTone() {
        VibratorUtils.cancelVibration();
    }

    /**
     * Returns false when the device has no adapter or Bluetooth is off, so setAudioRoute then
     * falls back to speaker or earpiece.
     */
    public static boolean isBluetoothHeadsetConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled()
                && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
    }

    public boolean isHeadsetPlugged() {
        // From API 23 the device list is scanned for wired headphones or a wired headset; older
        // releases use the older wired-headset flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
            for (AudioDeviceInfo device : devices) {
                if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    Log.i("cSoundManager", "check headset on");
                    return true;
                }
            }
            Log.i("cSoundManager", "check headset off");
            return false;
        } else {
            return audioManager.isWiredHeadsetOn();
        }
    }

    /**
     * Plays the ringtone chosen for one contact, keyed by its id as a string with notification
     * type 3. Nothing happens unless needNotification allows it. A missing rule, a null ringtone
     * or "default" plays the marimba tone, and so does any named tone without a premium purchase.
     * With premium, names match case-insensitively; "off" or an unknown name plays nothing, and
     * vibration still follows the rule.
     */
    public void playContactRingtone(Context context, long contactId) {
        NotificationHelper notificationHelper = new NotificationHelper();
        if (notificationHelper.needNotification(String.valueOf(contactId), 3)) {
            // Taken before setAudioMode changes routing so that restoreAudioState can undo it.
            this.saveAudioState();
            PushRule pushRule = notificationHelper.getNotificationSettings(String.valueOf(contactId), 3);

            if (pushRule != null && pushRule.ringtone != null && !pushRule.ringtone.equalsIgnoreCase("default")) {
                if (PremiumFeatures.isPremiumPurchased()) {
                    if (pushRule.ringtone.equalsIgnoreCase("ring")) {
                        setAudioMode(AudioManager.MODE_NORMAL);
                        playLooped(context, R.raw.call_ring);
                    } else if (pushRule.ringtone.equalsIgnoreCase("chords")) {
                        setAudioMode(AudioManager.MODE_NORMAL);
                        playLooped(context, R.raw.call_chords);
                    } else if (pushRule.ringtone.equalsIgnoreCase("brisk")) {
                        setAudioMode(AudioManager.MODE_NORMAL);
                        playLooped(context, R.raw.call_brisk);
                    } else if (pushRule.ringtone.equalsIgnoreCase("rhythm")) {
                        setAudioMode(AudioManager.MODE_NORMAL);
                        playLooped(context, R.raw.call_rhythm);
                    } else if (pushRule.ringtone.equalsIgnoreCase("relax")) {
                        setAudioMode(AudioManager.MODE_NORMAL);
                        playLooped(context, R.raw.call_relax);
                    } else if (pushRule.ringtone.equalsIgnoreCase("taiko")) {
                        setAudioMode(AudioManager.MODE_NORMAL);
                        playLooped(context, R.raw.call_taiko);
                    } else if (pushRule.ringtone.equalsIgnoreCase("beach")) {
                        setAudioMode(AudioManager.MODE_NORMAL);
                        playLooped(context, R.raw.call_beach);
                    } else if (pushRule.ringtone.equalsIgnoreCase("humor")) {
                        setAudioMode(AudioManager.MODE_NORMAL);
                        playLooped(context, R.raw.call_humor);
                    } else if (pushRule.ringtone.equalsIgnoreCase("lady dy")) {
                        setAudioMode(AudioManager.MODE_NORMAL);
                        playLooped(context, R.raw.call_lady_dy);
                    } else if (pushRule.ringtone.equalsIgnoreCase("les premiers")) {
                        setAudioMode(AudioManager.MODE_NORMAL);
                        playLooped(context, R.raw.call_les_premiers_sourires_de_vanessa);
                    } else if (pushRule.ringtone.equalsIgnoreCase("off")) {
                        // Do nothing
                    }
                } else {
                    setAudioMode(AudioManager.MODE_NORMAL);
                    playLooped(context, R.raw.call_iphone_marimba_ringtone);
                }
            } else {
                setAudioMode(AudioManager.MODE_NORMAL);
                playLooped(context, R.raw.call_iphone_marimba_ringtone);
            }

            // A missing rule counts as vibrate on; otherwise the rule's vibrate flag decides,
            // independent of whether a tone plays.
            if (pushRule == null || pushRule.vibrate) {
                VibratorUtils.vibratePattern();
            }
        }
    }

    /**
     * Same as playLooped except the prepared listener starts the tone without looping.
     */
    public void playOnce(Context context, int resId) {
        AssetFileDescriptor afd = null;

        synchronized (this) {
            playRequested = true;
        }

        try {
            // A new player is made only after stopPlayback has released the old one; otherwise
            // reset clears the previous source so setDataSource can be called again.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                // Raw resources sit inside the app package, so the file descriptor needs the
                // resource's start offset and length, not just the descriptor.
                afd = context.getResources().openRawResourceFd(resId);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } else {
                mediaPlayer.reset();
                afd = context.getResources().openRawResourceFd(resId);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            mediaPlayer.setOnPreparedListener(startWhenPrepared(false));
            // Only IllegalStateException and IOException are caught; after either one no tone
            // plays and the caller is not told.
            mediaPlayer.prepare();
        } catch (IllegalStateException e) {
        } catch (IOException e) {
        } finally {
            // Closed whether preparation succeeded or not, so a failed play does not leak the
            // descriptor.
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Saves the current audio state, applies audioMode again, then loops the given tone on that
     * route.
     */
    public void playInCallTone(Context context, int resId) {
        this.saveAudioState();
        setAudioMode(this.audioMode);
        playLooped(context, resId);
    }

    /**
     * Same ringtone choice as playContactRingtone, but keyed by the session's telviVex value with
     * notification type 8. It returns at once when no session status store exists.
     */
    public void playCallRingtone(Context context) {
        if (UserSession.getInstance().statusStore == null) return;

        NotificationHelper notificationHelper = new NotificationHelper();
        if (notificationHelper.needNotification(UserSession.getInstance().statusStore.telviVex, 8)) {
            this.saveAudioState();
            PushRule pushRule = notificationHelper.getNotificationSettings(UserSession.getInstance().statusStore.telviVex, 8);

            if (pushRule != null && pushRule.ringtone != null && !pushRule.ringtone.equalsIgnoreCase("default")) {
                if (PremiumFeatures.isPremiumPurchased()) {
                    if (pushRule.ringtone.equalsIgnoreCase("ring")) {
                        setAudioMode(AudioManager.MODE_NORMAL);
                        playLooped(context, R.raw.call_ring);
                    } else if (pushRule.ringtone.equalsIgnoreCase("chords")) {
                        setAudioMode(AudioManager.MODE_NORMAL);
                        playLooped(context, R.raw.call_chords);
                    } else if (pushRule.ringtone.equalsIgnoreCase("brisk")) {
                        setAudioMode(AudioManager.MODE_NORMAL);
                        playLooped(context, R.raw.call_brisk);
                    } else if (pushRule.ringtone.equalsIgnoreCase("rhythm")) {
                        setAudioMode(AudioManager.MODE_NORMAL);
                        playLooped(context, R.raw.call_rhythm);
                    } else if (pushRule.ringtone.equalsIgnoreCase("relax")) {
                        setAudioMode(AudioManager.MODE_NORMAL);
                        playLooped(context, R.raw.call_relax);
                    } else if (pushRule.ringtone.equalsIgnoreCase("taiko")) {
                        setAudioMode(AudioManager.MODE_NORMAL);
                        playLooped(context, R.raw.call_taiko);
                    } else if (pushRule.ringtone.equalsIgnoreCase("beach")) {
                        setAudioMode(AudioManager.MODE_NORMAL);
                        playLooped(context, R.raw.call_beach);
                    } else if (pushRule.ringtone.equalsIgnoreCase("humor")) {
                        setAudioMode(AudioManager.MODE_NORMAL);
                        playLooped(context, R.raw.call_humor);
                    } else if (pushRule.ringtone.equalsIgnoreCase("lady dy")) {
                        setAudioMode(AudioManager.MODE_NORMAL);
                        playLooped(context, R.raw.call_lady_dy);
                    } else if (pushRule.ringtone.equalsIgnoreCase("les premiers")) {
                        setAudioMode(AudioManager.MODE_NORMAL);
                        playLooped(context, R.raw.call_les_premiers_sourires_de_vanessa);
                    } else if (pushRule.ringtone.equalsIgnoreCase("off")) {
                        // Do nothing
                    }
                } else {
                    setAudioMode(AudioManager.MODE_NORMAL);
                    playLooped(context, R.raw.call_iphone_marimba_ringtone);
                }
            } else {
                setAudioMode(AudioManager.MODE_NORMAL);
                playLooped(context, R.raw.call_iphone_marimba_ringtone);
            }

            if (pushRule == null || pushRule.vibrate) {
                VibratorUtils.vibratePattern();
            }
        }
    }

    /**
     * Repeated calls reuse one player, so a new tone replaces the one before it instead of mixing
     * with it.
     */
    public void playLooped(Context context, int resId) {
        AssetFileDescriptor afd = null;

        synchronized (this) {
            playRequested = true;
        }

        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                afd = context.getResources().openRawResourceFd(resId);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } else {
                mediaPlayer.reset();
                afd = context.getResources().openRawResourceFd(resId);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            // The prepared listener is attached when the player is created and again when it is
            // reused, so this method always plays the tone looped.
            mediaPlayer.setOnPreparedListener(startWhenPrepared(true));
            // Blocks until the source is ready; the listener then runs start, which checks
            // playRequested before it plays.
            mediaPlayer.prepare();
        } catch (IllegalStateException e) {
        } catch (IOException e) {
        } finally {
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Starts the prepared player, looped or once, only if playback is still requested.
     */
    private MediaPlayer.OnPreparedListener startWhenPrepared(final boolean looping) {
        return new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Locks on the outer instance, the same monitor that the play methods and
                // stopPlayback use for playRequested.
                synchronized (SoundManager.this) {
                    if (playRequested) {
                        mediaPlayer.setLooping(looping);
                        mediaPlayer.start();
                    }
                }
            }
        };
    }

    /**
     * The saved volume is written back as well, and the snapshot is dropped, so a second call does
     * nothing until saveAudioState runs again.
     */
    public void restoreAudioState() {
        if (this.savedMode != -99999) {
            audioManager.setMode(this.savedMode);
            audioManager.setSpeakerphoneOn(this.savedSpeakerphone);
            this.savedMode = -99999;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.savedVolume, 0);
        }
    }

    @SuppressWarnings("deprecation")
    public void setAudioMode(int mode) {
        if (audioManager == null) return;

        this.audioMode = mode;
        Log.i("cSoundManager", "mode:" + mode);

        switch (mode) {
            case AudioManager.MODE_IN_CALL:
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                // In-call audio uses communication mode on the earpiece with Bluetooth SCO off.
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(false);

                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                Log.i("cSoundManager", "MODE_IN_CALL currentVolume call:" + currentVolume);
                // Raises the music stream to at least quietVolume but never lowers it, e.g. with
                // quiet 6 a volume of 4 becomes 6 and a volume of 9 stays 9.
                if (currentVolume < quietVolume) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, quietVolume, 0);
                    Log.i("cSoundManager", "MODE_IN_CALL Ceil:" + quietVolume);
                }
                break;

            case AudioManager.MODE_NORMAL:
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                audioManager.setMode(AudioManager.MODE_NORMAL);
                // Ringtones play on the speaker, and volume is forced to loudVolume even when the
                // user's level is higher.
                audioManager.setSpeakerphoneOn(true);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, loudVolume, 0);
                Log.i("cSoundManager", "MODE_NORMAL Ceil:" + loudVolume);
                break;

            case AudioManager.MODE_IN_COMMUNICATION:
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(false);
                break;

            case 9: // route through a Bluetooth SCO headset
                // SCO is turned on before the mode switch, with the speaker off, and the same
                // minimum volume as the earpiece case applies.
                audioManager.setBluetoothScoOn(true);
                audioManager.startBluetoothSco();
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(false);

                int callVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                Log.i("cSoundManager", "MODE_IN_CALL currentVolume call:" + callVolume);
                if (callVolume < quietVolume) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, quietVolume, 0);
                    Log.i("cSoundManager", "MODE_IN_CALL Ceil:" + quietVolume);
                }
                break;
        }
    }

    /**
     * Logs the caller's stack trace before stopping, then cancels vibration and clears
     * playRequested before touching the player.
     */
    public void stopPlayback() {
        FileLog.logStackTrace();
        VibratorUtils.cancelVibration();

        synchronized (this) {
            playRequested = false;
        }

        if (mediaPlayer == null) return;

        // Stop and release each have their own try, so release still runs when stop throws because
        // the player was never started.
        try {
            mediaPlayer.stop();
        } catch (Exception e) {
        }
        try {
            mediaPlayer.release();
            // Set to null only after a successful release, so the next play builds a new player.
            mediaPlayer = null;
        } catch (Exception e) {
        }
    }

    public void setAudioRoute(boolean speakerphone) {
        // A connected Bluetooth headset wins over the speakerphone flag; otherwise true selects
        // the speaker and false the earpiece.
        if (isBluetoothHeadsetConnected()) {
            setAudioMode(9);
        } else if (speakerphone) {
            setAudioMode(AudioManager.MODE_NORMAL);
        } else {
            setAudioMode(AudioManager.MODE_IN_CALL);
        }
    }
}
