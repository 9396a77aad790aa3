package battle;

import game2.GameState;

import java.util.Vector;

/**
 * A map: its floors (MapLayers of Tiles, [row][column]), the facilities placed on it, the units
 * on it, the marker cells and the path searches over its floors.
 *
 * Grid and screen: a tile (column, row) has its centre at ((column - row) * 22, (column + row) * 11)
 * in the stage's own pixels, so one row down moves (-22, +11) and one column right (+22, +11).
 * origin() is the stage's offset in the world.
 *
 * Some members stand under two names, holding the same object: layers and floors; type and mode.
 */
public final class Stage {

    /** Pixel rise of one floor above the one below. */
    public static final int FLOOR_HEIGHT = 33;
    /** Move cost of a plain step on any floor. */
    public static final int BASE_COST = 100;
    /** Path cost of one step, in tenths of a cell. */
    static final int STEP = 10;

    /** Index in GameState.stages. */
    public int id;
    /** 0: the main map (walls give its bounds); 1: the second map. */
    public int type, mode;
    public int zone;
    /** True while a floor is being extended. */
    public boolean dynamic;
    public MapLayer[] layers, floors;
    public int groundLayer;
    public int viewFloor;
    /** Units by kind: [1] single visitors, [2] group leaders; allUnits holds every unit. */
    public Vector[] units = new Vector[4];
    /** The unit lists under the board's other names. */
    public Vector[] unitLists = units, lists = units;
    public Vector allUnits = new Vector();
    /** Facilities by building type id; nodes holds every facility. */
    public Vector[] facilities;
    /** Facilities by building type under the board's name (the same lists as facilities). */
    public Vector[] groups;
    /** The board must be drawn again (dirty: its areas; needsRedraw: the whole stage). */
    public boolean dirty, needsRedraw;
    public Vector nodes = new Vector();
    /** Marker cells, rows of {layer, column, row}. */
    public int[][] markers = new int[8][3];
    /** Entrances, rows of {layer, column, row}; [1] is the main one. */
    public int[][] entrances = new int[2][3];
    /** Per floor the span {x, y, width} where units go up or down, or null. */
    public int[][] upperEntries, lowerEntries;
    /** The stage's offset in the world. */
    public int[] origin = new int[2];
    public int scrollX, scrollY;
    /** Drawing handle passed on to GameState.showNumber. */
    public Object scene;
    /** The last point touched (see touch). */
    public int touchX, touchY;

    public Stage(int type) {
        this.type = this.mode = type;
        for (int i = 0; i < units.length; i++) units[i] = new Vector();
        int n = GameState.getInstance().buildings == null ? 0 : GameState.getInstance().buildings.length;
        facilities = new Vector[Math.max(n, 256)];
        for (int i = 0; i < facilities.length; i++) facilities[i] = new Vector();
        groups = facilities;
    }

    /** Makes count floors of columns by rows empty cells; the ground floor is ground. */
    public void setFloors(int count, int columns, int rows, int ground) {
        layers = floors = new MapLayer[count];
        for (int i = 0; i < count; i++) layers[i] = new MapLayer(this, i, columns, rows);
        groundLayer = ground;
        upperEntries = new int[count][];
        lowerEntries = new int[count][];
    }

    public static int layerHeight(int layer) {
        return layer * FLOOR_HEIGHT;
    }

    public static int floorHeight(int layer) {
        return layerHeight(layer);
    }

    public static int baseCost(int floor) {
        return BASE_COST;
    }

    public int getGroundLayer() {
        return groundLayer;
    }

    public int getFloor() {
        return groundLayer;
    }

    public int currentLayer() {
        return viewFloor;
    }

    public int getViewFloor() {
        return viewFloor;
    }

    /** Floors a lift between the ground and the top climbs. */
    public int getLevelCount() {
        return layers.length - 1 - groundLayer;
    }

    public int[] origin() {
        return origin;
    }

    public int[] getOffset() {
        return new int[] {scrollX, scrollY};
    }

    public int[] scrollOffset() {
        return getOffset();
    }

    public void touch(int x, int y) {
        touchX = x;
        touchY = y;
    }

    public int width() {
        return layers[0].objects[0].length;
    }

    public int height() {
        return layers[0].objects.length;
    }

    public Tile[][] getTiles(int floor) {
        return layers[floor].objects;
    }

    public Tile[][] getGrid(int floor) {
        return getTiles(floor);
    }

    /** True when (column, row) lies inside that floor's grid. */
    public boolean inBounds(int floor, int column, int row) {
        Tile[][] t = layers[floor].objects;
        return floor >= 0 && floor < layers.length && row >= 0 && row < t.length && column >= 0
                && column < t[row].length;
    }

    public boolean isInside(int floor, int column, int row) {
        return inBounds(floor, column, row);
    }

    /** {column, row} of the tile whose centre is nearest the stage pixel (x, y). */
    public int[] toCell(int x, int y) {
        float u = x / 22.0f, v = y / 11.0f;
        return new int[] {Math.round((u + v) / 2), Math.round((v - u) / 2)};
    }

    public int[] toTile(int x, int y) {
        return toCell(x, y);
    }

    public int[] tileAt(int x, int y) {
        return toCell(x, y);
    }

    public int[] getTileAt(int x, int y) {
        return toCell(x, y);
    }

    public int[] screenToTile(int x, int y) {
        return toCell(x, y);
    }

    /** The tile under the stage pixel (x, y) on a floor, or null. */
    public Tile cellAt(int floor, float x, float y) {
        int[] c = toCell((int) x, (int) y);
        if (floor < 0 || floor >= layers.length || !inBounds(floor, c[0], c[1])) return null;
        return layers[floor].objects[c[1]][c[0]];
    }

    /** As cellAt(floor, x, y); the last argument changes nothing. */
    public Tile cellAt(int floor, float x, float y, boolean exact) {
        return cellAt(floor, x, y);
    }

    public Tile getCellAt(int floor, float x, float y) {
        return cellAt(floor, x, y);
    }

    public Tile tileAt(int floor, float x, float y) {
        return cellAt(floor, x, y);
    }

    /**
     * Puts a tile of that ground type and sub image at (column, row) of a layer. With replace the
     * cell gets a new tile; otherwise an existing tile takes it as an object.
     */
    public void inflateTile(int type, int layer, int column, int row, boolean replace, int sub) {
        Tile[][] t = layers[layer].objects;
        if (replace || t[row][column] == null) {
            t[row][column] = new Tile(this, layer, column, row);
            t[row][column].setGround(type, sub);
        } else {
            t[row][column].addObject(type, sub);
        }
    }

    /** Adds a facility to the stage's lists and marks the tiles it covers. */
    public void addFacility(Facility facility) {
        facility.stage = facility.manager = facility.listener = this;
        nodes.addElement(facility);
        facilities[facility.building.typeId].addElement(facility);
    }

    /** Brings the facility's crowding up to date. */
    public void refresh(Facility facility) {
        int n = facility.slots.length;
        facility.crowd = n == 0 ? 0 : facility.occupants.size() * 100 / n;
    }

    public void onChanged(Facility facility) {
        refresh(facility);
    }

    public void refreshFacility(Facility facility) {
        refresh(facility);
    }

    /** The index-th facility of that building type, or null. */
    public Facility findFacility(int typeId, int index) {
        Vector v = facilities[typeId];
        return index < v.size() ? (Facility) v.elementAt(index) : null;
    }

    public Tile findCell(int typeId, int index) {
        Facility f = findFacility(typeId, index);
        return f == null ? null : f.tile;
    }

    /** The facility of that type carrying that link id, or null. */
    public Facility findNode(int typeId, int linkId) {
        Vector v = facilities[typeId];
        for (int i = 0; i < v.size(); i++)
            if (((Facility) v.elementAt(i)).linkId == linkId) return (Facility) v.elementAt(i);
        return null;
    }

    /** The facilities whose building has any flag of mask. */
    public Facility[] getNodes(int mask) {
        Vector v = new Vector();
        for (int i = 0; i < nodes.size(); i++) {
            Facility f = (Facility) nodes.elementAt(i);
            if (mask == 0 || f.building.hasFlag(mask)) v.addElement(f);
        }
        return GameState.toNodeArray(v);
    }

    public Unit findUnit(int id) {
        for (int i = 0; i < allUnits.size(); i++)
            if (((Unit) allUnits.elementAt(i)).baseId == id) return (Unit) allUnits.elementAt(i);
        return null;
    }

    public int[] getUpperEntry(int floor) {
        return upperEntries[floor];
    }

    public int[] getLowerEntry(int floor) {
        return lowerEntries[floor];
    }

    /** A unit may stand on the tile: it is there and is no wall (108, 110, 111). */
    static boolean walkable(Tile t) {
        if (t == null) return false;
        int k = t.getType();
        return k != 108 && k != 110 && k != 111;
    }

    private static final int[][] STEPS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    /**
     * Distance map of a floor from (column, row): each reached PathNode has gCost, the steps in
     * tenths, and its parent; unreached ones keep Integer.MAX_VALUE.
     */
    public PathNode[][] buildPathMap(int floor, int column, int row) {
        Tile[][] t = layers[floor].objects;
        PathNode[][] map = new PathNode[t.length][];
        for (int r = 0; r < t.length; r++) {
            map[r] = new PathNode[t[r].length];
            for (int c = 0; c < t[r].length; c++) map[r][c] = new PathNode(this, c, r);
        }
        if (!inBounds(floor, column, row)) return map;
        Vector open = new Vector();
        map[row][column].gCost = 0;
        open.addElement(map[row][column]);
        for (int i = 0; i < open.size(); i++) {
            PathNode n = (PathNode) open.elementAt(i);
            for (int s = 0; s < STEPS.length; s++) {
                int c = n.column + STEPS[s][0], r = n.row + STEPS[s][1];
                if (!inBounds(floor, c, r) || !walkable(t[r][c]) || map[r][c].gCost != Integer.MAX_VALUE) continue;
                map[r][c].gCost = n.gCost + STEP;
                map[r][c].parentColumn = n.column;
                map[r][c].parentRow = n.row;
                open.addElement(map[r][c]);
            }
        }
        return map;
    }

    /** As buildPathMap; the limit and last argument change nothing. */
    public PathNode[][] searchPaths(int floor, int column, int row, int limit, Object unused) {
        return buildPathMap(floor, column, row);
    }

    /**
     * Search cells of a floor from (fromX, fromY): reached cells have flag 1 and the previous cell
     * (prevX, prevY; -1 at the start). The search stops once (toX, toY) is reached. When moveOff
     * is false and the start is the target, only the start is reached.
     */
    public Cell[][] findPath(int floor, int fromX, int fromY, int toX, int toY, int mode, boolean moveOff) {
        Tile[][] t = layers[floor].objects;
        Cell[][] cells = new Cell[t.length][];
        for (int r = 0; r < t.length; r++) {
            cells[r] = new Cell[t[r].length];
            for (int c = 0; c < t[r].length; c++) {
                cells[r][c] = new Cell();
                cells[r][c].x = c;
                cells[r][c].y = r;
            }
        }
        if (!inBounds(floor, fromX, fromY)) return cells;
        cells[fromY][fromX].flags |= 1;
        if (!moveOff && fromX == toX && fromY == toY) return cells;
        Vector open = new Vector();
        open.addElement(cells[fromY][fromX]);
        for (int i = 0; i < open.size(); i++) {
            Cell n = (Cell) open.elementAt(i);
            if (n.x == toX && n.y == toY) break;
            for (int s = 0; s < STEPS.length; s++) {
                int c = n.x + STEPS[s][0], r = n.y + STEPS[s][1];
                if (!inBounds(floor, c, r) || (cells[r][c].flags & 1) != 0) continue;
                if (!walkable(t[r][c]) && !(c == toX && r == toY)) continue;
                cells[r][c].flags |= 1;
                cells[r][c].prevX = n.x;
                cells[r][c].prevY = n.y;
                open.addElement(cells[r][c]);
            }
        }
        return cells;
    }

    public Cell[][] findPaths(int floor, int fromX, int fromY, int toX, int toY, int mode, boolean moveOff) {
        return findPath(floor, fromX, fromY, toX, toY, mode, moveOff);
    }

    /**
     * Ways from one tile toward a tile on another floor: a Route for every usable stair or lift on
     * from's floor that leads that way (116 and 117 up, 1 down, 123 and 137 to the other stage),
     * costed by its path distance from from (cells), side 0. Unreachable ones are left out.
     */
    public Vector findRoutes(Tile from, Tile to) {
        Vector routes = new Vector();
        PathNode[][] reach = buildPathMap(from.floor, from.column, from.row);
        for (int i = 0; i < nodes.size(); i++) {
            Facility f = (Facility) nodes.elementAt(i);
            int k = f.building.typeId;
            boolean up = (k == 116 || k == 117) && to.floor > from.floor;
            boolean down = k == 1 && to.floor < from.floor;
            if (!(up || down || k == 123 || k == 137) || f.tile.floor != from.floor || f.isDisabled()) continue;
            int cost = reach[f.tile.row][f.tile.column].gCost;
            if (cost != Integer.MAX_VALUE) routes.addElement(new Route(f.tile, cost / STEP, 0));
        }
        return routes;
    }

    // ---- the board's names for the floors, grid and origin

    public int groundSize() {
        return getGroundLayer();
    }

    public int baseFloor() {
        return getGroundLayer();
    }

    public int getLowestFloor() {
        return getGroundLayer();
    }

    public int getMinFloor() {
        return getGroundLayer();
    }

    /** The highest floor. */
    public int getTopLayer() {
        return layers.length - 1;
    }

    public int getColumns() {
        return width();
    }

    public int columns() {
        return width();
    }

    public int getWidth() {
        return width();
    }

    public int getRows() {
        return height();
    }

    public int rows() {
        return height();
    }

    public int rowCount() {
        return height();
    }

    public int getHeight() {
        return height();
    }

    public Tile[][] getLayerCells(int floor) {
        return getTiles(floor);
    }

    public Tile[][] getCells(int floor) {
        return getTiles(floor);
    }

    public static int getFloorOffset(int floor) {
        return floorHeight(floor);
    }

    public static int floorOffset(int floor) {
        return floorHeight(floor);
    }

    public static int offsetFor(int floor) {
        return floorHeight(floor);
    }

    public int[] getOrigin() {
        return origin();
    }

    public int originX() {
        return origin[0];
    }

    public int originY() {
        return origin[1];
    }

    public boolean contains(int floor, int column, int row) {
        return inBounds(floor, column, row);
    }

    /** Pixel {x, y} of cell (column, row) on the floor: the grid's point raised by the floor's height. */
    public int[] cellToPixel(int floor, int column, int row) {
        return new int[] {GameState.tileScreenX(column, row), GameState.tileScreenY(column, row) - floorHeight(floor)};
    }
}
