/*
 * Persists app settings (UI language, push toggle, time-zone id and flag, plus any Serializable
 * object) in one private SharedPreferences file opened by init. Objects are stored as
 * Java-serialized bytes encoded to Base64 text, and getObject reads them back by the reverse path.
 * Every read and write goes through the static preferences field, so init must run first. Before
 * init, the getters catch the uninitialized-property exception and return their defaults, while
 * the put methods let it propagate. Writes use commit, so they block until stored and report
 * success as a boolean.
 */
package app.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Locale;
import java.util.TimeZone;

import net.syronix.model.Calendar;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class CalendarPreferences {
    public static final CalendarPreferences INSTANCE = new CalendarPreferences();
    /**
     * Set only by init, and a later init call replaces it. Because the field is static, every use
     * of INSTANCE shares this one store.
     */
    private static SharedPreferences preferences;

    private CalendarPreferences() {}

    /**
     * Returns def when the key is missing or the stored value is null. It also returns def on any
     * RuntimeException, including the uninitialized-store exception and the ClassCastException
     * SharedPreferences throws when the key holds a non-String value.
     */
    private final String getStringPref(String pref, String def) {
        String value;
        try {
            SharedPreferences sharedPreferences = preferences;
            if (sharedPreferences == null) {
                // This call throws, so the null assignment after it is never reached at runtime;
                // the same pattern repeats in every accessor below.
                Intrinsics.throwUninitializedPropertyAccessException("mImpl");
                sharedPreferences = null;
            }
            value = sharedPreferences.getString(pref, def);
            if (value != null) return value;
        } catch (RuntimeException ignored) {
            return def;
        }
        return def;
    }

    /**
     * Reverses serialize: Base64 with flags 0, then Java deserialization. CloseableKt.closeFinally runs on both
     * the failure path, with the thrown error, and the success path, with null.
     */
    private final Object deserialize(String str) throws IOException, ClassNotFoundException {
        byte[] bytes = Base64.decode(str, Base64.DEFAULT);
        ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(bytes));
        Object obj;
        try {
            obj = input.readObject();
            // If readObject returns a serialized null, this check throws NullPointerException,
            // which getObject catches and turns into null.
            Intrinsics.checkNotNullExpressionValue(obj, "readObject(...)");
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                // Closes the stream; if closing also fails, that error is attached to th as
                // suppressed rather than replacing it.
                CloseableKt.closeFinally(input, th);
            }
        }
        CloseableKt.closeFinally(input, null);
        return obj;
    }

    /**
     * Throws NotSerializableException, an IOException, when any object reachable from obj is not
     * serializable.
     */
    private final String serialize(Serializable obj) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(obj);
        // Closing flushes the ObjectOutputStream's buffered block data into bos. Reading bos
        // before this would give a truncated stream that deserialize cannot read.
        oos.close();
        byte[] encoded = Base64.encode(bos.toByteArray(), Base64.DEFAULT);
        Intrinsics.checkNotNullExpressionValue(encoded, "encode(...)");
        // Base64 output is pure ASCII, so decoding it as UTF-8 reproduces the same characters.
        return new String(encoded, Charsets.UTF_8);
    }

    /**
     * commit writes synchronously and returns false if storing failed. Unlike the getters, an
     * uninitialized store throws here.
     */
    private final boolean putString(String pref, String value) {
        SharedPreferences sharedPreferences = preferences;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mImpl");
            sharedPreferences = null;
        }
        return sharedPreferences.edit()
                .putString(pref, value)
                .commit();
    }

    /**
     * The device's current language code is the fallback. When nothing was saved, a Language whose
     * getIso2 equals that code is still chosen. values() is scanned in declaration order and stops
     * at the first match; with no match for the saved or fallback code, System is returned.
     */
    public final Calendar.Language getLanguage() {
        String language = Locale.getDefault().getLanguage();
        Intrinsics.checkNotNullExpressionValue(language, "getLanguage(...)");
        String savedLanguage = getStringPref("UI.LANGUAGE", language);
        Calendar.Language[] languages = Calendar.Language.values();
        for (Calendar.Language element : languages) {
            if (Intrinsics.areEqual(element.getIso2(), savedLanguage)) return element;
        }
        return Calendar.Language.System;
    }

    public final boolean getBoolean(String key, boolean defValue) {
        Intrinsics.checkNotNullParameter(key, "key");
        boolean value;
        try {
            SharedPreferences sharedPreferences = preferences;
            if (sharedPreferences == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mImpl");
                sharedPreferences = null;
            }
            value = sharedPreferences.getBoolean(key, defValue);
        } catch (RuntimeException ignored) {
            return defValue;
        }
        return value;
    }

    public final int getInt(String key, int defValue) {
        Intrinsics.checkNotNullParameter(key, "key");
        int value;
        try {
            SharedPreferences sharedPreferences = preferences;
            if (sharedPreferences == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mImpl");
                sharedPreferences = null;
            }
            value = sharedPreferences.getInt(key, defValue);
        } catch (RuntimeException ignored) {
            return defValue;
        }
        return value;
    }

    /**
     * A missing key yields the default empty string, which decodes to no bytes, so the
     * ObjectInputStream constructor fails with an IOException and null comes back. A stored null
     * also returns null, so callers cannot tell the two apart and must cast the result themselves.
     */
    public final Object getObject(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        try {
            return deserialize(getStringPref(key, ""));
        } catch (NullPointerException | IOException | ClassNotFoundException ignored) {
            return null;
        }
    }

    /**
     * Push counts as enabled until something stores false.
     */
    public final boolean isPushEnabled() {
        return getBoolean("PUSH.ENABLE", true);
    }

    /**
     * An empty or missing id means the device default zone. A non-empty id that TimeZone does not
     * recognize yields GMT, not an error.
     */
    public final TimeZone getTimeZone() {
        String id = getStringPref("TIMEZONE_ID", "");
        if (id.length() == 0) {
            TimeZone timeZone = TimeZone.getDefault();
            Intrinsics.checkNotNullExpressionValue(timeZone, "getDefault(...)");
            return timeZone;
        }
        TimeZone timeZone = TimeZone.getTimeZone(id);
        Intrinsics.checkNotNullExpressionValue(timeZone, "getTimeZone(...)");
        return timeZone;
    }

    public final boolean isTimeZoneChanged() {
        return getBoolean("TIMEZONE_CHANGED", false);
    }

    /**
     * Must run before any put call; MODE_PRIVATE limits the file to this app. Calling it again
     * swaps in the store obtained from the new context.
     */
    public final void init(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences sharedPreferences = context.getSharedPreferences("mt5_calendar", Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
        preferences = sharedPreferences;
    }

    public final boolean putBoolean(String pref, boolean value) {
        Intrinsics.checkNotNullParameter(pref, "key");
        SharedPreferences sharedPreferences = preferences;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mImpl");
            sharedPreferences = null;
        }
        return sharedPreferences.edit()
                .putBoolean(pref, value)
                .commit();
    }

    public final boolean putInt(String pref, int value) {
        Intrinsics.checkNotNullParameter(pref, "key");
        SharedPreferences sharedPreferences = preferences;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mImpl");
            sharedPreferences = null;
        }
        return sharedPreferences.edit()
                .putInt(pref, value)
                .commit();
    }

    public final boolean putLong(String pref, long value) {
        SharedPreferences sharedPreferences = preferences;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mImpl");
            sharedPreferences = null;
        }
        return sharedPreferences.edit()
                .putLong(pref, value)
                .commit();
    }

    /**
     * Returns false when serialization throws IOException or a NullPointerException occurs. An
     * uninitialized store still throws out of this method, because that exception is not caught.
     */
    public final boolean putObject(String name, Serializable value) {
        Intrinsics.checkNotNullParameter(name, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        try {
            return putString(name, serialize(value));
        } catch (IOException | NullPointerException ignored) {
            return false;
        }
    }

    /**
     * Stores the ISO code, which getLanguage matches back against Language values.
     */
    public final void setLanguage(Calendar.Language language) {
        Intrinsics.checkNotNullParameter(language, "language");
        putString("UI.LANGUAGE", language.getIso2());
    }

    public final void setPushEnabled(boolean enabled) {
        putBoolean("PUSH.ENABLE", enabled);
    }

    public final void setTimeZoneChanged(boolean changed) {
        putBoolean("TIMEZONE_CHANGED", changed);
    }

    /**
     * Storing an empty id makes getTimeZone fall back to the device default again.
     */
    public final void setTimeZoneId(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        putString("TIMEZONE_ID", id);
    }
}
