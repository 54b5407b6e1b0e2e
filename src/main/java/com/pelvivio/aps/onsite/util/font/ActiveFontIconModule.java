package com.pelvivio.aps.onsite.util.font;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconFontDescriptor;

/**
 * Registers the app's icon font (asset fonts/ActiveFontIcons.ttf) with Iconify.
 */
public class ActiveFontIconModule implements IconFontDescriptor {

    @Override
    public String ttfFileName() {
        return "fonts/ActiveFontIcons.ttf";
    }

    @Override
    public Icon[] characters() {
        return ActiveFontIcons.values();
    }
}
