package com.pelvivio.aps.onsite.util.language;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.pelvivio.aps.onsite.OnSiteApplication;

import java.util.Locale;

/**
 * Applies the locale chosen in the app as the default and to the application's resources, so
 * strings read through the application context follow the choice.
 */
public class LanguageHelper {

    public static void setNewLocal(Locale locale) {
        Locale.setDefault(locale);
        Context context = OnSiteApplication.getAppContext();
        if (context != null) {
            Resources res = context.getResources();
            Configuration config = res.getConfiguration();
            config.setLocale(locale);
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }
}
