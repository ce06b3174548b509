/*
 * Ad formats, each paired with a fixed integer code; fromCode maps a code back to its constant.
 */
package app.ads;

public enum AdFormat {
    BANNER(0),
    INTERSTITIAL(1),
    REWARDED(2),
    REWARDED_INTERSTITIAL(3),
    NATIVE(4),

    APP_OPEN_AD(6);

    private final int code;

    AdFormat(int code) {
        this.code = code;
    }


    /**
     * Scans every constant in order and returns null when none has the code, for example 5.
     */
    public static AdFormat fromCode(int code) {
        for (AdFormat adFormat : values()) {
            if (adFormat.getCode() == code) {
                return adFormat;
            }
        }
        return null;
    }

    /**
     * Return code associated with this ad format.
     *
     * @return ad format code
     */
    public int getCode() {
        return code;
    }
}
