/*
 * Lets the user buy one of five products as a gift for the friend named by the "receiver_user_id"
 * extra: a premium unlock and four calling plans. Startup gives every product a local default
 * price and marks products that already have a pending receipt for this friend. It then asks the
 * core for server prices under command tags 17 and 18. All replies come back as broadcasts to one
 * receiver, as do the friend-premium query and order results; the receiver updates the shared
 * pendingStatus and productPrices maps and redraws the labels. A tile click is refused while its
 * product is pending; otherwise AndroidPayMainActivity starts with request code 102, and its
 * result opens the gift chat and closes this screen.
 */
package ws.cysano.im.ui.gift;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.DtAnalytics;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.PurchaseTable;
import app.session.UserSession;
import app.premium.ItemData;
import app.premium.PremiumFeatures;
import app.tips.model.CouponManager;
import app.tips.model.TipRecord;
import app.chat.gift.GiftChatHelper;
import app.ui.dialog.MessageDialog;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.Logger;
import app.util.TelviVexUtil;
import app.util.TextUtil;
import app.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.VirtualProduct;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.telvivex.bean.VirtualProductBean;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;

public class GiftChooseActivity extends BasePrivateActivity implements View.OnClickListener {
	private static final String TAG = "GiftChooseActivity";

	public TextView advancedPriceText;
	public TextView miniEndDateText;
	public TextView oldSixEndDateText;
	public TextView mediumEndDateText;
	public TextView largeEndDateText;
	public TextView miniPriceText;
	public TextView oldSixPriceText;
	public TextView mediumPriceText;
	public TextView largePriceText;
	public TextView miniDetailText;
	public TextView oldSixDetailText;
	public TextView mediumDetailText;
	public TextView largeDetailText;
	public RelativeLayout unlockAdvancedLayout;
	public String friendUserId = "";

	/**
	 * Pay method of the last receipt whose version is 7 or 96125487, as set by loadReceipts; it
	 * stays 0 until such a receipt is found.
	 */
	public int pendingPayMethod = 0;
	public int orderState = 0;

	public MyClientInstCallback clientCallback;
	/**
	 * Product id to the pay method of a pending gift order, where 0 means none. initPendingStatus
	 * must run before any lookup, because updatePriceLabels and hasPendingOrder unbox get() and
	 * would throw on a missing key.
	 */
	public Map<String, Integer> pendingStatus = new HashMap<String, Integer>();
	/**
	 * Product id to the price string that is shown and passed to the payment screen. It is first
	 * "", then the resource default from setPriceTexts, then the server's formatted price whenever
	 * that price is above 0.
	 */
	public Map<String, String> productPrices = new HashMap<String, String>();
	/**
	 * Set true by the product-list receiver as soon as any plan id appears in a reply, even one
	 * priced 0. A reply redraws the price labels only when both flags are true; neither flag is
	 * reset here.
	 */
	public boolean hasPlanProduct = false;
	public boolean hasPremiumProduct = false;
	public String currency;

	/**
	 * 信用卡最大折扣信息
	 */
	public TipRecord creditCardDiscount;

	/**
	 * bindViews must run before initServices, because setPriceTexts and updatePriceLabels write
	 * into the bound TextViews. The receiver is registered before initServices so the replies to
	 * the product queries sent there are not missed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.view_choose_gift_entrance);
		setCommonTitle(this.getString(R.string.gift_show_titile));

		bindViews();
		registerReceiver4();
		initServices();

		new CouponManager().requestCoupons();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Clears the two session cache flags and unregisters the receiver, so no broadcast reaches
	 * this activity after it is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		UserSession.getInstance().friendPremiumCached = false;
		UserSession.getInstance().giftOrderCached = false;

		unregisterReceiverSafely(receiver);
	}

	/**
	 * 注册广播接收器
	 */
	private void registerReceiver4() {
		// One receiver handles all five actions, and onReceive tells them apart by the action
		// string.
		IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.RETURN_FOR_PAYPAL");
		filter.addAction("ws.cysano.im.model.constant.GET_ORDER_RESULT");
		filter.addAction("ws.cysano.im.model.constant.QUERY_FRIEND_PREMIUM");
		filter.addAction("ws.cysano.im.model.constant.GET_VIRTUAL_PRODUCTLIST");
		filter.addAction("ws.cysano.im.model.constant.ACTION_CREDIT_CARD_DISCOUNT_MAX");
		registerReceiverSafely(receiver, filter);
	}

	/**
	 * 初始化网络通信服务
	 */
	public final void initServices() {
		// 设置价格默认值
		initProductPrices();
		setPriceTexts(); // 设置套餐详细数据
		initPendingStatus(); // 初始化各产品的待处理状态为0

		// getStringExtra gives null if the extra is absent. onClick later parses this value with
		// Long.parseLong, so the premium tile needs a decimal number here.
		Intent intent = getIntent();
		friendUserId = intent.getStringExtra("receiver_user_id");
		Logger.logInfo(TAG, "friendUserId:" + friendUserId);

		// At this point the labels show only the defaults and receipt marks. The two queries below
		// redraw them when their broadcasts return.
		clientCallback = new MyClientInstCallback(GiftChooseActivity.this);
		// 加载支付单据，记录支付单据对应的产品是否支付成功(未处理)
		loadReceipts();
		// 根据支付订单，更新价格标签
		updatePriceLabels(pendingStatus);
		// 调用核心，查询基础产品是否可以进行支付
		queryBasicProducts();
		// 调用核心，查询升级产品是否可以进行支付
		queryUpgradeProducts();
	}

	/**
	 * 广播接收器
	 */
	public BroadcastReceiver receiver = new BroadcastReceiver() {
		// Replies are matched first by action and then by command_tag. Tag 1 echoes the second
		// argument of QueryFriendProductPurchased in onClick, and 17 and 18 echo the two
		// GetVirtualProductList calls. Order results are acted on only with tag 15.
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("ws.cysano.im.model.constant.QUERY_FRIEND_PREMIUM")) { // 好友购买状态查询返回后
				refreshAfterPremiumQuery(); // 关闭Loading框
				long clientCookie = intent.getLongExtra("cmdCookie", 0L);
				int cmdTag = intent.getIntExtra("command_tag", 0);
				// Both branches need a non-empty friend id. With result true the already-got
				// dialog is shown and nothing is bought; otherwise the premium price comes from
				// productPrices, which setPriceTexts already filled with a default.
				if (cmdTag == 1 && !TextUtil.isEmpty(getFriendUserId()) && intent.getBooleanExtra("result", false)) {
					TelviVexUtil.showGiftAlreadyGotDialog(GiftChooseActivity.this);
				} else if (cmdTag == 1 && !TextUtil.isEmpty(getFriendUserId())) {
					// the friend has no premium: the premium tile's purchase starts as the plans' do
					onPlanClicked(R.string.advan_ver_title, getProductPrices().get("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT"), "CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT");
				}
			} else if (intent.getAction().equals("ws.cysano.im.model.constant.GET_ORDER_RESULT")) {
				// Order results with any other tag are ignored, and the loading dialog stays as it
				// is.
				int featureGroupId = intent.getIntExtra("command_tag", 0);
				if (featureGroupId != 15) {
					return;
				}
				refreshAfterOrderQuery();
				boolean bQueryGift = intent.getBooleanExtra("query_ali_gift_result", false);
				// In a gift-query reply, errCode 0 with a chat group that has a group id opens
				// that chat and finishes the screen. Code 34 shows the failure dialog, and any
				// other code only closes the loading dialog. Any other order reply reloads the
				// receipts, since what is pending may have changed.
				if (bQueryGift) {
					int errCode = intent.getIntExtra("orderNumberErrCode", -1);
					if (errCode == 0) {
						ChatGroup chatGroup = (ChatGroup) intent.getSerializableExtra("get_chatgroup");
						if (chatGroup != null && !TextUtil.isEmpty(chatGroup.groupId)) {
							GiftChatHelper.openChatActivity(chatGroup, GiftChooseActivity.this);
							GiftChooseActivity.this.finish();
						}
					} else if (errCode == 34) {
						TelviVexUtil.showGiftFailedDialog(GiftChooseActivity.this);
					}
				} else {
					// loadReceipts only adds or overwrites entries, so a product already marked
					// pending stays pending after this reload.
					loadReceipts();
					refreshPriceLabels(getPendingStatus());
				}
			} else if ("ws.cysano.im.model.constant.GET_VIRTUAL_PRODUCTLIST".equals(intent.getAction())) { // 虚拟产品查询信息返回后
				int featureGroupId = intent.getIntExtra("command_tag", 0);
				// 17: 基础产品, 18: 升级产品
				if (featureGroupId != 17 && featureGroupId != 18) {
					return;
				}

				int errorCode = intent.getIntExtra("errCode", -1);
				if (errorCode == 0) {
					Logger.logInfo(TAG, "get virtual product list errorCode:" + errorCode);
					// The assignment to VirtualProduct compiles because VirtualProductBean is a
					// subtype of it. For example, a reply that lists CM_AND_IAP_CALLINGPLAN_06
					// with price 0 sets hasPlanProduct but keeps the resource default price.
					// Currency is taken only from the yearly plan and the premium item, and
					// whichever comes last wins.
					ArrayList<VirtualProductBean> list = intent.getParcelableArrayListExtra("product_list");
					if (list != null && list.size() > 0) {
						VirtualProduct product;
						Iterator<VirtualProductBean> it = list.iterator();
						while (it.hasNext()) {
							product = it.next();
							if (product.productId.equals("CM_AND_IAP_CALLINGPLAN_11")) { // 包年
								setHasPlanProduct(true);
								if (product.price > 0) {
									setCurrency(product.currency);
									getProductPrices().put("CM_AND_IAP_CALLINGPLAN_11", TelviVexUtil.formatMoney(product.price));
								}
							} else if (product.productId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE")) { // 升级半年
								setHasPlanProduct(true);
								if (product.price > 0) {
									getProductPrices().put("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE", TelviVexUtil.formatMoney(product.price));
								}
							} else if (product.productId.equals("CM_AND_IAP_CALLINGPLAN_06")) { // 包半年
								setHasPlanProduct(true);
								if (product.price > 0) {
									getProductPrices().put("CM_AND_IAP_CALLINGPLAN_06", TelviVexUtil.formatMoney(product.price));
								}
							} else if (product.productId.equals("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE")) { // 小套餐升级
								setHasPlanProduct(true);
								if (product.price > 0) {
									getProductPrices().put("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE", TelviVexUtil.formatMoney(product.price));
								}
							} else if (product.productId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")) { // 高级版
								setHasPremiumProduct(true);
								if (product.price > 0) {
									setCurrency(product.currency);
									getProductPrices().put("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT", TelviVexUtil.formatMoney(product.price));
								}
							}
						}
					}
				} else {
					// On a non-zero errCode the dialog is closed and a timeout toast is shown; the
					// two flags stay as they were.
					refreshAfterTimeout();
					ToastUtils.showToastResId(context, R.string.timeout_content);
				}

				// Labels are redrawn only once both a plan id and the premium id have been seen,
				// which may take more than one reply. Until then a successful reply just closes
				// the loading dialog.
				if (hasPremiumProduct() && hasPlanProduct()) { // 套餐和高级版请求完毕
					refreshPriceLabels(getPendingStatus());// 重新刷新价格
					refreshAfterProductQuery(); // 关闭Loading框
				} else {
					if (errorCode == 0) {
						refreshAfterPlanQuery(); // 关闭Loading框
					}
				}

			} else if ("ws.cysano.im.model.constant.ACTION_CREDIT_CARD_DISCOUNT_MAX".equals(intent.getAction())) {// 请求，有最大折扣信息
				int errCode = intent.getIntExtra("errCode", -1);
				if (errCode == 0) {
					// Replaced only on errCode 0; after a failure the previous discount stays.
					creditCardDiscount = (TipRecord) intent.getSerializableExtra("CreditCardDiscount");
				}
			}
		}
	};

	/**
	 * Each refreshAfter helper only dismisses the loading dialog; its name marks which reply
	 * closed it.
	 */
	private void refreshAfterPremiumQuery() {
		dismissDialog();
	}

	private void refreshAfterTimeout() {
		dismissDialog();
	}

	private void refreshAfterProductQuery() {
		dismissDialog();
	}

	private void refreshAfterPlanQuery() {
		dismissDialog();
	}

	private void refreshAfterOrderQuery() {
		dismissDialog();
	}

	private void refreshPriceLabels(Map<String, Integer> status) {
		updatePriceLabels(status);
	}

	/**
	 * Loads the gift purchase receipts for the friend.
	 */
	public final void loadReceipts() {
		// Receipts come from local tables: the gift receipts for friendUserId, and the trade
		// numbers marked not valid for the current user. Each trade number becomes its decimal
		// string, so 123L becomes "123", which lets it be compared with item.url.
		List<ItemData> receiptList = PurchaseTable.getGiftReceipts(this, friendUserId);
		List<Long> notValidResons = TelviVexTableOperation.queryNotValidTradeNos(String.valueOf(UserSession.getInstance().getCurrentUserId()));
		List<String> notValidResonsStrings = new ArrayList<String>();
		for (Long tradeNo : notValidResons) {
			notValidResonsStrings.add(tradeNo + "");
		}

		if (receiptList != null && receiptList.size() > 0) {
			ItemData item;
			Logger.logInfo(TAG, "query gift friend receipt list size:" + receiptList.size());
			for (int i = 0; i < receiptList.size(); i++) {
				item = receiptList.get(i);

				// A receipt marks its product pending, with item.size as the pay method, if its
				// trade number is in that list or its version is 7 or 96125487. A later receipt
				// for the same product overwrites the earlier value.
				if (notValidResonsStrings.contains(item.url)) {
					pendingStatus.put(item.subtitle, item.size); // subtitle: productId, url: payId, size: pay method
				}

				// 当前单据的支付类型
				switch (item.version) {
					case 7:
					case 96125487:
						pendingStatus.put(item.subtitle, item.size);
						pendingPayMethod = item.size;
						Logger.logInfo(TAG, " gift friend receipt has pending, productId:" + item.subtitle + ", payId:" + item.url + ", paymethod:" + pendingPayMethod);
						break;
				}
			}
		}
	}

	/**
	 * 查询升级产品
	 */
	public final void queryUpgradeProducts() {
		// Sends the same kind of request as queryBasicProducts, but with tag 18 and 100 in place
		// of the final 2. The request goes out only for a verified number, and the reply arrives
		// as GET_VIRTUAL_PRODUCTLIST with tag 18.
		showDialog();
		if (UserSession.getInstance().hasVerifiedNumber) {
			String lang = FileUtils.isChineseLocale(this) ? "CN" : "US";
			Jucore.getInstance().getBriveToInst().GetVirtualProductList(0L, 18, 2, 100, lang, "com.sentry.mlock", "");
		}
		showNetworkErrorDialog();
	}

	/**
	 * 查询基础产品
	 */
	public final void queryBasicProducts() {
		showDialog();
		// The loading dialog is always shown but the request is only sent when hasVerifiedNumber is
		// set. The GET_VIRTUAL_PRODUCTLIST reply dismisses it.
		if (UserSession.getInstance().hasVerifiedNumber) {
			String lang = FileUtils.isChineseLocale(this) ? "CN" : "US";
			Jucore.getInstance().getBriveToInst().GetVirtualProductList(0L, 17, 2, 2, lang, "com.sentry.mlock", "");
		}
	}

	/**
	 * 判断是否有待定的支付订单，若有提示用户已经购买这个产品，等待套餐激活
	 */
	public final boolean hasPendingOrder(String productID) {
		// productID must be one of the five keys put by initPendingStatus, because get() is
		// unboxed. A value above 0 is the pay method passed to the pending dialog, and returning
		// true tells the caller to stop the purchase.
		if (pendingStatus.get(productID) > 0) {
			Logger.logInfo(TAG, "pending notice: productId:" + productID + ", buyWay(1:ali;2:paypal;3:braintree):" + pendingStatus.get(productID));
			TelviVexUtil.showPendingTransDialog(this, pendingStatus.get(productID));
			return true;
		} else {
			Logger.logInfo(TAG, "pending notice: productId:" + productID + ", buy not pending");
		}
		return false;
	}

	/**
	 * Each tag resource needs at least four comma-separated fields, and the fourth must be
	 * accepted by Integer.parseInt with no spaces; otherwise this throws during onCreate. For
	 * example, "P,A,B,30" stores price "P" and shows 30 valid days. The premium default set first
	 * replaces the "" from initProductPrices.
	 */
	public final void setPriceTexts() {
		// 设置默认值
		getProductPrices().put("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT", getString(R.string.advan_ver_price));

		String showText = getString(R.string.private_one_desc_package_upgrade_tag); // 小套餐升级
		// 在 "," 处截字符串，0: 价格, 1、2: 套餐描述参数, 3: 有效天数
		String[] nanArray = showText.split(",");
		String male_days = nanArray[3];

		getProductPrices().put("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE", nanArray[0]);
		miniDetailText.setText(getString(R.string.private_nomal_desc_package, nanArray[1], nanArray[2]));
		miniEndDateText.setText(getString(R.string.private_text_valid_days, Integer.parseInt(male_days)));

		// 包半年
		showText = getString(R.string.private_six_desc_package_old_tag);
		String[] recArray = showText.split(",");
		String female_days = recArray[3];

		getProductPrices().put("CM_AND_IAP_CALLINGPLAN_06", recArray[0]);

		oldSixDetailText.setText(getString(R.string.private_nomal_desc_package, recArray[1], recArray[2]));
		oldSixEndDateText.setText(getString(R.string.private_text_valid_days, Integer.parseInt(female_days)));

		// 升级半年
		showText = getString(R.string.private_six_desc_package_upgrade_tag);
		String[] disArray = showText.split(",");
		String yearFemale_days = disArray[3];

		getProductPrices().put("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE", disArray[0]);

		mediumDetailText.setText(getString(R.string.private_nomal_desc_package, disArray[1], disArray[2]));
		mediumEndDateText.setText(getString(R.string.private_text_valid_days, Integer.parseInt(yearFemale_days)));

		// 包年
		showText = getString(R.string.private_year_desc_package_tag);
		String[] disYearArray = showText.split(",");
		String yearTag_day = disYearArray[3];

		getProductPrices().put("CM_AND_IAP_CALLINGPLAN_11", disYearArray[0]);
		// The yearly plan uses a different detail format that reads only field 1; field 2 is
		// ignored here.
		largeDetailText.setText(getString(R.string.private_best_notice_desc_package, disYearArray[1]));
		largeEndDateText.setText(getString(R.string.private_text_valid_days, Integer.parseInt(yearTag_day)));
	}

	/**
	 * 初始化支付单据状态，默认为无单据
	 */
	public final void initPendingStatus() {
		// Every product starts at 0, meaning no pending order, and loadReceipts raises entries
		// afterwards.
		pendingStatus.put("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT", 0);
		pendingStatus.put("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE", 0);
		pendingStatus.put("CM_AND_IAP_CALLINGPLAN_06", 0);
		pendingStatus.put("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE", 0);
		pendingStatus.put("CM_AND_IAP_CALLINGPLAN_11", 0);
	}

	/**
	 * 初始化产品价格
	 */
	public final void initProductPrices() {
		// Empty strings make sure each key exists before setPriceTexts and the server replies
		// replace the values.
		getProductPrices().put("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT", "");
		getProductPrices().put("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE", "");
		getProductPrices().put("CM_AND_IAP_CALLINGPLAN_06", "");
		getProductPrices().put("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE", "");
		getProductPrices().put("CM_AND_IAP_CALLINGPLAN_11", "");
	}

	public final void bindViews() {
		advancedPriceText = (TextView) findViewById(R.id.gift_unlock_advance_version_price_tv);
		// The premium label shows the resource default price before any server reply arrives.
		advancedPriceText.setText(getResources().getString(R.string.private_pay_money_show, getString(R.string.advan_ver_price)));
		miniPriceText = (TextView) findViewById(R.id.gift_mini_plan_price_tv);
		oldSixPriceText = (TextView) findViewById(R.id.gift_small_plan_price_tv);
		mediumPriceText = (TextView) findViewById(R.id.gift_medium_plan_price_tv);
		largePriceText = (TextView) findViewById(R.id.gift_large_plan_price_tv);
		// unlock premium
		unlockAdvancedLayout = (RelativeLayout) findViewById(R.id.gift_unlock_advance_version_layout);

		miniEndDateText = (TextView) findViewById(R.id.gift_mini_enddate);
		oldSixEndDateText = (TextView) findViewById(R.id.gift_old_six_enddate);
		mediumEndDateText = (TextView) findViewById(R.id.gift_medium_enddate);
		largeEndDateText = (TextView) findViewById(R.id.gift_large_enddate);

		miniDetailText = (TextView) findViewById(R.id.gift_mini_detail);
		oldSixDetailText = (TextView) findViewById(R.id.gift_old_six_detail);
		mediumDetailText = (TextView) findViewById(R.id.gift_medium_detail);
		largeDetailText = (TextView) findViewById(R.id.gift_large_detail);
	}

	/**
	 * Request code 102 is the one onPlanClicked uses. The result is read like a gift-query order
	 * broadcast: errCode 0 with a non-empty group id opens the chat and finishes, and 34 shows the
	 * failure dialog.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && 102 == requestCode) {
			if (data != null) {
				int errCode = data.getIntExtra("orderNumberErrCode", -1);
				if (errCode == 0) {
					ChatGroup chatGroup = (ChatGroup) data.getSerializableExtra("get_chatgroup");
					if (chatGroup != null && !TextUtil.isEmpty(chatGroup.groupId)) {
						GiftChatHelper.openChatActivity(chatGroup, GiftChooseActivity.this);
						GiftChooseActivity.this.finish();
					}
				} else if (errCode == 34) {
					TelviVexUtil.showGiftFailedDialog(this);
				}
			}

		}
	}

	@Override
	public void onClick(View view) {
		// Taps inside the debounce window are dropped, so one tap cannot start two purchases or
		// queries.
		if (ClickDebounce.isFastDoubleClick()) {
			return;
		}
		switch (view.getId()) {
			case R.id.common_title_back_rl:
				DtAnalytics.trackEventNoLabel("message", "chat_gift_back_click");
				this.finish();
				break;
			case R.id.gift_unlock_advance_version_layout:
				// The premium tile does not buy directly. After the pending check it calls
				// QueryFriendProductPurchased with tag 1 and the friend id parsed as a long, and
				// the QUERY_FRIEND_PREMIUM reply either shows the already-got dialog or calls
				// onPlanClicked. Without a verified number it closes the loading dialog and shows
				// a network error.
				showDialog();
				if (hasPendingOrder("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")) {
					dismissDialog();
					return;
				} else {
					if (UserSession.getInstance().hasVerifiedNumber) {
						Logger.logInfo(TAG, "FiendPremium local no data : so need query server");
						Jucore.getInstance().getClientInstance().QueryFriendProductPurchased(0L, 1, 6754958L, Long.parseLong(friendUserId), PremiumFeatures.premiumFeatureList);
					} else {
						dismissDialog();
						MessageDialog mDialog = new MessageDialog(this);
						mDialog.setTitle(R.string.net_error_title);
						mDialog.setMessage(R.string.net_error2);
						mDialog.setSingleButton(R.string.ok, null);
						mDialog.show();
					}
				}

				break;

			case R.id.gift_mini_plan_layout:
				// Each plan tile passes its view tag as the date argument, so the layout must set
				// a tag or toString() throws. The price itself comes from productPrices, not from
				// the tag.
				onPlanClicked(R.string.small_package, view.getTag().toString(), "CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE");
				DtAnalytics.trackEventNoLabel("message", "chat_gift_small_plan_click");
				break;
			case R.id.gift_old_six_plan_layout:
				onPlanClicked(R.string.Key_5066_Medium_Plan, view.getTag().toString(), "CM_AND_IAP_CALLINGPLAN_06");
				DtAnalytics.trackEventNoLabel("message", "chat_gift_medium_plan_click");
				break;
			case R.id.gift_medium_plan_layout:
				onPlanClicked(R.string.Key_5031_call_plan_180day, view.getTag().toString(), "CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE");
				DtAnalytics.trackEventNoLabel("message", "chat_gift_large_plan_click");
				break;
			case R.id.gift_one_year_plan_layout:
				onPlanClicked(R.string.Key_5065_Unlimited_Plan, view.getTag().toString(), "CM_AND_IAP_CALLINGPLAN_11");
				DtAnalytics.trackEventNoLabel("message", "chat_gift_unlimited_plan_click");
				break;
			default:
				break;
		}
	}

	public final void onPlanClicked(int planNameResId, String date, String productId) {
		// A pending product stops here once the pending dialog is up. The loading dialog is closed
		// too, which matters for the premium path that showed one.
		if (hasPendingOrder(productId)) {
			dismissDialog();
			return; // 有待处理订单，结束。
		}

		date.split(",");
		// the price is the tag's first field (setPriceTexts) or the server's
		startActivityForResult(giftPurchase(this, productId, getProductPrices().get(productId), getFriendUserId()), 102);
	}

	/** the purchase of a product as a gift for the friend (receiverUserId) */
	public static Intent giftPurchase(Context context, String productId, String price, String receiverUserId) {
		// price is the display string from productPrices, either the resource default or a
		// formatMoney result, and it is never null for the five known ids.
		Intent intent = new Intent(context, AndroidPayMainActivity.class);
		intent.putExtra("planId", productId);
		intent.putExtra("price", price);
		intent.putExtra("tag", 16); // a one-time product tied to no number of ours
		intent.putExtra("orderAction", "");
		intent.putExtra("receiver_user_id", receiverUserId);
		return intent;
	}

	public final void updatePriceLabels(Map<String, Integer> statusMap) {
		// For each of the five products, a pending value above 0 replaces the price with the
		// pending text in gray. Otherwise the current productPrices value is shown through
		// private_pay_money_show.
		if (statusMap.get("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT") > 0) {
			advancedPriceText.setText(R.string.gift_friend_pending);
			advancedPriceText.setTextColor(getResources().getColor(R.color.gray));
		} else {
			advancedPriceText.setText(getResources().getString(R.string.private_pay_money_show, getProductPrices().get("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")));
		}

		if (statusMap.get("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE") > 0) {
			miniPriceText.setText(R.string.gift_friend_pending);
			miniPriceText.setTextColor(getResources().getColor(R.color.gray));
		} else {
			miniPriceText.setText(getResources().getString(R.string.private_pay_money_show, getProductPrices().get("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE")));
		}

		if (statusMap.get("CM_AND_IAP_CALLINGPLAN_06") > 0) {
			oldSixPriceText.setText(R.string.gift_friend_pending);
			oldSixPriceText.setTextColor(getResources().getColor(R.color.gray));
		} else {
			oldSixPriceText.setText(getResources().getString(R.string.private_pay_money_show, getProductPrices().get("CM_AND_IAP_CALLINGPLAN_06")));
		}

		if (statusMap.get("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE") > 0) {
			mediumPriceText.setText(R.string.gift_friend_pending);
			mediumPriceText.setTextColor(getResources().getColor(R.color.gray));
		} else {
			mediumPriceText.setText(getResources().getString(R.string.private_pay_money_show, getProductPrices().get("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE")));
		}

		if (statusMap.get("CM_AND_IAP_CALLINGPLAN_11") > 0) {
			largePriceText.setText(R.string.gift_friend_pending);
			largePriceText.setTextColor(getResources().getColor(R.color.gray));
		} else {
			largePriceText.setText(getResources().getString(R.string.private_pay_money_show, getProductPrices().get("CM_AND_IAP_CALLINGPLAN_11")));
		}
	}

	private Map<String, Integer> getPendingStatus() {
		return pendingStatus;
	}

	private String getFriendUserId() {
		return friendUserId;
	}

	private Map<String, String> getProductPrices() {
		return productPrices;
	}

	private boolean hasPremiumProduct() {
		return hasPremiumProduct;
	}

	private void setHasPremiumProduct(boolean hasPremiumProduct) {
		this.hasPremiumProduct = hasPremiumProduct;
	}

	private boolean hasPlanProduct() {
		return hasPlanProduct;
	}

	private void setHasPlanProduct(boolean hasPlanProduct) {
		this.hasPlanProduct = hasPlanProduct;
	}

	private void setCurrency(String currency) {
		this.currency = currency;
	}
}
