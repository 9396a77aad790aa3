/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.ui;

/**
 * Touch and key state. The start feeds it Android's touches and keys; the game reads it. Touch state
 * bit 0x100000 means a finger is down.
 */
public class InputManager {

    /** Touch state bit: a finger is down. */
    public static final int TOUCH_DOWN = 0x100000;

    private static InputManager current;

    private int touchState;
    private int touchX;
    private int touchY;
    private boolean tapped;

    public InputManager() {
        current = this;
    }

    /** The input manager the start created last, made here where there is none yet. */
    public static InputManager getInstance() {
        if (current == null) {
            new InputManager();
        }
        return current;
    }

    /** The input manager the start created last. */
    public static InputManager getCurrent() {
        return current;
    }

    public int getTouchState() {
        return touchState;
    }

    public int getTouchX() {
        return touchX;
    }

    public int getTouchY() {
        return touchY;
    }

    /** A finger goes down at (x, y), moves there, or (down false) is lifted there. */
    public synchronized void touch(int x, int y, boolean down) {
        touchX = x;
        touchY = y;
        if (!down && (touchState & TOUCH_DOWN) != 0) {
            tapped = true;
        }
        touchState = down ? (touchState | TOUCH_DOWN) : (touchState & ~TOUCH_DOWN);
    }

    /** True once after each finger is lifted. */
    public synchronized boolean takeTap() {
        boolean t = tapped;
        tapped = false;
        return t;
    }
}
