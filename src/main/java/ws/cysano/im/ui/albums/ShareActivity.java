/*
 * Shares album items passed in the Intent as AlbumData under "datas", with "enterType" picking the
 * kind. At creation a background thread writes decrypted copies of the encrypted files and records
 * each copy's path in description. Meanwhile a list dialog offers WhatsApp, a friend, email or
 * cancel; for enterType "3" it offers forward or cancel instead. Email opens SelectContactActivity
 * with request 8. The friend or forward choice opens MsgChooseFriendActivity with request 9, and
 * its result is then rerouted to ChatListViewActivity with the media extras. The shared isRunning
 * flag stops the decrypt thread, and the decrypted copies are deleted on back, on destroy, or
 * after an email share.
 */
package ws.cysano.im.ui.albums;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import app.session.UserSession;
import app.crypto2.LocalCrypto;
import app.ui.dialog.ListMenuDialog;
import app.ui.dialog.MessageDialog;
import app.video.VideoUtil;
import app.ui.share.ShareHelper;
import app.util.AppInstallUtil;
import app.util.FileUtils;
import app.util.Logger;

import java.io.File;
import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.contacts.SelectContactActivity;
import ws.cysano.im.ui.friends.MsgChooseFriendActivity;
import ws.cysano.im.ui.others.UpgradeFormalVersionActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class ShareActivity extends BaseActivity implements View.OnClickListener {
    public final String tag = "ShareActivity";
    /**
     * Items to share. The decrypt thread writes each item's description field with its plaintext
     * copy path, and the cleanup and send paths read it back.
     */
    public ArrayList<AlbumData> albumDatas;
    public String enterType;
    /**
     * Starts with length 1; onCreate's toArray call replaces it with a new array whenever the menu
     * has more than one item.
     */
    public String[] menuItems = new String[1];
    public ListMenuDialog shareDialog;
    /**
     * Volatile because the UI thread and the back-key thread clear it while the decrypt thread
     * polls it between items.
     */
    public volatile boolean isRunning = true;
    public boolean isFromShare;
    public int accountMode = 0;

    /**
     * Clears isRunning first so the decrypt thread stops after its current item and deletes that
     * item's copy itself; this method then deletes every copy already recorded.
     */
    public void clearSharedFiles() {
        isRunning = false;
        if (albumDatas != null && albumDatas.size() > 0) {
            for (AlbumData albumData : albumDatas) {
                // The empty-string check comes first and cannot throw on null, so items with no
                // recorded copy are skipped.
                if (albumData != null && !"".equals(albumData.description) && albumData.description != null) {
                    File file = new File(albumData.description);
                    if (file.exists()) {
                        file.delete();
                    }
                }

            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadAlbumData();

        accountMode = UserSession.getInstance().getCurrentUserId();

        // Detect installed apps for sharing
        ShareHelper.detectInstalledApps(this);

        // Fill items in share dialog
        ArrayList<String> menuItemList = new ArrayList<String>();
        // WhatsApp is offered only for this package, when WhatsApp is detected and exactly one
        // item is shared. The negated condition means the list is non-null with size 1.
        if (AppInstallUtil.isSelfPackage(this) && ShareHelper.hasWhatsApp && !(albumDatas == null || albumDatas.size() != 1)) {
            menuItemList.add(getString(R.string.share_whatsapp));
        }

        boolean isSupport = FileUtils.canShareToFriend(this);
        // Email and cancel are always the last two items. For example, sharing two items outside
        // the vault package gives the menu {email, cancel}.
        if (AppInstallUtil.isVaultPackage(this) && AppInstallUtil.isVaultPackage(this) && isSupport) {
            menuItemList.add(getString(R.string.share_send_to_kexin_friend));
        }

        menuItemList.add(getString(R.string.share_email));
        menuItemList.add(getString(R.string.cancel));
        menuItems = menuItemList.toArray(menuItems);

        String forwardLabel = getString(R.string.chat_forward);
        String cancelLabel = getString(R.string.cancel);
        // Used only for enterType "3", which offers forward or cancel instead of the share
        // targets.
        String[] menuItems2 = {forwardLabel, cancelLabel};

        // Show share dialog
        shareDialog = new ListMenuDialog(this, new ShareChoiceListener());
        // Dismissing the dialog without a choice closes the activity, which triggers cleanup in
        // onDestroy.
        shareDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        if (enterType.equals("3"))
            shareDialog.setItems(menuItems2);
        else
            shareDialog.setItems(menuItems);

        shareDialog.show();
    }

    @Override
    public void onDestroy() {
        // Runs before super so the copies are removed and the decrypt thread is told to stop as
        // the activity goes away.
        clearSharedFiles();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Deletion runs off the UI thread; the default back handling below still finishes the
            // activity, so onDestroy repeats the cleanup.
            new Thread() {
                public void run() {
                    isRunning = false;
                    if (albumDatas != null && albumDatas.size() > 0) {
                        for (AlbumData albumData : albumDatas) {
                            if (albumData != null && !"".equals(albumData.description) && albumData.description != null) {
                                File file = new File(albumData.description);
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                        }
                    }
                }
            }.start();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        switch (requestCode) {
            // Returned from the email contact picker, whatever the result code.
            case 8:
                if (enterType.equals("1")) {
                    new Thread() {
                        public void run() {
                            try {
                                // Delete shared files after 4 seconds
                                Thread.sleep(4000);
                                // For photo albums the copies are deleted four seconds after the
                                // picker returns, on a separate thread, while the activity
                                // finishes at once.
                                for (AlbumData albumData : albumDatas) {
                                    FileUtils.deleteFile(new File(albumData.description));
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }

                finish();
                break;
            // Returned from the friend picker. Only an OK result with data is forwarded to the
            // chat screen; every case finishes this activity.
            case 9:
                if (imageReturnedIntent != null) {
                    if (resultCode == RESULT_OK) {

                        // The picker's own result Intent is reused as the launch Intent, so its
                        // extras travel on to ChatListViewActivity.
                        imageReturnedIntent.setClass(this, ChatListViewActivity.class);
                        if (enterType.equals("1")) {
                            isFromShare = true;
                            imageReturnedIntent.putExtra("albumType", "1");
                            imageReturnedIntent.putParcelableArrayListExtra("datas", albumDatas);
                        } else if (enterType.equals("3")) {
                            // In mode "3", privacy 1 marks a video, sent as a path with its
                            // duration in seconds; any other value sends the list as photos.
                            if (albumDatas.get(0).privacy == 1) {// video
                                imageReturnedIntent.putExtra(
                                        "message_params_video_share_type",
                                        "message_params_video_share_type");
                                imageReturnedIntent.putExtra("path",
                                        albumDatas.get(0).description);
                                imageReturnedIntent.putExtra("timeDuration",
                                        VideoUtil.getVideoDurationSeconds(this,
                                                Uri.fromFile(new File(albumDatas.get(0).description))));
                            } else
                            // photo
                            {
                                imageReturnedIntent.putExtra("albumType", "3");
                                imageReturnedIntent.putParcelableArrayListExtra("datas", albumDatas);
                            }
                        } else if (enterType.equals("4")) {
                            isFromShare = true;
                            imageReturnedIntent.putExtra("message_params_video_share_type",
                                    "message_params_video_share_type");
                            imageReturnedIntent.putExtra("path", albumDatas.get(0).description);
                            imageReturnedIntent.putExtra("timeDuration",
                                    VideoUtil.getVideoDurationSeconds(this,
                                            Uri.fromFile(new File(albumDatas.get(0).description))));
                        }
                        // Reads back and rewrites the group extras; a missing groupType becomes an
                        // explicit 0.
                        int groupType = imageReturnedIntent.getIntExtra("groupType", 0);
                        String groupId = imageReturnedIntent.getStringExtra("groupId");
                        String groupName = imageReturnedIntent.getStringExtra("groupName");
                        imageReturnedIntent.putExtra("groupType", groupType);
                        imageReturnedIntent.putExtra("groupId", groupId);
                        imageReturnedIntent.putExtra("groupName", groupName);
                        // NEW_TASK with CLEAR_TOP brings the chat screen forward and clears the
                        // screens above it.
                        imageReturnedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        imageReturnedIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(imageReturnedIntent);

                    }
                    finish();
                } else {
                    finish();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the dialog width in step with the new screen size after rotation.
        shareDialog.adjustWindowWidth();
    }

    @Override
    public void onClick(View v) {
    }

    public class ShareChoiceListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // For enterType "3" positions 0 and 1 map to forward and cancel; otherwise every
            // position is looked up in menuItems, whose layout depends on the items onCreate
            // added.
            switch (which) {
                case 0:
                    String firstItem = getString(R.string.chat_forward);

                    if (!enterType.equals("3")) {
                        firstItem = menuItems[0];
                    }

                    handleShareChoice(firstItem);
                    break;
                case 1:
                    String secondItem = getString(R.string.cancel);

                    if (!enterType.equals("3")) {
                        secondItem = menuItems[1];
                    }

                    handleShareChoice(secondItem);
                    break;
                case 2:
                    handleShareChoice(menuItems[2]);
                    break;
                case 3:
                    handleShareChoice(menuItems[3]);
                    break;
                case 4:
                    handleShareChoice(menuItems[4]);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches by comparing the label text with string resources, so the labels passed in must
     * match those resources exactly.
     */
    public final void handleShareChoice(String shareItem) {
        String forwardLabel = getString(R.string.chat_forward);
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setTitle(R.string.share_unsecured_sharing);
        messageDialog.setShareActivity(this);

        // The WhatsApp choice shows a warning dialog only for photo mode "1" or video mode "4";
        // for other modes nothing happens. "no" on the warning finishes the activity.
        if (getString(R.string.share_whatsapp).equals(shareItem)) {
            if (enterType.equals("1")) {
                messageDialog.setMessage(R.string.share_unsecured_sharing_whatsapp_pic_content);
                messageDialog.setNegativeButton(R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        finishIfCancelled(shareItem);
                    }
                });
                messageDialog.setPositiveButton(R.string.no, new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        finish();
                    }
                });
                messageDialog.show();
            } else if (enterType.equals("4")) {
                messageDialog.setMessage(R.string.share_unsecured_sharing_whatsapp_video_content);
                messageDialog.setNegativeButton(R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        finishIfCancelled(shareItem);
                    }
                });
                messageDialog.setPositiveButton(R.string.no, new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        finish();
                    }
                });
                messageDialog.show();
            }
        } else if (getString(R.string.share_email).equals(shareItem)) {
            // Email in forward mode closes without sharing; otherwise the contact picker gets the
            // mode and the item list.
            if (enterType.equals("3"))
                finish();
            else {
                Intent newIntent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("enterType", enterType);
                bundle.putParcelableArrayList("datas", albumDatas);
                newIntent.putExtras(bundle);
                newIntent.setClass(this, SelectContactActivity.class);
                startActivityForResult(newIntent, 8);
            }
        } else if (getString(R.string.share_send_to_kexin_friend).equals(shareItem)
                || forwardLabel.equals(shareItem)) {
            // Handle activities that can share to Kexin friends
            if (AppInstallUtil.isVaultPackage(this)) {
                // In the vault package, both the friend and forward choices go to the upgrade page
                // instead of the friend picker.
                openUpgradePage();
            } else {
                Intent newIntent = new Intent(this, MsgChooseFriendActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("from", "ShareActivity");
                bundle.putParcelableArrayList("datas", albumDatas);
                newIntent.putExtras(bundle);
                startActivityForResult(newIntent, 9);
            }
        } else if (getString(R.string.cancel).equals(shareItem)) {
            finishIfCancelled(shareItem);
        }
    }

    // Open upgrade page
    public final void openUpgradePage() {
        // CLEAR_TOP removes screens above an existing upgrade screen; this activity then finishes,
        // so its cleanup runs.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(this, UpgradeFormalVersionActivity.class);
        startActivity(intent);
        finish();
    }

    public final void finishIfCancelled(String shareItem) {
        // Only the cancel label closes the activity; any other label, including email, leaves it
        // open.
        boolean isFinish = true;

        if (getString(R.string.share_email).equals(shareItem)) {
            isFinish = false;
        }

        // Close share activity only when the cancel button is clicked
        if (isFinish && getString(R.string.cancel).equals(shareItem)) {
            finish();
        }
    }

    /**
     * finish() only schedules closing, so the method returns right after it when the list is
     * missing. The decrypt thread below is still started when the list is empty.
     */
    public final void loadAlbumData() {
        // A missing extras Bundle or enterType is not handled here; later code reads both
        // directly.
        Bundle bundle = getIntent().getExtras();
        enterType = bundle.getString("enterType");
        final LocalCrypto localCrypto = new LocalCrypto();

        albumDatas = bundle.getParcelableArrayList("datas");
        if (albumDatas == null || albumDatas.size() == 0) {
            finish();
            if (albumDatas == null) {
                return;
            }
        }
        // Decrypted copies are written on a background thread while the dialog is already showing,
        // so a share chosen quickly may run before a copy exists.
        new Thread() {
            @Override
            public void run() {
                // Photo album mode: title holds the encrypted file, and the copy drops its last
                // four characters and adds ".jpg"; for example, "a/b/pic.dat" becomes
                // "a/b/pic.jpg".
                if (enterType.equals("1")) {
                    for (AlbumData albumData : albumDatas) {
                        if (!isRunning)
                            break;
                        String filePath = albumData.title;
                        String curPhotoDecryptPath;
                        File fileplaintxt = new File(filePath);
                        if (fileplaintxt.exists()) {
                            curPhotoDecryptPath = filePath.substring(0, filePath.length() - 4) + ".jpg";
                            albumData.description = curPhotoDecryptPath;
                        } else {
                            // A missing source posts message 6 half a second later, which shows a
                            // toast and finishes; the loop continues with the next item meanwhile.
                            Message msg = handler.obtainMessage();
                            msg.what = 6;
                            handler.sendMessageDelayed(msg, 500);
                            continue;
                        }

                        // An existing copy is reused without decrypting again; a failed decryption
                        // is only logged, and description still points at the missing copy.
                        File file = new File(curPhotoDecryptPath);
                        if (!file.exists()) {

                            if (!localCrypto.decryptFile(filePath, curPhotoDecryptPath,
                                    UserSession.getInstance().getCurrentUserId())) {
                                Logger.logError(tag, "decrypt hidden photo fail!");
                            }
                        }
                        // If cleanup ran while this item was being decrypted, its new copy is
                        // deleted here because clearSharedFiles may have missed it.
                        if (!isRunning) {
                            file.delete();
                        }
                    }
                } else if (enterType.equals("3")) {
                    for (AlbumData albumData : albumDatas) {
                        if (!isRunning)
                            break;

                        String encryptPath;
                        String decryptPath;

                        // Check file type
                        if (albumData.privacy == 0) {
                            // privacy 0 is a photo taken from title; any other value is a video
                            // taken from ownerName. In both cases the copy path is recorded even
                            // if decryption later fails.
                            encryptPath = albumData.title;
                            decryptPath = encryptPath.substring(0, encryptPath.length() - 4) + ".jpg";
                        } else {
                            encryptPath = albumData.ownerName;
                            // replaceFirst changes only the first "videos" in the path to "tmp"
                            // before the extension is swapped to ".mp4".
                            decryptPath = encryptPath.replaceFirst("videos", "tmp");
                            decryptPath = decryptPath.substring(0, decryptPath.length() - 4) + ".mp4";
                        }

                        albumData.description = decryptPath;

                        File file = new File(decryptPath);
                        if (!file.exists()) {
                            if (!localCrypto.decryptFile(encryptPath, decryptPath,
                                    UserSession.getInstance().getCurrentUserId())) {
                                Logger.logError(tag, "decrypt received video or photo fail!");
                            }
                        }
                        if (!isRunning) {
                            file.delete();
                        }
                    }
                } else if (enterType.equals("4")) {
                    for (AlbumData albumData : albumDatas) {
                        if (!isRunning)
                            break;
                        String encryptPath = albumData.ownerName;
                        String decryptPath;
                        File fileplaintxt = new File(encryptPath);
                        if (fileplaintxt.exists()) {
                            // Video mode "4": the first "hidden" in the path becomes "temp" and
                            // the extension becomes ".mp4", and the source must exist as in photo
                            // mode.
                            decryptPath = encryptPath.replaceFirst("hidden", "temp");
                            decryptPath = decryptPath.substring(0, decryptPath.length() - 4) + ".mp4";
                            albumData.description = decryptPath;
                        } else {
                            Message msg = handler.obtainMessage();
                            msg.what = 6;
                            handler.sendMessageDelayed(msg, 500);
                            continue;
                        }
                        File file = new File(decryptPath);
                        if (!file.exists()) {
                            if (!localCrypto.decryptFile(encryptPath, decryptPath,
                                    UserSession.getInstance().getCurrentUserId())) {
                                Logger.logError(tag, "decrypt video fail!");
                            }
                        }
                        if (!isRunning) {
                            file.delete();
                        }
                    }
                }

            }
        }.start();
    }

    /**
     * Created during field setup on the UI thread, so messages posted from the decrypt thread are
     * handled on the UI thread.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LocalCrypto localCrypto = new LocalCrypto();
            switch (msg.what) {
                // Message 6 means a source file was missing: it shows a toast and closes the
                // screen.
                case 6:
                    Toast.makeText(ShareActivity.this, R.string.share_losed, Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                default:
                    break;
            }
        }
    };
}
