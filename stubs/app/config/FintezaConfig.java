/*
 * Only stores the given endpoint, account and key, with settable switches, a user id and user
 * properties.
 */
package config;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the analytics SDK's configuration (an outside service, not rebuilt). */
public class FintezaConfig extends Settings {
    public final String endPoint, account, key;
    public boolean serviceEnabled = true;
    public boolean trackingEnabled = true;
    public String userId;
    public final Map<String, String> userProperties = new HashMap<>();

    public FintezaConfig(Context context, String endPoint, String account, String key) {
        super(context);
        this.endPoint = endPoint;
        this.account = account;
        this.key = key;
    }
}
