/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.util;

/** Bit masks. */
public class Flags {

    /** True where value has any bit of mask. */
    public static boolean has(int value, int mask) {
        return (value & mask) != 0;
    }

    /** True where value has every bit of mask. */
    public static boolean isSet(int value, int mask) {
        return (value & mask) == mask;
    }

    /** a's bits without b's (combine(-1, b): every bit but b's). */
    public static int combine(int a, int b) {
        return a & ~b;
    }
}
