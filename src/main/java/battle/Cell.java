package battle;

/**
 * A cell of a Stage.findPath search: its position, flag 1 once reached, the cell it was reached
 * from (prevX, prevY; -1 at the start) and next, the step onward (-1 none).
 */
public final class Cell {

    public int x, y;
    public int flags;
    public int prevX = -1, prevY = -1;
    public int next = -1;

    public Cell() {
    }
}
