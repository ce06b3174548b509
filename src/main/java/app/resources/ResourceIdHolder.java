package app.resources;

/**
 * Holds a generated resource identifier.
 */
public abstract class ResourceIdHolder {
    public static final int resourceValue;

    static {
        // Because it is assigned in a static block, this is not a compile-time constant and is not
        // inlined into callers.
        resourceValue = 2131820843;
    }
}
