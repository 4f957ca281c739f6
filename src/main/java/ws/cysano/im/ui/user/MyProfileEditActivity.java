/*
 * Lets the signed-in user view and edit their own profile (avatar, nickname, public ID, bound
 * email and lock password) and opens the private-number and premium screens. A new avatar goes
 * from the camera or album through CropPictureActivity to onActivityResult case 6 and then
 * uploadAvatar, which calls the client instance. Server replies come back through the registered
 * client callback as messages to handler, which saves the profile, broadcasts avatar changes, and
 * follows a head-image success with a profile update. Views must be bound before initData fills
 * them, and onResume re-registers the callback and reapplies the password settings each time the
 * screen returns. The static tempPhotoPath and the avatarBytes field carry the picture between the
 * capture, crop and server-response steps.
 */
package ws.cysano.im.ui.user;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.analytics.AnalyticsReporter;
import app.analytics.DtAnalytics;
import app.analytics.PurchaseTracker;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.SettingTable;
import app.session.FileLog;
import app.session.UserSession;
import app.consent.ConsentHelper;
import app.guide.GuideKeys;
import app.guide.GuideManager;
import j.a.a.g.session.BlPasswordManager;
import app.telvivex.gift.PhoneNumberGiftController;
import user.profile.UserProfile;
import j.a.a.g.model.Country;
import app.superpassword.SuperPasswordHelper;
import app.permission.PermissionManager;
import app.call.intercept.BroadcastSender;
import app.call.intercept.ShakeLockouter;
import j.a.a.k.i.callback.ContactActionListener;
import app.ui.dialog.AlertListBuilder;
import app.ui.dialog.MessageDialog;
import app.premium.util.PremiumFeatures;
import app.util.BitmapUtils;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PhotoUtil;
import static app.chat.util.PhotoUtil.scanAndDeleteDuplicate;
import app.util.PremiumDialogs;
import app.util.TelviVexUtil;
import app.util.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateProfileResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.guide_page_new.GuidePageNewTelviVexActivity;
import ws.cysano.im.ui.main.activity.ChangeBLPasscodeActivity;
import ws.cysano.im.ui.my_account.bindEmail.GuidePageLinkEmailActivity;
import ws.cysano.im.ui.newfriends.FriendActivity;
import ws.cysano.im.ui.others.CropPictureActivity;
import ws.cysano.im.ui.others.PasswordActivity;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBoxNew;

/**
 * Listens for its own row clicks and for long clicks. Long clicks expect a numeric view tag that
 * indexes into phoneBeans.
 */
public class MyProfileEditActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {
    private static final String TAG = "MyProfileEditActivity";
    public TextView advancedVersionText;
    /**
     * Filled from R.array.gender in initData.
     */
    public String[] genderNames;
    public TextView userNameText;
    public RelativeLayout userNameLayout;
    public LoadingDialog loadingDialog32;
    public RelativeLayout addPhotoLayout;
    public ImageView avatarView;
    public Bitmap avatarBitmap;
    public TextView telviVexText;
    public RelativeLayout kexinIdLayout;
    public RelativeLayout advancedLayout;

    public Jucore jucore;
    public IClientInstance clientInstance;

    /* Email */
    public RelativeLayout emailLayout;
    public ImageView emailImage;
    public TextView emailValueText;
    public ImageView emailUnbindImage;

    public RelativeLayout changePwdLayout;

    public RelativeLayout decoyLayout;

    public CMCheckBoxNew requirePasswordCheckBox;
    public RelativeLayout passwordChangeLayout;
    /**
     * Mirrors BlPasswordManager.isPasswordRequired(). It is re-read in applyPasswordSettings on
     * every resume and flipped in onClick together with the manager setting, so the checkbox and
     * the stored flag stay in step.
     */
    public boolean passwordRequired;

    public String bindedEmail;
    /**
     * Loaded from the hasSuperPassword setting, not from the email value. refreshEmailSection and
     * the email row click both test it before looking at bindedEmail.
     */
    public boolean emailBound;

    public TextView headText;
    public TextView titleText;
    public TextView mobileTipText;
    public TextView privateText;
    public TextView userNameHintText;
    public TextView kexinIdText;

    public UserSession appManager;
    public UserProfile profile;

    public MyClientInstCallback clientInstCallback;

    /**
     * Set by PhotoUtil.captureImage. Case 4 in onActivityResult opens the cropper only while this
     * is non-null, so a failed capture launch leaves it as it was.
     */
    public Uri photoUri;

    public String pickResult;
    /**
     * Starts as the stored region, so isProfileDirty sees no region change unless another value is
     * assigned here.
     */
    public Country otherProfile;
    public boolean avatarDeleted = false;// the user removed the avatar
    /**
     * Set only from the crop result in case 6 and cleared on avatar delete. uploadAvatar sends it
     * Base64-encoded, and handler cases 15 and 21 hand it to profile.savePhoto.
     */
    public byte[] avatarBytes;// 用户头像的缓存

    // Private number

    public List<PhoneBean> phoneBeans = new ArrayList<PhoneBean>();

    /**
     * Built with the no-argument Handler constructor on the activity's thread, so server replies
     * delivered through clientInstCallback run here on that thread. msg.what picks which reply
     * arrived.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Profile update reply. Only a response with errCode 0 is acted on; any other
                // errCode, or a missing bundle, leaves the loading dialog as it is.
                case 14: {
                    Bundle bundle = msg.getData();
                    if (null != bundle) {
                        UpdateProfileResponse resp = (UpdateProfileResponse) bundle.getSerializable("updateProfileResponse");
                        if (resp != null && resp.errCode == 0) {
                            int latestProfileVerCode;
                            latestProfileVerCode = resp.LatestProfileVerCode;
                            // Stores the server's latest profile version before the profile is
                            // persisted, so the saved copy carries the version the server now
                            // holds.
                            profile.profileVersion = latestProfileVerCode;
                            profile.isValid(MyProfileEditActivity.this);
                            appManager.setSettingsStore(profile);

                            if (null != loadingDialog32) {
                                if (loadingDialog32.isShowing()) {
                                    loadingDialog32.dismiss();
                                }
                            }
                            // The result intent is set before saving so that any later finish
                            // hands the new photo path and nickname back to the caller.
                            setResultWithFriendInfo();
                            saveAndRefresh();
                        }
                    }
                }
                break;
                // Head-image upload reply. On success the new picture is saved locally and then a
                // profile update is sent, whose reply arrives as case 14.
                case 15: {
                    // update head image resp
                    Bundle bundle = msg.getData();
                    UpdateProfileResponse updateHeadImgResponse = (UpdateProfileResponse) bundle.getSerializable("updateHeadImgResponse");
                    if (updateHeadImgResponse != null && updateHeadImgResponse.errCode == 0) {
                        // tempPhotoPath here is the fresh archive path made in onActivityResult
                        // case 6, so the cropped bytes are written there rather than over the
                        // original camera or album file.
                        profile.savePhoto(avatarBytes, tempPhotoPath, MyProfileEditActivity.this);
                        sendProfileUpdate();
                        Intent avatarUpadteIntent = new Intent(BroadcastSender.ACTION_UPDATE_FRIENDS_AVATAR);
                        // Limits the broadcast to this app's own package, so only its receivers
                        // learn that the avatar changed.
                        avatarUpadteIntent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
                        UserSession.getInstance().getAppContext().sendBroadcast(avatarUpadteIntent);
                    }
                }
                break;

                // Head-image delete reply. In the delete flows avatarBytes and tempPhotoPath were
                // nulled before the request, so savePhoto receives nulls. The friends broadcast
                // and the profile update then follow.
                case 21: {

                    Bundle deleteHeadImgBundle = msg.getData();
                    boolean delResult = deleteHeadImgBundle.getBoolean("deleteSuccess");
                    if (delResult) {
                        profile.savePhoto(avatarBytes, tempPhotoPath, MyProfileEditActivity.this);
                        Intent avatarUpadteIntent = new Intent(BroadcastSender.ACTION_UPDATE_FRIENDS_AVATAR);
                        avatarUpadteIntent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
                        UserSession.getInstance().getAppContext().sendBroadcast(avatarUpadteIntent);
                        sendProfileUpdate();
                    }
                }
                break;

                // Failure reply. It always closes the loading dialog, but it shows the failure
                // dialog (status 5) only when the OnUpdateFail flag is true.
                case 22:/*失败回调*/{
                    if (null != loadingDialog32) {
                        if (loadingDialog32.isShowing()) {
                            loadingDialog32.dismiss();
                        }
                    }
                    Bundle responseBundleForFail = msg.getData();
                    boolean isFail = responseBundleForFail.getBoolean("OnUpdateFail");
                    if (isFail) {
                        showResultDialog(5);// Update fail
                    }
                }
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_profile_edit1);
        // bindViews has to precede initData, since initData writes into the text and image views
        // that bindViews looks up.
        bindViews();
        initData();
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        // Clicks that follow one another within 1000 ms are dropped, so a double tap cannot launch
        // the same screen twice.
        if (ClickDebounce.isFastClick(1000)) {// Prevent Quick Click
            return;
        }

        Intent intent;
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;
            case R.id.rl_private_number_main:
                // While the gift controller is busy, the private-number screen is refused with a
                // toast and nothing is launched.
                if (!PhoneNumberGiftController.getInstance().isIdle()) {
                    Logger.logInfo(TAG, "can not enter TelviVex");
                    Toast.makeText(this, getString(R.string.Key_7000), Toast.LENGTH_SHORT).show();
                    return;
                }

                PurchaseTracker.recordPrimaryPurchase("my_profile_to_select_country_view", "mp");
                // A non-premium user with no calls or numbers who has not yet seen the new-number
                // guide is sent to the guide page instead. The guide-once setting is only read
                // here.
                if (ConsentHelper.isNotPremiumUser() && !GuideManager.hasCallOrPhoneNumbers()
                        && !SettingTable.getBooleanSetting(GuideKeys.newTelviVexGuideOnce, this)) {
                    intent = new Intent(this, GuidePageNewTelviVexActivity.class);
                    startActivity(intent);
                    break;
                }
                // Entry is blocked only when the current user has no stored number and
                // TelviVexUtil reports the entry blocked. Users who already own a number always
                // get through.
                if (!TelviVexTableOperation.hasTelviVex(String.valueOf(UserSession.getInstance().getCurrentUserId()))
                        && TelviVexUtil.isEntryBlocked(this)) {
                    break;
                }
                AnalyticsReporter.sendLogEvent(this, "Private Number", "点击私密号码行事件(profile)", null, 0);
                // Records which entry point led to the number manager before it starts.
                GuideKeys.guideNone = GuideKeys.moreProfileGiftEnterBuyNumber;
                intent = new Intent(MyProfileEditActivity.this, PrivatePhoneNumberManagerActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_uer_name_main:
                intent = new Intent(this, MyProfileEditItemActivity.class);
                // "from" = 1 tells MyProfileEditItemActivity which field to edit. The new name is
                // picked up by refreshUserName in onResume.
                intent.putExtra("from", 1);
                startActivity(intent);
                break;
            case R.id.my_profile_edit_add_photo_img:
            case R.id.my_profile_edit_add_photo_relativelayout:
                showAvatarOptions();
                break;
            case R.id.my_profile_edit_kexin_id_RelativeLayout:
                intent = new Intent(this, ShareCysaNoActivity.class);
                // Passes the numeric public ID. When it is 0, initData shows userId on screen
                // instead, but this extra still carries 0.
                intent.putExtra("kexinID", profile.publicUserId);
                startActivity(intent);
                break;
            case R.id.my_profile_advanced_relativelayout:
                intent = new Intent(this, AdvancedVersionActivity.class);
                startActivity(intent);
                break;
            case R.id.my_profile_email_relativelayout:
                // The row only reacts when the email flag and a super password are both set and no
                // email is stored yet. It then opens the link-email guide for request code 8.
                if (emailBound && SuperPasswordHelper.isSuperPasswordSet()) {
                    if (TextUtil.isEmpty(bindedEmail)) {
                        Intent getIntent = new Intent(MyProfileEditActivity.this, GuidePageLinkEmailActivity.class);
                        startActivityForResult(getIntent, 8);
                    }
                }
                break;

            case R.id.my_profile_change_pwd_relativelayout:
                intent = new Intent();
                intent.setClass(MyProfileEditActivity.this, PasswordActivity.class);
                startActivity(intent);
                break;

            case R.id.require_password_checkbox:
                // Turning the lock off toggles the checkbox at once. Turning it on does so only if
                // a password already exists; otherwise the box stays unchecked and a passcode
                // screen opens, and the state is re-read in applyPasswordSettings on return.
                if (passwordRequired) {
                    ((CMCheckBoxNew) v).toggle();
                    BlPasswordManager.setPasswordRequired(false);
                    passwordRequired = false;
                    passwordChangeLayout.setVisibility(View.GONE);
                    DtAnalytics.trackEventNoLabel("category_others", "close_lock_password");
                } else {
                    if (BlPasswordManager.hasPassword()) {
                        ((CMCheckBoxNew) v).toggle();
                        BlPasswordManager.setPasswordRequired(true);
                        passwordRequired = true;
                        passwordChangeLayout.setVisibility(View.VISIBLE);
                        DtAnalytics.trackEventNoLabel("category_others", "open_lock_password");
                    } else {
                        // When the default password was modified, the passcode screen is asked to
                        // confirm the old password and is flagged as an upgrade. Otherwise no old
                        // password is required.
                        if (BlPasswordManager.isDefaultPasswordModified()) {
                            // default pwd is modifed(old verion upgrade)

                            Logger.logInfo(TAG, "modify pwd in old verison upgrade");
                            Intent changeModifyIntent = new Intent(this, ChangeBLPasscodeActivity.class);
                            changeModifyIntent.putExtra("confirmOldPwd", true);
                            changeModifyIntent.putExtra("OldVersionUpgrade", true);
                            startActivity(changeModifyIntent);
                        } else {
                            Intent changeIntent = new Intent(this, ChangeBLPasscodeActivity.class);
                            changeIntent.putExtra("confirmOldPwd", false);
                            startActivity(changeIntent);
                        }
                        DtAnalytics.trackEventNoLabel("category_others", "change_safetex_password_button");

                    }
                }
                break;

            case R.id.change_pwd_rl:
                // This row is only visible while the password is required, so confirming the old
                // one is always asked for.
                Intent changeIntent = new Intent(this, ChangeBLPasscodeActivity.class);
                changeIntent.putExtra("confirmOldPwd", true);
                startActivity(changeIntent);
                DtAnalytics.trackEventNoLabel("category_others", "change_safetex_password_button");
                break;

            default:
                break;
        }

    }


    @Override
    public void onDestroy() {
        // The bitmap is recycled and nulled only when it was not already recycled. avatarBytes is
        // dropped as well, so the large buffers are released with the activity.
        if (avatarBitmap != null) {
            if (!avatarBitmap.isRecycled()) {
                avatarBitmap.recycle();
                avatarBitmap = null;
            }
        }
        avatarBytes = null;
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshUserName();

        applyPasswordSettings();
        // Registration is repeated on every resume, so profile replies reach this activity's
        // handler again after another screen has been in front.
        clientInstCallback.registHandler(handler);
        jucore.registInstCallback(clientInstCallback);

    }

    /*Take Photo*/
    public final void takePhoto() {
        // When the permissions are not yet granted the method returns. onAllowed calls takePhoto
        // again, so capture resumes once they are granted; a denial does nothing.
        if (!checkAndRequestPermissions("MyProfileEditActivityTakePhoto",
                "camera", true, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionManager.ResultCallback() {
                    @Override
                    public void onAllowed(PermissionManager.RequestResult result) {
                        takePhoto();
                    }

                    @Override
                    public void onDenied(PermissionManager.RequestResult result, boolean showMessageForNeverAsk) {

                    }
                })) {
            return;
        }
        // Cleared while the external camera app is in front. It is set back to true in
        // onActivityResult case 4, or right away if no camera app exists.
        ShakeLockouter.needLockInBg = false;
        // The capture path is kept in the static field because onActivityResult needs it to open
        // the cropper.
        tempPhotoPath = PhotoUtil.createArchivePath();
        try {
            // Launches the camera with request code 4, so its result is handled by case 4, which
            // opens CropPictureActivity.
            photoUri = PhotoUtil.captureImage(MyProfileEditActivity.this, tempPhotoPath, 4);
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
            ShakeLockouter.needLockInBg = true;
        }
    }

    /*Upload Avatar*/
    public final void uploadAvatar() {
        // upload avatar then update notice
        if (avatarBitmap != null) {
            // Three outcomes: a bitmap with new bytes uploads the image (reply as case 15); a
            // bitmap without new bytes only updates the profile (reply as case 14); no bitmap
            // deletes the server image (reply as case 21).
            if (avatarBytes != null) {
                Logger.logDebug(TAG, " clientInstance.UpdateMyHeadImg(0, 0, base64_imgStr);");
                // NO_WRAP yields a single-line Base64 string without inserted line breaks.
                String base64_imgStr = Base64.encodeToString(avatarBytes, Base64.NO_WRAP);
                clientInstance.UpdateMyHeadImg(0, 0, base64_imgStr);
            } else {
                // just update the profile
                Logger.logDebug(TAG, " updateMyProfileToServer");
                FileLog.write("need not to update MyHeadImg");
                sendProfileUpdate();
            }
        } else {
            // delete avatar then update notice
            Logger.logDebug(TAG, " clientInstance.DeleteMyHeadImg(0, 0);");
            clientInstance.DeleteMyHeadImg(0, 0);
        }
    }

    public final void sendProfileUpdate() {
        Logger.logDebug(TAG, "updateMyProfileToServer");
        // Sends the current in-memory profile. Callers that edit fields first, such as
        // isProfileDirty, must do so before this runs.
        UserProfileInfo info = profile.toUserProfileInfo();
        clientInstance.UpdateMyProfile(0, 0, info);
    }

    public final void saveAndRefresh() {
        appManager.setSettingsStore(profile);
        profile.isValid(this);
        FileUtils.onProfileSaved(MyProfileEditActivity.this);
    }

    public final void refreshAdvancedVersionText() {
        // The label changes to the premium text once premium has been bought.
        if (PremiumFeatures.isPremiumPurchased()) {
            advancedVersionText.setText(R.string.gift_premium_advance);
        } else {
            advancedVersionText.setText(R.string.advan_ver_title);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public final void setResultWithFriendInfo() {
        // The result carries the profile's photo path and nickname under "head" and "name" for the
        // caller, FriendActivity being the target class named in the intent.
        Intent resultIntent = new Intent(this, FriendActivity.class);
        resultIntent.putExtra("head", profile.photoPath);
        resultIntent.putExtra("name", profile.nickName);
        setResult(RESULT_OK, resultIntent);
    }

    /**
     * Open album
     */
    public final void openGallery() {
        // Same permission pattern as takePhoto, with storage permissions only. A grant calls
        // openGallery again, and the album result returns as request code 5.
        if (!checkAndRequestPermissions("MyProfileEditActivityTakePhoto",
                "storage", true, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionManager.ResultCallback() {

                    @Override
                    public void onDenied(PermissionManager.RequestResult result, boolean showMessageForNeverAsk) {
                    }

                    @Override
                    public void onAllowed(PermissionManager.RequestResult result) {
                        openGallery();
                    }
                })) {
            return;
        }

        ShakeLockouter.needLockInBg = false;
        PhotoUtil.pickPhotoFromAlbum(MyProfileEditActivity.this, 5);
    }

    public final void showAvatarOptions() {
        // The second argument is true only when an avatar is shown and has not been deleted. The
        // three callbacks map to camera, delete and album in that order.
        PremiumDialogs.showPhoneOptionsDialog(this, (avatarBitmap == null || avatarDeleted) ? false : true, new ContactActionListener() {
            @Override
            public void onItemClear() {
                takePhoto();
            }

            @Override
            public void onItemRefresh() {
                // Delete path: the local avatar is cleared and the default picture shown. Because
                // avatarBytes was just nulled, the upload runs only when isProfileDirty reports a
                // change, for example a stored photoPath, which it then clears.
                avatarBytes = null;
                tempPhotoPath = null;
                if (avatarBitmap != null) {
                    if (!avatarBitmap.isRecycled()) {
                        avatarBitmap.recycle();
                        avatarBitmap = null;
                    }
                }
                avatarView.setImageResource(R.drawable.account_avatar_default_pic);// Delete the Avatar
                avatarDeleted = true;
                if (isProfileDirty() || avatarBytes != null) {
                    loadingDialog32.show();
                    uploadAvatar();
                }
            }

            @Override
            public void onItemAction() {
                openGallery();
            }
        });
    }

    public final void refreshEmailSection() {
        // Without the email flag, the row appears only if an email is stored. With the flag, the
        // row depends on the super-password process state.
        if (!emailBound) {
            refreshEmailRow();
        } else {
            // Three cases: a super password not yet set shows the masked email via
            // refreshEmailRow; a set password with a stored email shows it masked and disables the
            // row; a set password without an email shows the "not set" text with both icons.
            if (SuperPasswordHelper.hasSuperPasswordProcess()) {
                if (!SuperPasswordHelper.isSuperPasswordSet()) {
                    emailValueText.setText(maskEmail(bindedEmail));
                    refreshEmailRow();
                } else if (!TextUtil.isEmpty(bindedEmail)) {
                    emailLayout.setOnClickListener(null);
                    emailValueText.setText(maskEmail(bindedEmail));
                    emailUnbindImage.setVisibility(View.GONE);
                    emailImage.setVisibility(View.INVISIBLE);
                } else {
                    emailImage.setVisibility(View.VISIBLE);
                    emailValueText.setText(getResources().getString(R.string.Key_6542_not_set));
                    emailUnbindImage.setVisibility(View.VISIBLE);
                }
            } else {
                Logger.logInfo(TAG, "eppp or");
                emailLayout.setVisibility(View.GONE);
            }
        }
    }

    public final void hideSecurityRows() {
        // Role 1 hides both the decoy row and the email row. Other role values leave them as they
        // are.
        int userRole = appManager.resolveUserRole(appManager.getCurrentUser(), this);
        if (1 == userRole) {
            decoyLayout.setVisibility(View.GONE);
            emailLayout.setVisibility(View.GONE);
        }
    }

    public final void refreshEmailRow() {
        // maskEmail returns null for a value without "@", so a stored string lacking it would show
        // an empty text.
        if (!TextUtil.isEmpty(bindedEmail)) {
            emailLayout.setVisibility(View.VISIBLE);
            emailValueText.setText(maskEmail(bindedEmail));
        } else {
            emailLayout.setVisibility(View.GONE);
        }
    }

    public String selectedPhoneNumber;
    public AlertListBuilder deleteDialog;

    /*Show Phone Number Dialog*/
    public final void showPhoneNumberDialog(String callee) {
        // The dialog is built once and reused. selectedPhoneNumber is refreshed on every call, so
        // DeleteListener always acts on the latest long-clicked number.
        selectedPhoneNumber = callee;
        if (null == deleteDialog) {
            deleteDialog = new AlertListBuilder(this, new DeleteListener());
            deleteDialog.setItemList(getResources().getStringArray(R.array.password_delete));
            deleteDialog.setTitle(R.string.private_dialog_title_delete_order);
        }
        deleteDialog.show();
    }

    public class DeleteListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the first list item deletes the number for the current user. Any other choice
            // just closes the dialog.
            if (which == 0) {
                Logger.logInfo(TAG, " DeleteListener == callee:" + selectedPhoneNumber);
                TelviVexTableOperation.deletePhoneNumber(String.valueOf(UserSession.getInstance().getCurrentUserId()), selectedPhoneNumber);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Request codes: 2 is an option picker, 3 and 4 are camera and crop steps, 5 is the album,
        // 6 the cropper result, 7 the number manager, 8 the link-email guide.
        switch (requestCode) {
            case 2:
                if (resultCode == RESULT_OK) {
                    pickResult = intent.getStringExtra("result");
                    // The picker's "result" string picks the same three actions as
                    // showAvatarOptions. The delete branch repeats onItemRefresh step for step.
                    if ("takePhoto".equals(pickResult)) {
                        takePhoto();
                    } else if ("choosePhoto".equals(pickResult)) {
                        ShakeLockouter.needLockInBg = false;
                        PhotoUtil.pickPhotoFromAlbum(MyProfileEditActivity.this, 5);

                    } else if ("deletePhoto".equals(pickResult)) {
                        avatarBytes = null;
                        tempPhotoPath = null;
                        if (avatarBitmap != null) {
                            if (!avatarBitmap.isRecycled()) {
                                avatarBitmap.recycle();
                                avatarBitmap = null;
                            }
                        }
                        avatarView.setImageResource(R.drawable.account_avatar_default_pic);// Delete Avatar
                        avatarDeleted = true;
                        if (isProfileDirty() || avatarBytes != null) {
                            loadingDialog32.show();
                            uploadAvatar();
                        }
                    }
                }
                break;

            case 3:// Camera
                if (resultCode == RESULT_OK) {
                    Uri photoUri = Uri.fromFile(new File(tempPhotoPath));
                    // Sends the captured file to the crop step with request code 4, so its result
                    // reaches case 4 below.
                    PhotoUtil.cropImage(MyProfileEditActivity.this, photoUri, 4);
                }

                break;
            case 4:
                ShakeLockouter.needLockInBg = true;
                if (resultCode == RESULT_OK) {
                    // photoUri is only set when the camera launch worked, so a null here skips the
                    // cropper even on RESULT_OK.
                    if (photoUri != null) {
                        Intent cutImgIntent = new Intent(this, CropPictureActivity.class);
                        cutImgIntent.putExtra("headPath", tempPhotoPath);// camera path
                        cutImgIntent.putExtra("come", "MyProfileEditActivity");
                        // Runs before the cropper starts, on the camera file the cropper is about
                        // to read.
                        scanAndDeleteDuplicate(this, tempPhotoPath);
                        startActivityForResult(cutImgIntent, 6);
                    }
                }
                break;
            case 5:// Album
                ShakeLockouter.needLockInBg = true;
                if (resultCode == RESULT_OK) {

                    if (intent != null) {
                        if (intent.getData() != null) {
                            // The album URI is converted to a file path for the cropper. The URI
                            // itself is also passed as "uriPhoto".
                            tempPhotoPath = PhotoUtil.getRealPathFromUri(MyProfileEditActivity.this, intent.getData());

                            Intent openAlbumIntent = new Intent(this, CropPictureActivity.class);
                            openAlbumIntent.putExtra("headPath", tempPhotoPath);
                            openAlbumIntent.putExtra("come", "MyProfileEditActivity");
                            openAlbumIntent.putExtra("uriPhoto", intent.getData());
                            startActivityForResult(openAlbumIntent, 6);
                        }
                    }
                }
                break;
            case 6:
                if (resultCode == RESULT_OK) {
                    // A newly cropped picture cancels an earlier delete, so showAvatarOptions
                    // offers the delete choice again.
                    avatarDeleted = false;
                    // A new archive path is prepared before the upload; handler case 15 saves the
                    // uploaded bytes to it.
                    tempPhotoPath = PhotoUtil.createArchivePath();
                    avatarBytes = intent.getByteArrayExtra("bitmap");
                    if (avatarBytes != null) {
                        try {
                            // The bytes come from the cropper's "bitmap" extra. A decode failure
                            // leaves the view unchanged but still uploads; a Throwable is only
                            // logged.
                            avatarBitmap = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length);
                            if (avatarBitmap != null) {
                                // Shown as a rounded bitmap with radius 2000, the same value
                                // loadAvatar uses.
                                avatarView.setImageBitmap(BitmapUtils.toRoundedBitmap(avatarBitmap, 2000)); //setup view
                            }
                            loadingDialog32.show();
                            uploadAvatar();// upload Avatar
                        } catch (Throwable throwable) {
                            Logger.logException(throwable);
                        }
                    }
                }
                break;
            case 7:
                if (resultCode == RESULT_OK) {
                    Intent intent2 = new Intent(this, PrivatePhoneNumberManagerActivity.class);
                    startActivity(intent2);
                }
                break;
            case 8:
                if (resultCode == RESULT_OK) {
                    // Passes the link-email result straight on to this activity's caller and
                    // closes the screen.
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    public final boolean isProfileDirty() {
        // Compares and also writes. Each changed value is copied into profile at once, so a later
        // sendProfileUpdate carries it even though only a boolean is returned.
        boolean needUpdate = false;

        // The name is trimmed before comparing. An empty field against a null nickname counts as
        // unchanged, as isValueChanged defines.
        if (isValueChanged(profile.nickName, userNameText.getText().toString().trim())) {
            needUpdate = true;
            profile.nickName = userNameText.getText().toString().trim();
        }

        // Region compares only the phoneCode of the stored region with otherProfile. A difference
        // replaces the whole region.
        if ((otherProfile != null) && isValueChanged(profile.getRegion(this).phoneCode, otherProfile.phoneCode)) {
            needUpdate = true;
            profile.setRegion(otherProfile);
        }

        // With no avatar bitmap, a stored photoPath is dropped and counts as a change. With no
        // stored path, nothing changes.
        if (avatarBitmap == null) {
            if (profile.photoPath != null) {
                needUpdate = true;
                profile.photoPath = null;
            }
        }
        return needUpdate;
    }

    @Override
    public boolean onLongClick(View v) {
        // The tag must parse as an int within phoneBeans; a non-numeric tag throws
        // NumberFormatException and an out-of-range one throws IndexOutOfBoundsException.
        int position = Integer.parseInt(v.getTag().toString());
        PhoneBean phoneBean = phoneBeans.get(position);

        // Only entries with sourceType 3 offer the delete dialog, but the long click is consumed
        // in every case.
        if (phoneBean.sourceType == 3) {
            showPhoneNumberDialog(phoneBean.phoneNumber);
        }
        return true;
    }

    // Replaces the second half of the part before "@" with asterisks
    public String maskEmail(String email) {
        // Null or empty input and any string without "@" return null rather than the input.
        if (TextUtil.isEmpty(email) || !email.contains("@")) {
            return null;
        }
        int strIndex = email.indexOf("@");
        String asteriskStr = "*";
        for (int i = 0; i < (int) Math.ceil((strIndex / 2.0d)) - 1; i++) {
            asteriskStr += "*";
        }
        // Length is kept for n ≥ 1, but n = 0 still gets one asterisk: "@x.com" becomes "*@x.com".
        return email.substring(0, (int) Math.floor((strIndex / 2.0d))) + asteriskStr + email.substring(strIndex);
    }

    public final void initData() {
        // The client instance and callback are created here and registered in onResume, which runs
        // after onCreate.
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        clientInstCallback = new MyClientInstCallback(this);

        appManager = UserSession.getOrCreate(this);
        profile = appManager.getSettingsStore();
        genderNames = getResources().getStringArray(R.array.gender);
        // loadAvatar runs before any click can reach avatarBitmap, so showAvatarOptions and
        // isProfileDirty see the stored picture.
        loadAvatar();
        refreshUserName();
        // kexin id
        if (0 != profile.publicUserId) {
            kexinIdText.setText(getResources().getString(R.string.cysano_id,
                    String.valueOf(profile.publicUserId)));
        } else {
            kexinIdText.setText(profile.userId + "");
        }

        otherProfile = appManager.getSettingsStore().getRegion(this);
        refreshAdvancedVersionText();
        // Both email values are read once here. refreshEmailSection, and the email click later,
        // work from these cached copies.
        emailBound = SettingTable.getBooleanSetting(PreferenceStore.hasSuperPassword, this);
        bindedEmail = SettingTable.getStringSetting(PreferenceStore.bindedEmail, this);
        refreshEmailSection();

        hideSecurityRows();
    }

    public final void bindViews() {
        headText = (TextView) findViewById(R.id.tv_head);
        titleText = (TextView) findViewById(R.id.common_title_tv);
        mobileTipText = (TextView) findViewById(R.id.my_profile_edit_mobile_edittext_tip);
        privateText = (TextView) findViewById(R.id.tv_private);

        avatarView = (ImageView) findViewById(R.id.my_profile_edit_add_photo_img);
        userNameHintText = (TextView) findViewById(R.id.tv_user_name_hint);
        userNameText = (TextView) findViewById(R.id.tv_user_name);

        // Looks up the same view ID as privateText, so both fields refer to one TextView.
        telviVexText =(TextView) findViewById(R.id.tv_private);


        userNameLayout = (RelativeLayout) findViewById(R.id.rl_uer_name_main);
        userNameLayout.setOnClickListener(this);
        titleText.setText(getString(R.string.Key_5264_my_profile));

        kexinIdText = (TextView) findViewById(R.id.my_profile_edit_kexin_id_textview);
        addPhotoLayout = (RelativeLayout) findViewById(R.id.my_profile_edit_add_photo_relativelayout);
        kexinIdLayout = (RelativeLayout) findViewById(R.id.my_profile_edit_kexin_id_RelativeLayout);

        addPhotoLayout.setOnClickListener(this);
        kexinIdLayout.setOnClickListener(this);
        avatarView.setOnClickListener(this);

        loadingDialog32 = new LoadingDialog(this);

        advancedVersionText = (TextView) findViewById(R.id.my_profile_advanced_textview);
        advancedLayout = (RelativeLayout) findViewById(R.id.my_profile_advanced_relativelayout);
        advancedLayout.setOnClickListener(this);

        emailLayout = (RelativeLayout) findViewById(R.id.my_profile_email_relativelayout);
        emailLayout.setOnClickListener(this);
        emailImage = (ImageView) findViewById(R.id.my_profile_email_imageview);
        emailValueText = (TextView) findViewById(R.id.my_profile_email_value_textview);
        emailUnbindImage = (ImageView) findViewById(R.id.my_profile_email_unbind_imageview);

        changePwdLayout = (RelativeLayout) findViewById(R.id.my_profile_change_pwd_relativelayout);
        changePwdLayout.setOnClickListener(this);

        decoyLayout = (RelativeLayout) findViewById(R.id.my_profile_create_decoy_relativelayout);
        decoyLayout.setOnClickListener(this);

        requirePasswordCheckBox = (CMCheckBoxNew) findViewById(R.id.require_password_checkbox);
        requirePasswordCheckBox.setOnClickListener(this);
        passwordChangeLayout = (RelativeLayout) findViewById(R.id.change_pwd_rl);
        passwordChangeLayout.setOnClickListener(this);
    }

    /**
     * Returns false when both values are null or empty, or when the strings are equal. A null old
     * value with text such as "a" is a change, and so is a non-null old value with a null new one.
     */
    public final boolean isValueChanged(String oldStr, String newStr) {
        boolean needUpdate = true;
        if (oldStr == null) {
            if (newStr == null || newStr.length() == 0) {
                needUpdate = false;
            }
        } else if (oldStr.equals(newStr)) {
            needUpdate = false;
        }
        return needUpdate;
    }

    public void refreshUserName() {
        userNameText.setText(profile.nickName);
        // A missing gender is stored as "0". An existing value is parsed, and a non-numeric value
        // throws NumberFormatException here.
        if (profile.gender == null) {
            profile.gender = String.valueOf(0);
        } else {
            int genderInt = Integer.valueOf(profile.gender);
        }
    }

    public final void applyPasswordSettings() {
        // Opened with fromMyAccount = true, the screen hides the advanced, private-number, email,
        // change-password and decoy rows and two divider lines. This is re-applied on each resume.
        boolean fromMyAccount = getIntent().getBooleanExtra("fromMyAccount", false);

        if (fromMyAccount) {
            advancedLayout.setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.rl_private_number_main)).setVisibility(View.GONE);
            emailLayout.setVisibility(View.GONE);
            changePwdLayout.setVisibility(View.GONE);
            decoyLayout.setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.line1)).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.line2)).setVisibility(View.GONE);
        }

        // Read fresh on every resume, so a password set in ChangeBLPasscodeActivity checks the box
        // and shows the change row when the user comes back.
        passwordRequired = BlPasswordManager.isPasswordRequired();
        if (passwordRequired) {
            requirePasswordCheckBox.setChecked(true);
            passwordChangeLayout.setVisibility(View.VISIBLE);
        } else {
            requirePasswordCheckBox.setChecked(false);
            passwordChangeLayout.setVisibility(View.GONE);
        }
    }

    /*loadAvatar*/

    public final void loadAvatar() {
        // The bitmap from the profile is kept in avatarBitmap. isProfileDirty, uploadAvatar and
        // onDestroy later treat a null here as "no avatar".
        avatarBitmap = profile.getPhotoBitmap();//cache bitmap
        if (avatarBitmap != null) {
            avatarView.setImageBitmap(BitmapUtils.toRoundedBitmap(avatarBitmap, 2000));
        } else {
            avatarView.setImageResource(R.drawable.account_avatar_default_pic);
        }
    }

    public final void showResultDialog(int status) {
        // Status 4 confirms the save, sets the friend result and finishes; 5 reports a failed
        // update; 6 reports a name-length problem. Any other value shows nothing.
        switch (status) {
            case 4:
                MessageDialog dialog7 = new MessageDialog(this);
                dialog7.setTitle(R.string.myprofileedit_activity_save_personal);
                dialog7.setMessage(R.string.myprofileedit_activity_save_change_success);
                dialog7.setSingleButton(R.string.myprofileedit_activity_save_confim, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setResultWithFriendInfo();
                        finish();
                    }
                });
                dialog7.show();
                break;
            case 5:
                MessageDialog dialog8 = new MessageDialog(this);
                dialog8.setTitle(R.string.tip);
                dialog8.setMessage(R.string.myprofileedit_activity_update_fail);
                dialog8.setSingleButton(R.string.myprofileedit_activity_save_confim, null);
                dialog8.show();
                break;
            case 6:
                MessageDialog dialog9 = new MessageDialog(this);
                dialog9.setTitle(R.string.tip);
                dialog9.setMessage(R.string.profile_name_length);
                dialog9.setSingleButton(R.string.myprofileedit_activity_save_confim, null);
                dialog9.show();
                break;
        }
    }


    /**
     * Static, so the path survives between the camera, album, crop and server-reply steps and is
     * shared by every instance of this activity.
     */
    public static String tempPhotoPath;// TempContent

}
