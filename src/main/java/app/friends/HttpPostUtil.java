/*
 * Sends a map of fields as a UTF-8 url-encoded form POST with a fresh Apache HttpClient. It
 * returns the response body decoded as UTF-8, or null when the response has no entity. Any
 * exception, checked or not, is rethrown unchanged through sneakyThrow.
 */
package app.friends;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpPostUtil {
	// 使用httpclient发送http表单请求
	public static String postForm(String url, Map<String, String> params) {
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpPost httpPost = new HttpPost(url);

			List<NameValuePair> formparams = new ArrayList<NameValuePair>();
			for (String name : params.keySet()) {
				formparams.add(new BasicNameValuePair(name, params.get(name)));
			}
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams,
					"UTF-8");
			httpPost.setEntity(entity);
			HttpParams httpParams = httpClient.getParams();
			// 设置连接超时和 Socket 超时
			HttpConnectionParams.setConnectionTimeout(httpParams, 6 * 1000);
			HttpConnectionParams.setSoTimeout(httpParams, 4500);

			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity responseEntity = response.getEntity();
			String result = null;
			if (responseEntity != null) {
				responseEntity = new BufferedHttpEntity(responseEntity);
				InputStream instream = responseEntity.getContent();
				byte[] data = new byte[1024];
				int len = -1;
				byte[] temp = new byte[0];
				// Each read allocates a new array and copies everything read so far; for example,
				// reads of 1024, 1024 and 452 bytes yield arrays of 1024, 2048 and 2500.
				while((len = instream.read(data)) > 0) {
					byte[] tmp = new byte[temp.length + len];
					System.arraycopy(temp, 0, tmp, 0, temp.length);
					System.arraycopy(data, 0, tmp, temp.length, len);
					temp = tmp;
				}
				result = new String(temp,"UTF-8");
				instream.close();
			}
			httpPost.abort();
			return result;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		} finally {
			// Shutdown runs on success and on failure alike, releasing the connections of the
			// client this call created.
			httpClient.getConnectionManager().shutdown();
		}
	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked under erasure, so the original Throwable is thrown as is; the
		// declared return type only lets callers write throw.
		throw (T) thrown;
	}
}
