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
    private int keyState;
    private int repeatDelay;
    private int repeatInterval;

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

    /** A key (bit) goes down or up. */
    public synchronized void key(int bit, boolean down) {
        keyState = down ? (keyState | bit) : (keyState & ~bit);
    }

    /** True while any bit of mask is down (keys, and TOUCH_DOWN for a finger). */
    public synchronized boolean isPressed(int mask) {
        return ((keyState | touchState) & mask) != 0;
    }

    /** Forgets every key and touch held. */
    public synchronized void clear() {
        keyState = 0;
        touchState = 0;
        tapped = false;
    }

    /** Frames a held key waits before it repeats. */
    public void setRepeatDelay(int frames) {
        repeatDelay = frames;
    }

    /** Frames between repeats of a held key. */
    public void setRepeatInterval(int frames) {
        repeatInterval = frames;
    }

    /** Opens the address in the device's browser or store. */
    public static void openUrl(String url) {
        android.content.Context context = IApplication.getContext();
        if (context == null) {
            return;
        }
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse(url));
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
