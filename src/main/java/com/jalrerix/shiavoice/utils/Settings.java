/*
 * Reads and writes app preferences in the default SharedPreferences: the UI language, "ar" when
 * unset, and a setup-done flag. Each setter commits synchronously, so the value is stored before
 * it returns.
 */
package com.jalrerix.shiavoice.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Settings {

    public SharedPreferences prefs;
    private Context context;

    public Settings(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getLanguage() {
        return prefs.getString("app_lang", "ar");
    }

    public void setLanguage(String language) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("app_lang", language);
        editor.commit();
    }

    public void setSetup(boolean done) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("conf_app", done);
        editor.commit();
    }
}
