package battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import data.Building;
import game2.GameState;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.Before;
import org.junit.Test;

public class MapLayerTest {

    private Stage stage;
    private MapLayer layer;

    /**
     * A 6 x 5 layer: walls (110) round the edge, floor (1) inside, the focus marker (19, sub 8) at
     * row 2 of column 2, and cell (5, 0) left empty.
     */
    @Before
    public void setUp() {
        GameState game = GameState.getInstance();
        game.buildings = new Building[200];
        for (int i = 0; i < game.buildings.length; i++) game.buildings[i] = new Building(i, "");
        game.buildings[1] = new Building(1, "floor\t0\t1\t1");
        stage = new Stage(0);
        stage.setFloors(1, 6, 5, 0);
        layer = stage.floors[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int r = 0; r < 5; r++) {
            for (int c = 0; c < 6; c++) {
                if (r == 0 && c == 5) {
                    out.write(0);
                    continue;
                }
                boolean wall = r == 0 || r == 4 || c == 0 || c == 5;
                int type = wall ? 110 : r == 2 && c == 2 ? 19 : 1;
                out.write(1);
                out.write(type >> 8);
                out.write(type);
                out.write(type == 19 ? 8 : 0);
            }
        }
        layer.loadFromStream(new ByteArrayInputStream(out.toByteArray()), 6, 5);
    }

    @Test
    public void readsTheLayerAndFindsItsBounds() {
        assertNull(layer.objects[0][5]);
        assertEquals(110, layer.objects[0][0].getType());
        assertEquals(19, layer.objects[2][2].getType());
        assertEquals(8, layer.objects[2][2].getSubImage());
        assertEquals(3, layer.objects[4][3].column);
        assertEquals(4, layer.objects[4][3].row);
        // The walls close the playable part to rows 1..3 and columns 1..4.
        assertEquals(1, layer.minRow);
        assertEquals(3, layer.maxRow);
        assertEquals(1, layer.minCol);
        assertEquals(4, layer.maxCol);
        assertTrue(layer.contains(1, 1));
        assertFalse(layer.contains(0, 1));
        assertTrue(layer.containsWithMargin(0, 1));
        // Row 0 starts at column 0 and ends at 4, before the empty cell.
        assertEquals(0, layer.columnRange[0][0]);
        assertEquals(4, layer.columnRange[0][1]);
        assertEquals(2, layer.focusRow);
    }

    @Test
    public void extendMapInsertsRowsAtTheFocusRow() {
        Tile bottom = layer.objects[4][3];
        Tile focus = layer.objects[2][2];
        stage.markers[0][2] = 3;
        layer.extendMap(2, true);

        assertEquals(7, layer.objects.length);
        // Rows from the focus row down move two rows and keep their positions in step.
        assertSame(bottom, layer.objects[6][3]);
        assertEquals(6, bottom.row);
        assertSame(focus, layer.objects[4][2]);
        // The new rows copy the row above the focus row: wall at the edges, floor inside.
        for (int r = 2; r <= 3; r++) {
            assertEquals(110, layer.objects[r][0].getType());
            assertEquals(1, layer.objects[r][3].getType());
            assertEquals(r, layer.objects[r][3].row);
        }
        assertEquals(5, layer.maxRow);
        assertEquals(5, stage.markers[0][2]);
        assertFalse(stage.dynamic);
    }

    @Test
    public void extendMapWithoutDirectAppendsEmptyRows() {
        Tile[] row1 = layer.objects[1];
        layer.extendMap(3, false);
        assertEquals(8, layer.objects.length);
        assertSame(row1, layer.objects[1]);
        assertNull(layer.objects[5][2]);
        assertNull(layer.objects[7][2]);
    }
}
