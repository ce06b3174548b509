/*
 * Abstract base combining b2_2 with q0_2; its public constructor ignores the marker and defers to
 * the private no-argument one.
 */
package crash.handler;

import e6.b2_2;
import e6.q0_2;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class ContinuationBase extends b2_2 implements q0_2 {
    private ContinuationBase() {
    }

    public ContinuationBase(DefaultConstructorMarker marker) {
        this();
    }
}
