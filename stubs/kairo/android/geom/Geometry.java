/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.geom;

/** Plane geometry on int points. */
public class Geometry {

    /** The z of (p1 - p0) x (p2 - p0): below 0 when p0, p1, p2 turn clockwise on screen. */
    public static int cross(int x0, int y0, int x1, int y1, int x2, int y2) {
        return (x1 - x0) * (y2 - y0) - (y1 - y0) * (x2 - x0);
    }

    /** True when (x, y) lies in the rectangle at (left, top) of size w by h. */
    public static boolean contains(int x, int y, int left, int top, int w, int h) {
        return x >= left && y >= top && x < left + w && y < top + h;
    }

    /** True where the rectangles (x, y, w, h) overlap. */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }
}
