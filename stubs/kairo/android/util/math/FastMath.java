/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.util.math;

/** Float maths helpers. */
public class FastMath {

    public static float sqrt(float v) {
        return (float) Math.sqrt(v);
    }

    /** -1, 0 or 1 after the sign of v. */
    public static int sign(float v) {
        return v > 0 ? 1 : v < 0 ? -1 : 0;
    }

    /** Cosine of an angle in degrees. */
    public static float cos(int degrees) {
        return (float) Math.cos(Math.toRadians(degrees));
    }

    /** Sine of an angle in degrees. */
    public static float sin(int degrees) {
        return (float) Math.sin(Math.toRadians(degrees));
    }
}
