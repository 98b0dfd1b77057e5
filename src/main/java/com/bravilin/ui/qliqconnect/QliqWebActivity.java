/*
 * Shows a web page in a WebView with the action bar hidden, loading the URL and title passed as
 * intent extras by createStartActivityIntent. Links with network schemes stay inside the view, and
 * other schemes are handed to whatever activity handles ACTION_VIEW. A chrome client drives the
 * progress bar from load progress. The back key walks WebView history before closing the activity.
 */
package com.bravilin.ui.qliqconnect;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bravilin.R;
import com.bravilin.utils.BaseActivityUtils;
import com.bravilin.utils.Log;

public class QliqWebActivity extends AppCompatActivity {
    public static final String TARGET_EXTRA = "target";
    public static final String TITLE_EXTRA = "title";

    /**
     * Extras are added only when non-null, so onCreate finds them missing and skips loading a page
     * or setting the title. The intent is built from the application context rather than the
     * caller's.
     */
    public static Intent createStartActivityIntent(final Context context, String target, String title) {
        Intent intent = new Intent(context.getApplicationContext(), QliqWebActivity.class);
        if (target != null) {
            intent.putExtra(TARGET_EXTRA, target);
        }

        if (title != null) {
            intent.putExtra(TITLE_EXTRA, title);
        }

        return intent;
    }

    private ProgressBar loadingProgressBar;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qliq_web);
        setActionBar();
        loadingProgressBar = findViewById(R.id.progress_bar);
        mWebView = findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // These settings are wrapped so that a failure is only logged and the rest of setup still
        // runs.
        try {
            mWebView.getSettings().setAllowFileAccess(true);
            mWebView.getSettings().setLoadsImagesAutomatically(true);
            mWebView.getSettings().setDomStorageEnabled(true);
        } catch (Throwable t) {Log.e(t);}
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A secure page will not load insecure subresources. The setting exists only from API
            // 21, so older devices keep their default.
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        Intent intent = getIntent();
        if (intent != null) {
            String target = intent.getStringExtra(TARGET_EXTRA);
            // With no target nothing is loaded, and the view stays blank.
            if (target != null) {
                mWebView.loadUrl(target);
            }

            String title = intent.getStringExtra(TITLE_EXTRA);
            if (title != null) {
                BaseActivityUtils.setTitleText(this, title);
            }

            // Both clients are attached only inside this non-null intent branch.
            mWebView.setWebChromeClient(new MLPWebChromeClient());
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.d("enter url=%s", url);
                    // Phone, mail and other non-web links open in the app that handles them.
                    if (!URLUtil.isNetworkUrl(url)) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException e) {
                            Log.e(e);
                        }
                        // Returning true marks the URL as handled, so the WebView never tries to
                        // load it, even when no activity was found. For example, a mailto: link
                        // goes to ACTION_VIEW here.
                        return true;
                    }
                    // Network URLs are loaded into this same view and true is returned, which
                    // keeps navigation inside the activity instead of opening an external browser.
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // runOnUiThread makes sure the toolbar refresh happens on the main thread.
                    runOnUiThread(() -> updateToolbarState());
                }

                @Override
                public void onPageFinished(WebView view, final String url) {
                    runOnUiThread(() -> updateToolbarState());
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    runOnUiThread(() -> updateToolbarState());
                }
            });
        }
        updateToolbarState();
    }

    @Override
    protected void onResume(){
        Log.d("enter");
        updateToolbarState();
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Each back press pops one history entry; the activity closes only once no earlier page is
        // left.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Unlike onBackPressed, this never closes the activity when there is no history.
     */
    public void onBack(View v) {
        if  (mWebView.canGoBack()){
            mWebView.goBack();
        }
    }

    public void onForward(View v){
        if  (mWebView.canGoForward()) {
            mWebView.goForward();
        }
    }

    private void updateToolbarState() {
    }

    protected void setActionBar() {
        try {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // Hiding the bar leaves the layout's own views as the only chrome; any failure is
                // just printed.
                actionBar.hide();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private class MLPWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress){
            try {
                super.onProgressChanged(view, newProgress);
                loadingProgressBar.setProgress(newProgress);

                // Progress runs from 0 to 100. The bar hides at 100 and reappears for any lower
                // value, so a new load shows it again.
                if (newProgress == 100) {
                    loadingProgressBar.setVisibility(View.GONE);
                } else {
                    loadingProgressBar.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex)
            {
                // Errors are logged so that a failed progress update does not escape the callback.
                Log.e("onProgressChanged" + ex.toString(), ex);
            }
        }
    }
}
