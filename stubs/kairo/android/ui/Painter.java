/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.ui;

/** A sprite sheet: sprites[id] holds the rows of a sprite's parts. */
public class Painter {

    public int[][][] sprites;

    public Painter(int[][][] sprites) {
        this.sprites = sprites;
    }
}
