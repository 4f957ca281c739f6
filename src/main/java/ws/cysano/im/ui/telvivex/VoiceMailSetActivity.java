/*
 * Runs the voicemail settings screen for one private phone number: switching voicemail on or off,
 * choosing the default or a custom greeting, recording a custom greeting capped at one minute,
 * playing either greeting, and saving. Saving uploads the raw recording, encrypts it on a worker
 * thread, then sends the greeting choice through the phone-settings sender. Server replies arrive
 * as broadcasts to resultReceiver, and background threads reach the views only through uiHandler
 * messages. After each request, a 5-second ProgressDismissTask on timeoutTimer treats a loading
 * dialog that is still showing as a failure and offers a retry.
 */
package ws.cysano.im.ui.telvivex;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.call.intercept.BroadcastSender;
import app.telvivex.db.TelviVexTableOperation;
import app.session.UserSession;
import app.config2.StoragePaths;
import app.crypto2.LocalCrypto;
import app.phone.number.PhoneBeanHandler;
import app.phone.number.TelviVexSetterImpl;
import app.voicemail.audio.AudioRecorder;
import app.voicemail.audio.PcmPlayerThread;
import app.voicemail.audio.VoiceMailHelper;
import app.permission.PermissionManager;
import app.call.media.CallPlusManager;
import app.ui.dialog.MessageDialog;
import app.util.AppStateUtil;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.TextUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.burnerline.R;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.view.CMCheckBox;

public class VoiceMailSetActivity extends BasePrivateActivity implements View.OnClickListener {
    public CMCheckBox switchCheckBox;
    public RadioButton defaultRadio;
    public ImageView defaultImageView;
    public RadioButton customRadio;
    public ImageView customImageView;
    public RelativeLayout customLayout;
    public TextView recordTimeView;
    public TextView saveView;
    public LoadingDialog loadingDialog;

    /**
     * Flags for the recorder and the two players; onClick and onRecordClicked read them so that
     * recording and the two kinds of playback never run at the same time.
     */
    public boolean isRecording = false;
    public boolean isCustomPlaying = false;
    public boolean isDefaultPlaying = false;

    public MediaPlayer mediaPlayer;

    /**
     * One timer shared by every request timeout; it is cancelled and nulled in onDestroy, so later
     * schedule calls must check it for null.
     */
    public Timer timeoutTimer = new Timer();
    public Timer recordTimer;
    public Date recordStartTime;
    public long elapsedSeconds;

    public String phoneNumber;
    /**
     * Plaintext copy of the custom greeting in the user's temp directory; custom playback reads
     * it, and onDestroy deletes the whole temp directory.
     */
    public String tempFilePath; // the temp file for decryption; delete after

    public PcmPlayerThread voiceRecorder; // play sound
    public AudioRecorder recordSession;

    /**
     * Last switch state confirmed locally; resultReceiver compares it with phoneBean.useVoicemail
     * to decide whether switchPending must be set.
     */
    public boolean voicemailEnabled = false;
    public boolean switchPending = false;

    public PhoneBean phoneBean;

    public PhoneBeanHandler voicemailSender;
    public VoiceMailHelper greetingUploader;

    public final void bindViews() {
        switchCheckBox = findViewById(R.id.checkbox_voicemail_switch);
        defaultRadio = findViewById(R.id.voicemail_main_default_radiobutton);
        defaultImageView = findViewById(R.id.voicemail_main_default_imageview);
        customRadio = findViewById(R.id.voicemail_main_custom_radiobutton);
        customImageView = findViewById(R.id.voicemail_main_custom_imageview);
        customLayout = findViewById(R.id.voicemail_main_record_relativelayout);
        recordTimeView = findViewById(R.id.voicemail_main_record_textview);
        saveView = findViewById(R.id.voicemail_main_save_textview);
        saveView.setOnClickListener(this);
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);
    }

    /**
     * Handles replies to settings requests and to greeting uploads; it is ignored unless the user
     * has a verified number and a dialog may be shown.
     */
    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (!UserSession.getInstance().hasVerifiedNumber)
                return;
            if (!isDialogAllowed())
                return;
            String action = intent.getAction();
            if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
                boolean status = intent.getBooleanExtra("param_staus", false);
                if (status) {
                    // On success, the in-memory bean is written to the local table so that the
                    // stored settings match what the server accepted.
                    TelviVexTableOperation.updatePhoneNumberSettings(
                            String.valueOf(UserSession.getInstance().getCurrentUserId()),
                            phoneBean);
                    // The block is skipped only when both the local state and the bean say
                    // enabled; for example, local false with useVoicemail 1 sets voicemailEnabled
                    // to true and marks the switch as pending.
                    if (!voicemailEnabled || phoneBean.useVoicemail != 1) {
                        voicemailEnabled = phoneBean.useVoicemail == 1;
                        switchPending = true;
                    }
                    Logger.logInfo("VoiceMailSetActivity", "bean.forwardDestCode-----callback-----------"
                            + phoneBean.forwardDestCode);
                } else {
                    // A missing errCode reads as -1, so it shows the same timeout toast as an
                    // explicit -1 or -2.
                    int reason = intent.getIntExtra("errCode", -1);
                    if ((reason == -2) || (reason == -1)) {
                        Toast.makeText(ctx, R.string.timeout_content, Toast.LENGTH_LONG).show();
                    }
                }
                // Dismissing here is what stops a pending ProgressDismissTask from reporting a
                // failure, because that task acts only on a dialog that is still showing.
                if ((loadingDialog != null) && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            } else if (BroadcastSender.ACTION_VOICEMAIL_UPLOAD_FILE.equals(action)) {
                Bundle bundle = intent.getExtras();
                if (bundle.getInt("fileStatus") == 12) { // 上传成功
                    // Encryption runs on its own thread. uiHandler sends updatePhone once
                    // phoneBean.region holds the encrypted path.
                    phoneBean.voicemailId = bundle.getString("url");
                    encryptAndSendGreeting();
                } else {
                    MessageDialog dialog = new MessageDialog(VoiceMailSetActivity.this);
                    dialog.setTitle(R.string.error);
                    dialog.setMessage(R.string.voicemail_record_greeting_fail);
                    dialog.setSingleButton(R.string.ok, null);
                    dialog.show();
                }
            }
        }
    };

    /**
     * Called from ProgressDismissTask on a timer thread, so the dialog is built on the UI thread.
     * One button finishes the screen, and the other shows the loading dialog again and resends
     * through submitSettings.
     */
    public final void showSaveFailedDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageDialog dialog = new MessageDialog(VoiceMailSetActivity.this);
                dialog.setTitle(R.string.info);
                dialog.setMessage(R.string.private_number_save_black_white_list_failed);
                dialog.setPositiveButton(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VoiceMailSetActivity.this.finish();
                    }
                });

                dialog.setNegativeButton(R.string.retry, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if ((loadingDialog != null) && !loadingDialog.isShowing())
                                    loadingDialog.show();
                                submitSettings();
                            }
                        }
                );
                dialog.show();
            }
        });
    }

    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message mesg) {
            switch (mesg.what) {
                // Stops whichever player is active: the custom one if isCustomPlaying is set,
                // otherwise the default one; nothing happens while no custom playback thread
                // exists.
                case 1: // playback finished
                    if (voiceRecorder != null) {
                        if (isCustomPlaying)
                            stopPlayback(0);
                        else
                            stopPlayback(1);
                    }
                    break;
                case 2: // recording time update
                    Bundle bundle = mesg.getData();
                    String time = bundle.getString("time");
                    recordTimeView.setText(time);
                    // Recording is stopped as soon as the displayed time string reads 01:00.
                    if (time.equals("01:00")) {
                        stopRecording();
                    }
                    break;
                // encryptAndSendGreeting sends this on both success and failure, with arg1 set to
                // 1 only on success.
                case 4: // greeting encrypted and saved
                    if (mesg.arg1 != 1) {
                        if ((loadingDialog != null) && loadingDialog.isShowing())
                            loadingDialog.dismiss();
                        MessageDialog errorDialog = new MessageDialog(VoiceMailSetActivity.this);
                        errorDialog.setTitle(R.string.error);
                        errorDialog.setMessage(R.string.voicemail_record_greeting_fail);
                        errorDialog.setSingleButton(R.string.ok, null);
                        errorDialog.show();
                        break;
                    }
                    // On success, the save button is hidden and the custom play icon is shown,
                    // because the saved encrypted file now backs the custom greeting.
                    saveView.setVisibility(View.GONE);
                    customImageView.setVisibility(View.VISIBLE);
                    recordTimeView.setText(R.string.voicemail_record_new_greeting);
                    MessageDialog dialog = new MessageDialog(VoiceMailSetActivity.this);
                    dialog.setTitle(R.string.info);
                    dialog.setMessage(R.string.voicemail_record_greeting_success);
                    dialog.setSingleButton(R.string.ok, null);
                    dialog.show();
                    // Sends the current greeting type together with the new voicemailId; the reply
                    // comes back as a SET_PRIVATE_NUMBER_PARAM broadcast.
                    voicemailSender.updatePhone(phoneBean.defaultGreetings,
                            phoneBean.voicemailId, phoneBean);
                    if (timeoutTimer != null)
                        timeoutTimer.schedule(new ProgressDismissTask(), 5000L);
                    break;
                case 5: // show the save button
                    saveView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Picks the Chinese greeting when the app language is zh, otherwise the US one.
     * MediaPlayer.create returns an already prepared player, and stopping it puts it in the
     * Stopped state so that startPlayback can call prepare and start as usual.
     */
    public final MediaPlayer createDefaultGreetingPlayer() {
        MediaPlayer player;
        if ("zh".equals(AppStateUtil.getLanguage2())) {
            player = MediaPlayer.create(VoiceMailSetActivity.this, R.raw.vmdefaultgreetingcn);
        } else {
            player = MediaPlayer.create(VoiceMailSetActivity.this, R.raw.vmdefaultgreetingus);
        }
        player.stop();
        return(player);
    }

    /**
     * Type 1 plays the bundled default greeting through MediaPlayer; any other value starts a
     * PcmPlayerThread on tempFilePath that reports to uiHandler. For the default greeting, the
     * icon and flag change only after start succeeds, so a failed prepare leaves the screen
     * unchanged.
     */
    public final void startPlayback(int playerType) {
        if (playerType == 1) { // play the default greeting record file
            if (mediaPlayer == null) {
                mediaPlayer = createDefaultGreetingPlayer();
            }
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlayback(1);
                }
            });

            try {
                mediaPlayer.prepare();
                mediaPlayer.start();
                defaultImageView.setBackgroundResource(R.drawable.voicemail_stop);
                isDefaultPlaying = true;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else { // play the recording greeting record file
            isCustomPlaying = true;
            customImageView.setBackgroundResource(R.drawable.voicemail_stop);
            voiceRecorder = new PcmPlayerThread();
            voiceRecorder.prepare(tempFilePath, uiHandler);
            voiceRecorder.start();
        }
    }

    /**
     * Type 1 selects the default greeting and hides the recording area; any other value selects
     * the custom greeting and shows it.
     */
    public final void updateGreetingSelection(int greetingType) {
        if (greetingType == 1) {
            defaultRadio.setChecked(true);
            customRadio.setChecked(false);
            customLayout.setVisibility(View.GONE);
        } else {
            defaultRadio.setChecked(false);
            customRadio.setChecked(true);
            customLayout.setVisibility(View.VISIBLE);
        }
    }

    public final void registerResultReceiver() {
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        filter.addAction(BroadcastSender.ACTION_VOICEMAIL_UPLOAD_FILE);
        registerReceiverSafely(resultReceiver, filter);
    }

    /**
     * Runs on the timer thread 5 seconds after a request. A loading dialog still showing then
     * means no reply dismissed it, so the task dismisses it and shows the retry dialog.
     */
    public class ProgressDismissTask extends TimerTask {
        @Override
        public void run() {
            if (loadingDialog != null) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    showSaveFailedDialog();
                }
            }
        }
    }

    /**
     * Encrypts the recording on a worker thread and always reports back with message 4, whose arg1
     * is 1 only on success.
     */
    public final void encryptAndSendGreeting() {
        new Thread() {
            @Override
            public void run() {
                LocalCrypto crypto = new LocalCrypto();
                // The encrypted copy goes outside the temp directory; for example,
                // root/42/temp/g.pcm is stored as root/42/g.pcm, so onDestroy's temp cleanup does
                // not remove it.
                String newPath = recordSession.getPcmPath().replace("temp/", "");
                int status = 0;
                if (crypto.encryptFileToPath(recordSession.getPcmPath(), newPath, UserSession.getInstance().getCurrentUserId())) { // 加密成功
                    status = 1;
                    if (tempFilePath != null) {
                        // Deletes the file at the previous tempFilePath with temp/ removed, before
                        // region is pointed at the new encrypted file.
                        String path = tempFilePath.replace("temp/", "");
                        FileUtils.deleteFile(new File(path));
                    }
                    phoneBean.region = newPath;
                    // Later custom playback then reads the fresh plaintext recording instead of
                    // the copy decrypted earlier.
                    tempFilePath = recordSession.getPcmPath();
                } else {
                    Logger.logInfo("VoiceMailSetActivity", "encrypt File error! ");
                }
                Message msg = uiHandler.obtainMessage();
                msg.what = 4;
                msg.arg1 = status;
                uiHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Starts only the upload. The rest of the save continues when the upload broadcast arrives,
     * then in encryptAndSendGreeting, then in message 4 of uiHandler.
     */
    public final void saveSettings() {
        showNetworkErrorDialog();
        if (UserSession.getInstance().hasVerifiedNumber) {
            loadingDialog.show();
            greetingUploader.uploadVoiceMail(recordSession.getPcmPath());
        }
    }

    public final void submitSettings() {
        // Without an uploaded greeting id, no custom greeting exists on the server, so the default
        // greeting is forced.
        if (TextUtil.isEmpty(phoneBean.voicemailId)) {
            phoneBean.defaultGreetings = 1;
        }
        loadingDialog.show();
        if (UserSession.getInstance().hasVerifiedNumber) {
            // A confirmed but pending switch change is sent through unbindPhone; otherwise only
            // the greeting choice is sent.
            if (switchPending) {
                if (phoneBean.useVoicemail == 1) { // set voicemail open
                    voicemailSender.unbindPhone(phoneBean.useVoicemail, phoneBean);
                } else {
                    voicemailSender.unbindPhone(phoneBean.useVoicemail, phoneBean);
                }
            } else {
                voicemailSender.updatePhone(phoneBean.defaultGreetings,
                        phoneBean.voicemailId, phoneBean);
            }
            timeoutTimer.schedule(new ProgressDismissTask(), 5000L);
        }
    }

    public final void showRecordWarning() {
        MessageDialog dialog = new MessageDialog(VoiceMailSetActivity.this);
        dialog.setTitle(R.string.Key_5082_record_your_greeting_warning_title);
        dialog.setMessage(R.string.Key_5081_record_your_greeting_warning_content);
        dialog.setSingleButton(R.string.ok, null);
        dialog.show();
    }

    /**
     * No leaves without saving; Yes starts saveSettings and keeps the screen open.
     */
    public final void showUnsavedDialog() {
        MessageDialog dialog = new MessageDialog(VoiceMailSetActivity.this);
        dialog.setTitle(R.string.voicemail_unsave_greeting);
        dialog.setMessage(R.string.voicemail_greeting_save);
        dialog.setNegativeButton(R.string.no, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                VoiceMailSetActivity.this.finish();
            }
        });
        dialog.setPositiveButton(R.string.yes, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveSettings();
            }
        });
        dialog.show();
    }

    public final void startRecording() {
        int result;
        ImageView recordImageView = findViewById(R.id.voicemail_main_record_imageview);
        // The timer and the recording state start only when startRecording returns 1000; any other
        // result leaves the screen as it was.
        result = recordSession.startRecording();
        if (result == 1000) {
            recordStartTime = new Date();
            recordTimer = new Timer("recordTimer");
            TimerTask task = new TimerTask() {

                @Override
                public void run() {
                    updateRecordTime();
                }
            };
            // Ticks right away and then every second on the timer thread, so the display starts at
            // zero.
            recordTimer.schedule(task, 0L, 1000L);
            isRecording = true;
            saveView.setVisibility(View.GONE);
            recordImageView.setBackgroundResource(R.drawable.voicemail_pause);
        }
    }

    /**
     * Runs on the timer thread and posts the time to uiHandler, which owns the views. The elapsed
     * time is whole seconds since the start; for example, 61,500 ms gives 61.
     */
    public final void updateRecordTime() {
        Message message = uiHandler.obtainMessage();
        message.what = 2;
        elapsedSeconds = (new Date().getTime() - recordStartTime.getTime()) / 1000L;
        String time = CallPlusManager.formatDuration(elapsedSeconds);
        Bundle bundle = new Bundle();
        bundle.putString("time", time);
        message.setData(bundle);
        uiHandler.sendMessage(message);
    }

    /**
     * Cancelling the timer stops further time updates. Nulling it lets onDestroy skip it.
     */
    public final void stopRecording() {
        ImageView recordImageView = findViewById(R.id.voicemail_main_record_imageview);
        isRecording = false;
        recordImageView.setBackgroundResource(R.drawable.voicemail_record);
        recordSession.stop();

        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
    }

    /**
     * Type 1 releases the MediaPlayer, so the next default playback creates a new one; type 0
     * stops and drops the PCM playback thread.
     */
    public final void stopPlayback(int playerType) {
        if (playerType == 1) { // stop the default greeting record file
            isDefaultPlaying = false;
            defaultImageView.setBackgroundResource(R.drawable.voicemail_play);
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        } else { // stop the recording greeting record file
            isCustomPlaying = false;
            customImageView.setBackgroundResource(R.drawable.voicemail_play);
            voiceRecorder.stopPlaying();
            voiceRecorder = null;
        }
    }

    public final void initServices() {
        phoneNumber = getIntent().getStringExtra("phone_number");
        TextView phoneNumberTV = findViewById(R.id.voicemail_main_number_textview);

        // Without an active bean for this number the screen closes at once; the return skips the
        // rest of the setup.
        phoneBean = TelviVexTableOperation.queryActivePhoneBean(String.valueOf(UserSession
                .getInstance().getCurrentUserId()), phoneNumber);
        if (phoneBean == null) {
            finish();
            return;
        }
        Logger.logInfo("VoiceMailSetActivity", "forwardDestCode:" + phoneBean.forwardDestCode);
        voicemailSender = new TelviVexSetterImpl();
        // Must run before decryption, which writes into the temp directory.
        ensureDirectories(); // Create the user's directory and the temporary record file directory.

        if (phoneBean.useVoicemail == 1) {
            switchCheckBox.setChecked(true);
            voicemailEnabled = true;
        } else {
            voicemailEnabled = false;
        }
        String cipherPath = phoneBean.region;
        // A custom greeting is offered only with a server id, a stored path, and an existing
        // encrypted file; otherwise its play icon is hidden and the default greeting is selected.
        if (TextUtil.isEmpty(phoneBean.voicemailId) || TextUtil.isEmpty(cipherPath)
                || !new File(cipherPath).exists()) {
            customImageView.setVisibility(View.GONE);
            phoneBean.defaultGreetings = 1;
        } else {

            LocalCrypto crypto = new LocalCrypto();
            int indexStart = cipherPath.lastIndexOf("/");
            String cipherName = cipherPath.substring(indexStart + 1);
            // The plaintext copy keeps the encrypted file's name inside the user's temp directory;
            // for example, a region ending in /g.pcm for user 42 gives rootDir + 42/temp/g.pcm.
            tempFilePath = StoragePaths.rootDir
                    + UserSession.getInstance().getCurrentUserId()
                    + "/temp/" + cipherName;
            crypto.decryptFile(cipherPath, tempFilePath, UserSession.getInstance()
                    .getCurrentUserId());
        }
        updateGreetingSelection(phoneBean.defaultGreetings);
        phoneNumberTV.setText(phoneBean.getFormattedPhoneNumber());

        boolean isMono = true;
        // The recorder reports through uiHandler, so its messages are handled together with the
        // playback and timer messages.
        recordSession = AudioRecorder.getInstance(uiHandler, isMono);
        // create voicemail sending
        greetingUploader = new VoiceMailHelper(VoiceMailSetActivity.this);
    }

    @Override
    public void onBackPressed() {
        // While recording, Back only stops the recording and stays on the screen.
        if (isRecording) { // Stop recording and return
            stopRecording();
            return;
        }
        // With voicemail on and a custom greeting selected, leaving is blocked if a recording is
        // unsaved or none exists yet.
        if (phoneBean.useVoicemail == 1) {
            if (phoneBean.defaultGreetings == 0) { // Unsaved recording & no existing custom recording: show warning.
                // visible: user finished recording but hasn't saved; user recorded but the recording failed.
                // gone: user hasn't recorded yet.
                if (saveView.getVisibility() == View.VISIBLE) {
                    showUnsavedDialog();
                    return;
                } else {
                    if (TextUtil.isEmpty(phoneBean.region)) {
                        // user hasn't recorded yet.
                        showRecordWarning();
                        return;
                    }
                }
            }
        }

        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.common_title_back_rl:
                onBackPressed();
                break;
            case R.id.checkbox_voicemail_switch:
                showNetworkErrorDialog();
                if (UserSession.getInstance().hasVerifiedNumber) {
                    loadingDialog.show();
                    // Flips the switch from its state before the click; turning voicemail off also
                    // sets priority to 1 before the request is sent.
                    if (!switchCheckBox.isCheckedState()) {
                        phoneBean.useVoicemail = 1;
                        switchCheckBox.setChecked(true);
                    } else {
                        phoneBean.useVoicemail = 0;
                        phoneBean.priority = 1;
                        switchCheckBox.setChecked(false);
                    }
                    voicemailSender.unbindPhone(phoneBean.useVoicemail, phoneBean);
                    timeoutTimer.schedule(new ProgressDismissTask(), 5000L);
                    Logger.logInfo("VoiceMailSetActivity", "bean.forwardDestCode-----switch-----------"
                            + phoneBean.forwardDestCode);
                }
                break;
            case R.id.voicemail_main_default_radiobutton:
                loadingDialog.show();
                // Reads the radio's state after the click: checked means default (1).
                int greetingType = defaultRadio.isChecked() ? 1 : 0;
                phoneBean.defaultGreetings = greetingType;

                if (isRecording)
                    stopRecording();
                updateGreetingSelection(greetingType);
                voicemailSender.updatePhone(phoneBean.defaultGreetings,
                        phoneBean.voicemailId, phoneBean);
                timeoutTimer.schedule(new ProgressDismissTask(), 5000L);
                break;
            case R.id.voicemail_main_custom_radiobutton:
                loadingDialog.show();
                // Inverted on purpose: a checked custom radio gives 0, which
                // updateGreetingSelection treats as custom.
                int type = !customRadio.isChecked() ? 1 : 0;
                phoneBean.defaultGreetings = type;
                voicemailSender.updatePhone(type, phoneBean.voicemailId, phoneBean);
                timeoutTimer.schedule(new ProgressDismissTask(), 5000L);
                updateGreetingSelection(type);
                break;
            case R.id.voicemail_main_record_imageview:
                onRecordClicked();
                break;
            case R.id.voicemail_main_custom_imageview:
                // Playback is ignored while recording or while the other greeting is playing;
                // otherwise each click toggles this greeting.
                if (isRecording)
                    break;
                if (isDefaultPlaying) {
                    return;
                }
                if (!isCustomPlaying) {
                    startPlayback(0);
                } else {
                    stopPlayback(0);
                }
                break;
            case R.id.voicemail_main_default_imageview:
                if (isRecording)
                    break;
                if (isCustomPlaying) {
                    return;
                }
                if (!isDefaultPlaying) {
                    startPlayback(1);
                } else {
                    stopPlayback(1);
                }

                break;
            case R.id.voicemail_main_save_textview: //Save user recording
                saveSettings();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.voicemail_main);
        setCommonTitle(getString(R.string.private_voicemail));
        // Views must be bound before initServices, which sets the switch and the custom icon. The
        // receiver is registered last, once phoneBean is loaded.
        bindViews();
        initServices();
        registerResultReceiver();
    }

    @Override
    public void onDestroy() {
        // Cancels the timers first so that no pending task touches the screen after it is gone.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        if (isRecording)
            recordSession.stop();
        if (voiceRecorder != null)
            voiceRecorder.stopPlaying();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (resultReceiver != null) {
            // Unregistering a receiver that was never registered throws, so the error is
            // swallowed.
            try {
                unregisterReceiver(resultReceiver);
            } catch (Exception e) {
            }
        }
        // Removes the per-user temp directory, including the decrypted greeting copy; the
        // encrypted copies outside it remain.
        FileUtils.deleteDirectory(StoragePaths.rootDir + UserSession.getInstance().getCurrentUserId()
                + "/temp");

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Recording stops whenever the screen leaves the foreground.
        if (isRecording)
            stopRecording();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public final void ensureDirectories() {
        String dir = StoragePaths.rootDir
                + UserSession.getInstance().getCurrentUserId();
        File file = new File(dir);
        if (!file.exists()) {
            // mkdirs also creates any missing parent directories, so the temp directory can be
            // created under rootDir in one step.
            file.mkdirs();
        }
        file = new File(dir + "/temp");
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    public final void onRecordClicked() {
        String broadcastAction = "VoiceMailSetActivityClickVoiceBtn";
        String permissionName = "microphone";
        boolean isShowDialogWhileNotGranted = true;
        String permissionNeeded = Manifest.permission.RECORD_AUDIO;
        // When the microphone permission is missing, the method returns at once. The callback
        // calls it again once permission is granted, while a denial leaves everything unchanged.
        if (!checkAndRequestPermissions(broadcastAction, permissionName,
                isShowDialogWhileNotGranted, new String[]{permissionNeeded},
                new PermissionManager.ResultCallback() {
                    @Override
                    public void onAllowed(PermissionManager.RequestResult result) {
                        onRecordClicked();
                    }

                    @Override
                    public void onDenied(PermissionManager.RequestResult result,
                                         boolean isDoNotAskAgain) {

                    }
                })) {
            return;
        }
        if (isCustomPlaying || isDefaultPlaying) // do nothing if it's playing.
            return;
        // Each allowed click toggles between starting and stopping the recording.
        if (!isRecording) {
            startRecording();
        } else {
            stopRecording();
        }
    }
}
