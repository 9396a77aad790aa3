package world;

import battle.Stage;
import data.Building;

/**
 * Where a building goes on a floor: the cells a stairs needs on the floor above (shapes), the
 * ring a building with an area (flag 1 << 18) marks around itself (footprint, edgeFrame).
 */
public final class Placement {

    /**
     * The cells a stairs (116) needs free on the floor above, as a square table [row][column]
     * whose first cell lies one left of and above the stairs' footprint: a non-null entry is a
     * cell that must carry it (type 26 or flag 8).
     */
    public static final int[][][] shapes = {
            {null, null, null, null},
            {null, {0}, {0}, null},
            {null, {0}, {0}, null},
            {null, null, null, null}};

    private Placement() {
    }

    /**
     * The rectangle {column, row, width, height} of building b's footprint with its anchor
     * (bottom-right cell) at (column, row), widened by margin cells on every side.
     */
    public static int[] footprint(Stage stage, Building b, int floor, int column, int row, int margin) {
        return new int[] {column - (b.width - 1) - margin, row - (b.height - 1) - margin,
                b.width + 2 * margin, b.height + 2 * margin};
    }

    /**
     * Frame of the ring piece at (xi, yi) of a width x height ring two cells wide: 3 * vertical
     * place + horizontal place, each 0 at the near edge, 1 between, 2 at the far edge (so 0, 2, 6
     * and 8 are the corners).
     */
    public static int edgeFrame(int xi, int yi, int width, int height) {
        int h = xi < 2 ? 0 : xi >= width - 2 ? 2 : 1;
        int v = yi < 2 ? 0 : yi >= height - 2 ? 2 : 1;
        return v * 3 + h;
    }
}
