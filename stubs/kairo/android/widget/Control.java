/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.widget;

/** A part of a panel, with the place where the panel laid it out. */
public class Control {

    int x;
    int y;
    int width;
    int height;

    boolean contains(int px, int py) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }
}
