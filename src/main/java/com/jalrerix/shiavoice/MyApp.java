package com.jalrerix.shiavoice;

import android.app.Application;
import android.util.Log;

import com.jalrerix.shiavoice.utils.Api;
import com.jalrerix.shiavoice.utils.DataHelper;
import com.jalrerix.shiavoice.utils.Settings;

/**
 * Holds the user's settings, the page cache and the site's API for every screen. The three
 * gaSend methods are a stand-in for the analytics tracker, which cannot be had here: they only
 * log.
 */
public class MyApp extends Application {

    private static Settings mSettings;
    private static DataHelper mDB;
    private static Api mAPI;

    @Override
    public void onCreate() {
        super.onCreate();
        mSettings = new Settings(this);
        mDB = new DataHelper(this);
        mAPI = new Api(this);
    }

    public static Settings getUserSettings() {
        return mSettings;
    }

    public static DataHelper getDB() {
        return mDB;
    }

    public static Api getAPI() {
        return mAPI;
    }

    public static void LogInfo(String msg) {
        Log.i("Shiavoice", msg);
    }

    public static void gaSendScreenName(String name) {
        LogInfo("screen: " + name);
    }

    public static void gaSendClearScreen() {
        LogInfo("screen cleared");
    }

    public static void gaSendEvent(String category, String action) {
        LogInfo("event: " + category + " / " + action);
    }
}
