package com.pririrex.libs.commons.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Applies the app language chosen in {@link CommonSettings}.
 */
public final class LanguageUtils {

    private LanguageUtils() {
    }

    /**
     * Wraps {@code context} in a context whose resources follow the app language of
     * {@link CommonSettings}; an empty language keeps the system's.
     *
     * @param context the context to wrap.
     * @return the wrapped context.
     */
    public static ContextWrapper updateLocale(Context context) {
        String language = CommonSettings.getAppLanguage(context);
        // Null or empty keeps the system language; the context is still wrapped, so callers always
        // get a new wrapper.
        if (TextUtils.isEmpty(language))
            return new ContextWrapper(context);

        // Stored tags may use an underscore, e.g. "pt_BR"; forLanguageTag reads only "pt-BR".
        Locale locale = Locale.forLanguageTag(language.replace('_', '-'));
        // A copy, so the context's own configuration object is left as it was.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        if (Build.VERSION.SDK_INT >= 17) {
            configuration.setLocale(locale);
            return new ContextWrapper(context.createConfigurationContext(configuration));
        }

        // Below API 17 the shared resources are changed in place, which affects everything using
        // them.
        configuration.locale = locale;
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        return new ContextWrapper(context);
    }
}
