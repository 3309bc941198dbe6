package com.dranemex.etsmytvtlaid;

import android.content.Context;

/**
 * The app's Application: keeps itself so code without an activity (ContentManager, ApiClient)
 * can reach a Context.
 */
public class Application extends android.app.Application {
    private static Application instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Null until onCreate has run.
     */
    public static Context getContext() {
        return instance;
    }
}
