package app.game;

import java.io.IOException;
import java.util.Hashtable;

import kairo.android.input.TouchEvent;
import kairo.android.ui.Canvas;

/**
 * Base of the game's screens. A screen is made with its scene number and registers itself under it
 * with the scene manager (Config), which changes to it by that number. The lifecycle hooks return
 * true to go on.
 */
public class BasePanel {

	/** Scene number this screen stands under. */
	public final int sceneId;

	/** The screen and its pointer, read by the screens each frame. */
	protected final Display display = new Display();

	private final Hashtable<Integer, Integer> properties = new Hashtable<Integer, Integer>();
	private int levelFrom;
	private int levelTo;

	public BasePanel(int sceneId) {
		this.sceneId = sceneId;
		Config.getInstance().register(this);
	}

	/** Called once when the scene manager brings the screen up. */
	public boolean init() {
		return true;
	}

	/** Called each time the screen comes to the front. */
	public boolean enter() {
		return true;
	}

	/** Per frame; the screens call it first (it reads the pointer). */
	public boolean update() throws IOException, InterruptedException {
		display.poll();
		return true;
	}

	public void draw(Canvas canvas) {
	}

	/** Touches on the screen; none is used here. */
	public boolean onTouch(TouchEvent event) {
		return true;
	}

	/** Called each time the screen leaves the front. */
	public boolean exit() {
		return true;
	}

	/** Called once when the scene manager drops the screen. */
	public boolean destroy() {
		return true;
	}

	/** Sets the screen property key to value. */
	public void onResize(int key, int value) {
		properties.put(key, value);
	}

	/** The screen property key, or def where it was never set. */
	public int getProperty(int key, int def) {
		Integer v = properties.get(key);
		return v != null ? v : def;
	}

	/** The base screen has no cells: -1. */
	public int lookupCell(int index, int floor) {
		return -1;
	}

	/** The two levels the screen runs between. */
	public void setLevels(int from, int to) {
		levelFrom = from;
		levelTo = to;
	}

	/** Shows a view over the screens. */
	public boolean onTouch(BusRouteView view) {
		return Config.getInstance().showView(view);
	}

	/** Queues a UI event for the game to take by its kind. */
	public void postEvent(GameEvent event) {
		Display.post(event);
	}

	/** The footer strip shows on every screen. */
	protected boolean isFooterVisible() {
		return true;
	}

	/** Puts the tab-separated args in place of "<0>", "<1>", ... in pattern. */
	protected String formatText(String pattern, String args) {
		String[] parts = args.split("\t", -1);
		String s = pattern;
		for (int i = 0; i < parts.length; i++) {
			s = s.replace("<" + i + ">", parts[i]);
		}
		return s;
	}

	/** A number with its thousands grouped by commas: 150000 gives "150,000". */
	protected String formatNumber(long value) {
		return String.format(java.util.Locale.US, "%,d", value);
	}

	/** The display text of a label. */
	protected String formatLabel(String label) {
		return kairo.android.util.Strings.get(label);
	}
}
