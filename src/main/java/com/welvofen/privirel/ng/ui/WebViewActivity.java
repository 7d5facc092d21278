/*
 * Shows one web page in a WebView that fills the activity, with JavaScript and DOM storage
 * switched on. On first creation it loads the "url" extra; after recreation it restores the saved
 * page and back history instead. Back steps through that history before the activity closes, and
 * the view is destroyed with the activity.
 */
package com.welvofen.privirel.ng.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.welvofen.privirel.ng.model.AppUtility;

import privirel.model.Utility;

/**
 * In-app browser for the page in the "url" extra. Web links stay in the view; links with other
 * schemes, such as the app's own, are handed to the app that handles them.
 */
public class WebViewActivity extends AppCompatActivity {
    private static final String TAG = "WebViewActivity";

    private WebView webView;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with the app's current locale before anything else uses it,
        // so resources in this activity resolve in that language.
        super.attachBaseContext(AppUtility.wrapContextWithLocale(newBase, AppUtility.getCurrentLocale()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                    // Returning false lets the WebView load http and https links itself, so they
                    // stay in this view.
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    Utility.Log.e(TAG, "No app for " + uri, e);
                }
                // True is returned even when no app could take the link, so the WebView never
                // tries to load a non-web scheme itself; the failure is only logged.
                return true;
            }
        });

        if (savedInstanceState == null) {
            webView.loadUrl(getIntent().getStringExtra("url"));
        } else {
            // After recreation the saved state takes the place of the extra, so the user gets back
            // the page they were on and its history rather than the start page.
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The back history goes into the same bundle that onCreate later passes to restoreState.
        webView.saveState(outState);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView's resources are released before the activity finishes tearing down; the view
        // must not be used after this.
        webView.destroy();
        super.onDestroy();
    }
}
