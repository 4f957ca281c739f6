package ws.cysano.im.ui.telvivex;

import org.json.JSONArray;
import org.json.JSONObject;

import app.telvivex.db.TelviVexTableOperation;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.OrderTelviVexParam;
import ws.cysano.im.ui.OnlineUser;

/**
 * A private number the signed-in user holds on the stand-in server (got through the free trial: an
 * order with pay type 1, then the trial plan), and the list fetched as the main screen fetches it.
 */
final class OwnedNumber {
    private OwnedNumber() {
    }

    static void own(OnlineUser me, String number, int area) throws Exception {
        OrderTelviVexParam order = new OrderTelviVexParam();
        order.countryCode = 1;
        order.areaCode = area;
        order.phoneNumber = number;
        order.payType = 1;
        order.primaryFlag = 1;
        order.displayName = "Mine";
        Jucore.getInstance().getBriveToInst().OrderTelviVex(0L, 0, order);
        OnlineUser.until(() -> numbers(me).has(number));
        Jucore.getInstance().getBriveToInst().TrialCallPlan(0L, 0, number);
        OnlineUser.until(() -> numbers(me).optJSONObject(number).optLong("expires") > System.currentTimeMillis());
        refresh(me, number);
    }

    /** GetTelviVexList, as the main screen asks, until the number's row is there */
    static void refresh(OnlineUser me, String number) throws Exception {
        String user = String.valueOf(me.session.getCurrentUserId());
        Jucore.getInstance().getBriveToInst().GetTelviVexList(0L, 0);
        OnlineUser.until(() -> TelviVexTableOperation.queryActivePhoneBean(user, number) != null);
    }

    /** the server's numbers table */
    static JSONObject numbers(OnlineUser me) {
        try {
            return OnlineUser.state(me.server).getJSONObject("numbers");
        } catch (Exception notYet) {
            return new JSONObject();
        }
    }

    /** the texts the server has sent out (its outbox's SMS) */
    static JSONArray sms(OnlineUser me) {
        JSONArray texts = new JSONArray();
        try {
            JSONArray outbox = OnlineUser.state(me.server).getJSONArray("outbox");
            for (int i = 0; i < outbox.length(); i++) {
                if ("sms".equals(outbox.getJSONObject(i).optString("kind"))) {
                    texts.put(outbox.getJSONObject(i));
                }
            }
        } catch (Exception notYet) {
            // no outbox yet
        }
        return texts;
    }
}
