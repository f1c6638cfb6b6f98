/*
 * Base activity that applies the saved app language before a subclass builds its screen. onCreate
 * calls applySavedLanguage after super, which reads the "selected_lang" index from the app
 * preferences, maps it to a language code and passes it to setLocale. setLocale sets the default
 * Locale and updates the resources' configuration. Subclasses must call super.onCreate before
 * setContentView so their strings load in the chosen language.
 */
package com.velnolin.allinonevideoeditor.musicmeter.activity;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.velnolin.allinonevideoeditor.musicmeter.application.AppApplication;

import java.util.Locale;

public class BaseLanguageActivity extends AppCompatActivity {

    Locale locale;
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applySavedLanguage();
    }

    /**
     * A missing key reads as 0 (English); indexes 0 to 10 follow the same order as the list in
     * ChangeLanguageActivity, and any other value leaves the language unchanged.
     */
    public void applySavedLanguage() {
        preferences = AppApplication.getPreferences(this);

        if (preferences.getInt("selected_lang", 0) == 0) {
            setLocale("en");
        } else if (preferences.getInt("selected_lang", 0) == 1) {
            setLocale("ar");
        } else if (preferences.getInt("selected_lang", 0) == 2) {
            setLocale("de");
        } else if (preferences.getInt("selected_lang", 0) == 3) {
            setLocale("es");
        } else if (preferences.getInt("selected_lang", 0) == 4) {
            setLocale("fr");
        } else if (preferences.getInt("selected_lang", 0) == 5) {
            // "in" is the older Java code for Indonesian.
            setLocale("in");
        } else if (preferences.getInt("selected_lang", 0) == 6) {
            setLocale("it");
        } else if (preferences.getInt("selected_lang", 0) == 7) {
            setLocale("ja");
        } else if (preferences.getInt("selected_lang", 0) == 8) {
            setLocale("ko");
        } else if (preferences.getInt("selected_lang", 0) == 9) {
            setLocale("ru");
        } else if (preferences.getInt("selected_lang", 0) == 10) {
            setLocale("tr");
        }
    }
    // To Set Locale According To Selection
    private void setLocale(String lang) {

        // A fresh Configuration with only the locale set replaces the resources' configuration and
        // also becomes the JVM default locale.
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reapplies the locale on a configuration change, but only when the field holds one.
        if (locale != null) {
            newConfig.locale = locale;
            Locale.setDefault(locale);
            getBaseContext().getResources().updateConfiguration(newConfig,
                    getBaseContext().getResources().getDisplayMetrics());
        }
    }
}
