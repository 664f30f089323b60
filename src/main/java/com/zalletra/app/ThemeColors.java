package com.zalletra.app;

import android.graphics.Color;

/** The app's colours that screens and the Flutter module read. */
public class ThemeColors {
    /** For text and icons over a white background. */
    public int getColorOverWhite() { return Color.rgb(0, 87, 128); }

    public int getMainColor() { return Color.rgb(0, 87, 128); }

    public int getMainTextColor() { return Color.WHITE; }

    public int getBgColor() { return Color.WHITE; }
}
