/*
 * Link movement method that intercepts taps on links. Subclasses supply onLinkClick and receive
 * the URL of a tapped web link.
 */
package com.pelvivio.aps.onsite.util;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * @summary: Text view link handler
 * @description: This is a helper class to provide link movement and handle the click action.
 *
 */
public abstract class TextViewLinkHandler extends LinkMovementMethod {

    @Override
    public boolean onTouchEvent(TextView textView, Spannable spannable, MotionEvent motionEvent) {
        // Only the finger lift is handled here; every other action keeps the default behaviour.
        if (motionEvent.getAction() != MotionEvent.ACTION_UP)
            return super.onTouchEvent(textView, spannable, motionEvent);
        int x = (int) motionEvent.getX();
        int y = (int) motionEvent.getY();
        // Converts the touch point to layout coordinates by removing the padding and adding the
        // scroll offset, so the line and character offset match what was drawn.
        x -= textView.getTotalPaddingLeft();
        y -= textView.getTotalPaddingTop();
        x += textView.getScrollX();
        y += textView.getScrollY();
        Layout layout = textView.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);
        URLSpan[] link = spannable.getSpans(off, off, URLSpan.class);
        if (link.length != 0) {
            String url = link[0].getURL();
            // Only the first span at the offset is used, and only when it is a non-empty web URL.
            // Any other lift returns false without opening anything.
            if (url != null && !url.isEmpty() && Patterns.WEB_URL.matcher(url).matches()) {
                onLinkClick(link[0].getURL());
                return true;
            }
        }
        return false;
    }

    public abstract void onLinkClick(String url);
}
