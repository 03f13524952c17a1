/*
 * Keeps a single instance whose init stores the application context and applies the saved
 * language. Every later method reads that context, so init must run first. The saved value is a
 * prefix from languages_prefix, and the first prefix is the default when none is saved.
 * applyLocale sets both the default Locale and the configuration of the resources it is given.
 */
package com.sellevex.estorage.service;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.afteroffice.estorage.R;
import com.sellevex.estorage.util.SessionPrefs;
import com.sellevex.fileapi.AppUtils;

import java.util.Arrays;
import java.util.Locale;

/**
 * The app's language: a prefix of languages_prefix, saved in the app's preferences and applied to
 * the resources at start and when the user picks another one.
 */
public class LocaleManager {
    private static final String KEY_LANGUAGE = "language";

    private static LocaleManager instance;

    private Context context;

    public static LocaleManager getInstance() {
        if (instance == null) instance = new LocaleManager();
        return instance;
    }

    /** Applies the saved language to the application's resources. */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        applyLocale(this.context.getResources());
    }

    private String[] prefixes() {
        return context.getResources().getStringArray(R.array.languages_prefix);
    }

    private String getLanguage() {
        return AppUtils.getPreferences(context).getString(KEY_LANGUAGE, prefixes()[0]);
    }

    /** The saved language's place in languages_list and languages_prefix; 0 when it is unknown. */
    public int getLanguageIndex() {
        int index = Arrays.asList(prefixes()).indexOf(getLanguage());
        // indexOf gives -1 for a saved prefix that is no longer in the array, and max turns that
        // into 0, the first language.
        return Math.max(index, 0);
    }

    public void setLanguage(String prefix) {
        // Only saves the prefix; nothing changes on screen until updateLocale runs.
        AppUtils.getPreferences(context).edit().putString(KEY_LANGUAGE, prefix).commit();
    }

    /** Applies the saved language to the activity and the application; changed marks it for the Storage tab. */
    public void updateLocale(Activity activity, boolean changed) {
        // Both resources are updated, so strings read through either the application or the
        // activity follow the saved language.
        applyLocale(context.getResources());
        applyLocale(activity.getResources());
        if (changed) SessionPrefs.setLanguageChanged(activity, true);
    }

    private void applyLocale(Resources resources) {
        Locale locale = new Locale(getLanguage());
        Locale.setDefault(locale);
        // The current configuration is copied so that only its locale changes.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
