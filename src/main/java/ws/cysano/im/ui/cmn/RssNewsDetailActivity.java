/*
 * Shows one news article in a WebView, with the link and title taken from the starting intent's
 * "link" and "title" extras. DetailWebViewClient keeps every navigation inside the WebView and
 * answers requests that AdBlocker flags with an empty response, caching each verdict by url. The
 * progress bar follows load progress. Back steps through WebView history before leaving, and pause
 * and resume are passed on to the WebView.
 */
package ws.cysano.im.ui.cmn;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.adblock.AdBlocker;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.CmnBaseActivity;

public class RssNewsDetailActivity extends CmnBaseActivity implements View.OnClickListener {

    public String linkUrl = null;
    public String titleText = null;
    public WebView webView = null;
    public TextView titleView = null;
    public Button backButton = null;
    
    public ProgressBar progressBar = null;

    public final void initViews() {
        Intent intent = getIntent();
        linkUrl = intent.getStringExtra("link");
        titleText = intent.getStringExtra("title");

        webView = (WebView) findViewById(R.id.cmn_rss_news_detail_webview);
        titleView = (TextView) findViewById(R.id.cmn_rss_news_detail_title);
        backButton = (Button) findViewById(R.id.cmn_rss_news_detail_top_back_btn);
        progressBar = (ProgressBar) findViewById(R.id.cmn_rss_news_detail_progressbar);
        
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        // The title takes half the screen width: on a 1080 px wide display it is limited to 540
        // px.
        titleView.setWidth(screenWidth >> 1);
        titleView.setText(titleText);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl(linkUrl);
        webView.setWebViewClient(new DetailWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The bar is hidden at 100 and shown again for any lower value, so a new page load
                // after completion brings it back.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    if (View.INVISIBLE == progressBar.getVisibility()) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }

        });
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, and initViews needs the content
        // view set before its findViewById calls.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        this.setContentView(R.layout.cmn_rss_news_detail);
        initViews();
        backButton.setOnClickListener(this);
    }
    
    /**
     * One instance is created per activity, so the ad cache lasts as long as this page. A
     * ConcurrentHashMap is used because shouldInterceptRequest is called off the UI thread.
     */
    public class DetailWebViewClient extends WebViewClient {
        
        // caches whether a url is blocked as an ad
        public Map<String, Boolean> adCache = new ConcurrentHashMap<String, Boolean>();
        
        @Override
        @TargetApi(11)
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
           Log.i("url", "****="+url);
           boolean ad = false;
           // Each url is checked by AdBlocker once and the verdict is reused for later requests to
           // the same url.
           if(!adCache.containsKey(url)) {
               ad = AdBlocker.isBlockedUrl(url);
               Log.i("url", "ad = "+ad);
               adCache.put(url, ad);
           } else {
               ad = adCache.get(url);
           }
            
            // A blocked url gets AdBlocker's empty response; otherwise the default return lets the
            // WebView fetch it normally.
            return ad ? AdBlocker.emptyResponse() : super.shouldInterceptRequest(view, url);
          }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i("webview", "********:"+url);
            // Loading the url here and returning true keeps links inside this WebView instead of
            // handing them to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            // Returning true tells the WebView not to handle key events itself, so they reach the
            // activity, including back in onKeyDown.
            return true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the previous page while history exists; with none left, the default
        // handling closes the activity.
        if( keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                webView.goBack();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        if(null != webView) {
            webView.onPause();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if(null != webView) {
            webView.onResume();
        }
    }
}
