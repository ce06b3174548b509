/*
 * Provider that builds a fresh ComponentImpl on each b() call, with one shared factory reachable
 * through getInstance and held by ComponentHolder.
 */
package di.providers;

import com.google.android.gms.internal.ads.i85;

public final class ComponentFactory implements i85 {
    public static ComponentFactory getInstance() {
        return ComponentHolder.instance;
    }

    public static ComponentImpl newComponent() {
        return new ComponentImpl();
    }

    @Override // com.google.android.gms.internal.ads.i85
    public ComponentImpl b() {
        return newComponent();
    }
}
