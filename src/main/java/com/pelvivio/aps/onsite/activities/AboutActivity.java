/*
 * Shows a bundled HTML page in a WebView, loading the asset path passed in the EXTRA_PAGE_URL
 * extra from the app's android_asset folder.
 */
package com.pelvivio.aps.onsite.activities;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.pelvivio.aps.onsite.R;

/**
 * 关于我们activity
 */
public class AboutActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;

        //显示web view
        setContentView(R.layout.about_layout);
        WebView webView = (WebView) findViewById(R.id.htmlView);
        Intent intent = getIntent();
        String pageUrl  = intent.getStringExtra("EXTRA_PAGE_URL");
        if (pageUrl != null) {
            webView.loadUrl("file:///android_asset/" + pageUrl);
        }
    }
}
