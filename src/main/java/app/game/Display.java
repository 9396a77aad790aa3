package app.game;

import java.util.Vector;

import android.content.Context;
import android.util.DisplayMetrics;

import app.widget.ButtonPanel;
import kairo.android.ui.IApplication;
import kairo.android.ui.InputManager;

/**
 * The screen: its size in the game's pixels (the shorter side is the 240-pixel base the layout is
 * centred on), the pointer, and the queue of posted UI events.
 */
public final class Display {

	private static final int BASE = 240;

	private static final Vector<GameEvent> events = new Vector<GameEvent>();
	/** Events postEvent posted in the frame that runs: they are gone when it ends (endFrame). */
	private static final Vector<GameEvent> frameEvents = new Vector<GameEvent>();

	/** Pointer position in screen pixels, read at the start of each screen update. */
	public int x;
	public int y;

	/** Reads the pointer. */
	void poll() {
		InputManager input = InputManager.getInstance();
		x = input.getTouchX();
		y = input.getTouchY();
	}

	private static int[] size() {
		Context context = IApplication.getContext();
		if (context == null) {
			return new int[] { BASE, BASE };
		}
		DisplayMetrics m = context.getResources().getDisplayMetrics();
		int shorter = Math.min(m.widthPixels, m.heightPixels);
		if (shorter <= 0) {
			return new int[] { BASE, BASE };
		}
		return new int[] { m.widthPixels * BASE / shorter, m.heightPixels * BASE / shorter };
	}

	public static int getWidth() {
		return size()[0];
	}

	public static int getHeight() {
		return size()[1];
	}

	/** Horizontal margin that centres the 240-pixel base on the screen. */
	public static int getMarginX() {
		return (getWidth() - BASE) / 2;
	}

	/** True while a finger is down on the touch area with the given id. */
	public static boolean isKeyDown(int id) {
		InputManager input = InputManager.getInstance();
		return (input.getTouchState() & InputManager.TOUCH_DOWN) != 0
				&& ButtonPanel.hit(input.getTouchX(), input.getTouchY()) == id;
	}

	/**
	 * Posts an event of the kind at (x, y) from the source for the frame that runs and returns it, so
	 * data can be set: what a touch did (2: a unit touched, 3: a cell to build on tapped), which the
	 * game sees in this frame only, as it sees a signal.
	 */
	public static GameEvent postEvent(int kind, int x, int y, int source, Object data) {
		GameEvent e = new GameEvent(kind);
		e.x = x;
		e.y = y;
		e.source = source;
		e.data = data;
		frameEvents.addElement(e);
		return e;
	}

	/** The frame ends: the events postEvent posted in it are gone. */
	public static void endFrame() {
		frameEvents.removeAllElements();
	}

	static void post(GameEvent event) {
		events.addElement(event);
	}

	/** Takes the first posted event of the kind (those of the frame last), or null. */
	public static GameEvent take(int kind) {
		GameEvent e = take(events, kind);
		return e != null ? e : take(frameEvents, kind);
	}

	private static GameEvent take(Vector<GameEvent> list, int kind) {
		synchronized (list) {
			for (int i = 0; i < list.size(); i++) {
				GameEvent e = list.elementAt(i);
				if (e.kind == kind) {
					list.removeElementAt(i);
					return e;
				}
			}
		}
		return null;
	}
}
