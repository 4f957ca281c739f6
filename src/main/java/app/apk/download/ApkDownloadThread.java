/*
 * Runs on a background thread. It fetches the page at the channel's update address and cuts a
 * quoted URL prefix out of the page text. The channel and ".apk" are appended, and the result is
 * handed to ApkDownloadManager.enqueueDownload. A non-200 status or any missing marker ends the
 * run without a download.
 */
package app.apk.download;

import android.content.Context;

import app.util.ChannelAddressReader;
import app.util.FileUtils;
import app.util.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ApkDownloadThread extends Thread{

	public Context context;
	
	public ApkDownloadThread(Context context){
		this.context = context;
	}
	
	@Override
	public void run() {
		ChannelAddressReader addressReader = new ChannelAddressReader();
		String urlString = addressReader.getUpdateAddress(context, FileUtils.getChannel(context));

		HttpGet request = new HttpGet(urlString);
		HttpClient client = new DefaultHttpClient();

		try {
			HttpResponse response = client.execute(request);
			Logger.logDebug("download", "download apk.....");
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				Logger.logDebug("download", "download apk.....1");
				// get the response body as a String
				HttpEntity resEntity = response.getEntity();
				String sourceCode = EntityUtils.toString(resEntity, "utf-8");
				// 1 find marker
				int i = sourceCode.indexOf("urlHeadString");
				if(-1 == i){
					return;
				}
				// 2 get start
				int start = sourceCode.indexOf("\"", i);
				if(-1 == start){
					return;
				}
				// 3 get end
				int end = sourceCode.indexOf(";", start);
				if(-1 == end){
					return;
				}
				// Takes the text after the first quote, up to but not including the character just
				// before the semicolon. For urlHeadString = "abc"; this yields abc, and with
				// channel 7 the name becomes abc7.apk.
				String apkName = (sourceCode.substring(start +1, end -1)) + FileUtils.getChannel(context)  + ".apk";
				//download
				ApkDownloadManager.enqueueDownload(context, apkName);
				Logger.logDebug("download", "download apk.....2");
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			// Runs on every exit path, including the early returns, and releases the client's
			// connections.
			client.getConnectionManager().shutdown();
		}
	}

}
