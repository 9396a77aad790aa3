/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.ui;

import android.content.Context;

/** The host application: the context the engine shows things in, and the frame clock. */
public class IApplication {

    /** Milliseconds of one frame (30 frames a second). */
    public static final int FRAME_MILLIS = 33;

    private static Context context;

    /** The start hands the engine its Android context. */
    public static void setContext(Context value) {
        context = value;
    }

    public static Context getContext() {
        return context;
    }

    /** Waits the given number of frames; the input manager starts a new frame after each. */
    public static void waitFrames(int frames) {
        InputManager input = InputManager.getCurrent();
        for (int i = 0; i < frames; i++) {
            try {
                Thread.sleep(FRAME_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            if (input != null) {
                input.nextFrame();
            }
        }
    }

    /** The host's activity, or null where the context is none. */
    public static android.app.Activity getActivity() {
        return context instanceof android.app.Activity ? (android.app.Activity) context : null;
    }
}
