package app.util;

import android.content.Context;
import android.os.Bundle;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import app.call.intercept.BroadcastSender;

public class InviteRequestSender {
    private final String buildInviteUrl(String digestStr) {
        return new StringBuffer()
                .append(System.getProperty("invite.url", "http://invite.example/i/a/s"))
                .append(digestStr)
                .toString();
    }

    public void sendInviteRequest(long exeId, int requestType, String digestStr, final Context context) {

        final String url = buildInviteUrl(digestStr);
        StringRequest postRequest = new StringRequest(com.android.volley.Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.logInfo("HttpInviteUtils_Post", "response:"+response.toString());
                        String deviceID = "";
                        if (response.contains("cysano_begin") && response.contains("cysano_end")) {
                            deviceID = response.substring(response.indexOf("cysano_begin")
                                    + "cysano_begin".length(), response.indexOf("cysano_end"));

                            Bundle bundle = new Bundle();
                            bundle.putString("deviceID", deviceID);
                            BroadcastSender.sendBroadcastWithBundle("action_get_invite_deviceid_result", context, bundle);
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        if (error.networkResponse!=null && error.networkResponse.data!=null){
                            Logger.logInfo("HttpInviteUtils_Post", "error:"+new String(error.networkResponse.data));
                        }

                        Bundle bundle = new Bundle();
                        bundle.putString("deviceID", "e");
                        BroadcastSender.sendBroadcastWithBundle("action_get_invite_deviceid_result", context, bundle);
                    }
                }
        )  {
        };

        Volley.newRequestQueue(context).add(postRequest);
    }
}
