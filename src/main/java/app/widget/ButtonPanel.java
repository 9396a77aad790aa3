package app.widget;

import java.util.Vector;

import kairo.android.paint.Blend;
import kairo.android.ui.Canvas;

/**
 * Touch areas the screens lay out as they draw: each has an id (a key number or a tag), and the
 * last one laid out over a point takes the touch there. A finger on a key button (addButton) holds
 * its key (bit 1 << key number); a touch on any other area goes to the screen as touch events from
 * the area's id (BasePanel.update).
 */
public final class ButtonPanel {

	private static final Vector<int[]> areas = new Vector<int[]>();

	private ButtonPanel() {
	}

	private static void add(int id, int x, int y, int w, int h) {
		add(id, x, y, w, h, 0);
	}

	/** key 1: the area is a key button: a finger on it holds key number id (bit 1 << id). */
	private static void add(int id, int x, int y, int w, int h, int key) {
		synchronized (areas) {
			for (int i = 0; i < areas.size(); i++) {
				if (areas.elementAt(i)[0] == id) {
					areas.removeElementAt(i);
					break;
				}
			}
			areas.addElement(new int[] { id, x, y, w, h, key });
		}
	}

	/** A touch area for key number key, drawn in the given style. */
	public static void addButton(Canvas c, int style, int x, int y, int w, int h, int key) {
		add(key, x, y, w, h, 1);
	}

	/** A touch area with the id; its touches are seen with the blend given. */
	public static void addButtonWithMode(Canvas c, int id, int x, int y, int w, int h, int mode, Blend blend) {
		add(id, x, y, w, h);
	}

	/** A framed button with the tag as its touch id. */
	public static void drawButton(Canvas c, int style, int x, int y, int w, int h, int tag) {
		c.strokeRect(x, y, w - 1, h - 1);
		add(tag, x, y, w, h);
	}

	/** Id of the last area laid out over (x, y), or -1. */
	public static int hit(int x, int y) {
		int[] a = areaAt(x, y);
		return a != null ? a[0] : -1;
	}

	/** Key number of the key button (addButton) on top at (x, y), or -1 where the area there is none or no key. */
	public static int keyAt(int x, int y) {
		int[] a = areaAt(x, y);
		return a != null && a[5] == 1 ? a[0] : -1;
	}

	private static int[] areaAt(int x, int y) {
		synchronized (areas) {
			for (int i = areas.size() - 1; i >= 0; i--) {
				int[] a = areas.elementAt(i);
				if (x >= a[1] && y >= a[2] && x < a[1] + a[3] && y < a[2] + a[4]) {
					return a;
				}
			}
		}
		return null;
	}
}
