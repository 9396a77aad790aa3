/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.widget;

import java.util.Vector;

import kairo.android.ui.InputManager;
import kairo.android.util.Strings;

/**
 * A window of controls laid out one under another. Each update a tap on a control is handed to
 * onEvent as event 1.
 */
public class Panel {

    private static final int ROW_HEIGHT = 40;
    private static final int WIDTH = 240;

    private final Vector<Control> controls = new Vector<Control>();

    public void add(Control control) {
        control.x = 0;
        control.y = controls.size() * ROW_HEIGHT;
        control.width = WIDTH;
        control.height = ROW_HEIGHT;
        controls.add(control);
    }

    /** Runs one frame: a tap that lands on a control fires onEvent(control, 1). */
    public void update() {
        InputManager input = InputManager.getCurrent();
        if (input == null || !input.takeTap()) {
            return;
        }
        for (Control c : controls) {
            if (c.contains(input.getTouchX(), input.getTouchY())) {
                onEvent(c, 1);
                return;
            }
        }
    }

    public void onEvent(Control control, int eventType) {
    }

    /** The text's length; in half-width mode a full-width letter counts two. */
    public int getTextLength(String text) {
        if (!Strings.isHalfWidth()) {
            return text.length();
        }
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            n += (c < 0x80 || (c >= 0xff61 && c <= 0xff9f)) ? 1 : 2;
        }
        return n;
    }
}
