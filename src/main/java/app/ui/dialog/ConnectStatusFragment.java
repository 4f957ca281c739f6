package app.ui.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.analytics.AnalyticsReporter;
import app.call.intercept.BroadcastSender;
import app.permission.PermissionManager;
import app.util.Logger;
import app.util.LoadingDialog;
import ws.cysano.im.ui.view.BaseActivity;

public class ConnectStatusFragment extends Fragment {

    public LoadingDialog dialog;
    public PermissionManager connManager = PermissionManager.getInstance();

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void onConnectionReady() {
    }

    /**
     * Handles the same four actions that registerStatusReceiver filters for. Each one updates the
     * banner inside the fragment's root view, which is cast to ViewGroup.
     */
    public BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_disconnect_5_times".equals(intent.getAction())) {
                ConnectionBanner.updateDisconnectStateInGroup((ViewGroup) getView(), true);
            } else if (BroadcastSender.ACTION_CONNECT_STATE.equals(intent.getAction())) {
                ConnectionBanner.showDisconnectInGroup((ViewGroup) getView(), false);
            } else if ("action_manual_connecting".equals(intent.getAction())) {
                ConnectionBanner.updateDisconnectStateInGroup((ViewGroup) getView(), false);
            } else if ("action_manual_connect_delay_result".equals(intent.getAction())) {
                ConnectionBanner.showDisconnectInGroup((ViewGroup) getView(), true);
            }
        }
    };

    /**
     * Any exception from dismissing is swallowed.
     */
    public void dismissDialog() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Controls the timer that restart the logout process.
     *
     * @param event the touch event that is captured.
     * @return always false, so the touch event is passed to other handlers.
     */
    public boolean onUserTouch(MotionEvent event) {
        // Masked so that pointer-index bits are ignored. Only the first finger down restarts the
        // lock timer.
        int eventCode = event.getActionMasked();
        if (eventCode == MotionEvent.ACTION_DOWN) {
            BaseActivity.restartLockTimer();
        }
        return false;
    }

    /**
     * The filter must list every action that statusReceiver branches on, or that branch never
     * fires.
     */
    public final void registerStatusReceiver() {
        IntentFilter statusIntentFilter = new IntentFilter("action_disconnect_5_times");
        statusIntentFilter.addAction(BroadcastSender.ACTION_CONNECT_STATE);
        statusIntentFilter.addAction("action_manual_connecting");
        statusIntentFilter.addAction("action_manual_connect_delay_result");
        getActivity().registerReceiver(statusReceiver, statusIntentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unregisterReceiver throws if the receiver is not registered, and getActivity() may be
        // null at this point. Both cases are ignored.
        try {
            dismissDialog();
            getActivity().unregisterReceiver(statusReceiver);
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to the shared manager, which holds the callback passed to
        // connectIfPermitted.
        connManager.handleRequestResult(getActivity(), requestCode, permissions, grantResults);
    }

    @Override
    public void onStart() {
        super.onStart();
        registerStatusReceiver();
        Logger.logInfo("#### UI SWITCH #### onStart", getClass().getSimpleName() + "," + getClass().getPackage());
        AnalyticsReporter.trackScreen(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            getActivity().unregisterReceiver(statusReceiver);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * If any of the runtime permissions are denied, a permission request will appear
     * and false is returned; otherwise true is returned.
     * @param title Permission request dialog title.
     * @param msg Permission request dialog message.
     * @param showReason Whether to show reason of checking permissions.
     * @param permissions Permissions to be checked.
     * @param callback Callback when permissions are granted or denied.
     */
    public boolean connectIfPermitted(String title, final String msg, boolean showReason,
                                      final String[] permissions, PermissionManager.ResultCallback callback) {
        // When all permissions are granted, true is returned at once and the callback is not
        // invoked.
        boolean permitted = !PermissionManager.anyPermissionDenied(getContext(), permissions);
        if (permitted) {
            return true;
        } else {
            connManager.request(title, getActivity(), msg, showReason, permissions, callback);
            return false;
        }
    }

    public void showProgressDialog() {
        try {
            // A single dialog is reused. If it is already showing, it is dismissed and shown
            // again.
            if (dialog == null) {
                dialog = new LoadingDialog(getActivity());
            } else if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog.show();
        } catch (Exception e) {
            // ignore
        }
    }
}
