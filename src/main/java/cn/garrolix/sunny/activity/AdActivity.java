/*
 * Shows an advertisement's page in an embedded WebView. The Ads object passed as the serializable
 * extra "ad" supplies the screen title and the link_url to load. When there is no ad or its link
 * is empty, a load-failed toast is shown instead.
 */
package cn.garrolix.sunny.activity;

import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.component.http.model.Ads;

public class AdActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The extra must be an Ads instance, or the cast throws ClassCastException; a missing
        // extra yields null.
        Ads ad = (Ads) getIntent().getSerializableExtra("ad");
        if (ad != null) {
            setTitle(ad.name);
        }
        if (ad != null && !ad.link_url.isEmpty()) {
            WebView myWebView = (WebView) findViewById(R.id.webView);
            myWebView.getSettings().setLoadWithOverviewMode(true);
            myWebView.setVerticalScrollBarEnabled(true);
            myWebView.setHorizontalScrollBarEnabled(false);
            myWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            myWebView.getSettings().setUseWideViewPort(true);
            myWebView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.white, null));
            myWebView.getSettings().setDefaultTextEncodingName("UTF-8");
            // Each link the user follows is loaded in this same WebView, and returning true means
            // the WebView does not hand the URL to another app.
            myWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });
            // Starts at 100% zoom. Together with the wide viewport and overview mode set above,
            // this controls how the page first fits the screen.
            myWebView.setInitialScale(100);
            myWebView.loadUrl(ad.link_url);
        } else {
            Toast.makeText(getBaseContext(), "加载失败", Toast.LENGTH_SHORT).show();
        }
    }
}
