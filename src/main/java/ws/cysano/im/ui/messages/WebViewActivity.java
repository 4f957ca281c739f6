/*
 * Shows a single web page inside the activity, chosen by a numeric "type" string passed in the
 * launching Intent. onCreate sets up the WebView and a loading dialog, parses the type and calls
 * loadPage, which picks a URL by type and, for most types, by the result of
 * AppInstallUtil.isSafeTexPackage. The WebChromeClient closes the dialog once loading progress
 * reaches 100, and UrlOverrideClient keeps followed links inside the same WebView. onDestroy
 * closes the dialog if it is still open.
 */
package ws.cysano.im.ui.messages;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.util.AppInstallUtil;
import app.util.LoadingDialog;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class WebViewActivity extends BaseActivity {
    public WebView webView = null;
    /**
     * Created and shown in onCreate before any page loads, and read by the progress callback
     * through getLoadingDialog.
     */
    public LoadingDialog loadingDialog34;

    /**
     * Stays 0 when the activity has no Intent, so loadPage then opens the type-0 page.
     */
    public int type;

    /**
     * Static accessor used by the anonymous WebChromeClient in onCreate.
     */
    public static LoadingDialog getLoadingDialog(WebViewActivity webActivity2) {
        return webActivity2.loadingDialog34;
    }

    /**
     * Types 0, 1 and 3 choose between two URLs by the package check, while types 4 and 7 load one
     * page either way. Types 2, 5 and 6 load a page only when the check returns false, and any
     * other value loads nothing. Each branch catches its own exceptions and prints them, leaving
     * the view as it was.
     */
    public final void loadPage(int type2) {

        switch (type2) {
            case 2:
                try {
                    if (!AppInstallUtil.isSafeTexPackage(this)) {
                        webView.loadUrl("https://www.product-site.example/faq");
                        webView.setWebViewClient(new UrlOverrideClient());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 0:
                try {
                    if (AppInstallUtil.isSafeTexPackage(this)) {
                        webView.loadUrl("https://www.product-site.example/terms.html");
                    } else {
                        webView.loadUrl("https://www.product-site.example/tos");
                    }
                    webView.setWebViewClient(new UrlOverrideClient());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    if (AppInstallUtil.isSafeTexPackage(this)) {
                        webView.loadUrl("https://www.product-site.example/privacy.html");
                    } else {
                        webView.loadUrl("https://www.product-site.example/pp");
                    }
                    webView.setWebViewClient(new UrlOverrideClient());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    if (AppInstallUtil.isSafeTexPackage(this)) {
                        webView.loadUrl("https://www.product-site.example/privacy.html");
                    } else {
                        webView.loadUrl("https://www.product-site.example/PrivacyPolicy");
                    }
                    webView.setWebViewClient(new UrlOverrideClient());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                try {
                    if (AppInstallUtil.isSafeTexPackage(this)) {
                        webView.loadUrl("https://www.product-site.example/terms");
                    } else {
                        webView.loadUrl("https://www.product-site.example/terms");
                    }

                    webView.setWebViewClient(new UrlOverrideClient());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 5:
                try {
                    if (!AppInstallUtil.isSafeTexPackage(this)) {
                        webView.loadUrl("https://www.product-site.example/faq?scrollto=decoy");
                        webView.setWebViewClient(new UrlOverrideClient());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 6:
                try {
                    if (!AppInstallUtil.isSafeTexPackage(this)) {
                        webView.loadUrl("https://www.product-site.example");
                        webView.setWebViewClient(new UrlOverrideClient());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 7:
                try {
                    webView.loadUrl("http://weixin.qq.com");
                    webView.setWebViewClient(new UrlOverrideClient());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.webview);

        loadingDialog34 = new LoadingDialog(this);
        loadingDialog34.show();

        webView = (WebView) findViewById(R.id.webview);
        // JavaScript is turned on for loaded pages, while pages opened from file URLs may not read
        // other file URLs or content from any other origin.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress is reported many times per load; only the value 100 closes the dialog,
                // and the isShowing check stops a later 100 from dismissing it a second time.
                if (newProgress == 100) {
                    if (getLoadingDialog(WebViewActivity.this).isShowing()) {
                        getLoadingDialog(WebViewActivity.this).dismiss();
                    }
                }
            }
        });

        Intent intent = getIntent();
        if (intent != null) {
            // The extra must be a decimal string: a missing extra (null) or non-numeric text makes
            // parseInt throw NumberFormatException, which ends onCreate.
            String param_type_str = intent.getStringExtra("type");
            int param_type = Integer.parseInt(param_type_str);
            type = param_type;
        }
        loadPage(type);
    }

    @Override
    public void onDestroy() {
        // Closing the dialog before the activity is destroyed keeps its window from being leaked.
        if (loadingDialog34.isShowing()) {
            loadingDialog34.dismiss();
        }
        super.onDestroy();
    }

    public class UrlOverrideClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

}
