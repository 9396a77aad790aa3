package app.game;

import data.Character;

/** A view posted over the game (see GameState.post): its kind, the topic and character it shows. */
public class BusRouteView {

    public int kind;
    public Object topic;
    public Character character;

    public BusRouteView(int kind) {
        this.kind = kind;
    }
}
