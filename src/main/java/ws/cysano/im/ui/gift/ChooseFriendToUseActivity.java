/*
 * Lets the user pick a friend to receive a premium gift, then carries the purchase through
 * broadcasts and an activity result. onCreate binds the list and registers one receiver for four
 * actions. It then shows a price taken from a string resource, fills the list from the session's
 * friends, and requests the virtual product list and coupons. Tapping a friend first checks stored
 * receipts with checkGiftState. If nothing blocks, a server query follows, and its
 * QUERY_FRIEND_PREMIUM answer either opens the gift purchase screen as request 101 or shows the
 * already-owned dialog. selectedUserId and price are shared between the click path and the
 * receiver.
 */
package ws.cysano.im.ui.gift;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.PurchaseTable;
import app.tips.model.CouponManager;
import app.tips.model.TipRecord;
import app.session.UserSession;
import app.friends.FriendList2;
import app.util.TextUtil;
import app.util.ToastUtils;
import app.util.TelviVexUtil;
import app.util.Logger;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.premium.ItemData;
import app.premium.PremiumFeatures;
import app.chat.gift.GiftChatHelper;
import app.ui.dialog.MessageDialog;
import app.friend.chooser.FriendChooserAdapter;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.telvivex.bean.VirtualProductBean;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;

public class ChooseFriendToUseActivity extends BasePrivateActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    public ListView friendListView;

    public FriendList2 userInfo;
    /**
     * Friend ids of the current user from the friend table; loadFriendList refreshes them and
     * hands them to the adapter together with userInfo.
     */
    public List<Long> friendIds = new ArrayList<Long>();
    public FriendChooserAdapter friendAdapter;

    public MyClientInstCallback clientCallback;
    /**
     * Id of the last tapped friend, kept as text; it stays empty until a tap, and the
     * premium-query branch of the receiver ignores answers while it is empty.
     */
    public String selectedUserId = "";
    /**
     * Price text shown in the notice and passed to the purchase screen; it starts from a string
     * resource and is replaced once the product list arrives with a positive price.
     */
    public String price = "";
    /**
     * Set only when the credit card discount broadcast arrives with errCode 0.
     */
    public TipRecord creditCardDiscount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set view
        setContentView(R.layout.view_choose_friend_to_use);
        setCommonTitle(getString(R.string.gift_choose_a_friend));

        // Order matters here: setUpListAndReceiver attaches the listener and adapter to the list
        // view that bindListView looks up, and loadFriendList needs that adapter.
        bindListView();
        setUpListAndReceiver();
        initPriceText();

        loadFriendList();

        // loadProductList shows the progress dialog, and the GET_VIRTUAL_PRODUCTLIST branch of the
        // receiver hides it again.
        loadProductList();
        new CouponManager().requestCoupons();
    }

    public final void initPriceText() {
        price = getString(R.string.advan_ver_price);
        TextView priceNotice = findViewById(R.id.gift_notice_price);
        // The notice text is built from the Key_5068_price format with the current price inserted.
        priceNotice.setText(getString(R.string.Key_5068_price, price));
    }

    public final void bindListView() {
        friendListView = findViewById(R.id.choose_friends_to_use_listview);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new callback object is made on every resume.
        clientCallback = new MyClientInstCallback(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the receiver registration made in setUpListAndReceiver during onCreate.
        unregisterReceiver(receiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the result of the purchase screen started as request 101. Error code 0 with a
        // chat group that has a group id opens that chat and closes this screen. Code 34 shows the
        // gift failed dialog, and any other outcome leaves the screen as it is.
        if (resultCode == RESULT_OK) {
            if (requestCode == 101 && data != null) {
                int errCode = data.getIntExtra("orderNumberErrCode", -1);
                if (errCode == 0) {
                    ChatGroup chatGroup = (ChatGroup) data.getSerializableExtra("get_chatgroup");
                    if (chatGroup != null && !TextUtil.isEmpty(chatGroup.groupId)) {
                        GiftChatHelper.openChatActivity(chatGroup, this);
                        finish();
                    }
                } else if (errCode == 34) {
                    TelviVexUtil.showGiftFailedDialog(ChooseFriendToUseActivity.this);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only users with a verified number may go on; everyone else gets a single-button network
        // error dialog.
        if (UserSession.getInstance().hasVerifiedNumber) {
            Friend friend = (Friend) friendAdapter.getItem(position);
            // Adding an empty string turns the id into text, so the emptiness test mainly guards
            // against a null item from the adapter.
            if (friend != null && !TextUtil.isEmpty(friend.userId + "")) {
                // The progress dialog stays up through result 0 until the receiver hides it;
                // results 1 and 2 hide it at once.
                showDialog();
                selectedUserId = friend.userId + "";
                Logger.logInfo("ChooseFriendToUseActivity", "selectUserId: " + selectedUserId);
                // checkGiftState may already show a pending or already-got dialog before the
                // result is handled.
                int giftCheckResult = checkGiftState(selectedUserId);
                handleGiftCheckResult(giftCheckResult);
            }
        } else {
            MessageDialog md = new MessageDialog(this);
            md.setTitle(R.string.net_error_title);
            md.setMessage(R.string.net_error2);
            md.setSingleButton(R.string.ok, null);
            md.show();
        }
    }

    /**
     * 0: ok, 1: receiver has friend premium, 2: receiver has friend pending transaction
     */
    public final void handleGiftCheckResult(int errcode) {
        // Only result 0 reaches the server; the receiver accepts the matching QUERY_FRIEND_PREMIUM
        // answer only when its command_tag is 1.
        switch (errcode) {
            case 0: {
                //we should check whether the receiver already has premium before sending gift premium.
                Jucore.getInstance().getClientInstance().QueryFriendProductPurchased(0, 1,
                        6754958L, Long.parseLong(selectedUserId), PremiumFeatures.premiumFeatureList);
                break;
            }
            case 1: {
                hideDialog();
                break;
            }
            case 2: {
                hideDialog();
                break;
            }
            default:
                break;
        }
    }

    //check whether the friend already has premium.

    /**
     * 0: ok, 1: receiver has friend premium, 2: receiver has friend pending transaction
     */
    public final int checkGiftState(String userId) {
        // Friend ids are turned into strings so they can be compared with receipt.url.
        List<Long> friendIds = TelviVexTableOperation.getFriendIds(String.valueOf(UserSession.getInstance().getCurrentUserId()));
        List<ItemData> friendPremiumList = PurchaseTable.queryReceipts(ChooseFriendToUseActivity.this, userId);
        List<String> userFriendIdList = new ArrayList<String>();
        for (Long friendId : friendIds) {
            userFriendIdList.add(friendId + "");
        }
        int result = 0;
        // A null or empty receipt list gives 0. Only receipts for the premium product are checked,
        // and the first one that hits a rule decides the result.
        if (friendPremiumList != null && friendPremiumList.size() > 0) {
            Logger.logInfo("ChooseFriendToUseActivity", "query gift friend receipt list size:" + friendPremiumList.size());
            for (ItemData receipt : friendPremiumList) {
                if (receipt.subtitle.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")) {
                    // The url test runs before the version test, so a receipt whose url is one of
                    // the user's friend ids gives 2 whatever its version.
                    if (userFriendIdList.contains(receipt.url)) {
                        //pending transaction.
                        TelviVexUtil.showPendingTransDialog(ChooseFriendToUseActivity.this, receipt.size);
                        result = 2;
                        Logger.logInfo("ChooseFriendToUseActivity", " gift friend receipt has pending, productId:" + receipt.subtitle + ", payId:" + receipt.url + ", paymethod:" + receipt.size);
                        break;
                    }
                    // Versions other than 7, 96125487 and 0 decide nothing and the scan goes on.
                    // For example, receipts with versions 3 then 0, neither url being a friend id,
                    // give 1 from the second receipt.
                    if (receipt.version == 7 || receipt.version == 96125487) {
                        //pending transaction.
                        TelviVexUtil.showPendingTransDialog(ChooseFriendToUseActivity.this, receipt.size);
                        result = 2;
                        Logger.logInfo("ChooseFriendToUseActivity", " gift friend receipt has pending, productId:" + receipt.subtitle + ", payId:" + receipt.url + ", paymethod:" + receipt.size);
                        break;
                    } else if (receipt.version == 0) {
                        //transaction success, you couldn't purchase to the friend who already has premium.
                        TelviVexUtil.showGiftAlreadyGotDialog(ChooseFriendToUseActivity.this);
                        result = 1;
                        Logger.logInfo("ChooseFriendToUseActivity", " has gift friend premium, productId:" + receipt.subtitle + ", payId:" + receipt.url + ", paymethod: " + receipt.size);
                        break;
                    }
                }
            }
        }
        return result;
    }

    private void setUpListAndReceiver() {
        friendListView.setOnItemClickListener(this);
        friendAdapter = new FriendChooserAdapter(this);
        friendListView.setAdapter(friendAdapter);

        // One receiver serves four actions. From Tiramisu on, the not-exported flag keeps it from
        // receiving other apps' broadcasts.
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.QUERY_FRIEND_PREMIUM");
        filter.addAction("ws.cysano.im.model.constant.GET_ORDER_RESULT");
        filter.addAction("ws.cysano.im.model.constant.GET_VIRTUAL_PRODUCTLIST");
        filter.addAction("ws.cysano.im.model.constant.ACTION_CREDIT_CARD_DISCOUNT_MAX");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each branch checks a command tag so that answers to requests sent with other tags
            // are skipped.
            if (intent.getAction().equals("ws.cysano.im.model.constant.QUERY_FRIEND_PREMIUM")) {
                long cmdCookie = intent.getLongExtra("cmdCookie", 0L);
                int command_tag = intent.getIntExtra("command_tag", 0);
                if (command_tag != 1) return;
                // Returns without hiding the dialog when no friend has been tapped yet.
                if (TextUtil.isEmpty(selectedUserId)) {
                    return;
                }
                boolean result = intent.getBooleanExtra("result", false);
                // False means the friend has no premium, so the purchase screen opens with the
                // current price text.
                if (!result) {
                    hideDialog();
                    // the friend has no premium: buy it as a gift; the answer comes back as request 101
                    startActivityForResult(GiftChooseActivity.giftPurchase(ChooseFriendToUseActivity.this,
                            "CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT", price, selectedUserId), 101);
                } else {
                    hideDialog();
                    TelviVexUtil.showGiftAlreadyGotDialog(ChooseFriendToUseActivity.this);
                }
            } else if (intent.getAction().equals("ws.cysano.im.model.constant.GET_ORDER_RESULT")) {
                int command_tag = intent.getIntExtra("command_tag", 0);
                if (command_tag != 16) {
                    return;
                }
                hideDialog();
                // A gift order result follows the same rules as onActivityResult; any other order
                // result only reloads the friend list.
                boolean isGiftResponse = intent.getBooleanExtra("query_ali_gift_result", false);
                if (isGiftResponse) {
                    int errCode = intent.getIntExtra("orderNumberErrCode", -1);
                    if (errCode == 0) {
                        ChatGroup chatGroup = (ChatGroup) intent.getSerializableExtra("get_chatgroup");
                        if (chatGroup != null && !TextUtil.isEmpty(chatGroup.groupId)) {
                            GiftChatHelper.openChatActivity(chatGroup, ChooseFriendToUseActivity.this);
                            finish();
                        }
                    } else if (errCode == 34) {
                        TelviVexUtil.showGiftFailedDialog(ChooseFriendToUseActivity.this);
                    }
                } else {
                    loadFriendList();
                }
            } else if (intent.getAction().equals("ws.cysano.im.model.constant.GET_VIRTUAL_PRODUCTLIST")) {
                int command_tag = intent.getIntExtra("command_tag", 0);
                if (command_tag != 19) {
                    return;
                }
                int errorCode = intent.getIntExtra("errCode", -1);
                if (errorCode == 0) {
                    Logger.logInfo("ChooseFriendToUseActivity", "get virtual product list errorCode:" + errorCode);
                    ArrayList<VirtualProductBean> vproductList = intent.getParcelableArrayListExtra("product_list");
                    if (vproductList != null && vproductList.size() > 0) {
                        for (VirtualProductBean product : vproductList) {
                            // Only the first product with the premium id is used. Its price
                            // replaces the text only when above zero; for example, 4.99 is
                            // formatted by formatMoney and shown in the notice.
                            if (product.productId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")) {
                                if (product.price > 0) {
                                    float price = product.price;
                                    ChooseFriendToUseActivity.this.price = TelviVexUtil.formatMoney(price);
                                    TextView priceNotice = findViewById(R.id.gift_notice_price);
                                    priceNotice.setText(getString(R.string.Key_5068_price, ChooseFriendToUseActivity.this.price));
                                }
                                break;
                            }
                        }
                    }
                } else {
                    // A nonzero errCode shows a timeout toast; the dialog is hidden in either
                    // case.
                    ToastUtils.showToastResId(context, R.string.timeout_content);
                }
                hideDialog();
            } else if ("ws.cysano.im.model.constant.ACTION_CREDIT_CARD_DISCOUNT_MAX".equals(intent.getAction())) {
                int errCode = intent.getIntExtra("errCode", -1);
                if (errCode == 0) {
                    // Any other errCode leaves the previous discount in place.
                    creditCardDiscount = (TipRecord) intent.getSerializableExtra("CreditCardDiscount");
                }
            }
        }
    };

    public final void loadFriendList() {
        // Called from onCreate and after non-gift order results, so the adapter always receives
        // the session friends together with fresh ids from the table.
        userInfo = UserSession.getInstance().getOwnFriends();
        friendIds = TelviVexTableOperation.getFriendIds(String.valueOf(UserSession.getInstance().getCurrentUserId()));
        friendAdapter.updateData(this.userInfo, friendIds);
    }

    public final void loadProductList() {
        showDialog();
        if (UserSession.getInstance().hasVerifiedNumber) {
            // The region code is CN or US, depending on isChinaRegion; the request is sent only
            // for verified users and carries 19, the tag the receiver checks for.
            String code = FileUtils.isChinaRegion(this) ? "CN" : "US";
            Jucore.getInstance().getBriveToInst().GetVirtualProductList(0, 19, 2, 100, code, "com.example.app", "");
        }
        showNetworkErrorDialog();
    }

    @Override
    public void onClick(View v) {
        // Taps that come too quickly after one another are ignored; of the views handled here,
        // only the title back area acts, and it closes the screen.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.common_title_back_rl: {
                finish();
                break;
            }
            default:
                break;
        }
    }
}
