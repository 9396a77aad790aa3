/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.math;

/**
 * Easing from one value to another over a number of steps. curve bends the path: 0 is straight,
 * 100 starts fast and ends slow, -100 starts slow and ends fast, values between mix the two.
 */
public class MathUtil {

    public static float interpolate(float from, float to, float steps, float step, float curve) {
        float t = steps <= 0 ? 1.0F : Math.max(0.0F, Math.min(1.0F, step / steps));
        t = t + curve / 100.0F * t * (1.0F - t);
        return from + (to - from) * t;
    }

    public static int interpolate(int from, int to, int steps, int step, int curve) {
        return Math.round(interpolate((float) from, (float) to, (float) steps, (float) step, (float) curve));
    }

    public static int ease(int from, int to, int steps, int step, int curve) {
        return interpolate(from, to, steps, step, curve);
    }

    public static int step(int from, int to, int steps, int step, int curve) {
        return interpolate(from, to, steps, step, curve);
    }
}
