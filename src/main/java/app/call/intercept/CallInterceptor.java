package app.call.intercept;

import android.content.Context;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import app.telvivex.db.HiddenContactDao2;
import app.session.UserSession;
import app.util.HandlerManager;

/**
 * Watches phone call state. On ringing, it records in interceptPending and pendingNumber whether
 * the caller is a hidden contact. On idle, it clears that flag.
 */
public class CallInterceptor {
    public Context context;
    public TelephonyManager telephonyManager;
    public String callState = "";
    public boolean interceptEnabled = false;
    public boolean voipActive = false;
    public boolean interceptPending;
    public final String localizedAccessCodeLabel = "您的Hushline激活码";
    public final String accessCodeLabel = "Your Hushline access code";
    public String pendingNumber;

    public class CallStateListener extends PhoneStateListener {

        public Context context;

        public CallStateListener(Context context) {
            this.context = context;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // When the package check fails and lockscreen.RssGlobals.enabled is set, a state
            // change is only logged. This return also skips the super call at the end.
            if (!app.util.AppInstallUtil.isExcmnPackage(context)
                    && lockscreen.RssGlobals.enabled) {
                app.util.Logger.logInfo("Holder", "I am in dataMigrating, do not inteceptor the call "
                        + incomingNumber + ",with state:" + state);
                return;
            }

            if (state == TelephonyManager.CALL_STATE_RINGING) {
                // 电话等待接听
                BroadcastSender.sendBroadcast(
                        BroadcastSender.ACTION_CHAT_TALK_ACTIVITY_CALL_IN, context);
                // getOrCreate makes sure a session exists before inCall is set. inCall is set for
                // every ringing call, even one whose number is later rejected.
                UserSession session = UserSession.getOrCreate(context);
                session.getBillingHelper().inCall = true;

                // While an app VoIP call runs, message 15 is sent to both handler 100 and handler
                // 110.
                if (session.getBillingHelper().voipCalling) {
                    app.util.Logger.logInfo("Holder", "AppVOIPCalling");
                    Message voip = new Message();
                    voip.what = 15;
                    app.util.HandlerManager.sendMessage(100, voip);
                    Message pstn = new Message();
                    pstn.what = 15;
                    app.util.HandlerManager.sendMessage(110, pstn);
                } else if (session.getBillingHelper().apCalling) {
                    app.util.Logger.logInfo("Holder", "AppPSTNCalling end call");
                }

                // A withheld or empty number stops here. The broadcast and inCall have already
                // been applied, but callState is left unchanged.
                if (incomingNumber == null || "".equals(incomingNumber)) {
                    return;
                }
                String normalizedNumber = app.util.PhoneNumberHelper.extractDigits(incomingNumber);
                if (app.util.TextUtil.isEmpty(normalizedNumber)) {
                    return;
                }

                // This is the only place that sets callState.
                callState = "RINGING";
                // The caller is looked up two ways. In foreground and landscape, it follows the
                // feature switch. Otherwise, findCallContactAnyAuthority alone decides.
                if (session.cancelled) {
                    app.util.Logger.logInfo("Holder", "intercept call, hushline runs foreground");
                    if (session.landscape) {
                        if (app.util.AppStateUtil.isFeatureEnabled()) {
                            if (HiddenContactDao2.findCallContact(normalizedNumber, context) != null) {
                                interceptPending = true;
                                pendingNumber = normalizedNumber;
                            } else {
                                // The other-authority lookup runs only when findCallContact finds
                                // nothing. Either match sets the same pending state.
                                if (HiddenContactDao2.findOtherAuthorityContact(normalizedNumber, context) != null) {
                                    interceptPending = true;
                                    pendingNumber = normalizedNumber;
                                }
                            }
                        } else { // Enable feature is unchecked
                            // With the feature off, a number found only under another authority
                            // clears interceptPending and keeps pendingNumber.
                            if (HiddenContactDao2.findCallContact(normalizedNumber, context) == null
                                    && HiddenContactDao2.findOtherAuthorityContact(normalizedNumber, context) != null) {
                                interceptPending = false;
                            }
                        }
                    } else {
                        if (HiddenContactDao2.findCallContactAnyAuthority(normalizedNumber, context) != null) {
                            interceptPending = true;
                            pendingNumber = normalizedNumber;
                        }
                    }
                } else {
                    app.util.Logger.logInfo("Holder", "intercept call, hushline runs background");
                    if (HiddenContactDao2.findCallContactAnyAuthority(normalizedNumber, context) != null) {
                        interceptPending = true;
                        pendingNumber = normalizedNumber;
                    }
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                UserSession.getInstance().getBillingHelper().inCall = false;
                // pendingNumber is not cleared on idle.
                if (interceptPending) {
                    interceptPending = false;
                }
                // Message 16 goes to handlers 100 and 110 after 500 ms, only when a settings store
                // exists.
                if (UserSession.getInstance().getSettingsStore() != null) {
                    Message msgVoipSync = new Message();
                    msgVoipSync.what = 16;
                    HandlerManager.dispatchMessage(100, msgVoipSync, 500L);
                    Message msgPstnSync = new Message();
                    msgPstnSync.what = 16;
                    HandlerManager.dispatchMessage(110, msgPstnSync, 500L);
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                // 电话被接通
                UserSession.getOrCreate(context).getBillingHelper().callAnswered = true;
            }
            // Reached for ringing, idle and off-hook, unless an earlier return fired.
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    public CallInterceptor(Context context) {
        this.context = context;
        // The TelephonyManager must be set before startListening uses it.
        initTelephony();
    }

    public final void initTelephony() {
        telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
    }

    public void startListening() {
        // Each call registers a fresh listener instance.
        CallStateListener stateListener = new CallStateListener(context);
        telephonyManager.listen(stateListener,
                PhoneStateListener.LISTEN_CALL_STATE);
        PhotoDeleteWatcher.getInstance().startWatching();
    }

    public void stopListening() {
        PhotoDeleteWatcher.getInstance().stopWatching();
    }

}
