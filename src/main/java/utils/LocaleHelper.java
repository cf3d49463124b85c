package utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * The app is Persian and right to left: every activity wraps its base context here.
 */
public class LocaleHelper {
    public static Context wrap(Context context) {
        Locale locale = new Locale("fa");
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        config.setLayoutDirection(locale);
        return context.createConfigurationContext(config);
    }
}
