/*
 * Fixed colours: every getter returns a constant, so all EntityTheme instances look the same
 * whatever entity is loaded. The app reads the one shared instance in AppObservables.currentTheme.
 */
package com.zalletra.app;

import android.graphics.Color;
import android.widget.Button;

/** The entity's colours. */
public class EntityTheme {
    /** The main colour: buttons, bars. */
    public int getMainColor() { return 0xFF005780; }

    public int getMainTextColor() { return 0xFF212121; }

    public int getBgColor() { return Color.WHITE; }

    /** For icons over a white background. */
    public int getColorOverWhite() { return 0xFF607D8B; }

    /** For text and icons over images. */
    public int colorOverImage() { return Color.WHITE; }

    /** The main colour with white text, for a button over a white background. */
    public void setColorsOnButtonOverWhite(Button button) {
        // Button text is always white here, not getMainTextColor().
        button.setBackgroundColor(getMainColor());
        button.setTextColor(Color.WHITE);
    }
}
