/*
 * Wraps a c3_2 built from a Builder's field a. Builder.d() returns the same builder, so chained
 * calls keep the Builder type until build().
 */
package app.ads;

import v2.c3_2;

public class AdWrapper {
    protected final c3_2 delegate;

    protected AdWrapper(AdRequestBase builder) {
        delegate = new c3_2(builder.a, null);
    }

    public final c3_2 getDelegate() {
        return delegate;
    }

    public static class Builder extends AdRequestBase {
        @Override
        public Builder d() {
            return this;
        }

        public AdWrapper build() {
            return new AdWrapper(this);
        }
    }
}
