/*
 * Shared base for activities that show a loading dialog, watch connectivity and register receivers
 * only while not finishing. onCreate registers the connectivity receiver and then builds the
 * connectivity manager and loading dialog; the first onResume registers the receiver again and
 * attaches this activity as the dialog's dismiss listener. Each showDialog advances dialogId and
 * records it as shown, onDismiss records it as dismissed, and isDialogAllowed reads that record.
 * finish() sets finished, which later receiver registration checks.
 */
package ws.cysano.im.ui.telvivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import app.session.UserSession;
import app.ui.dialog.MessageDialog;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.ToastUtils;

import java.util.HashMap;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * 私人号码页面的公用基类
 * 
 */
public abstract class BasePrivateActivity extends BaseActivity implements DialogInterface.OnDismissListener {

    public LoadingDialog dialog;
    public ConnectivityManager connectivityManager;
    public boolean finished = false;

    public int dialogId = 0;
    /**
     * Maps each dialog id to true while that showing is open and to false once it has been
     * dismissed.
     */
    public HashMap<Integer, Boolean> dismissStates = new HashMap<Integer,Boolean>();
    public boolean receiverRegistered = false;
    public boolean connectivityReceiverRegistered = false;
    public boolean firstResume = true;
    
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing() && !isFinishing()) {
            dialog.dismiss();
        }
    }

    public void hideDialog() {
        dismissDialog();
    }
    
    private void initServices() {
        connectivityManager = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        dialog = new LoadingDialog(this);
    }
    
    public final void markDialogShown(){
    	int id = ++dialogId;
    	dismissStates.put(id, true);
    }
    
    public final void registerConnectivityReceiver() {
        connectivityReceiverRegistered = true;
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // When called from onCreate the dialog is not built yet, so the dismiss listener is
        // attached only by the call in onResume.
        if(null!=dialog)
        	dialog.setOnDismissListener(this);
    }
    
    /**
     * True when the current id has no entry or its entry is true. Example: before any show,
     * dialogId 0 has no entry, so this returns true; after showDialog the id is 1 and maps to
     * true; after a dismiss, 1 maps to false and this returns false until the next show.
     */
    public boolean isDialogAllowed(){
    	return !dismissStates.containsKey(dialogId)
    			|| (dismissStates.containsKey(dialogId)
    					&& dismissStates.get(dialogId));
    }
    
    public void showNetworkErrorDialog() {
        // The error dialog appears only while the session has no verified number; otherwise the
        // call does nothing.
        if(!UserSession.getInstance().hasVerifiedNumber) {
        	 dismissDialog();
             MessageDialog alertDialog = new MessageDialog(this);
             alertDialog.setTitle(R.string.net_error_title);
             alertDialog.setMessage(R.string.net_error2);
             alertDialog.setSingleButton(R.string.ok, null);
             alertDialog.show();
        }
    }

    public void registerReceiverSafely(BroadcastReceiver receiver, IntentFilter intentFilter) {
        // After finish() no receiver is registered, so a closing activity takes no new broadcasts.
        if(finished)
            return;
        receiverRegistered = true;
        Logger.logInfo("PrivatePackageDetailsActivity", "registerBroadcastReceiver=="+finished);
        registerReceiver(receiver, intentFilter);
    }
    
    public void showDialog() {
        if(dialog != null && !dialog.isShowing()) {
            if (!isFinishing()) {
                dialog.show();
            }
            // The id advances even when the activity is finishing and the dialog stays hidden.
            markDialogShown();
        }
    }
    
    public void unregisterReceiverSafely(BroadcastReceiver receiver) {
        if(receiverRegistered){
            Logger.logInfo("PrivatePackageDetailsActivity", "unregisterBroadcastReceiver==");
            unregisterReceiver(receiver);
        }
        // The flag is cleared in both branches, so a second call does not unregister again.
        receiverRegistered = false;
    }
    
    public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();

                // A null active network means no connection; either case closes the loading dialog
                // and shows a toast.
                if (info == null || !info.isAvailable()) {
                    dismissDialog();
                    ToastUtils.showToastResId(context, R.string.toast_network_error);
                }
            }
        }
    };

    @Override
    public void finish() {
        finished = true;
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerConnectivityReceiver();
        Logger.logInfo("BasePrivateActivity", "onCreate66, "+getComponentName().getClassName());
        super.onCreate(savedInstanceState);

        initServices();
    }

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (connectivityReceiverRegistered) {
			unregisterReceiver(connectivityReceiver);
		}
	}

    @Override
    public void onDismiss(DialogInterface dialog) {
    	// Marks the current id as dismissed, which makes isDialogAllowed false until showDialog
    	// assigns a new id.
    	dismissStates.put(dialogId, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the first resume registers, and only while not finishing; if the activity is
        // finishing, firstResume stays true.
        if (firstResume) {
            if (!finished) {
                firstResume = false;
                registerConnectivityReceiver();
            }
        }
    }

}
