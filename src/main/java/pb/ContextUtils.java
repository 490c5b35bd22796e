package pb;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.cyridor.dispatch.x.R;

import java.util.Locale;

/**
 * Applies the language chosen in the settings (pref_main_key_language) to a context's resources.
 */
public class ContextUtils {
    public static void refresh(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String language = preferences.getString(context.getString(R.string.pref_main_key_language), "");
        if (language == null || language.isEmpty()) {
            return;
        }
        Locale locale = Locale.forLanguageTag(language);
        Configuration configuration = context.getResources().getConfiguration();
        if (locale.equals(configuration.locale)) {
            return;
        }
        Locale.setDefault(locale);
        configuration.setLocale(locale);
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }
}
