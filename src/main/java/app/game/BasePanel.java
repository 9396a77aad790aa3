package app.game;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import app.widget.ButtonPanel;
import kairo.android.input.TouchEvent;
import kairo.android.ui.Canvas;
import kairo.android.ui.InputManager;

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
	/**
	 * The two guide rows the screen runs between (setLevels): the header's and the footer's guide
	 * button, each posting its number as a signal when tapped (3 back, 8 menu, 18 start the range
	 * again, 19 change floor, 21 choose for me); 0 is none.
	 */
	private int levelFrom;
	private int levelTo;
	private static final int GUIDE_W = 44;
	private static final int GUIDE_H = 20;
	private static final int MENU_LINE_H = 22;
	private static final int MESSAGE_LINE_H = 16;
	private static final String[] GUIDE_NAMES = new String[22];

	static {
		GUIDE_NAMES[3] = "\u623b\u308b";
		GUIDE_NAMES[8] = "\u30e1\u30cb\u30e5\u30fc";
		GUIDE_NAMES[18] = "\u3084\u308a\u76f4\u3057";
		GUIDE_NAMES[19] = "\u968e\u5c64";
		GUIDE_NAMES[21] = "\u304a\u307e\u304b\u305b";
	}

	/** The finger as the last update saw it, the area, guide button and key button it went down on. */
	private boolean touchHeld;
	private int touchX;
	private int touchY;
	private int touchArea;
	private int touchGuide;
	private int touchKey;
	/** True once the finger held has become a pinch: its lifting is no tap. */
	private boolean touchPinched;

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

	/** Per frame; the screens call it first (it reads the pointer and hands the touches on). */
	public boolean update() throws IOException, InterruptedException {
		display.poll();
		handTouches();
		return true;
	}

	/**
	 * Hands on what the finger did since the last update. A touch that goes down on a guide button
	 * posts the guide's signal when it is lifted there; one on a key button (ButtonPanel.addButton)
	 * holds that key while down; any other goes to onTouch as events from the area it went down on:
	 * 0 press, 8 drag (dx, dy: the move since the last event), 5 release. Two fingers spreading
	 * (InputManager.pinch) give event 12 with the change of zoom; a touch that became a pinch ends
	 * with no release.
	 */
	private void handTouches() {
		InputManager input = InputManager.getInstance();
		boolean down = (input.getTouchState() & InputManager.TOUCH_DOWN) != 0;
		boolean lifted = input.takeTap();
		int x = display.x;
		int y = display.y;
		if (Config.getInstance().frontMessage() != null) {
			// A message in front takes the taps: a tap closes it.
			if (lifted) {
				touchHeld = false;
				Config.getInstance().closeMessage();
			}
			return;
		}
		BusRouteView menu = frontMenu();
		if (menu != null) {
			// A menu in front takes the taps: the line lifted on is chosen; a tap beside it closes it.
			if (lifted) {
				touchHeld = false;
				Config.getInstance().setActiveScreen(this);
				int line = menuLineAt(menu, x, y);
				if (line != -1) {
					onMenu(menu, menu.values[line]);
				}
			}
			return;
		}
		if (Config.getInstance().activeScreen() instanceof BusRouteView) {
			// Any other view in front takes the taps: a tap closes it.
			if (lifted) {
				touchHeld = false;
				Config.getInstance().closeView();
			}
			return;
		}
		if (!touchHeld && (down || lifted)) {
			touchHeld = true;
			touchX = x;
			touchY = y;
			touchArea = ButtonPanel.hit(x, y);
			touchGuide = guideAt(x, y);
			touchKey = touchGuide == -1 ? ButtonPanel.keyAt(x, y) : -1;
			if (touchKey != -1) {
				input.key(1 << touchKey, true);
			} else if (touchGuide == -1) {
				handTouch(0, x, y, 0, 0);
			}
		}
		if (touchHeld && touchKey == -1 && touchGuide == -1 && (x != touchX || y != touchY)) {
			handTouch(8, x, y, x - touchX, y - touchY);
			touchX = x;
			touchY = y;
		}
		int zoom = input.takeZoom();
		if (zoom != 0) {
			TouchEvent e = new TouchEvent(touchHeld ? touchArea : ButtonPanel.hit(x, y), 12, x, y);
			e.zoomDelta = zoom;
			onTouch(e);
			touchPinched = touchHeld;
		}
		if (touchHeld && !down) {
			touchHeld = false;
			if (touchKey != -1) {
				input.key(1 << touchKey, false);
			} else if (touchGuide != -1) {
				if (guideAt(x, y) == touchGuide) {
					Display.post(new GameEvent(touchGuide));
				}
			} else if (!touchPinched) {
				handTouch(5, x, y, 0, 0);
			}
			touchPinched = false;
		}
	}

	private void handTouch(int action, int x, int y, int dx, int dy) {
		TouchEvent e = new TouchEvent(touchArea, action, x, y);
		e.dx = dx;
		e.dy = dy;
		onTouch(e);
	}

	/** Guide button rectangle {x, y, w, h}: 0 the header's (top left), 1 the footer's (bottom right). */
	private static int[] guideRect(int which) {
		return which == 0 ? new int[] { 0, 24, GUIDE_W, GUIDE_H }
				: new int[] { Display.getWidth() - GUIDE_W, Display.getHeight() - 22 - GUIDE_H, GUIDE_W, GUIDE_H };
	}

	/** Signal of the guide button at (x, y), or -1. */
	private int guideAt(int x, int y) {
		int[] guides = { levelFrom, levelTo };
		for (int i = 0; i < 2; i++) {
			int[] r = guideRect(i);
			if (guides[i] != 0 && x >= r[0] && y >= r[1] && x < r[0] + r[2] && y < r[1] + r[3]) {
				return guides[i];
			}
		}
		return -1;
	}

	/** Draws the guide buttons over the screen, each with the name of the signal it posts, and the menu, message or view in front. */
	public void drawGuides(Canvas canvas) {
		int[] guides = { levelFrom, levelTo };
		for (int i = 0; i < 2; i++) {
			String name = guides[i] < GUIDE_NAMES.length ? GUIDE_NAMES[guides[i]] : null;
			if (guides[i] != 0 && name != null) {
				int[] r = guideRect(i);
				canvas.setColor(Canvas.rgb(40, 60, 120));
				canvas.fillRect(r[0], r[1], r[2], r[3]);
				canvas.setColor(Canvas.rgb(255, 255, 255));
				canvas.strokeRect(r[0], r[1], r[2] - 1, r[3] - 1);
				canvas.drawText(name, r[0] + 4, r[1] + 5);
			}
		}
		BusRouteView menu = frontMenu();
		for (int i = 0; menu != null && i < menu.items.length; i++) {
			int w = Display.getWidth() - 2 * menu.params[0], y = menu.params[1] + i * MENU_LINE_H;
			canvas.setColor(Canvas.rgb(20, 40, 90));
			canvas.fillRect(menu.params[0], y, w, MENU_LINE_H);
			canvas.setColor(Canvas.rgb(255, 255, 255));
			canvas.strokeRect(menu.params[0], y, w - 1, MENU_LINE_H - 1);
			canvas.drawText(menu.items[i], menu.params[0] + 6, y + 6);
		}
		BusRouteView message = Config.getInstance().frontMessage();
		Object front = Config.getInstance().activeScreen();
		if (message != null) {
			drawMessage(canvas, message.text);
		} else if (front instanceof BusRouteView && menu == null) {
			drawMessage(canvas, ((BusRouteView) front).describe());
		}
	}

	/** A message in a box across the middle of the screen, its lines broken to fit. */
	private static void drawMessage(Canvas canvas, String text) {
		int w = Display.getWidth() - 16;
		Vector<String> lines = new Vector<String>();
		for (String paragraph : text.split("\n")) {
			String line = "";
			for (int i = 0; i < paragraph.length(); i++) {
				if (line.length() > 0 && canvas.getBrush().stringWidth(line + paragraph.charAt(i)) > w - 12) {
					lines.addElement(line);
					line = "";
				}
				line += paragraph.charAt(i);
			}
			lines.addElement(line);
		}
		int h = lines.size() * MESSAGE_LINE_H + 12, top = (Display.getHeight() - h) / 2;
		canvas.setColor(Canvas.rgb(20, 40, 90));
		canvas.fillRect(8, top, w, h);
		canvas.setColor(Canvas.rgb(255, 255, 255));
		canvas.strokeRect(8, top, w - 1, h - 1);
		for (int i = 0; i < lines.size(); i++) {
			canvas.drawText(lines.elementAt(i), 14, top + 6 + i * MESSAGE_LINE_H);
		}
	}

	/** The menu in front of the screen (a view with lines, Config.showView), or null. */
	private static BusRouteView frontMenu() {
		Object front = Config.getInstance().activeScreen();
		return front instanceof BusRouteView && ((BusRouteView) front).items != null ? (BusRouteView) front : null;
	}

	/** The menu's line at (x, y), or -1: the lines stand one under another from the menu's corner. */
	private static int menuLineAt(BusRouteView menu, int x, int y) {
		int line = (y - menu.params[1]) / MENU_LINE_H;
		boolean in = x >= menu.params[0] && x < Display.getWidth() - menu.params[0] && y >= menu.params[1];
		return in && line < menu.items.length ? line : -1;
	}

	/** A line of the menu in front was chosen: the number it stands for. */
	protected void onMenu(BusRouteView menu, int value) {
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
