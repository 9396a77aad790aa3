package app.game;

import java.util.Hashtable;
import java.util.Vector;

import game2.GameState;

/**
 * The scene manager: the screens stand under their scene numbers; changeScene names the next one
 * and advance makes the change; views are shown over the current screen.
 */
public final class Config {

	private static Config instance;

	private final Hashtable<Integer, BasePanel> scenes = new Hashtable<Integer, BasePanel>();
	private final Vector<Object> views = new Vector<Object>();
	private final Vector<BusRouteView> messages = new Vector<BusRouteView>();
	private BasePanel current;
	private BasePanel next;

	private Config() {
	}

	public static Config getInstance() {
		if (instance == null) {
			instance = new Config();
		}
		return instance;
	}

	void register(BasePanel panel) {
		scenes.put(panel.sceneId, panel);
	}

	/** The next scene is the screen under sceneId; advance changes to it. */
	public void changeScene(int sceneId) {
		next = scenes.get(sceneId);
	}

	/** Makes a pending scene change: the current screen leaves, the next one comes up. */
	public boolean advance() {
		if (next == null) {
			return true;
		}
		BasePanel from = current;
		BasePanel to = next;
		next = null;
		views.removeAllElements();
		messages.removeAllElements();
		if (from != null) {
			from.exit();
			from.destroy();
		}
		current = to;
		return to.init() && to.enter();
	}

	/**
	 * Shows a view in front of the screen: a message (a view with text) after the messages shown
	 * before it, each until a tap closes it (BasePanel); any other view over the last one.
	 */
	public boolean showView(BusRouteView view) {
		if (view == null) {
			return true;
		}
		if (view.text != null) {
			messages.addElement(view);
		} else {
			views.addElement(view);
		}
		return true;
	}

	/** The message in front: the first one shown and not yet closed, or null. */
	public BusRouteView frontMessage() {
		return messages.isEmpty() ? null : messages.firstElement();
	}

	/** Closes the message in front; the next one comes to the front. */
	public void closeMessage() {
		if (!messages.isEmpty()) {
			messages.removeElementAt(0);
		}
	}

	/** Closes the view in front (the last one shown); the one under it comes to the front. */
	public void closeView() {
		if (!views.isEmpty()) {
			views.removeElementAt(views.size() - 1);
		}
	}

	/** The screen that runs now (views shown over it aside). */
	public BasePanel currentScreen() {
		return current;
	}

	/** The message, view or screen in front. */
	public Object activeScreen() {
		if (!messages.isEmpty()) {
			return messages.firstElement();
		}
		return views.isEmpty() ? current : views.lastElement();
	}

	/** Brings the screen back to the front, closing the views over it. */
	public void setActiveScreen(BasePanel panel) {
		views.removeAllElements();
		current = panel;
	}

	/** Keeps the game's settings (they stand in its save). */
	public void save() {
		GameState.getInstance().save();
	}
}
