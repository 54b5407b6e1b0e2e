/*
 * Displays text in the FontHelper font (skipped in the layout editor) and, when set up as a single
 * line cut at the end, shortens the shown text to the view's width while keeping the full string.
 * setText truncates at once if a width is known; otherwise onMeasure does it after measuring,
 * calling setText again with innerSetText set so the saved full text survives. getText returns
 * that full text, never the shortened copy.
 */
package com.pelvivio.aps.onsite.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelvivio.aps.onsite.FontHelper;

import app.log.Logger;

public class ProximaNovaTextView extends TextView {

    /**
     * Copies of the singleLine, maxLines and lines XML attributes, filled by init; the defaults
     * stand when an attribute is absent or no attributes are given.
     */
    private boolean singleLine = false;
    private int maxLines = Integer.MAX_VALUE;
    private int lines = Integer.MAX_VALUE;

    // Full text kept while an ellipsized version is displayed
    private CharSequence mText;

    /**
     * Set once onMeasure has tried truncation for the current text; each outside setText clears it
     * so the next measure tries again.
     */
    private boolean hasEllipsize = false;
    /**
     * Marks a setText call made by onMeasure, which must not overwrite mText with the shortened
     * string.
     */
    private volatile boolean innerSetText = false;

    public ProximaNovaTextView(Context context) {
        super(context);
        if (!isInEditMode()) {
            FontHelper.applyFontFromAttributes(this, context, null);
        }
    }

    private CharSequence ellipsize(CharSequence text) {
        // A width of 0 means the view is not laid out yet, so the text stays whole until onMeasure
        // handles it.
        if (TextUtils.isEmpty(text) || !isSingleLineEndEllipsize() || getWidth() <= 0) {
            return text;
        }
        return TextUtils.ellipsize(text, getPaint(), getWidth(), TextUtils.TruncateAt.END);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.singleLine, android.R.attr.maxLines,
                        android.R.attr.lines});
        singleLine = typedArray.getBoolean(0, singleLine);
        maxLines = typedArray.getInt(1, maxLines);
        lines = typedArray.getInt(2, lines);

        typedArray.recycle();
    }

    private boolean isSingleLineEndEllipsize() {
        // lines == 1 counts only when the ellipsize mode is END; singleLine or maxLines == 1 count
        // in any mode.
        return singleLine
                || maxLines == 1
                || (lines == 1 && TextUtils.TruncateAt.END.equals(getEllipsize()));
    }

    @Override
    public CharSequence getText() {
        return mText == null ?
                super.getText() : mText;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (isSingleLineEndEllipsize() && !hasEllipsize && getWidth() > 0) {
            hasEllipsize = true;
            CharSequence text = getText();
            CharSequence ellipsizedText = TextUtils.ellipsize(text, getPaint(), getWidth(), TextUtils.TruncateAt.END);
            if (!text.equals(ellipsizedText)) {
                innerSetText = true;
                mText = text;
                setText(ellipsizedText);
                Logger.info(getClass(), "ProximaNovaTextView ellipsize from: " + text + "ellipsize to: " + ellipsizedText);
            }
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        CharSequence fullText = text;
        text = ellipsize(text);

        if (innerSetText) {
            innerSetText = false;
        } else {
            if (mText != null || text != fullText) {
                mText = fullText;
            }
            hasEllipsize = false;
        }

        super.setText(text, type);
    }

    public ProximaNovaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
        if (!isInEditMode()) {
            FontHelper.applyFontFromAttributes(this, context, attrs);
        }
    }

    public ProximaNovaTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
        if (!isInEditMode()) {
            FontHelper.applyFontFromAttributes(this, context, attrs);
        }
    }
}
