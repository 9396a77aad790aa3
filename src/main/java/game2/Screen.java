package game2;

import app.game.Display;

/** The device screen the board draws on: its size, and a redraw asked of every stage. */
public class Screen {

    public int getWidth() {
        return Display.getWidth();
    }

    public int getHeight() {
        return Display.getHeight();
    }

    /** Marks every stage to be drawn anew. */
    public void refresh() {
        GameState game = GameState.getInstance();
        game.dirty = true;
        for (int i = 0; i < game.stages.length; i++) {
            if (game.stages[i] != null) game.stages[i].dirty = true;
        }
    }
}
