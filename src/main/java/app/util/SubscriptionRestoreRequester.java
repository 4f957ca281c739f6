package app.util;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import app.session.UserSession;
import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCallback;
import ws.cysano.im.JucoreAdp.Jucore;

public class SubscriptionRestoreRequester {
    private final String buildRestoreUrl() {
        StringBuffer result = new StringBuffer();
        if (Jucore.getInstance().getClientInstance().GetBuildType() == 1) {
            result.append("http://apigateway-beta.example:9230");
        } else {
            result.append("https://gateway.example");
        }
        result.append("/dtpay/subscription/v2/restore");
        return result.toString();
    }

    public void sendRestoreRequest(long exeId, int requestType, JSONObject jsonObject, final Context context) {

        final String url = buildRestoreUrl();

        JsonObjectRequest postRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.logInfo("HttpUtils_Post", "response:"+response.toString());

                        new CommonRestCallback().OnCommonRestCallResponse(exeId, requestType, response.toString(), 0);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        if (error.networkResponse!=null && error.networkResponse.data!=null){
                            Logger.logInfo("HttpUtils_Post", "error:"+new String(error.networkResponse.data));

                            Intent intent = new Intent("ws.cysano.im.model.constant.RESTORE_SUBS_RESULT");
                            intent.putExtra("result", false);
                            UserSession.getInstance().getAppContext().sendBroadcast(intent);
                        }
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                1,
                1.0F));

        Volley.newRequestQueue(context).add(postRequest);
    }
}
