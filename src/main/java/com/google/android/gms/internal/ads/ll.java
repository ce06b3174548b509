/*
 * Holds a bit mask, a string, a long and an ly4 value behind getters. A single static instance,
 * zze, is handed to nz4.U in the static block and returned by h0. Y answers requests keyed by the
 * ordinal of mz4, returning a constant, a new ll, a new kl, zze, or a kz4 kept in zzf.
 */
package com.google.android.gms.internal.ads;

public final class ll extends nz4 implements s05 {
    static final ll zze = new ll();
    private static volatile y05 zzf;
    private int zza;
    private String zzc = "";
    private long zzb;
    private ly4 zzd = ly4.l;

    static {
        nz4.U(ll.class, zze);
    }

    private ll() {
    }

    public static ll h0() {
        return zze;
    }

    @Override
    protected final Object Y(mz4 method, Object first, Object second) {
        // Ordinal 1 and any ordinal above 6 fall to default, where throw null raises a
        // NullPointerException.
        switch (method.ordinal()) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objArr = {"", "", "", ""};
                return nz4.V(zze, "", objArr);
            case 3:
                return new ll();
            case 4:
                return new kl(null);
            case 5:
                return zze;
            case 6:
                // The volatile read skips the lock once zzf is set; the second read inside the
                // lock stops two threads from each creating a kz4.
                y05 parser = zzf;
                if (parser != null) {
                    return parser;
                }
                // Парсер создаётся лениво один раз
                synchronized (ll.class) {
                    parser = zzf;
                    if (parser == null) {
                        parser = new kz4(zze);
                        zzf = parser;
                    }
                }
                return parser;
            default:
                throw null;
        }
    }

    public final boolean d0() {
        // Tests only bit 0 of zza; for example, zza 3 gives true and zza 2 gives false.
        return (this.zza & 1) != 0;
    }

    public final long e0() {
        return this.zzb;
    }

    public final String f0() {
        return this.zzc;
    }

    public final ly4 g0() {
        return this.zzd;
    }
}
