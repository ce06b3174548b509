/*
 * Three-constant enum whose static initializer passes values() to q5.b_2.a and keeps the result in
 * o.
 */
package o5;

public enum a_2 {
    COROUTINE_SUSPENDED,
    UNDECIDED,
    RESUMED;
    private static final q5.a_2 o;

    private a_2() {
    }

    static {
        o = q5.b_2.a(values());
    }
}
