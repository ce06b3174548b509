/*
 * Declares two sampling operations and keeps one default instance, set once in the static
 * initializer and returned by getDefault.
 */
package app.random;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Base for random number classes
 */
public abstract class RandomBase {

    public abstract int nextSample();

    public abstract int nextSampleBelow(int max);

    private static final RandomBase defaultImpl;

    /**
     * Delegates every call to the platform default instance.
     */
    public static final class Default extends RandomBase implements Serializable {
        /**
         * The marker argument is ignored; Companion passes null.
         */
        public Default(DefaultConstructorMarker marker) {
            this();
        }

        private Default() {}

        @Override
        public int nextSample() {
            // Default looks up getDefault on every call, so Companion, created before the static
            // block runs, still reaches the assigned instance.
            return RandomBase.getDefault().nextSample();
        }

        @Override
        public int nextSampleBelow(int max) {
            return RandomBase.getDefault().nextSampleBelow(max);
        }
    }

    public static final RandomBase getDefault() {
        return defaultImpl;
    }

    public static final Default Companion = new Default(null);

    static {
        defaultImpl = r5.b_2.a.b();
    }
}
