package com.vellenia.followyou.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.vellenia.followyou.R;

/**
 * Shows a web page: the "url" extra, or with "type" 3 the usage help from the app's resources.
 * It needs no holder, so the agreement links work before any connection.
 */
public class HelpActivity extends AppCompatActivity {
    public static final int TYPE_USAGE = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Links stay inside this screen instead of opening a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            webView.loadUrl(url);
        } else if (getIntent().getIntExtra("type", 0) == TYPE_USAGE) {
            webView.loadData(getString(R.string.help_usage), "text/html; charset=utf-8", "UTF-8");
        }
    }
}
