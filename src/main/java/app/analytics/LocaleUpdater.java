/*
 * Applies the saved UI language everywhere the app keeps a locale: the Calendar companion, the JVM
 * default, DateFormatter, HistoryRow and the given Resources configuration.
 */
package app.analytics;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

import net.syronix.model.Calendar;
import net.syronix.ui.controls.HistoryRow;

import kotlin.jvm.internal.Intrinsics;

import app.calendar.DateFormatter;

public final class LocaleUpdater {
    /**
     * Mutates the Resources' own Configuration object, then pushes it back together with the
     * current display metrics.
     */
    private final void applyLocale(Resources resources, Locale locale) {
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, displayMetrics);
    }

    public final void updateLocale(Resources resources) {
        Intrinsics.checkNotNullParameter(resources, "resources");
        Calendar.Language language = CalendarPreferences.INSTANCE.getLanguage();
        Locale locale = language.getLocale();
        Calendar.Companion.setLanguage(language);
        Locale.setDefault(locale);
        DateFormatter.INSTANCE.setLocale(locale);
        HistoryRow.companion.init(locale);
        applyLocale(resources, locale);
        // the locale is applied twice
        applyLocale(resources, locale);
    }

    public final void changeLanguage(Calendar.Language language, Resources resources) {
        Intrinsics.checkNotNullParameter(language, "language");
        Intrinsics.checkNotNullParameter(resources, "resources");
        // Saving must come first, because updateLocale reads the language back from
        // CalendarPreferences instead of using this argument.
        CalendarPreferences.INSTANCE.setLanguage(language);
        updateLocale(resources);
    }
}
