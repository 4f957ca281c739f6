/*
 * Wraps the Play Billing client as a lifecycle-driven singleton and turns its callbacks into
 * LiveData events. ON_CREATE builds a client and connects. A successful setup queries subscription
 * SKU details and, unless the state is QUERY, owned subscription purchases. Results flow into
 * skuDetails, livePurchases, inAppPurchases, queryDone, responseCode and billingError.
 * allPurchases is posted only once both subsProcessed and skuDetailsProcessed are true, and
 * ON_DESTROY resets both flags. purchaseState steers routing: EXCEP sends consume results and
 * owned subscriptions to BillingExceptionManager. ON_DESTROY ends the connection, so the next
 * ON_CREATE must build a fresh client.
 */
package ws.cysano.im.model.android_pay_new;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import app.config2.AppContextHolder;
import app.billing.BillingExceptionManager;
import app.billing2.PurchaseUtils;
import app.billing2.SingleLiveEvent;
import app.util.Logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClientLifecycle implements LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener, PurchasesResponseListener, ConsumeResponseListener {

	private static final String TAG = "BillingLifecycle";

	// Error value posted to "billingError" when setup or a SKU query fails.
	private static final int RESPONSE_SERVICE_DISCONNECTED = -3;

	// Google Play Billing Library
	public com.android.billingclient.api.BillingClient  billingClient;
	public Application application;

	// The purchases last processed by this BillingClient.
	public List<Purchase> purchases;

	// Public LiveData streams of type <T> for consumers of this Lifecycle.
	public SingleLiveEvent<List<Purchase>> inAppPurchases = new SingleLiveEvent<>();
	public SingleLiveEvent<List<Purchase>> allPurchases = new SingleLiveEvent<>();
	public SingleLiveEvent<Integer> billingError = new SingleLiveEvent<>();
	public SingleLiveEvent<Integer> responseCode = new SingleLiveEvent<>();
	public SingleLiveEvent<Boolean> queryDone = new SingleLiveEvent<>();
	public MutableLiveData<List<Purchase>> livePurchases = new MutableLiveData<>();

	public static volatile BillingClientLifecycle instance;
	/**
	 * SKU ids taken from AppContextHolder.callingPackNames. They are used as the subscription
	 * query list and as the expected count when checking the SKU details that come back.
	 */
	public static final List<String> skuList = Collections.unmodifiableList(Arrays.asList(AppContextHolder.callingPackNames));

	// LiveData that holds a map of SKUs and their respective product information.
	public MutableLiveData<Map<String, SkuDetails>> skuDetails = new MutableLiveData<>();

	// Flags marking whether the subscription purchases and the SKU details have been processed.
	public boolean subsProcessed = false;
	/**
	 * Both flags are set by markProcessed and cleared by resetFlags on ON_DESTROY.
	 */
	public boolean skuDetailsProcessed = false;

	// Enum to keep purchase state
	public enum PurchaseState {
		PURCHASE_STATE_IDLE,
		PURCHASE_STATE_NORMAL,
		PURCHASE_STATE_EXCEP,
		PURCHASE_STATE_QUERY
	}

	/**
	 * IDLE at start and after ON_DESTROY; other states arrive only through setPurchaseState.
	 */
	public PurchaseState purchaseState = PurchaseState.PURCHASE_STATE_IDLE;

	public BillingClientLifecycle(Application application) {
		this.application = application;
	}

	// singleton method to perform "double-checked locking" when creating or returning
	// the reference to the instance of the Billing Lifecycle
	public static BillingClientLifecycle getInstance(Application application) {
		// The application argument is used only by the call that creates the instance; later calls
		// return the existing one whatever they pass.
		if(instance == null) {
			synchronized(BillingClientLifecycle.class) {
				if(instance == null)
					instance = new BillingClientLifecycle(application);
			}
		}
		return instance;
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
	public void create() {
		Log.d(TAG, "ON_CREATE");
		// Create a new BillingClient in onCreate().
		// Since the BillingClient can only be used once, we need to create a new instance
		// after ending the previous connection to the Google Play Store in onDestroy().
		billingClient = com.android.billingclient.api.BillingClient
				.newBuilder(application)
				.setListener(this)
				.enablePendingPurchases()
				.build();
		// A newly built client is not connected yet, so this normally starts a connection whose
		// outcome arrives in onBillingSetupFinished.
		if(!billingClient.isReady()) {
			Log.d(TAG, "BillingClient: Start connection...");
			billingClient.startConnection(this);
		} else {
			Logger.logInfo(TAG, "billing client ready exist");
		}
	}

	@Override
	public void onQueryPurchasesResponse(com.android.billingclient.api.BillingResult billingResult, List<Purchase> list) {
		Log.d(TAG, "onQueryPurchasesResponse: SUBS");
		// from_subs is true, so the list counts as the subscription result for markProcessed and
		// for the EXCEP handling.
		processPurchases(list, true);
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
	public void destroy() {
		Log.d(TAG, "ON_DESTROY");
		// Clearing the flags means that after the next create both queries must complete again
		// before allPurchases fires.
		resetFlags();
		purchaseState = PurchaseState.PURCHASE_STATE_IDLE;
		if(billingClient.isReady()) {
			Log.d(TAG, "BillingClient can only be used once -- closing connection");
			// BillingClient can only be used once.
			// After calling endConnection(), we must create a new BillingClient.
			billingClient.endConnection();
		}
	}

	@Override
	public void onSkuDetailsResponse(com.android.billingclient.api.BillingResult billingResult, List<SkuDetails> skuDetailsList) {
		// -3 is used when the result is null; it is posted and nothing else happens.
		int responseCode = RESPONSE_SERVICE_DISCONNECTED;
		if(billingResult != null) {
			responseCode = billingResult.getResponseCode();
		} else {
			Log.wtf(TAG, "onSkuDetailsResponse: null BillingResult");
			billingError.postValue(responseCode);
			return;
		}

		String debugMessage = billingResult.getDebugMessage();
		switch(responseCode) {
			case 0:
				Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
				if(skuDetailsList == null) {
					// On this path skuDetailsProcessed is not set, so allPurchases cannot fire
					// until a later successful query.
					skuDetails.postValue(Collections.<String, SkuDetails>emptyMap());
					int expectedSkuDetailsCount = skuList.size();
					Log.e(TAG, "onSkuDetailsResponse: " +
							"Expected " + expectedSkuDetailsCount + ", " +
							"Found null SkuDetails. " +
							"Check to see if the SKUs you requested are correctly published " +
							"in the Google Play Console.");
					billingError.postValue(RESPONSE_SERVICE_DISCONNECTED);
				} else {
					// Details are keyed by SKU id, and a repeated id keeps the last entry.
					Map<String, SkuDetails> newSkus = new HashMap<>();
					for(SkuDetails details : skuDetailsList) {
						String sku = details.getSku();
						newSkus.put(sku, details);
					}
					skuDetails.postValue(newSkus);
					// In QUERY state the caller is told through queryDone, and the SKU-details
					// flag is not set. For example, QUERY state with a non-null list posts
					// queryDone=true and leaves skuDetailsProcessed false.
					if(purchaseState == PurchaseState.PURCHASE_STATE_QUERY) {
						postQueryResult(true);
					} else {
						markProcessed(false);
					}
					// Example: 3 SKUs requested and 2 details returned logs an error, but the
					// 2-entry map has already been posted.
					int expectedSkuDetailsCount = skuList.size();
					int foundSkuDetailsCount = newSkus.size();
					if(foundSkuDetailsCount == expectedSkuDetailsCount) {
						Log.i(TAG, "onSkuDetailsResponse: " +
								"Found " + foundSkuDetailsCount + " SkuDetails");
					} else {
						Log.e(TAG, "onSkuDetailsResponse: " +
								"Expected " + expectedSkuDetailsCount + ", " +
								"Found " + foundSkuDetailsCount + " SkuDetails. " +
								"Check to see if the SKUs you requested are correctly published " +
								"in the Google Play Console.");
					}
				}
				break;
			case 1:
				Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
				// Handle an error caused by a user cancelling the purchase flow.
				billingError.postValue(1);
				break;
			case -1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
				// Codes -1 and 2 through 6 are all reported as -3.
				billingError.postValue(RESPONSE_SERVICE_DISCONNECTED);
				break;
			// Any other code, such as 7 or 8, is only logged and nothing is posted.
			default:
				Log.wtf(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
				break;
		}

	}

	@Override
	public void onPurchasesUpdated(com.android.billingclient.api.BillingResult billingResult, List<Purchase> purchases) {
		// Unlike the SKU callback, a null result here is reported as 6.
		int responseCode = RESPONSE_SERVICE_DISCONNECTED;
		if(billingResult != null) {
			responseCode = billingResult.getResponseCode();
		} else {
			Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
			billingError.postValue(6);
			return;
		}

		String debugMessage = billingResult.getDebugMessage();
		Log.d(TAG, String.format("onPurchasesUpdated: %s %s", responseCode, debugMessage));
		switch(responseCode) {
			case 0:
				// Both branches pass the same list. A null list still posts null to livePurchases
				// and skips acknowledgement.
				if(purchases == null) {
					Log.d(TAG, "onPurchasesUpdated: null purchase list");
					processPurchases(null, false);
				} else {
					processPurchases(purchases, false);
				}
				break;
			case 1:
				Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
				billingError.postValue(1);
				break;
			case 7:
				Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
				billingError.postValue(7);
				break;
			// Code 5 is reported to observers as 6. Codes not listed, such as 2, 3 or 6, post
			// nothing.
			case 5:
				Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
						"does not recognize the configuration. If you are just getting started, " +
						"make sure you have configured the application correctly in the " +
						"Google Play Console. The SKU product ID must match and the APK you " +
						"are using must be signed with release keys."
				);
				billingError.postValue(6);
				break;
		}
	}

	@Override
	public void onBillingSetupFinished(com.android.billingclient.api.BillingResult billingResult) {
		int responseCode = billingResult.getResponseCode();
		String debugMessage = billingResult.getDebugMessage();
		Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);
		switch(responseCode) {
			case 0:
				// The billing client is ready. You can query purchases, here.
				querySkuDetails();
				// In QUERY state only SKU details are fetched, and the result is reported through
				// postQueryResult.
				if(PurchaseState.PURCHASE_STATE_QUERY != purchaseState) {
					queryPurchases();
				}
				break;
			default:
				Logger.logInfo(TAG, "setup err:" + responseCode + " " + debugMessage);
				billingError.postValue(RESPONSE_SERVICE_DISCONNECTED);
				break;
		}

	}

	@Override
	public void onBillingServiceDisconnected() {
		// Only logs: no reconnection is attempted, so a new connection comes only from the next
		// create.
		Log.d(TAG, "onBillingServiceDisconnected");
	}

	@Override
	public void onConsumeResponse(com.android.billingclient.api.BillingResult billingResult, String purchaseToken) {
		// In EXCEP state the consume result goes to the exception manager instead of responseCode
		// observers.
		if(purchaseState == PurchaseState.PURCHASE_STATE_EXCEP) {
			BillingExceptionManager.clientInstance().onConsumeFinished(billingResult.getResponseCode());
		} else
			responseCode.postValue(billingResult.getResponseCode());

	}

	public void acknowledgePurchase(String purchaseToken) {
		Log.d(TAG, "acknowledgePurchase");
		com.android.billingclient.api.AcknowledgePurchaseParams params = com.android.billingclient.api.AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
		// The acknowledgement result is only logged; a failure is not retried or reported.
		billingClient.acknowledgePurchase(params, new com.android.billingclient.api.AcknowledgePurchaseResponseListener() {
			@Override
			public void onAcknowledgePurchaseResponse(com.android.billingclient.api.BillingResult billingResult) {
				int responseCode = billingResult.getResponseCode();
				String debugMessage = billingResult.getDebugMessage();
				Log.d(TAG, "acknowledgePurchase: " + responseCode + " " + debugMessage);
			}
		});
	}

	/**
	 * Opens no purchase screen. If livePurchases already holds a purchase for this SKU, it
	 * consumes that purchase, and the result arrives in onConsumeResponse. If no match is found,
	 * nothing happens.
	 */
	public void launchBillingFlow(String sku) {
		if(!billingClient.isReady()) {
			Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
			return;
		}
		Purchase purchase = PurchaseUtils.findPurchase(livePurchases.getValue(), sku);
		if(purchase != null) {
			String purchaseToken = purchase.getPurchaseToken();
			ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
			billingClient.consumeAsync(params, this);
		}

	}

	/**
	 * livePurchases is updated through postValue, so right after processPurchases getValue can
	 * still be null, which is why the purchases field is used as a fallback.
	 */
	public final List<Purchase> getPurchases() {
		List<Purchase> value = livePurchases.getValue();
		if(value == null) {
			value = purchases;
		}
		return value;
	}

	public PurchaseState getPurchaseState() {
		return purchaseState;
	}

	public void setPurchaseState(PurchaseState ps) {
		this.purchaseState = ps;
	}

	/**
	 * Start the Billing Flow for the given purchase.
	 */
	public int startBillingFlow(Activity activity, BillingFlowParams skuDetails) {
		// A client that is not ready is only logged; launchBillingFlow is still called and its
		// code returned.
		if(!billingClient.isReady()) {
			Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
		}
		com.android.billingclient.api.BillingResult billingResult = billingClient.launchBillingFlow(activity, skuDetails);

		int responseCode = billingResult.getResponseCode();
		String debugMessage = billingResult.getDebugMessage();
		Log.d(TAG, "launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
		return responseCode;
	}

	public final void processPurchases(List<Purchase> purchasesList, boolean from_subs) {
		if(null != purchasesList) {
			Log.d(TAG, "processPurchases: " + purchasesList.size() + " purchase(s)");
		} else {
			Log.d(TAG, "processPurchases: with no purchases");
		}
		// hasPurchasesChanged returns false for every input, so each list, null included, goes on
		// to be posted.
		if(hasPurchasesChanged(purchasesList)) {
			Log.d(TAG, "processPurchases: Purchase list has not changed");
			return;
		}
		livePurchases.postValue(purchasesList);
		purchases = purchasesList;
		// Subscription query results mark the subs step done, while updates from
		// onPurchasesUpdated are posted to inAppPurchases instead.
		if(from_subs) {
			markProcessed(true);
		} else
			inAppPurchases.postValue(purchasesList);
		// Owned subscriptions go to the exception manager only when the list came from the
		// subscription query while in EXCEP state.
		if(PurchaseState.PURCHASE_STATE_EXCEP == purchaseState && from_subs) {
			BillingExceptionManager.clientInstance().handleOwnedPurchases(purchasesList);
		}
		if(purchasesList != null) {
			logAcknowledgementStatus(purchasesList);
		}
	}

	public final void logAcknowledgementStatus(List<Purchase> purchasesList) {
		// Example: 3 purchases of which 1 is acknowledged give 2 acknowledgePurchase calls and a
		// log of acknowledged=1 unacknowledged=2.
		int ack_yes = 0;
		int ack_no = 0;
		for(Purchase purchase : purchasesList) {
			// Each purchase that fails the isAcknowledged() check gets its own acknowledgePurchase call with
			// its token.
			if(purchase.isAcknowledged()) {
				ack_yes++;
			} else {
				ack_no++;
				acknowledgePurchase(purchase.getPurchaseToken());
			}
		}
		Log.d(TAG, "logAcknowledgementStatus: acknowledged=" + ack_yes +
				" unacknowledged=" + ack_no);
	}

	public final boolean hasPurchasesChanged(List<Purchase> purchasesList) {
		// Reports no change for any list, so processPurchases never returns early.
		return false;
	}

	public void queryPurchases() {
		// Not being ready is only logged; the query is still issued.
		if(!billingClient.isReady()) {
			Log.e(TAG, "queryPurchases: BillingClient is not ready");
		}
		Log.d(TAG, "queryPurchases: SUBS");
		// Only subscriptions are queried; the result comes back through onQueryPurchasesResponse.
		billingClient.queryPurchasesAsync("subs", this);
	}

	public void querySkuDetails() {
		Log.d(TAG, "querySkuDetails");
		// Requests details for every SKU in skuList as subscriptions; the reply reaches
		// onSkuDetailsResponse.
		SkuDetailsParams params =
				SkuDetailsParams.newBuilder()
						.setType("subs")
						.setSkusList(skuList)
						.build();
		Log.i(TAG, "querySkuDetailsAsync");
		billingClient.querySkuDetailsAsync(params, this);
	}

	public final void postQueryResult(boolean done) {
		// Posts only in QUERY state; in other states the call does nothing.
		if(PurchaseState.PURCHASE_STATE_QUERY == purchaseState) {
			queryDone.postValue(done);
		}
	}

	/**
	 * Mark the currently in-flight Query as complete.
	 */
	public final void markProcessed(boolean subs) {
		// Example: if SKU details finish first, only skuDetailsProcessed becomes true and nothing
		// is posted. When the subscription query then finishes, both flags are true and
		// getPurchases() is posted to allPurchases. A repeated call in between posts again.
		if(subs) {
			subsProcessed = true;
		} else {
			skuDetailsProcessed = true;
		}
		if(skuDetailsProcessed && subsProcessed) {
			allPurchases.postValue(getPurchases());
		}
	}

	/**
	 * Reset all the flags tracking the state of billing data queries.
	 */
	public final void resetFlags() {
		subsProcessed = false;
		skuDetailsProcessed = false;
	}
}
