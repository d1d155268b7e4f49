/*
 * Chooses the app language and applies it to contexts. loadLanguage resolves it from the saved
 * preference, then the system language, then "en", and stores it in static fields. wrapContext
 * applies that stored locale, so loadLanguage must run first, and saveLanguage only persists a
 * choice for the next loadLanguage.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class LocaleHelper
{
    public static String language;
    public static Locale locale;
    /**
     * The languages loadLanguage accepts; any other resolved code falls back to "en".
     */
    public static String[] supportedLanguages = new String[]{"ru", "en"};
    public static void loadLanguage(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("LangPref", Context.MODE_PRIVATE);
        language = sharedPreferences.getString("lang", "");
        if (language.equals(""))
        {
            // An empty saved value means no choice was stored, so the system language is used.
            language = Locale.getDefault().getLanguage();
        }
        List<String> supportedLangList = Arrays.asList(supportedLanguages);
        if (!supportedLangList.contains(language))
        {
            language = "en";
        }
        locale = new Locale(language);
        // Also changes the JVM-wide default locale, which affects formatting elsewhere in the
        // process.
        Locale.setDefault(locale);
    }

    public static void saveLanguage(Context context, String language)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("LangPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("lang", language);
        // commit writes synchronously, so the value is stored before this method returns; its
        // success result is ignored.
        editor.commit();
    }

    public static Context wrapContext(Context context)
    {
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        // On API 17 and later, a new context carries the locale and is returned. Earlier versions
        // update the shared resources in place and return the original context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
           configuration.setLocale(locale);
           context = context.createConfigurationContext(configuration);
        }
        else
        {
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return context;
    }
}
