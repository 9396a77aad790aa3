package app.game;

import battle.Cell2;
import battle.Unit;

/**
 * A view shown over the screens (Config.showView): a message made by createNamed, fromText or
 * createMessage, or a view made by its number (8 menu, 11 ending, 16 cell, 20 person, 38 notice)
 * with what it shows in unit, profile or tile.
 */
public class BusRouteView {

	/** View number; 0 is a message. */
	public final int id;
	public final int[] params;
	public String text;
	public String caption;
	/** Horizontal offset of the view. */
	public int x;
	/** The item the player chose; -1 none yet (100 is the store-review item). */
	public int focusIndex = -1;
	public Unit unit;
	public Object profile;
	public Cell2 tile;
	public Object argument;

	public BusRouteView() {
		this(0);
	}

	public BusRouteView(int id) {
		this.id = id;
		this.params = new int[0];
	}

	public BusRouteView(int id, int a, int b) {
		this.id = id;
		this.params = new int[] { a, b };
	}

	/** A message view with the text. */
	public static BusRouteView createNamed(String text) {
		return fromText(0, text, null);
	}

	/** View number id showing the text, with an argument for it. */
	public static BusRouteView fromText(int id, String text, Object argument) {
		BusRouteView v = new BusRouteView(id);
		v.text = text;
		v.argument = argument;
		return v;
	}

	/** View number id showing the text ("<br>" breaks a line) under a caption. */
	public static BusRouteView createMessage(int id, String text, String caption) {
		BusRouteView v = fromText(id, text.replace("<br>", "\n"), null);
		v.caption = caption;
		return v;
	}
}
