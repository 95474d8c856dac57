/*
 * Base for every screen: before the activity attaches, it swaps in a context whose configuration
 * carries the saved language and that language's layout direction.
 */
package com.cymenix.worktasks.ui;

import android.content.Context;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatActivity;

import com.cymenix.worktasks.util.Prefs;

import java.util.Locale;

/** Every screen opens in the language that Prefs.language holds, with its layout direction. */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        Locale locale = new Locale(Prefs.language(base));
        // Also changing the JVM default means locale-dependent formatting outside the wrapped
        // resources follows the same language.
        Locale.setDefault(locale);
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        // Direction comes from the locale, so a right-to-left language mirrors the layouts.
        config.setLayoutDirection(locale);
        super.attachBaseContext(base.createConfigurationContext(config));
    }
}
