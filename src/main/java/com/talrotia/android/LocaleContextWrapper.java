/*
 * Builds a context whose resources use a chosen locale, wraps it, and stores the wrapped resources
 * in MQS.appResources as a side effect.
 */
package com.talrotia.android;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import com.talrotia.global.MQS;

import java.util.Locale;

public class LocaleContextWrapper extends ContextWrapper
{
    public LocaleContextWrapper(Context base)
    {
        super(base);
    }

    /**
     * Sets the locale on the context's configuration and, from Android N, also makes it the
     * process-wide default LocaleList before creating the new context.
     */
    private static Context createLocalizedContext(final Context context, final Locale locale)
    {
        Configuration configuration = context.getResources().getConfiguration();
        int sdkInt = Build.VERSION.SDK_INT;
        configuration.setLocale(locale);
        if (sdkInt >= Build.VERSION_CODES.N)
        {
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
        }

        return context.createConfigurationContext(configuration);
    }

    public static ContextWrapper wrapContext(Context context, Locale locale)
    {
        Context localizedContext = context;
        int sdkInt = Build.VERSION.SDK_INT;
        // Below Android N the original context is wrapped unchanged, so its locale stays as the
        // system set it.
        if (sdkInt >= Build.VERSION_CODES.N)
        {
            localizedContext = createLocalizedContext(context, locale);
        }
        ContextWrapper wrappedContext = new LocaleContextWrapper(localizedContext);
        // Welcome.showNetworkError and the update dialogs read their texts through this shared
        // Resources.
        MQS.appResources = wrappedContext.getResources();
        return wrappedContext;
    }
}
