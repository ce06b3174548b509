/*
 * Static factory that wraps the given nx1 and j03 in a new k11.
 */
package com.google.android.gms.internal.ads;

public abstract class l11 implements i85 {
    public static k11 a(nx1 context, j03 manager){
        return new k11(context, manager);
    }
}
