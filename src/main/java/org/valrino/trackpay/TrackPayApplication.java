/*
 * Reads selectedLanguageCode from the private Settings preferences, defaulting to en, and sets it
 * as the JVM's default locale. It then writes that locale into the application resources'
 * configuration, so strings read through the application context after process start come out in
 * that language.
 */
package org.valrino.trackpay;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/** At each process start, applies the language chosen in ScanActivity's menu to the app's resources. */
public class TrackPayApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        String languageCode = getSharedPreferences("Settings", Context.MODE_PRIVATE)
                .getString("selectedLanguageCode", "en");
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);

        Resources resources = getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
