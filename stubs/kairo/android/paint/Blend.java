/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.paint;

/** How a drawing mixes with what lies under it: a mode (0 opaque, 1 alpha) and an alpha. */
public class Blend {

    public int mode;
    public int alpha;

    public Blend(int mode, int alpha) {
        this.mode = mode;
        this.alpha = alpha;
    }

    public static Blend create(int mode, int alpha) {
        return new Blend(mode, alpha);
    }

    /** Alpha blending with the given alpha. */
    public static Blend of(int alpha) {
        return new Blend(1, alpha);
    }
}
