package game2;

import battle.Unit;

/** The play screen's state: the cursor position and the unit in focus. */
public class Ui {

    public int cursor;
    public Unit focused;

    public void focus(Unit unit) {
        focused = unit;
    }
}
