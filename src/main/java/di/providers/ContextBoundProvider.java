/*
 * Provider that builds a new ContextComponent each time b() is called, pulling a Context and a
 * config.ConfigSource from the two injected r85 providers at that moment. create wires the
 * providers, while newInstance builds a component directly from already-resolved values.
 */
package di.providers;

import android.content.Context;

import com.google.android.gms.internal.ads.i85;
import com.google.android.gms.internal.ads.r85;

public final class ContextBoundProvider implements i85 {
    private final r85 contextProvider;
    private final r85 configProvider;

    private ContextBoundProvider(r85 contextProvider, r85 configProvider) {
        this.contextProvider = contextProvider;
        this.configProvider = configProvider;
    }

    public static ContextBoundProvider create(r85 contextProvider, r85 configProvider) {
        return new ContextBoundProvider(contextProvider, configProvider);
    }

    public static ContextComponent newInstance(Context context, config.ConfigSource configSource) {
        return new ContextComponent(context, configSource);
    }

    @Override // com.google.android.gms.internal.ads.i85
    public ContextComponent b() {
        // The casts assume the providers yield a Context and a ConfigSource; any other type throws
        // ClassCastException.
        return newInstance((Context) contextProvider.b(), (config.ConfigSource) configProvider.b());
    }
}
