/*
 * Holds one AppBuild and one EntityTheme for the whole process; BaseApp.theme() hands out this
 * same theme instance.
 */
package com.zalletra.app;

/** App-wide state that screens read. */
public class AppObservables {
    public static final AppBuild build = new AppBuild();
    public static final EntityTheme currentTheme = new EntityTheme();

    public static EntityTheme getCurrentTheme() { return currentTheme; }

    /** Whether this is a demo build. */
    public static boolean isDemo() { return "demo".equalsIgnoreCase(com.zalletra.BuildConfig.FLAVOR); }
}
