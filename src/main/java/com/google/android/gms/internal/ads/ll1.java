/*
 * Resolves an identifier to a ga2. Map a is checked first for every bindingType. On a miss, type 1
 * asks the q41 returned by d.b(), but only while e.d() is non-null, and type 4 checks map c and
 * then map b. Matches found after the first map pass through v41, and any other type or a miss
 * returns null.
 */
package com.google.android.gms.internal.ads;

import java.util.Map;

final class ll1 implements q41 {
    private final Map a;
    private final Map b;
    private final Map c;
    private final w85 d;
    private final wn1 e;

    ll1(Map a,
        Map b,
        Map c,
        w85 d,
        wn1 e) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
    }

    @Override public final ga2 a(int bindingType, String identifier) {
        ga2 direct = (ga2) a.get(identifier);
        if (direct != null) return direct;

        if (bindingType == 1) {
            if (e.d() == null) return null;

            ga2 fromFallback = ((q41) d.b()).a(bindingType, identifier);
            return (fromFallback == null) ? null : v41.b(fromFallback);

        } else if (bindingType == 4) {
            // For type 4, map c is checked before map b, so an identifier present in both resolves
            // through v41.a.
            oc2 deprecated = (oc2) c.get(identifier);
            if (deprecated != null) return v41.a(deprecated);

            ga2 secondaryMatch = (ga2) b.get(identifier);
            return (secondaryMatch == null) ? null : v41.b(secondaryMatch);

        } else {
            return null;
        }
    }
}
