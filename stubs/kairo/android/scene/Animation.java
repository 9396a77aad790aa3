/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.scene;

/** An animation: frames shown one after another, lasting a number of milliseconds. */
public class Animation {

    private final long duration;

    public Animation(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }
}
