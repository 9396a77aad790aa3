/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.view.touch;

/** A touched point and when it was touched. */
public class TouchPoint {

    public int x;
    public int y;
    public long time;
}
