/*
 * Turns the colour strings the screens use into ARGB ints through Android's Color.parseColor.
 */
package com.caltavex.player;

import android.graphics.Color;

/**
 * Reads the colours the screens write as strings, such as the track title's "#bebebe".
 */
final class ColorParser {

    /**
     * @param color "#rrggbb", "#aarrggbb" or one of the colour names Android knows ("red")
     * @return the colour as an ARGB int
     * @throws IllegalArgumentException if the string is not a colour; the screens catch it and
     * keep the layout's colour
     */
    static int parse(String color) {
        // With "#rrggbb" the alpha byte is set to ff, so "#bebebe" gives 0xffbebebe, an opaque
        // grey.
        return Color.parseColor(color);
    }
}
