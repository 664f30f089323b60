package com.zalletra.app;

/** The entity's colours. */
public class EntityTheme {
    /** For icons over a white background. */
    public int getColorOverWhite() { return 0xFF607D8B; }
}
