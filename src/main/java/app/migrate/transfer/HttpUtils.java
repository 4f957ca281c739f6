/*
 * Opens a URL with 10-second connect and read timeouts and returns its body stream only when the
 * response code is 200; for any other code it returns null. The connection is kept in the shared
 * static field, and each call replaces it.
 */
package app.migrate.transfer;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

	public static HttpURLConnection connection;

	public static InputStream openUrlStream(String urlstring) throws IOException {

		InputStream is = null;
		URL url = new URL(urlstring);
		connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(10 * 1000);
		connection.setReadTimeout(10 * 1000);
		if (connection.getResponseCode() == 200) {// open the url connection
			Log.d("HttpUtils", "connected!");
			is = connection.getInputStream();
		}
		return is;
	}
}
