/*
 * Holds nine option values that a_3.a() copies from the nested builder a_3 into final fields, so
 * later builder calls do not change an a_2 that is already built. Each builder setter returns the
 * builder for chaining, and its package-private getters feed the a_2 constructor. If a setter is
 * never called, the booleans stay false, b and h stay 0, e and i stay 1, and the w_2 reference
 * stays null.
 */
package com.google.android.gms.ads.nativead;

import app.ads.w_2;

public final class a_2 {
    private final boolean a;
    private final int b;
    private final boolean c;
    private final int d;
    private final w_2 e;
    private final boolean f;
    private final boolean g;
    private final int h;
    private final int i;

    a_2(a_3 builder, byte[] marker) {
        a = builder.i();
        b = builder.j();
        c = builder.k();
        // The names swap: builder field e lands in d and builder field d in e, so a() returns what
        // a_3.c() set and c() returns what a_3.h() set.
        d = builder.m();
        e = builder.l();
        f = builder.n();
        g = builder.o();
        h = builder.p();
        i = builder.r();
    }

    public int a() {
        return d;
    }

    public int b() {
        return b;
    }

    public w_2 c() {
        return e;
    }

    public boolean d() {
        return c;
    }

    public boolean e() {
        return a;
    }

    public final boolean f() {
        return f;
    }

    public final int g() {
        return h;
    }

    public final boolean h() {
        return g;
    }

    public final int i() {
        return i;
    }

    public static final class a_3 {
        private w_2 d;
        private boolean a = false;
        private int b = 0;
        private boolean c = false;
        private int e = 1;
        private boolean f = false;
        private boolean g = false;
        private int h = 0;
        private int i = 1;

        /**
         * Builds a new a_2 from the current field values on each call, so one builder can produce
         * several.
         */
        public a_2 a() {
            return new a_2(this, null);
        }

        /**
         * Sets two fields at once: the int goes to h, read through a_2.g(), and the boolean to g,
         * read through a_2.h().
         */
        public a_3 b(int h, boolean g) {
            this.g = g;
            this.h = h;
            return this;
        }

        public a_3 c(int e) {
            this.e = e;
            return this;
        }

        public a_3 d(int b) {
            this.b = b;
            return this;
        }

        public a_3 e(boolean f) {
            this.f = f;
            return this;
        }

        public a_3 f(boolean c) {
            this.c = c;
            return this;
        }

        public a_3 g(boolean a) {
            this.a = a;
            return this;
        }

        public a_3 h(w_2 d) {
            this.d = d;
            return this;
        }

        final boolean i() {
            return a;
        }

        final int j() {
            return b;
        }

        final boolean k() {
            return c;
        }

        final w_2 l() {
            return d;
        }

        final int m() {
            return e;
        }

        final boolean n() {
            return f;
        }

        final boolean o() {
            return g;
        }

        final int p() {
            return h;
        }

        /**
         * Sets i, returned by a_2.i(); left uncalled, it stays 1.
         */
        public final a_3 q(int i) {
            this.i = i;
            return this;
        }

        final int r() {
            return i;
        }
    }
}
