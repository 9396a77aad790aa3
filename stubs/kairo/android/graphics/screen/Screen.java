/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.graphics.screen;

/** The screen's pixel scale: design pixels (on a 240-pixel-wide base) to device pixels. */
public class Screen {

    private static final float density = 1.0f;

    public static float scale(float v) {
        return v * density;
    }
}
