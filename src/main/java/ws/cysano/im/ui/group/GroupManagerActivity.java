/*
 * Lets a group's manager view and change the group's head image and name, and ask for the group to
 * be deleted. It works from the GroupInfo that the "circleId" extra finds in the shared
 * UserSession group list. Editing and deletion run through child activities started for a result,
 * and onActivityResult routes their request codes: picker, then camera or album, then crop, then a
 * Base64 upload through the client instance. Server replies arrive as Messages on messageHandler,
 * whose callback is attached to Jucore between onResume and onPause. headBytes and headPath carry
 * the pending image from the crop result until the success reply saves it.
 */
package ws.cysano.im.ui.group;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import app.circle.msg.GroupManager;
import app.circle.msg.GroupRequest;
import app.call.intercept.ShakeLockouter;
import app.friends.GroupInfo;
import app.permission.PermissionManager.RequestResult;
import app.permission.PermissionManager.ResultCallback;
import app.telvivex.db.GroupRecommendDao;
import app.telvivex.db.PhotoDao;
import app.session.FileLog;
import app.session.UserSession;
import app.ui.dialog.MessageDialog;
import app.util.BitmapUtils;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PhotoUtil;
import static app.chat.util.PhotoUtil.scanAndDeleteDuplicate;
import app.util.TelviVexUtil;
import app.util.TextUtil;

import java.io.File;
import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateProfileResponse;
import ws.cysano.im.ui.others.CropPictureActivity;
import ws.cysano.im.ui.user.AddPortraitActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.DetailImageView;

public class GroupManagerActivity extends BaseActivity implements OnClickListener {
    private String sourceTag = "GroupManagerActivity";
    private UserSession groupManager;
    private long circleId;
    private long userId;
    private TextView nameTextView;
    private DetailImageView headImageView;
    private GroupInfo circleInfo;
    private final int requestNameEdit = 3;
    private final int requestDisband = 6;
    private LoadingDialog loadingDialog;
    private Jucore jucore;
    private IClientInstanceBase clientInstance;
    private MyClientInstCallback instCallback;
    /**
     * Receives server replies posted through MyClientInstCallback. Each case handles one reply
     * code, and every code listed closes the loading dialog.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // group head image update result
                case 35:
                    // The reply arrives as a serializable under the "updateHeadImgResponse" key.
                    // If it is missing, nothing is saved, but the loading dialog is still closed
                    // below.
                    UpdateProfileResponse updateHeadImgResponse = (UpdateProfileResponse) msg.getData().getSerializable("updateHeadImgResponse");

                    if (updateHeadImgResponse != null) {
                        if (updateHeadImgResponse.errCode == 0) {
                            // Saves only when the bytes and path set by the crop result are both
                            // present. The old photo file is deleted first, then the new one is
                            // stored and shown, and sendGroupJoinMessage is sent for the group.
                            if (headBytes != null && !TextUtil.isEmpty(headPath)) {
                                TelviVexUtil.deleteFile(circleInfo.photoPath);
                                circleInfo.savePhoto(headBytes, headPath, GroupManagerActivity.this);
                                setHeadImage(headImageView, circleInfo);

                                GroupManager.sendGroupJoinMessage(circleInfo.circleId);
                            }
                        }
                    }

                    dismissLoadingDialog();
                    break;
                // request timed out
                case 16:
                    dismissLoadingDialog();
                    showTimeoutDialog();
                    break;
                case 23:
                    dismissLoadingDialog();
                    break;
                // group deleted
                case 10:
                    Bundle data = msg.getData();
                    long circleId = data.getLong("circleId");
                    // Deletions of other groups are ignored, so this screen only closes for its
                    // own group.
                    if (circleId == circleInfo.circleId) {
                        // Pending recommendations are cleared only when the current user is not
                        // the recorded owner, and an ownerId of 0 counts as not the owner. Each
                        // recommendation is marked STATUS_GROUP_DELETED, sent to its recommender
                        // and has its photo deleted, then all the group's rows are removed in one
                        // call.
                        if (circleInfo.ownerId == 0 || circleInfo.ownerId != userId) {
                            ArrayList<GroupRequest> requests = GroupRecommendDao.getByGroup(circleInfo.circleId, GroupManagerActivity.this);

                            if (requests != null && !requests.isEmpty()) {
                                for (GroupRequest request : requests) {
                                    request.status = GroupRequest.STATUS_GROUP_DELETED;
                                    GroupManager.sendUserMemberUpdate(request.recommenderId, request);
                                    PhotoDao.deletePhoto(request.photoId, GroupManagerActivity.this);
                                }
                            }

                            GroupRecommendDao.deleteByGroup(circleInfo.circleId, GroupManagerActivity.this);
                        }
                        dismissLoadingDialog();
                        // Removing the group from the shared list before leaving keeps the list in
                        // step with the server. onBackPressed then finishes with RESULT_OK.
                        groupManager.getGroupList().remove(circleInfo);
                        onBackPressed();
                    }

                    break;
                default:
                    break;
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_group_manager);
        setCommonTitle(getString(R.string.Key_6042_manage_circle));
        // initViews must run before initData, because initData ends in showCircleInfo, which
        // writes into the views found here.
        initViews();
        initData();
        initListeners();
    }

    private void initData() {
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        instCallback = new MyClientInstCallback(GroupManagerActivity.this);
        instCallback.registHandler(messageHandler);
        groupManager = UserSession.getInstance();
        userId = groupManager.getSettingsStore().userId;
        circleId = getIntent().getLongExtra("circleId", 0);
        // A group must exist for this id, since showCircleInfo reads its fields directly.
        circleInfo = groupManager.getGroupList().findById(circleId);
        showCircleInfo(circleInfo);
    }

    private void initViews() {
        headImageView = (DetailImageView) findViewById(R.id.group_manager_head_imageView);
        nameTextView = (TextView) findViewById(R.id.group_manager_name_detail_tv);
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
    }

    private void initListeners() {
    }

    private void showCircleInfo(GroupInfo circleInfo) {
        setHeadImage(headImageView, circleInfo);
        nameTextView.setText(circleInfo.groupName);
    }

    /**
     * Leaves the current image in place when the group has no photo. Any exception while loading
     * or rounding is printed rather than thrown.
     */
    private void setHeadImage(DetailImageView headImageView, GroupInfo circle) {
        try {
            Bitmap fromFile = circle.getPhoto();
            if (fromFile != null) {
                Bitmap b = BitmapUtils.toRoundedBitmap(fromFile, 2000);
                headImageView.setImageBitmap(b);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showLoadingDialog() {
        // Both dialog helpers do nothing when the activity is finishing, so no window is attached
        // to a screen that is closing.
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            if (!isFinishing()) {
                loadingDialog.show();
            }
        }
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            if (!isFinishing()) {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Returns early while finishing, so no dialog is shown on a closing screen.
     */
    private void showTimeoutDialog() {
        if (isFinishing()) {
            return;
        }
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setTitle(R.string.timeout_title);
        messageDialog.setMessage(R.string.timeout_content);
        messageDialog.setSingleButton(R.string.ok, null);
        messageDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes are 0 from GroupDeleteAcitivity, 3 from the name editor, and 102 to 106
        // from the head image chain declared below.
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    showLoadingDialog();
                    // delete circle
                    clientInstance.DeleteGroup(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), circleId);
                }
                break;

            case requestNameEdit:
                if (resultCode == RESULT_OK) {
                    // The editor is given only the id, so the new name is read back from the
                    // shared group list, not from the result intent.
                    circleInfo = groupManager.getGroupList().findById(circleId);
                    nameTextView.setText(circleInfo.groupName);
                }
                break;

            case requestPortrait:
                if (resultCode == RESULT_OK) {
                    // AddPortraitActivity reports the chosen button in the "result" extra. Each
                    // value is checked separately, and an unknown value does nothing.
                    String fromWhichButton = data.getStringExtra("result");

                    if ("takePhoto".equals(fromWhichButton)) {
                        // The lock flag is cleared while the camera is open. The capture is
                        // started under requestCrop, so its result lands in the requestCrop case,
                        // which sets the flag back to true.
                        ShakeLockouter.needLockInBg = false;
                        headPath = PhotoUtil.createArchivePath();
                        PhotoUtil.captureImage(this, headPath, requestCrop);
                    }

                    if ("choosePhoto".equals(fromWhichButton)) {
                        ShakeLockouter.needLockInBg = false;
                        PhotoUtil.pickPhotoFromAlbum(this, requestChoosePhoto);
                    }

                    if ("deletePhoto".equals(fromWhichButton)) {
                        // Clearing the pending image only resets the view to the default drawable.
                        // The dialog check that follows sees headBytes already null.
                        headBytes = null;
                        headPath = "";

                        headImageView.setImageResource(R.drawable.circle);

                        if (headBytes != null) {
                            showLoadingDialog();
                        }
                    }
                }
                break;

            case requestTakePhoto:
                if (resultCode == RESULT_OK) {
                    // Builds a file Uri from headPath and crops it. The crop result comes back
                    // under requestCrop.
                    Uri uri = Uri.fromFile(new File(headPath));
                    PhotoUtil.cropImage(this, uri, requestCrop);
                }
                break;

            case requestChoosePhoto:
                // The lock flag is restored even when the album was cancelled.
                ShakeLockouter.needLockInBg = true;
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        if (data.getData() != null) {
                            Uri uri = data.getData();
                            // The album Uri is resolved to a file path and handed to
                            // CropPictureActivity in the "headPath" extra, with sourceTag passed
                            // as "come".
                            headPath = PhotoUtil.getRealPathFromUri(this, uri);
                            Intent intent = new Intent(this, CropPictureActivity.class);
                            intent.putExtra("headPath", headPath);
                            intent.putExtra("come", sourceTag);
                            startActivityForResult(intent, requestCropResult);
                        }
                    }
                }
                break;

            case requestCrop:
                ShakeLockouter.needLockInBg = true;
                if (resultCode == RESULT_OK) {
                    // Runs scanAndDeleteDuplicate on the captured file, then sends the same path
                    // to CropPictureActivity. This way the camera and album routes both end in
                    // requestCropResult.
                    scanAndDeleteDuplicate(this, headPath);
                    Intent intent = new Intent(this, CropPictureActivity.class);
                    intent.putExtra("headPath", headPath);
                    intent.putExtra("come", sourceTag);
                    startActivityForResult(intent, requestCropResult);
                }
                break;

            case requestCropResult:
                if (resultCode == RESULT_OK) {
                    // headPath is replaced with a new archive path before the upload. The success
                    // reply in messageHandler saves the cropped bytes there and needs both values
                    // still set.
                    headPath = PhotoUtil.createArchivePath();
                    headBytes = data.getByteArrayExtra("bitmap");

                    // A result without the "bitmap" extra stops here, before any dialog is shown.
                    if (headBytes == null) {
                        break;
                    }

                    try {
                        showLoadingDialog();
                        // Errors from the upload call are only logged. The loading dialog stays
                        // open until a handler message closes it.
                        uploadHeadImage(headBytes, clientInstance);
                    } catch (Throwable e) {
                        Logger.logException(e);
                    }
                }

            default:
                break;
        }
    }

    /**
     * Pending head image: the cropped bytes and the file path they are saved to once the server
     * accepts them.
     */
    private byte[] headBytes;
    private String headPath;
    private final int resultNone = 0;
    /**
     * Chained request codes: 102 picker, 103 take photo, 104 crop, 105 choose photo, 106 crop
     * result.
     */
    private final int requestPortrait = 102;
    private final int requestTakePhoto = requestPortrait + 1;
    private final int requestCrop = requestTakePhoto + 1;
    private final int requestChoosePhoto = requestCrop + 1;
    private final int requestCropResult = requestChoosePhoto + 1;

    private void showHeadPicker() {
        // checkAndRequestPermissions returns false while camera or storage access is missing, and
        // the method stops there. onAllowed calls this method again once access is granted, while
        // a denial ends the flow.
        if (!checkAndRequestPermissions("GroupManagerActivityClickHeadImg", "camera", true, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new ResultCallback() {
            @Override
            public void onAllowed(RequestResult requestResult) {
                showHeadPicker();
            }

            @Override
            public void onDenied(RequestResult requestResult, boolean isPreventNoMoreNotify) {
            }
        })) {
            return;
        }
        Intent intent = new Intent(GroupManagerActivity.this, AddPortraitActivity.class);
        intent.putExtra("from", sourceTag);
        startActivityForResult(intent, requestPortrait);
        // Opens the picker with the zoom-in and zoom-out transition. The activity passed in is not
        // null, so its overridePendingTransition is the one called.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
            new Object() {
                public void overrideAnimation(Activity mActivity, int mEnterAnim, int mExitAnim) {
                    if (mActivity != null) {
                        mActivity.overridePendingTransition(mEnterAnim, mExitAnim);
                    } else {
                        overridePendingTransition(mEnterAnim, mExitAnim);
                    }
                }
            }.overrideAnimation(GroupManagerActivity.this, R.anim.zoomin, R.anim.zoomout);
        }
    }

    private void uploadHeadImage(byte[] headBytes, IClientInstanceBase clientInstance) {
        if (headBytes != null && clientInstance != null) {
            // NO_WRAP keeps the Base64 text on one line, with no newline characters. Cookie and
            // tag are passed as 0 here, unlike the deletion request.
            String humanHeadStr = Base64.encodeToString(headBytes, Base64.NO_WRAP);
            Logger.logDebug(sourceTag, " clientInstance.UpdateGroupHeadImg(0, 0, base64_imgStr,circleid);" + circleInfo.circleId);
            clientInstance.UpdateGroupHeadImg(0, 0, humanHeadStr, circleInfo.circleId);
        } else {
            // When either input is null, nothing is sent and the skip is only logged.
            Logger.logDebug(sourceTag, " updateCircleHeadImgToServer");
            FileLog.write("need not to update CircleHeadImg");
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        switch (v.getId()) {
            case R.id.group_manager_photo_relativelayout:
            case R.id.group_manager_head_imageView:
                showHeadPicker();
                break;

            case R.id.group_manager_name_relativelayout:
                // The name editor receives the group id and runs under request code 3.
                intent = new Intent(GroupManagerActivity.this, GroupNameEditActivity.class);
                intent.putExtra("circleId", circleInfo.circleId);
                startActivityForResult(intent, requestNameEdit);
                break;

            case R.id.group_detail_disband_button:
                // GroupDeleteAcitivity is started with type 1 under request code 0. Its RESULT_OK
                // triggers the DeleteGroup call in onActivityResult.
                intent = new Intent();
                intent.putExtra("type", 1);
                intent.setClass(this, GroupDeleteAcitivity.class);
                GroupManagerActivity.this.startActivityForResult(intent, 0);
                break;

            case R.id.common_title_back_rl:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Always reports RESULT_OK to the caller, whether reached from the title back area or
        // after the group was deleted.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume: the callback is unregistered from Jucore while paused, and
        // registered again together with messageHandler on resume.
        jucore.unRegistInstCallback();
    }

    @Override
    protected void onResume() {
        super.onResume();
        instCallback.registHandler(messageHandler);
        jucore.registInstCallback(instCallback);
    }
}
