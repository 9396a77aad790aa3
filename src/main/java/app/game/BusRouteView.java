package app.game;

import battle.Tile;
import battle.Unit;
import data.Character;

/**
 * A view shown over the screens (Config.showView) or posted over the game (see GameState.post): a
 * message made by createNamed, fromText or createMessage, or a view made by its kind (2 the board's menu, 8,
 * 11 ending, 16 cell, 20 person, 38 notice) with what it shows in unit, profile, tile, topic or
 * character.
 */
public class BusRouteView {

    /** View kind; 0 is a message. */
    public int kind;
    public Object topic;
    public Character character;
    public final int[] params;
    public String text;
    public String caption;
    /** The item the player chose; -1 none yet (100: go to the store page, as the lite version's last message does). */
    public int focusIndex = -1;
    public Unit unit;
    public Object profile;
    public Tile tile;
    public Object argument;
    /** A menu's lines and the number each stands for (params: its top left corner); null where the view is no menu. */
    public String[] items;
    public int[] values;

    public BusRouteView() {
        this(0);
    }

    public BusRouteView(int kind) {
        this.kind = kind;
        this.params = new int[0];
    }

    public BusRouteView(int kind, int a, int b) {
        this.kind = kind;
        this.params = new int[] { a, b };
    }

    /**
     * What the view shows, a line each: a person's name (20), the name of the room on the cell
     * (16), the topic and the character's name (23); empty for a view that holds nothing more.
     */
    public String describe() {
        String s = "";
        if (profile instanceof Character) {
            s += ((Character) profile).name + "\n";
        }
        if (tile != null && tile.getBuilding() != null) {
            s += tile.getBuilding().name + "\n";
        }
        if (topic != null) {
            s += topic + "\n";
        }
        if (character != null) {
            s += character.name + "\n";
        }
        return s.trim();
    }

    /** A message view with the text. */
    public static BusRouteView createNamed(String text) {
        return fromText(0, text, null);
    }

    /** View of the kind showing the text, with an argument for it. */
    public static BusRouteView fromText(int kind, String text, Object argument) {
        BusRouteView v = new BusRouteView(kind);
        v.text = text;
        v.argument = argument;
        return v;
    }

    /** View of the kind showing the text ("<br>" breaks a line) under a caption. */
    public static BusRouteView createMessage(int kind, String text, String caption) {
        BusRouteView v = fromText(kind, text.replace("<br>", "\n"), null);
        v.caption = caption;
        return v;
    }
}
