/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.ui;

/**
 * Touch and key state. The start feeds it Android's touches and keys; the game reads it. Touch state
 * bit 0x100000 means a finger is down. Keys that go down count as pressed in the frame that
 * follows, for that frame (pressKey: in the frame that runs); nextFrame, which IApplication.waitFrames calls once a frame,
 * starts the next. A key held repeats after the repeat delay, then every repeat interval (in
 * frames).
 */
public class InputManager {

    /** Touch state bit: a finger is down. */
    public static final int TOUCH_DOWN = 0x100000;

    private static InputManager current;

    private int touchState;
    private int touchX;
    private int touchY;
    private boolean tapped;
    private int zoom;
    private int keyState;
    private int repeatDelay;
    private int repeatInterval;
    /** Keys that went down in this frame, and those that went down since it began. */
    private int pressedKeys;
    private int newKeys;
    /** Frames each key bit has been held. */
    private final int[] heldFrames = new int[32];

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

    /** Two fingers spread apart by delta pixels (negative: pinched together). */
    public synchronized void pinch(int delta) {
        zoom += delta;
    }

    /** The spread of the two fingers since the last call, in pixels. */
    public synchronized int takeZoom() {
        int z = zoom;
        zoom = 0;
        return z;
    }

    /** True once after each finger is lifted. */
    public synchronized boolean takeTap() {
        boolean t = tapped;
        tapped = false;
        return t;
    }

    /** A key (bit) goes down or up. */
    public synchronized void key(int bit, boolean down) {
        if (down) {
            newKeys |= bit & ~keyState;
        }
        keyState = down ? (keyState | bit) : (keyState & ~bit);
    }

    /** True while any bit of mask is down (keys, and TOUCH_DOWN for a finger). */
    public synchronized boolean isPressed(int mask) {
        return ((keyState | touchState) & mask) != 0;
    }

    /** The same as isPressed. */
    public boolean isKeyDown(int mask) {
        return isPressed(mask);
    }

    /** The same as isPressed. */
    public boolean held(int mask) {
        return isPressed(mask);
    }

    /** True when a key of mask went down in this frame. */
    public synchronized boolean isKeyTriggered(int mask) {
        return (pressedKeys & mask) != 0;
    }

    /** The same as isKeyTriggered. */
    public boolean pressed(int mask) {
        return isKeyTriggered(mask);
    }

    /** True when a key of mask went down in this frame, or repeats in it while held. */
    public synchronized boolean isKeyRepeated(int mask) {
        if ((pressedKeys & mask) != 0) {
            return true;
        }
        for (int i = 0; i < 32; i++) {
            int n = heldFrames[i] - repeatDelay;
            if ((mask & (1 << i)) != 0 && n > 0 && n % Math.max(1, repeatInterval) == 0) {
                return true;
            }
        }
        return false;
    }

    /** The keys of mask count as pressed in the frame that runs, as if they had gone down before it. */
    public synchronized void pressKey(int mask) {
        pressedKeys |= mask;
    }

    /** Starts the next frame: keys that went down since the last one count as pressed in it. */
    public synchronized void nextFrame() {
        pressedKeys = newKeys;
        newKeys = 0;
        for (int i = 0; i < 32; i++) {
            heldFrames[i] = (keyState & (1 << i)) != 0 ? heldFrames[i] + 1 : 0;
        }
    }

    /** Forgets every key and touch held. */
    public synchronized void clear() {
        keyState = 0;
        touchState = 0;
        tapped = false;
        zoom = 0;
        pressedKeys = 0;
        newKeys = 0;
        java.util.Arrays.fill(heldFrames, 0);
    }

    /** The same as clear. */
    public void reset() {
        clear();
    }

    /** The canvas to draw on until unlock. */
    public Canvas lock(Canvas canvas) {
        return canvas;
    }

    /** Ends drawing on the canvas lock gave: drops the clips left on it. */
    public void unlock(Canvas canvas) {
        canvas.resetClip();
    }

    /** The same as lock. */
    public Canvas obtain(Canvas canvas) {
        return lock(canvas);
    }

    /** The same as unlock. */
    public void release(Canvas canvas) {
        unlock(canvas);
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
