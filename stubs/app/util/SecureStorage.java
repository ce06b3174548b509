package util;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.UUID;

/**
 * Stand-in for the analytics SDK's secure storage (an outside service, not rebuilt): values are
 * kept in the default preferences as given; its "crypto" leaves them as they are.
 */
public class SecureStorage {
    private static final String KEY = "PrefCryptoStorageKey";
    public final Context context;
    public final Crypto crypto = new Crypto();

    public SecureStorage(Context context) {
        this.context = context;
        if (PreferenceManager.getDefaultSharedPreferences(context).getString(KEY, null) == null) {
            put(context, KEY, UUID.randomUUID().toString());
        }
    }

    public String decrypt(String value) {
        return value;
    }

    public void put(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public void clear() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(KEY).apply();
    }

    public static final class Crypto {
        public String encrypt(String value) {
            return value;
        }
    }
}
