/*
 * Opens a web page in a full-screen WebView. startActivity puts the address in the "url" extra,
 * and onCreate reads that extra back and loads it.
 */
package com.torlalix.aitixing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.torlalix.aitixing.utils.StatusBar;

/**
 * Shows the page at the url it is started with.
 */
public class WebActivity extends AppCompatActivity {

    public static void startActivity(Activity activity, String url) {
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StatusBar.fitSystemBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        WebView webView = findViewById(R.id.web_view);
        // A plain WebViewClient keeps pages the user follows inside this WebView rather than
        // passing them to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
