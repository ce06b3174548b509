/*
 * Immutable error value holding a numeric code, a message, a domain and an optional cause of the
 * same type. toJson walks the cause chain recursively, and toString pretty-prints that JSON.
 * toResponseInfo copies the error and at most one level of cause into r2_2 objects.
 */
package app.ads;

import org.json.JSONException;
import org.json.JSONObject;

import v2.r2_2;

public class AdError {
    private final int code;
    private final String message;
    private final AdError cause;
    private final String domain;

    public AdError(int code, String message, String domain) {
        this(code, message, domain, null);
    }

    public AdError(int code, String message, String domain, AdError cause) {
        super();
        this.code = code;
        this.message = message;
        this.domain = domain;
        this.cause = cause;
    }

    public int getCode() {
        return code;
    }

    public String getDomain() {
        return domain;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Only the direct cause is converted; its own cause is not carried over, and both r2_2 objects
     * get null as their last argument.
     */
    public final r2_2 toResponseInfo() {
        r2_2 causeResponseInfo = null;

        if (cause != null) {
            String causeDomainName = cause.domain;
            String causeMessage = cause.message;
            int causeErrorCode = cause.code;
            causeResponseInfo = new r2_2(causeErrorCode, causeMessage, causeDomainName, null, null);
        }

        int errorCode = code;
        String message = this.message;
        String domain = this.domain;

        return new r2_2(errorCode, message, domain, causeResponseInfo, null);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("Code", this.code);
        json.put("Message", this.message);
        json.put("Domain", this.domain);

        // A missing cause is written as the string "null", not as JSON null, so readers see a
        // string value here.
        if (this.cause == null) {
            json.put("Cause", "null");
        } else {
            json.put("Cause", this.cause.toJson());
        }

        return json;
    }

    @Override
    public String toString() {
        // An indent of 2 gives multi-line output. If building the JSON fails, a fixed message is
        // returned instead of throwing.
        try {
            JSONObject json = this.toJson();
            int indentSpaces = 2;
            return json.toString(indentSpaces);
        } catch (JSONException e) {
            return "Error forming toString output.";
        }
    }
}
