package app.game;

import java.util.Hashtable;
import java.util.Vector;

import game2.GameState;
import kairo.android.ui.MessageDialog;

/**
 * The scene manager: the screens stand under their scene numbers; changeScene names the next one
 * and advance makes the change; views are shown over the current screen.
 */
public final class Config {

	private static Config instance;

	private final Hashtable<Integer, BasePanel> scenes = new Hashtable<Integer, BasePanel>();
	private final Vector<Object> views = new Vector<Object>();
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
		if (from != null) {
			from.exit();
			from.destroy();
		}
		current = to;
		return to.init() && to.enter();
	}

	/** Shows a view: a text is shown as a message; a view without text stays in front. */
	public boolean showView(BusRouteView view) {
		if (view == null) {
			return true;
		}
		if (view.text != null) {
			MessageDialog d = new MessageDialog(view.kind, view.caption != null ? view.caption : "");
			d.setMessage(view.text);
			d.show();
		} else {
			views.addElement(view);
		}
		return true;
	}

	/** The screen that runs now (views shown over it aside). */
	public BasePanel currentScreen() {
		return current;
	}

	/** The view or screen in front. */
	public Object activeScreen() {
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
