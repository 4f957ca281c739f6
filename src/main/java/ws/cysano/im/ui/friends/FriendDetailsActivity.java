/*
 * Shows one friend's profile page: the friend is picked by the "friendUserId" intent extra, and
 * the page offers call, message, rename, notification and delete actions. onCreate runs initViews,
 * then loadFriendInfo, then refreshNames, then loadPhoto, and then registers updateReceiver, which
 * later swaps in a new photo or profile or closes the page. Every clickable view, on the page and
 * in the inflated menu layout, routes to the single onClick. Delete runs from onClick through
 * handleStatus(-12), a confirmation dialog and deleteFriend; replies to the client instance reach
 * handler through instCallback, which is registered in onResume and unregistered in onPause.
 */
package ws.cysano.im.ui.friends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.call.intercept.BroadcastSender;
import app.session.UserSession;
import app.contacts.ContactList;
import app.crypto.CryptoManager;
import app.friends.FriendDetail;
import app.friends.FriendList2;
import app.ui.dialog.MenuSettingDialog;
import app.ui.dialog.MessageDialog;
import app.util.BitmapUtils;
import app.util.ClickDebounce;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PhoneCallUtil;
import app.util.TextUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.notification_set.FriendNotifyActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Holds this page's views and the friend it shows; onClick serves as the listener for the page
 * buttons, the menu-layout items and the settings dialog.
 */
public class FriendDetailsActivity extends BaseActivity implements OnClickListener {
    public FrameLayout callFrame;
    public FrameLayout messageFrame;
    public RelativeLayout recentCallsLayout;
    public RelativeLayout notificationLayout;
    public RelativeLayout modifyAliasLayout;
    public RelativeLayout selfIntroLayout;
    public Button deleteButton;
    public ImageView line2dImage;
    public ImageView callImage;
    public ImageView messageImage;
    
    public TextView addressLabel;
    public TextView selfIntroLabel;

    /**
     * Detail copy of the friend shown on screen; updateReceiver replaces it when a profile with
     * the same kID arrives.
     */
    public FriendDetail friendProfile;
    public ImageView photoImageView;
    public TextView fullNameText;
    public TextView recentCallTimeText;
    public TextView recentCallLengthText;
    /**
     * Last decoded avatar; showPhoto recycles it before decoding a new one and onDestroy recycles
     * it on exit.
     */
    public Bitmap photoBitmap;
    public TextView kexinIdText;
    public TextView addressText;
    public TextView introText;
    public TextView aliasText;

    public FriendList2 friendRepository;
    /**
     * List entry for the friend; rename results and the back-button result read names from this
     * field, not from friendProfile.
     */
    public Friend friend;
    /**
     * Created at the end of loadFriendInfo, so deleteFriend can only run after that method has
     * finished.
     */
    public LoadingDialog loadingDialog10;
    public IClientInstanceBase clientInstance;

    public CryptoManager friendRelation;

    public MenuSettingDialog settingDialog;
    public RelativeLayout changeNameLayout;
    public RelativeLayout deleteLayout;
    public RelativeLayout callLayout;
    public RelativeLayout messageLayout;
    public RelativeLayout notificationDialogLayout;

    /**
     * True when the friend's number matches an entry in the local contacts; it is passed to the
     * recent-calls page and chooses the SMS route.
     */
    public boolean isHidden;

    public UserSession appManager;

    /**
     * Message code on which handler dismisses the loading dialog and closes the page.
     */
    private static final int TIMEOUT_FINISH = 13;

    /**
     * Message code on which handler dismisses the loading dialog and shows a timeout dialog,
     * leaving the page open.
     */
    private static final int TIMEOUT = 16;

    public Jucore jucore;

    public MyClientInstCallback instCallback;

    /**
     * Reacts only to ACTION_UPDATE_FRIENDS_DATA and branches on the integer "operate" extra, which
     * defaults to 0; codes it does not list are ignored.
     */
    public BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastSender.ACTION_UPDATE_FRIENDS_DATA.equals(intent.getAction())) {
                int operateType = intent.getIntExtra("operate", 0);
                switch (operateType) {
                    case 10002:
                        // A null "head" makes showPhoto fall back to the default drawable.
                        byte[] head = intent.getByteArrayExtra("head");
                        showPhoto(head);
                        break;
                    case 10001:
                        FriendDetail profile = (FriendDetail) intent.getSerializableExtra("profile");
                        // Profile broadcasts for other friends are dropped, so only a matching kID
                        // replaces friendProfile and redraws the names.
                        if (profile.kID == friendProfile.kID) {
                            friendProfile = profile;
                            refreshNames();
                        }
                        break;
                    case 10000:
                        Bundle bundle = intent.getExtras();
                        boolean isDelete = bundle.getBoolean("isDelete");
                        long userId = bundle.getLong("kId");
                        // Closes the page only when the deleted friend is the one on screen; this
                        // case falls into default, which only breaks.
                        if (isDelete && userId == friendProfile.kID) {
                            finish();
                        }
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Looks the friend up by kID, but the server command takes userId. DeleteFriends is sent as a
     * one-element array with count 1, using fresh cookie and tag values. If no friend has that
     * kID, nothing is sent and no loading dialog appears. The dialog stays up until handler
     * receives TIMEOUT_FINISH or TIMEOUT.
     */
    public final void deleteFriend(long kexinId) {
        Friend friend = friendRepository.findByKid(kexinId);
        if (friend != null) {
            loadingDialog10.show();
            long deleteList[] = new long[1];
            deleteList[0] = friend.userId;
            clientInstance.DeleteFriends(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), deleteList, 1);
        }
    }

    public final void refreshNames() {
        // The receiver or a caller may run before a profile is loaded; this check keeps that from
        // failing.
        if (friendProfile == null) {
            return;
        }

        // The alias wins over the nickname; aliasText is cleared when no alias exists.
        if (!TextUtil.isEmpty(friendProfile.reserveName)) {
            fullNameText.setText(friendProfile.reserveName);
            aliasText.setText(friendProfile.reserveName);
        } else {
            fullNameText.setText(friendProfile.nickName);
            aliasText.setText("");
        }

        // For kID 123456 this shows "ID: 123456".
        kexinIdText.setText("ID: " + String.valueOf(friendProfile.kID));
    }

    /**
     * Gets the stored avatar bytes from the profile and hands them to showPhoto; null bytes give
     * the default picture.
     */
    public final void loadPhoto() {
        byte[] byte_head = friendProfile.getPhoto(this);
        showPhoto(byte_head);
    }

    /**
     * Must run after initViews, because it enables and restyles callFrame, messageFrame and the
     * text views. It also sets jucore and instCallback, which onPause and onResume use, and it
     * registers handler with the callback. The friend is looked up again from the session's own
     * list. If there is no match, the page closes before any view is filled.
     */
    public final void loadFriendInfo() {
        appManager = UserSession.getOrCreate(this);
        friendRepository = appManager.getOwnFriends();
        jucore = Jucore.getInstance();
        instCallback = new MyClientInstCallback(this);
        instCallback.registHandler(handler);

        long friendUserId = getIntent().getLongExtra("friendUserId", -1);

        friend = friendRepository.findByUserId(friendUserId);
        if (friend == null) {
            finish();
            return;
        }

        friendProfile = new FriendDetail(friend);
        // Stores the detail built from the list entry before the page reads its fields.
        friendProfile.saveDetail(this);
        if (friendProfile == null) {
            finish();
            return;
        }
        clientInstance = Jucore.getInstance().getClientInstance();
        // Asks for the presence of this one friend: a one-element array with count 1.
        clientInstance.QueryFriendsPresence(0, 0, new long[] {
            friend.userId
        }, 1);

        friendRelation = new CryptoManager();
        // Calls and messages are enabled only when an RSA key is stored for this userId; otherwise
        // both frames are disabled and grey icons are shown.
        if (friendRelation.hasRSAKey(friend.userId)) {
            callFrame.setEnabled(true);
            messageFrame.setEnabled(true);

            callImage.setBackgroundResource(R.drawable.contact_friend_info_call);
            messageImage.setBackgroundResource(R.drawable.contact_friend_info_msg);
        } else {
            callFrame.setEnabled(false);
            messageFrame.setEnabled(false);

            callImage.setBackgroundResource(R.drawable.button_phone_gray);
            messageImage.setBackgroundResource(R.drawable.button_message_gray);
        }

        // Joins the non-empty parts with "/": city "Austin", state "Texas", country "US" gives
        // "Austin/Texas/US", and with no city it gives "Texas/US".
        if (!TextUtil.isEmpty(friendProfile.countryName)) {
            String city = "";
            String state = "";
            if (!TextUtil.isEmpty(friendProfile.city)) {
                city = friendProfile.city + "/";
            }
            if (!TextUtil.isEmpty(friendProfile.state)) {
                state = friendProfile.state + "/";
            }

            addressText.setText(city + state + friendProfile.countryName);
        } else {
            // With no country name, a non-zero countryId is turned into a name; if both are
            // missing, addressText keeps its layout text.
            if (friendProfile.countryId != 0) {
                String countryName = PhoneCallUtil.getCountryNameByCode(this, friendProfile.countryId);
                if (!TextUtil.isEmpty(countryName)) {
                    addressText.setText(countryName);
                }

            }
        }

        if (!TextUtil.isEmpty(friendProfile.aboutMe)) {
            introText.setText(friendProfile.aboutMe);
        } else {
            // An empty intro hides both the intro row and the divider image under it.
            selfIntroLayout.setVisibility(View.GONE);
            line2dImage.setVisibility(View.GONE);
        }
        // 判断是否在通讯录
        ContactList contactList = appManager.getContacts();
        isHidden = false;
        // The contacts lookup runs only when a contact list exists and the friend has a number;
        // isHidden stays false otherwise.
        if (contactList != null && friend.number != null) {
            if (contactList.findByPhone(friend.number, this) != null) {
                // 在通讯录
                isHidden = true;
            }
        }
            loadingDialog10 = new LoadingDialog(FriendDetailsActivity.this);
    }

    /**
     * Binds every page view and adds a colon to the address and intro labels. The menu-item layout
     * is inflated with no parent, and its rows are wired to onClick just like the page buttons.
     * The settings dialog is also created here with onClick as its item listener.
     */
    public final void initViews() {
        photoImageView = (ImageView) findViewById(R.id.friend_info_add_photo_img);
        addressLabel = (TextView) findViewById(R.id.contacts_details_show_address_textview);
        addressLabel.setText(getString(R.string.contacts_details_country) + ":");
        selfIntroLabel = (TextView) findViewById(R.id.contacts_details_show_self_intro_textview);
        selfIntroLabel.setText(getString(R.string.Key_5263_user_about) + ":");
        fullNameText = (TextView) findViewById(R.id.friend_info_fullname_textview);
        recentCallTimeText = (TextView) findViewById(R.id.contacts_details_show_recent_calls_time_textview);
        recentCallLengthText = (TextView) findViewById(R.id.contacts_details_show_recent_calls_time_length_textview);

        kexinIdText = (TextView) findViewById(R.id.friend_info_kexin_id_text);
        addressText = (TextView) findViewById(R.id.friend_info_address_country_text);

        introText = (TextView) findViewById(R.id.friend_friend_intro_text);

        aliasText = (TextView) findViewById(R.id.contacts_details_show_friend_alias_textview);

        selfIntroLayout = (RelativeLayout) findViewById(R.id.friend_info_self_introduction_relativelayout);
        line2dImage = (ImageView) findViewById(R.id.iv_line2d);

        callFrame = (FrameLayout) findViewById(R.id.friends_child_item_call_framelayout);
        messageFrame = (FrameLayout) findViewById(R.id.friends_child_item_message_framelayout);

        recentCallsLayout = (RelativeLayout) findViewById(R.id.friend_info_recent_calls_relativelayout);
        recentCallsLayout.setOnClickListener(this);

        modifyAliasLayout = (RelativeLayout) findViewById(R.id.friend_info_modify_alias_relativelayout);
        modifyAliasLayout.setOnClickListener(this);

        callFrame.setOnClickListener(this);
        messageFrame.setOnClickListener(this);

        callImage = (ImageView) findViewById(R.id.friends_child_item_call_imageView);
        messageImage = (ImageView) findViewById(R.id.friends_child_item_message_imageView);

        notificationLayout = (RelativeLayout) findViewById(R.id.friend_info_notification);
        notificationLayout.setOnClickListener(this);
        deleteButton = (Button) findViewById(R.id.friend_info_delete_btn);
        deleteButton.setOnClickListener(this);
        LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupDialogView = mInflater.inflate(R.layout.dialog_menu_setting_item, null);
        changeNameLayout = (RelativeLayout) popupDialogView.findViewById(R.id.dialog_changename_relativelayout);
        deleteLayout = (RelativeLayout) popupDialogView.findViewById(R.id.dialog_delete_relativelayout);
        callLayout = (RelativeLayout) popupDialogView.findViewById(R.id.dialog_call_relativelayout);
        messageLayout = (RelativeLayout) popupDialogView.findViewById(R.id.dialog_message_relativelayout);
        notificationDialogLayout = (RelativeLayout) popupDialogView
                .findViewById(R.id.dialog_notification_relativelayout);

        changeNameLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        callLayout.setOnClickListener(this);
        messageLayout.setOnClickListener(this);
        notificationDialogLayout.setOnClickListener(this);

        settingDialog = new MenuSettingDialog(this);
        settingDialog.setItemClickListener(this);
    }

    /**
     * From API 33 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
     * from other apps do not reach it; older versions use the two-argument call.
     */
    public final void registerUpdateReceiver() {
        IntentFilter filter = new IntentFilter(BroadcastSender.ACTION_UPDATE_FRIENDS_DATA);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(updateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(updateReceiver, filter);
        }
    }

    /**
     * Null bytes show the default drawable and keep the old bitmap. Any other input recycles the
     * previous bitmap first, so only one decoded avatar is held at a time. Undecodable data leaves
     * photoBitmap null, and the image is then cleared.
     */
    public final void showPhoto(byte[] byte_head) {

        if (byte_head == null) {
            photoImageView.setImageResource(R.drawable.contact_friend_bg);
            return;
        }
        if ((photoBitmap != null)) {
            if (!photoBitmap.isRecycled()) {
                photoBitmap.recycle();
            }
        }
        photoBitmap = null;
        try {
            // Data over 1,048,576 bytes is decoded in RGB_565 with inSampleSize 3, which cuts each
            // side to about a third: a 3000x3000 image becomes about 1000x1000.
            if (byte_head.length > 1024 * 1024) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inPurgeable = true;
                options.inInputShareable = true;
                options.inSampleSize = 3;
                photoBitmap = BitmapFactory.decodeByteArray(byte_head, 0, byte_head.length, options);
            } else {
                photoBitmap = BitmapFactory.decodeByteArray(byte_head, 0, byte_head.length);
            }
        } catch (Throwable e) {
            Logger.logException(e);
        }
        if (photoBitmap != null) {
            photoImageView.setImageBitmap(BitmapUtils.toRoundedBitmap(photoBitmap, 2000));
        } else {
            photoImageView.setImageBitmap(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // When the app is not initialized, the page stays without a layout and no fields are set.
        if (!super.isAppInitialized()) {
            return;
        }

        setContentView(R.layout.contac_friend_info);
        friendRepository = UserSession.getInstance().getOwnFriends();
        // A missing extra gives -1; when the lookup finds no friend, the page closes before any
        // view is built.
        long friendUserId = getIntent().getLongExtra("friendUserId", -1);

        friend = friendRepository.findByUserId(friendUserId);
        if (friend == null) {
            finish();
            return;
        }
        setCommonTitle(getString(R.string.friend_info));
        initViews();
        loadFriendInfo(); // init param
        refreshNames(); // init Name
        loadPhoto(); // init photo
        registerUpdateReceiver();
    }

    @Override
    public void onDestroy() {

        // Frees the avatar's pixel memory now instead of waiting for the bitmap to be collected.
        if (photoBitmap != null && !photoBitmap.isRecycled()) {
            photoBitmap.recycle();
            photoBitmap = null;
        }
        System.gc();
        super.onDestroy();
        // Returns before unregistering when the app is not initialized, matching onCreate's early
        // exit.
        if (!super.isAppInitialized()) {
            return;
        }
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered, for example after onCreate returned early; that error is ignored here.
            unregisterReceiver(updateReceiver);
        } catch (IllegalArgumentException exception) {

        }
    }

    /**
     * Code -11 shows the network-error dialog and may take a null bundle. Code -12 needs a bundle
     * with "kexinId" and asks the user to confirm the delete. Other codes show nothing.
     */
    public void handleStatus(final int stateCode, Bundle bundle) {
        MessageDialog mMessageDialog = new MessageDialog(FriendDetailsActivity.this);
        switch (stateCode) {
            case -11:
                mMessageDialog.setTitle(R.string.net_error_title);
                mMessageDialog.setMessage(R.string.net_error2);
                mMessageDialog.setSingleButton(R.string.ok, null);
                mMessageDialog.show();
                break;
            case -12:
                String content1 = getString(R.string.friends_delete_text1);
                String content2 = getString(R.string.friends_delete_text2);
                final Long kexinId = bundle.getLong("kexinId");
                final String msgContent = content1 + "\n" + content2;
                final MessageDialog mMessageDialog2 = new MessageDialog(FriendDetailsActivity.this);

                mMessageDialog2.setTitle(R.string.friends_delete_title);
                mMessageDialog2.setMessageText(msgContent);
                mMessageDialog2.setLeftButton(R.string.ok,  new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checks the verified number again at confirm time, because the state may
                        // have changed while the dialog was open.
                        if (!appManager.hasVerifiedNumber) {
                            handleStatus(-11, null);
                            return;
                        }
                        deleteFriend(kexinId);
                    }
                });
                mMessageDialog2.setRightButton(R.string.cancel, null);
                mMessageDialog2.show();
                break;

            default:
                break;
        }

    }

    /**
     * Receives the messages that reach instCallback, because the callback has this handler
     * registered; the loading dialog is dismissed only when it exists and is showing.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TIMEOUT_FINISH:
                    if (loadingDialog10 != null && loadingDialog10.isShowing()) {
                        loadingDialog10.dismiss();
                    }
                    finish();
                    break;

                case TIMEOUT:
                    if (loadingDialog10 != null && loadingDialog10.isShowing()) {
                        loadingDialog10.dismiss();
                    }

                    MessageDialog mMessageDialog = new MessageDialog(FriendDetailsActivity.this);
                    mMessageDialog.setTitle(R.string.timeout_title);
                    mMessageDialog.setMessage(R.string.timeout_content);
                    mMessageDialog.setSingleButton(R.string.ok, null);
                    mMessageDialog.show();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from the two FriendChangeName launches in onClick. On RESULT_OK the
        // renamed friend is read again by kID and its name and alias are shown; friendProfile is
        // left unchanged.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    Friend updated = UserSession.getInstance().getOwnFriends().findByKid(friend.kID);
                    if (updated != null) {
                        friend = updated;
                        fullNameText.setText(friend.getName());
                        aliasText.setText(friend.reserveName);
                    }
                }

                break;

            default:
                break;
        }

    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // A click is dropped when ClickDebounce.isFastClick(1000) reports true, so quick repeat
        // taps do not open screens or dialogs twice.
        if (ClickDebounce.isFastClick(1000)) {
            return;
        }
        switch (v.getId()) {

            // Returns the alias, or the nickname when there is no alias, as "friendAliasName" with
            // RESULT_OK, so the calling screen can update its row.
            case R.id.common_title_back_rl:
                intent = new Intent();

                if (!TextUtil.isEmpty(friend.reserveName)) {
                    intent.putExtra("friendAliasName", friend.reserveName);
                } else {
                    intent.putExtra("friendAliasName", friend.nickName);
                }
                setResult(RESULT_OK, intent);
                finish();
                break;

            case R.id.common_title_right_tv_rl:
            case R.id.dialog_changename_relativelayout:
                if (friend == null) {
                    return;
                }

                intent = new Intent(this, FriendChangeName.class);
                intent.putExtra("kexinID", friend.kID);
                if (!TextUtil.isEmpty(friend.reserveName)) {
                    intent.putExtra("name", friend.reserveName);
                }
                startActivityForResult(intent, 1);
                break;

            case R.id.dialog_delete_relativelayout:
            case R.id.friend_info_delete_btn:
                // Users without a verified number get the network-error dialog instead of the
                // delete confirmation.
                if (!appManager.hasVerifiedNumber) {
                    handleStatus(-11, null);
                    return;
                }
                Bundle bundle2 = new Bundle();
                bundle2.putLong("kexinId", friend.kID);
                handleStatus(-12, bundle2);
                return;

            case R.id.dialog_call_relativelayout:
            case R.id.friends_child_item_call_framelayout:
                if (!appManager.hasVerifiedNumber) {
                    MessageDialog mMessageDialog = new MessageDialog(FriendDetailsActivity.this);
                    mMessageDialog.setTitle(R.string.net_error_title);
                    mMessageDialog.setMessage(R.string.net_error2);
                    mMessageDialog.setSingleButton(R.string.ok, null);
                    mMessageDialog.show();
                    return;
                }
                // sCall is set before the call starts.
                appManager.getBillingHelper().sCall = true;
                PhoneCallUtil.callFriend(FriendDetailsActivity.this, friendProfile, friendProfile.getName());
                return;

            case R.id.dialog_message_relativelayout:
            case R.id.friends_child_item_message_framelayout:
                // Messages go through the group-chat screen, keyed by the friend's userId.
                PhoneCallUtil.openGroupChat(FriendDetailsActivity.this, friendProfile.userId);
                break;

            case R.id.dialog_notification_relativelayout:
            case R.id.friend_info_notification:
                intent = new Intent();
                intent.putExtra("KID", friend.kID);
                intent.setClass(this, FriendNotifyActivity.class);
                startActivity(intent);
                break;

            // Asks the user to confirm before dialing the friend's plain phone number.
            case R.id.contacts_details_show_mobile_linearlayout_context:
                MessageDialog mMessageDialog = new MessageDialog(FriendDetailsActivity.this);
                mMessageDialog.setTitle(R.string.warning);
                mMessageDialog.setMessage(R.string.friend_details_call);

                mMessageDialog.setRightButton(R.string.ok, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PhoneCallUtil.callNumber(FriendDetailsActivity.this, friendProfile.number);
                    }
                });
                mMessageDialog.setLeftButton(R.string.cancel, null);
                mMessageDialog.show();
                break;

            case R.id.friend_info_recent_calls_relativelayout:
                intent = new Intent(this, FriendVoipLogActivity.class);
                intent.putExtra("kexinId", friendProfile.kID);
                intent.putExtra("isHidden", isHidden);
                startActivity(intent);
                break;

            case R.id.friend_info_modify_alias_relativelayout:
                if (friend == null) {
                    return;
                }
                intent = new Intent(this, FriendChangeName.class);
                intent.putExtra("kexinID", friend.kID);
                if (!TextUtil.isEmpty(friend.reserveName)) {
                    intent.putExtra("name", friend.reserveName);
                }
                startActivityForResult(intent, 1);
                break;

            // Assigns a new dialog to the variable declared in the mobile-call case; Java allows
            // this because a switch body is one scope. The SMS route depends on isHidden:
            // openSmsChat when the number is in contacts, openSmsApp when it is not.
            case R.id.contacts_details_show_mobile_linearlayout_imageview:
                mMessageDialog = new MessageDialog(this);
                mMessageDialog.setTitle(R.string.warning);
                mMessageDialog.setMessage(R.string.friend_details_msg);

                mMessageDialog.setRightButton(R.string.ok, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isHidden) {
                            PhoneCallUtil.openSmsChat(FriendDetailsActivity.this, friendProfile.number);
                        } else {
                            PhoneCallUtil.openSmsApp(FriendDetailsActivity.this, friendProfile.number);
                        }
                    }
                });
                mMessageDialog.setLeftButton(R.string.cancel, null);
                mMessageDialog.show();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // The menu key is consumed and does nothing.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, msg);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered while paused, so client-instance replies do not reach this page while it is
        // in the background.
        jucore.unRegistInstCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is registered again before the callback is given back to jucore, so replies
        // that arrive after resume reach handler.
        instCallback.registHandler(handler);
        jucore.registInstCallback(instCallback);
    }
}
