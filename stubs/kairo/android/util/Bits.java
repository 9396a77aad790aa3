/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.util;

/** Bit-mask helpers on int flag words. */
public class Bits {

    public static boolean has(int value, int mask) {
        return (value & mask) != 0;
    }

    public static int set(int value, int mask) {
        return value | mask;
    }

    public static int clear(int value, int mask) {
        return value & ~mask;
    }

    /** True where value has any bit of mask. */
    public static boolean test(int value, int mask) {
        return (value & mask) != 0;
    }
}
