/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.scene;

/** A drawn scene: where its origin lies on the screen and its zoom in percent. */
public class Scene {

    private float originX;
    private float originY;
    private int scale = 100;

    public float getOriginX() {
        return originX;
    }

    public float getOriginY() {
        return originY;
    }

    public int getScale() {
        return scale;
    }

    public void setOrigin(float x, float y) {
        originX = x;
        originY = y;
    }

    public void setScale(int percent) {
        scale = percent;
    }
}
