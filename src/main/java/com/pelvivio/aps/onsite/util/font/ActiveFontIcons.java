/*
 * Maps each icon name to its glyph in the app's icon font. key() turns underscores into hyphens,
 * so ic_check_r is looked up as ic-check-r.
 */
package com.pelvivio.aps.onsite.util.font;

import com.joanzapata.iconify.Icon;

/**
 * Icons of fonts/ActiveFontIcons.ttf, by code point.
 */
public enum ActiveFontIcons implements Icon {
    ic_check_r('\u2714'),
    ic_info_r('\u2139'),
    ic_angle_right('\u276f');

    private final char character;

    ActiveFontIcons(char character) {
        this.character = character;
    }

    @Override
    public String key() {
        return name().replace('_', '-');
    }

    @Override
    public char character() {
        return character;
    }
}
