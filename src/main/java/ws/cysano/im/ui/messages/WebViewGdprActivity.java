/*
 * Shows one web page, chosen by an integer code, inside a full-screen WebView. onCreate shows a
 * loading dialog, configures the view and reads the code from the "type" intent extra. It then
 * passes the code to loadPage, which starts the load and installs UrlLoadingClient. The client and
 * onDestroy share the dialog, so it closes on the first finished page, on a link tap, or when the
 * activity goes away.
 */
package ws.cysano.im.ui.messages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.util.LoadingDialog;

import ws.cysano.burnerline.R;

public class WebViewGdprActivity extends Activity {
	public WebView webView = null;
	public int pageType;
	public LoadingDialog progressDialog;
	
	/**
	 * Codes 0 to 7 each load a fixed page and attach a fresh UrlLoadingClient. Any other code
	 * loads nothing and sets no client, so the dialog shown in onCreate stays up. Load errors are
	 * printed rather than thrown.
	 */
	public final void loadPage(int pageType) {
		switch(pageType) {
		case 0:
			try {
				webView.loadUrl("https://www.messenger.example/tos");
				webView.setWebViewClient(new UrlLoadingClient());
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 1:
			try {
				webView.loadUrl("https://www.messenger.example/pp");
				webView.setWebViewClient(new UrlLoadingClient());
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 2:
			try {
				webView.loadUrl("https://www.messenger.example/faq");
				webView.setWebViewClient(new UrlLoadingClient());
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 3:
			try {
				webView.loadUrl("https://www.messenger.example/pp");
				webView.setWebViewClient(new UrlLoadingClient());
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 4:
			try {
				webView.loadUrl("https://www.messenger.example/tos");
				webView.setWebViewClient(new UrlLoadingClient());
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 5:
			try {
				webView.loadUrl("https://www.messenger.example/faq?scrollto=decoy");
				webView.setWebViewClient(new UrlLoadingClient());
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 6:
			try {
				webView.loadUrl("https://www.messenger.example");
				webView.setWebViewClient(new UrlLoadingClient());
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 7:
			try {
				webView.loadUrl("http://weixin.qq.com");
				webView.setWebViewClient(new UrlLoadingClient());
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, since window features cannot be requested once content
		// is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.webview);	
		
		progressDialog = new LoadingDialog(this);
		progressDialog.show();
		webView = (WebView)this.findViewById(R.id.webview);
        // Pages may run scripts, while content loaded from file URLs gets no access to other files
        // or to other origins.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        
        Intent intent = getIntent();
        // With no intent, pageType keeps its default 0; otherwise the "type" extra must hold a
        // decimal integer string.
        if(intent != null) {
        	pageType = Integer.parseInt(intent.getStringExtra("type"));
        }
		loadPage(pageType);
	}
	
	public class UrlLoadingClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loads the link in this same view and returns true, so navigation stays inside the
			// activity instead of going to another app. The dialog is closed here too, in case the
			// page has not yet reported finishing.
			view.loadUrl(url);
			if(progressDialog.isShowing())
				progressDialog.dismiss();
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if(progressDialog.isShowing())
				progressDialog.dismiss();
		}
	}
	
	@Override
	public void onDestroy() {
		// Dismissed before super.onDestroy so the dialog window is not left attached to a
		// destroyed activity.
		if(progressDialog.isShowing()) {
			progressDialog.dismiss();
		}		
		super.onDestroy();
	}
}
