package app.call.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

/**
 * The context every activity is created with (BaseActivity): its configuration keeps the app in English, the one
 * language its texts, dates and layouts are written for, whatever the device language; the device's country stays.
 */
public class deviceModel {

    /**
     * From API 25 the English configuration comes with a new configuration context; on API 24 and below the
     * context's own resources are updated in place, which is why BaseActivity also calls this on the activity
     * after it is created.
     */
    public static Context wrapContext(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        // English in the device's country: screens read the country from this configuration (the SIM setup's
        // default country code)
        Locale english = new Locale("en", configuration.locale.getCountry());
        configuration.setLocale(english);
        configuration.setLayoutDirection(english);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            return new ContextWrapper(context.createConfigurationContext(configuration));
        }
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return new ContextWrapper(context);
    }
}
