package com.pelvivio.aps.onsite;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView with the last one that loaded a page kept, so that a test can play the part of the page's script,
 * which Robolectric does not run (see Screens.playCardEncryptionPage). Used with @Config(shadows = PageWebView.class).
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {

    static volatile WebView last;

    @RealObject
    private WebView real;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        last = real;
    }
}
