package app.evletro;

/**
 * Holds a generated resource identifier.
 */
public abstract class StringResourceHolder {
    public static final int resourceValue;

    static {
        // Because it is assigned in a static block, this is not a compile-time constant and is not
        // inlined into callers.
        resourceValue = 2131755055;
    }
}
