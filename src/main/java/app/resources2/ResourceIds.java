/*
 * Three fixed int constants, with no logic.
 */
package app.resources2;

public abstract class ResourceIds {
    public static final int firstResId = 0x7f050048;
    public static final int secondResId = 0x7f05004d;
    public static final int thirdResId = 0x7f050052;
}
