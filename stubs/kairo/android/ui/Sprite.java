/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.ui;

import java.util.Vector;

/** A sprite of a sheet; sprites are drawn inside the clip rectangle last pushed. */
public class Sprite {

    private static final Vector<int[]> clips = new Vector<int[]>();

    /** Sprites draw only inside (x, y, w, h) until popClip. */
    public static void pushClip(int x, int y, int w, int h) {
        clips.addElement(new int[] {x, y, w, h});
    }

    public static void popClip() {
        if (!clips.isEmpty()) {
            clips.removeElementAt(clips.size() - 1);
        }
    }
}
