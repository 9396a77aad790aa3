/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.gfx.math;

/** Three floats. */
public class Vector3 {

    public float x;
    public float y;
    public float z;

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void add(float x, float y, float z) {
        this.x += x;
        this.y += y;
        this.z += z;
    }
}
