/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.input;

/**
 * A touch handed to a screen: the area it came from (source.type is the area's id), the action
 * (0 press, 1 first move, 5 release, 8 drag, 12 pinch), the position, the move since the last event
 * and, for a pinch, the change of zoom.
 */
public class TouchEvent {

    /** Where a touch came from. */
    public static class Source {
        public int type;

        public Source(int type) {
            this.type = type;
        }
    }

    public Source source;
    public int action;
    public int x;
    public int y;
    public int dx;
    public int dy;
    public int zoomDelta;

    public TouchEvent(int sourceType, int action, int x, int y) {
        this.source = new Source(sourceType);
        this.action = action;
        this.x = x;
        this.y = y;
    }
}
