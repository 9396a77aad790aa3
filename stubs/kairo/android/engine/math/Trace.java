/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.engine.math;

/** A vector in three dimensions. */
public class Trace {

    public float x, y, z;

    public Trace(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
