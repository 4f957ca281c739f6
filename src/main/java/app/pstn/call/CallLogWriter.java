package app.pstn.call;

import app.session.UserSession;
import app.telvivex.db.PrivateHistoryTableOperation;
import app.telvivex.protocol.SessionSnapshot;
import app.util.Logger;

import ws.cysano.im.telvivex.bean.HistoryBean;

/**
 * Writes the private-number call held in a snapshot into the private call history
 * (tb_private_history), with the column mapping PrivateHistoryTableOperation.insertHistory uses.
 */
public class CallLogWriter {

    /** Set by the call screens once they have logged the call themselves; cleared when a call starts. */
    public static boolean skipNextUpdate = false;

    /** Logs the session's current call, unless a call screen has already logged it. */
    public void updateCallLog() {
        if (skipNextUpdate) {
            return;
        }
        saveCallLog(UserSession.getInstance().statusStore);
    }

    /** A cancelled incoming call is logged as missed. */
    public void addCancelCallLog(SessionSnapshot env) {
        if (env == null) {
            return;
        }
        env.callType = 2;
        saveCallLog(env);
    }

    public void saveCallLog(SessionSnapshot env) {
        if (env == null || env.telviVex == null || env.peerNumber == null) {
            return;
        }
        HistoryBean bean = new HistoryBean();
        bean.rawNumber = env.telviVex;
        bean.normalizedNumber = env.peerNumber;
        bean.subType = env.callType;
        bean.lastSeenTime = env.createdAt;
        bean.firstSeenTime = env.connectTime > 0 ? (System.currentTimeMillis() - env.connectTime) / 1000 : 0;
        bean.countryCodeLength = env.peerCountryCode;
        bean.areaCodeLength = env.privateCountryCode;
        String userId = String.valueOf(UserSession.getInstance().getCurrentUserId());
        boolean saved = PrivateHistoryTableOperation.insertHistory(userId, bean);
        Logger.logInfo("CallLogWriter", "saveCallLog type:" + env.callType + " saved:" + saved);
    }
}
