package com.zalletra.app;

/** App-wide state that screens read. */
public class AppObservables {
    public static final AppBuild build = new AppBuild();
}
