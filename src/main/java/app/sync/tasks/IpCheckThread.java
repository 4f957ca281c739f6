/*
 * Makes one HTTP GET on its own thread to the ipcheck.url system property, or checkip.dyndns.org
 * by default. It logs the UTF-8 body with the status code. Any Throwable is logged with its
 * message, and the client's connection manager is shut down afterwards in every case.
 */
package app.sync.tasks;

import app.util.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Logs the response of checkip.dyndns.org and its status code.
 */
public class IpCheckThread extends Thread {
    @Override
    public void run() {
        HttpGet httpRequest = new HttpGet(System.getProperty("ipcheck.url", "http://checkip.dyndns.org"));
        HttpClient client = new DefaultHttpClient();
        try {
            HttpResponse httpResp = client.execute(httpRequest);
            String result = EntityUtils.toString(httpResp.getEntity(), "utf-8");
            String msg = "result = " + result
                    + "\uFF0C resCode = "
                    + httpResp.getStatusLine().getStatusCode();
            Logger.logInfo("open http", msg);
        } catch (Throwable e1) {
            Logger.logInfo("open http", "failed with exception! " + e1.getMessage());
        } finally {
            // Runs on success and failure, releasing this one-off client's connections.
            client.getConnectionManager().shutdown();
        }
        return;
    }
}
