/*
 * Exposes the Application instance statically once onCreate has run; before that, both
 * storedContext and getStoredContext return null.
 */
package com.carlosefonseca.common;

import android.app.Application;
import android.content.Context;

/** The maker's base Application: keeps the application context for code that has none. */
public class CFApp extends Application {
    public static Context storedContext;

    public static Context getStoredContext() {
        return storedContext;
    }

    @Override public void onCreate() {
        super.onCreate();
        storedContext = this;
    }
}
