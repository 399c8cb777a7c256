package com.jalrerix.shiavoice.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * A context whose resources use the user's language, and with it that language's layout
 * direction.
 */
public class SMContextWrapper extends ContextWrapper {

    public SMContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context, String language) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(new Locale(language));
        return new SMContextWrapper(context.createConfigurationContext(config));
    }
}
