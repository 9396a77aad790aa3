package battle;

import game2.GameState;

import java.util.Vector;

/**
 * A map: its floors (MapLayers of Tiles, [row][column]), the facilities placed on it, the units
 * on it, the marker cells and the path searches over its floors.
 *
 * Grid and screen: a tile (column, row) has the top-left of its 44 x 22 box at ((column - row) * 22,
 * (column + row) * 11) in the stage's own pixels and its centre at +22, +11, so one row down moves
 * (-22, +11) and one column right (+22, +11).
 * origin() is the stage's offset in the world.
 *
 * Some members stand under several names, holding the same object: floors, maxCursorX and rows
 * (the MapLayers); units, layers, unitLists and lists (units by kind); allUnits, targets and focusRow;
 * facilities, groups and facilityGroups (facilities by type); type and mode; id and index; x and
 * left, y and top.
 *
 * The board draws a stage through cellLists: the tiles whose pictures reach each 44 x 36 pixel
 * box of the stage, the boxes starting at the stage pixel (originX, originY). refresh makes them
 * anew; dirty asks for that.
 */
public final class Stage {

    /** Pixel rise of one floor above the one below. */
    public static final int FLOOR_HEIGHT = 33;
    /** Path cost of one step, in tenths of a cell. */
    static final int STEP = 10;

    /** Index in GameState.stages (the same number under both names; whoever makes a stage sets both). */
    public int id, index;
    /** 0: the main map (walls give its bounds); 1: the second map. */
    public int type, mode;
    public int zone;
    /** True while a floor is being extended. */
    public boolean dynamic;
    public MapLayer[] floors, maxCursorX, rows;
    public int groundLayer;
    public int viewFloor;
    /** Units by kind: [0] staff, [1] single visitors, [2] group leaders; allUnits holds every unit. */
    public Vector[] units = new Vector[4];
    /** The unit lists under the board's other names. */
    public Vector[] unitLists = units, lists = units, layers = units;
    public Vector allUnits = new Vector();
    /** Every unit, as the board looks for units to follow or touch. */
    public Vector targets = allUnits, focusRow = allUnits;
    /** Facilities whose animations run (each frame Facility.animate). */
    public Vector effects = new Vector();
    /** Facilities that changed since the board last looked (see onChanged). */
    public Vector changedFacilities = new Vector();
    /** False while many cells change at once: the floors are brought up to date afterwards. */
    public boolean updating = true;
    /** Cell changes waiting for their frame: {delay, floor, column, row, type, variant, link, grade}. */
    public int[][] pending = new int[0][];
    /** The cells the ship puts out when it berths and takes in when it sails (the map's "+" lines), as pending changes. */
    public int[][] berths = new int[0][];
    /** The board's 44 x 36 pixel boxes [row][column] and the tiles whose pictures reach them. */
    public Vector[][] cellLists = new Vector[1][1];
    /** Stage pixel of the top-left corner of cellLists' first box. */
    public int originX, originY;
    /** The stage's pixel bounds in the board's scroll: x and left, y and top hold the same. */
    public int x, y, left, top, width, height;
    /** Facilities by building type id; nodes holds every facility. */
    public Vector[] facilities;
    /** Facilities by building type under the board's name (the same lists as facilities). */
    public Vector[] groups, facilityGroups;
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
        groups = facilityGroups = facilities;
        cellLists[0][0] = new Vector();
    }

    /** Makes count floors of columns by rows empty cells; the ground floor is ground. */
    public void setFloors(int count, int columns, int rows, int ground) {
        floors = maxCursorX = this.rows = new MapLayer[count];
        for (int i = 0; i < count; i++) floors[i] = new MapLayer(this, i, columns, rows);
        groundLayer = ground;
        upperEntries = new int[count][];
        lowerEntries = new int[count][];
    }

    /**
     * Builds the stage from a map text: a first line "floors columns rows ground" (and, where the
     * stage lies away from the world's origin, its origin "x y"), then for each
     * floor its rows, a line each, of cells separated by spaces ("." an empty cell, else the ground
     * type and "+type" for each object on it, a type followed by ":variant" where that is not 0),
     * read through MapLayer.loadFromStream; last, a line "type floor column row" for each building
     * placed on it (see placeBuilding), with a fifth number, the link id, for a gangway (123) or
     * boarding place (137). A building line that begins with "+" is a berth (see readBerths).
     */
    public void loadText(String text) {
        String[] lines = text.trim().split("\\s*\n\\s*");
        String[] head = lines[0].split("\\s+");
        int count = Integer.parseInt(head[0]), columns = Integer.parseInt(head[1]), rows = Integer.parseInt(head[2]);
        setFloors(count, columns, rows, Integer.parseInt(head[3]));
        if (head.length >= 6) {
            origin[0] = Integer.parseInt(head[4]);
            origin[1] = Integer.parseInt(head[5]);
        }
        int line = 1;
        for (int f = 0; f < count; f++) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            for (int r = 0; r < rows; r++) {
                String[] cells = lines[line++].split("\\s+");
                for (int c = 0; c < columns; c++) {
                    if (cells[c].equals(".")) {
                        kairo.android.util.Stream.write(out, (byte) 0);
                        continue;
                    }
                    String[] parts = cells[c].split("\\+");
                    kairo.android.util.Stream.write(out, (byte) parts.length);
                    for (String part : parts) {
                        String[] tv = part.split(":");
                        kairo.android.util.Stream.write(out, Short.parseShort(tv[0]));
                        kairo.android.util.Stream.write(out, tv.length > 1 ? Byte.parseByte(tv[1]) : (byte) 0);
                    }
                }
            }
            floors[f].loadFromStream(new java.io.ByteArrayInputStream(out.toByteArray()), columns, rows);
        }
        for (; line < lines.length; line++) {
            if (lines[line].startsWith("+")) continue;
            String[] b = lines[line].split("\\s+");
            int type = Integer.parseInt(b[0]), floor = Integer.parseInt(b[1]), column = Integer.parseInt(b[2]), row = Integer.parseInt(b[3]);
            // The floor under a building stays beneath it as a layer, as when the player builds it.
            data.Building def = GameState.getInstance().buildings[type];
            for (int r = row - def.height + 1; r <= row; r++)
                for (int c = column - def.width + 1; c <= column; c++) {
                    Tile under = floors[floor].objects[r][c];
                    if (under != null && (under.hasFlag(1024) || under.category() == 1) && !under.containsType(under.typeId()))
                        under.addLayer(under.typeId(), under.variant(), 0);
                }
            Tile placed = placeBuilding(type, floor, column, row, false);
            if (b.length > 4) placed.facility.linkId = Integer.parseInt(b[4]);
        }
        readBerths(text);
    }

    /**
     * Reads the map's berths, its building lines that begin with "+": what the ship puts out when
     * it berths (voyage phase 2) and takes in when it sails (phase 5), one after another, 10
     * frames apart. The entrances are the map's entrance (147) and its gate (145), where the
     * ship's gangway berths.
     */
    public void readBerths(String text) {
        Vector v = new Vector();
        String[] lines = text.trim().split("\\s*\n\\s*");
        for (int i = 0; i < lines.length; i++) {
            if (!lines[i].startsWith("+")) continue;
            String[] b = lines[i].substring(1).split("\\s+");
            v.addElement(new int[] {v.size() * 10, Integer.parseInt(b[1]), Integer.parseInt(b[2]), Integer.parseInt(b[3]),
                    Integer.parseInt(b[0]), 0, b.length > 4 ? Integer.parseInt(b[4]) : -1, 0});
        }
        berths = new int[v.size()][];
        v.copyInto(berths);
        for (int f = 0; f < floors.length; f++)
            for (int r = 0; r < floors[f].objects.length; r++)
                for (int c = 0; c < floors[f].objects[r].length; c++) {
                    Tile t = floors[f].objects[r][c];
                    if (t != null && (t.getType() == 147 || t.getType() == 145 || t.containsType(145)))
                        entrances[t.getType() == 147 ? 0 : 1] = new int[] {f, c, r};
                }
    }

    /** The berths wait for their frames anew (see readBerths). */
    public void berth() {
        pending = new int[berths.length][];
        for (int i = 0; i < berths.length; i++) pending[i] = berths[i].clone();
    }

    /**
     * Writes the stage as a saved game holds it: the count of floors and the ground floor (bytes),
     * its origin (ints); per floor its rows and columns (shorts) and its cells
     * (MapLayer.saveToStream); then the facilities in the order of nodes (the units' links count on
     * it): their count (int), and for each its building type (short), floor, column and row of its
     * anchor (bytes), and what it has gathered in play (level, grade, link, held item, building
     * time, age, takings and ratings: ints) with its name where the player gave it one.
     */
    public void save(java.io.OutputStream out) {
        kairo.android.util.Stream.write(out, (byte) floors.length);
        kairo.android.util.Stream.write(out, (byte) groundLayer);
        kairo.android.util.Stream.write(out, origin[0]);
        kairo.android.util.Stream.write(out, origin[1]);
        for (int f = 0; f < floors.length; f++) {
            Tile[][] t = floors[f].objects;
            kairo.android.util.Stream.write(out, (short) t.length);
            kairo.android.util.Stream.write(out, (short) (t.length == 0 ? 0 : t[0].length));
            floors[f].saveToStream(out);
        }
        kairo.android.util.Stream.write(out, nodes.size());
        for (int i = 0; i < nodes.size(); i++) {
            Facility fa = (Facility) nodes.elementAt(i);
            kairo.android.util.Stream.write(out, (short) fa.building.id);
            kairo.android.util.Stream.write(out, (byte) fa.tile.floor);
            kairo.android.util.Stream.write(out, fa.tile.column);
            kairo.android.util.Stream.write(out, fa.tile.row);
            int[] state = {fa.level, fa.grade, fa.linkId, fa.heldItem, fa.buildTimer, fa.age, fa.revenue, fa.visitCount,
                    fa.total, fa.prevTotal, fa.score, fa.rating, fa.cleanliness, fa.popularity, fa.repairCount,
                    fa.maintenance, fa.favorite ? 1 : 0, fa.customName ? 1 : 0};
            for (int v : state) kairo.android.util.Stream.write(out, v);
            if (fa.customName) writeText(out, fa.name);
        }
    }

    /** Reads the stage that save wrote: its floors, then its facilities placed anew with their state. */
    public void load(java.io.InputStream in) {
        int count = kairo.android.util.Stream.readByte(in);
        setFloors(count, 0, 0, kairo.android.util.Stream.readByte(in));
        origin[0] = kairo.android.util.Stream.readInt(in);
        origin[1] = kairo.android.util.Stream.readInt(in);
        for (int f = 0; f < count; f++) {
            int rows = kairo.android.util.Stream.readShort(in), columns = kairo.android.util.Stream.readShort(in);
            floors[f].loadFromStream(in, columns, rows);
        }
        for (int i = 0, n = kairo.android.util.Stream.readInt(in); i < n; i++) {
            int type = kairo.android.util.Stream.readShort(in), floor = kairo.android.util.Stream.readByte(in);
            int column = kairo.android.util.Stream.readByte(in), row = kairo.android.util.Stream.readByte(in);
            cover(floors[floor].objects[row][column], type);
            Facility fa = (Facility) nodes.lastElement();
            int[] state = new int[18];
            for (int k = 0; k < state.length; k++) state[k] = kairo.android.util.Stream.readInt(in);
            fa.level = state[0];
            fa.grade = state[1];
            fa.linkId = state[2];
            fa.heldItem = state[3];
            fa.buildTimer = state[4];
            fa.age = state[5];
            fa.revenue = state[6];
            fa.visitCount = state[7];
            fa.total = state[8];
            fa.prevTotal = state[9];
            fa.score = state[10];
            fa.rating = state[11];
            fa.cleanliness = state[12];
            fa.popularity = state[13];
            fa.repairCount = state[14];
            fa.maintenance = state[15];
            fa.favorite = state[16] == 1;
            fa.customName = state[17] == 1;
            if (fa.customName) fa.name = readText(in);
        }
    }

    private static void writeText(java.io.OutputStream out, String text) {
        byte[] b = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        kairo.android.util.Stream.write(out, b.length);
        for (byte x : b) kairo.android.util.Stream.write(out, x);
    }

    private static String readText(java.io.InputStream in) {
        byte[] b = new byte[kairo.android.util.Stream.readInt(in)];
        for (int i = 0; i < b.length; i++) b[i] = kairo.android.util.Stream.readByte(in);
        return new String(b, java.nio.charset.StandardCharsets.UTF_8);
    }

    public static int layerHeight(int layer) {
        return layer * FLOOR_HEIGHT;
    }

    public static int floorHeight(int layer) {
        return layerHeight(layer);
    }

    /** The ground's height on the floor, which a unit's height (Unit.evaluateMove) starts from. */
    public static int baseCost(int floor) {
        return layerHeight(floor);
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

    /**
     * Floors a gangway (123 down, 137 up) climbs between the quay (the port's floor 0) and the
     * ship's ground floor; the port has a floor above its ground for each, where units walk while
     * they cross.
     */
    public int getLevelCount() {
        return GameState.getInstance().stages[0].groundLayer;
    }

    public int[] origin() {
        return origin;
    }

    /** The stage's offset in the world (origin), as the board adds it to the tiles' screen points. */
    public int[] getOffset() {
        return origin();
    }

    public int[] scrollOffset() {
        return getOffset();
    }

    public void touch(int x, int y) {
        touchX = x;
        touchY = y;
    }

    public int width() {
        return floors[0].objects[0].length;
    }

    public int height() {
        return floors[0].objects.length;
    }

    public Tile[][] getTiles(int floor) {
        return floors[floor].objects;
    }

    public Tile[][] getGrid(int floor) {
        return getTiles(floor);
    }

    /** True when (column, row) lies inside that floor's grid. */
    public boolean inBounds(int floor, int column, int row) {
        Tile[][] t = floors[floor].objects;
        return floor >= 0 && floor < floors.length && row >= 0 && row < t.length && column >= 0
                && column < t[row].length;
    }

    public boolean isInside(int floor, int column, int row) {
        return inBounds(floor, column, row);
    }

    /** {column, row} of the tile whose centre is nearest the stage pixel (x, y). */
    public int[] toCell(int x, int y) {
        float u = (x - 22) / 22.0f, v = (y - 11) / 11.0f;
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
        if (floor < 0 || floor >= floors.length || !inBounds(floor, c[0], c[1])) return null;
        return floors[floor].objects[c[1]][c[0]];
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
        Tile[][] t = floors[layer].objects;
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

    /** A facility changed: its crowding is brought up to date and the board is told (changedFacilities). */
    public void onChanged(Facility facility) {
        refresh(facility);
        if (!changedFacilities.contains(facility)) changedFacilities.addElement(facility);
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

    /** The first unit of list kind (0: the staff, whose first is the reception's), or null. */
    public Unit findUnit(int kind) {
        return units[kind].size() == 0 ? null : (Unit) units[kind].firstElement();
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
        Tile[][] t = floors[floor].objects;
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
     * Search cells of a floor from (fromX, fromY): reached cells have flag 1, the previous cell
     * (prevX, prevY; -1 at the start) and next, the step (STEPS index) taken into them (-1 at the start). The search stops once (toX, toY) is reached. When moveOff
     * is false and the start is the target, only the start is reached.
     */
    public Cell[][] findPath(int floor, int fromX, int fromY, int toX, int toY, int mode, boolean moveOff) {
        Tile[][] t = floors[floor].objects;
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
                cells[r][c].next = s;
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
     * from's floor that leads that way (116 and 117 up, 1 down on this stage; 123 and 137 when to
     * is on the other stage),
     * costed by its path distance from from (cells), side 0. Unreachable ones are left out.
     */
    public Vector findRoutes(Tile from, Tile to) {
        Vector routes = new Vector();
        PathNode[][] reach = buildPathMap(from.floor, from.column, from.row);
        for (int i = 0; i < nodes.size(); i++) {
            Facility f = (Facility) nodes.elementAt(i);
            int k = f.building.typeId;
            boolean other = to.stage != this;
            boolean up = !other && (k == 116 || k == 117) && to.floor > from.floor;
            boolean down = !other && k == 1 && to.floor < from.floor;
            if (!(up || down || other && (k == 123 || k == 137)) || f.tile.floor != from.floor || f.isDisabled()) continue;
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
        return floors.length - 1;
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
    // ---- the board's view of the stage

    public int[] offset() {
        return origin();
    }

    /** The {column, row} under the stage pixel (x, y), as toCell. */
    public int[] contains(int x, int y) {
        return toCell(x, y);
    }

    public Facility[] getFacilities(int mask) {
        return getNodes(mask);
    }

    /** The floor shown. */
    public int currentIndex() {
        return viewFloor;
    }

    /** Floors below the ground floor, which the floor numbers shown leave out. */
    public int frontOffset() {
        return getGroundLayer();
    }

    /** The first floor number shown, as a row of the floors: the ground floor. */
    public int getRowStart() {
        return getGroundLayer();
    }

    public int getRowOffset() {
        return getGroundLayer();
    }

    /** Floors the floor choice leaves out: those below the ground floor. */
    public int getHiddenRows() {
        return getGroundLayer();
    }

    public Facility[] facilitiesOf(int mask) {
        return getNodes(mask);
    }

    /** A facility's turn came round (Facility.handler): it counts as changed (see onChanged). */
    public void onTick(Facility facility) {
        onChanged(facility);
    }

    public Facility find(int typeId, int index) {
        return findFacility(typeId, index);
    }

    /** The facilities whose building is of that category. */
    public Facility[] facilitiesOfCategory(int category) {
        Vector v = new Vector();
        for (int i = 0; i < nodes.size(); i++) {
            Facility f = (Facility) nodes.elementAt(i);
            if (f.building.category == category) v.addElement(f);
        }
        return GameState.toNodeArray(v);
    }

    /** A facility's animation ended: it leaves effects and the stage draws again. */
    public void onEffectEnd(Facility facility) {
        effects.removeElement(facility);
        dirty = needsRedraw = true;
    }

    /** One frame: the facilities' crowding is brought up to date. */
    public void step() {
        for (int i = 0; i < nodes.size(); i++) refresh((Facility) nodes.elementAt(i));
    }

    /**
     * Makes cellLists when there are none yet or the floor shown (viewFloor: on the main map
     * vars.ints[37], on the second its top floor) changed.
     */
    public void prepare() {
        int shown = mode == 0 ? GameState.getInstance().vars.ints[37] : floors.length - 1;
        if (shown != viewFloor || cellLists.length == 1 && cellLists[0].length == 1 && cellLists[0][0].size() == 0) {
            viewFloor = shown;
            refresh();
        }
    }

    /**
     * Makes cellLists anew and the pixel bounds with them. A tile's picture is taken to reach
     * from its screen point 44 pixels right and 22 down, and 88 up, widened by its building's
     * footprint up and to the left. The bounds take in every floor, cellLists the floors up to
     * the one shown (viewFloor).
     */
    public void refresh() {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        Vector tiles = new Vector();
        Vector boxes = new Vector();
        for (int f = 0; floors != null && f < floors.length; f++) {
            Tile[][] t = floors[f].objects;
            for (int r = 0; r < t.length; r++)
                for (int c = 0; c < t[r].length; c++) {
                    if (t[r][c] == null) continue;
                    data.Building b = t[r][c].getBuilding();
                    int span = b == null ? 0 : b.width + b.height - 2;
                    int[] box = {t[r][c].screenX - span * 22, t[r][c].screenY - 88 - span * 11,
                            t[r][c].screenX + 44, t[r][c].screenY + 22};
                    if (f <= viewFloor) {
                        tiles.addElement(t[r][c]);
                        boxes.addElement(box);
                    }
                    minX = Math.min(minX, box[0]);
                    minY = Math.min(minY, box[1]);
                    maxX = Math.max(maxX, box[2]);
                    maxY = Math.max(maxY, box[3]);
                }
        }
        if (minX == Integer.MAX_VALUE) {
            minX = minY = 0;
            maxX = maxY = 1;
        }
        originX = minX;
        originY = minY;
        int columns = (maxX - minX) / 44 + 1, rows = (maxY - minY) / 36 + 1;
        cellLists = new Vector[rows][columns];
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < columns; c++) cellLists[r][c] = new Vector();
        for (int i = 0; i < tiles.size(); i++) {
            int[] box = (int[]) boxes.elementAt(i);
            for (int r = (box[1] - minY) / 36; r <= (box[3] - minY) / 36; r++)
                for (int c = (box[0] - minX) / 44; c <= (box[2] - minX) / 44; c++)
                    cellLists[r][c].addElement(tiles.elementAt(i));
        }
        x = left = originX + origin[0];
        y = top = originY + origin[1];
        width = maxX - minX;
        height = maxY - minY;
        dirty = false;
        needsRedraw = true;
    }

    /**
     * Sets every tile's draw depth from its position (see Tile.depthAtRow). The anchor of a
     * building of several cells, which draws all its parts (BoardPainter.drawBoard), takes the
     * depth of the footprint's back cell, so what stands on its cells is drawn over it.
     */
    public void resort() {
        for (int f = 0; floors != null && f < floors.length; f++) {
            Tile[][] t = floors[f].objects;
            for (int r = 0; r < t.length; r++)
                for (int c = 0; c < t[r].length; c++)
                    if (t[r][c] != null) {
                        data.Building b = t[r][c].getBuilding();
                        int back = t[r][c].isMultiCell() && t[r][c].root() == t[r][c] ? b.width + b.height - 2 : 0;
                        t[r][c].depth = t[r][c].depthAtRow(c + r - back);
                    }
        }
    }

    /** A floor changed: its bounds and tiles are brought up to date and the stage is drawn anew. */
    public void refreshFloor(int floor) {
        MapLayer layer = floors[floor];
        if (layer.objects.length > 0) layer.computeBounds();
        for (int r = 0; r < layer.objects.length; r++)
            for (int c = 0; c < layer.objects[r].length; c++)
                if (layer.objects[r][c] != null) layer.objects[r][c].refreshLayers();
        dirty = needsRedraw = true;
    }

    /** Every floor, then the draw lists and depths, are brought up to date. */
    public void rebuild() {
        for (int f = 0; f < floors.length; f++) refreshFloor(f);
        refresh();
        resort();
    }

    public void refreshStage() {
        rebuild();
    }

    public void relayout() {
        rebuild();
    }

    /** Drops what waits on the stage: the pending cell changes, running animations and changes. */
    public void clearAll() {
        pending = new int[0][];
        effects.removeAllElements();
        changedFacilities.removeAllElements();
        dirty = needsRedraw = true;
    }

    /** The stage is let go: its units leave the game; its facilities and draw lists are dropped. */
    public void dispose() {
        for (Object u : allUnits.toArray()) GameState.getInstance().removeUnit((Unit) u);
        for (int i = 0; i < units.length; i++) units[i].removeAllElements();
        allUnits.removeAllElements();
        for (int i = 0; i < facilities.length; i++) facilities[i].removeAllElements();
        nodes.removeAllElements();
        effects.removeAllElements();
        changedFacilities.removeAllElements();
        cellLists = new Vector[][] {{new Vector()}};
    }

    /**
     * Puts a cell of that type and variant at (column, row) of a floor (see inflateTile); a
     * building that is no floor gets its facility (see placeBuilding). Returns the tile.
     */
    public Tile placeCell(int type, int floor, int column, int row, boolean replace, int variant) {
        Tile[][] t = floors[floor].objects;
        boolean fresh = replace || t[row][column] == null;
        inflateTile(type, floor, column, row, replace, variant);
        if (fresh) cover(t[row][column], type);
        // A berth takes the link its line gives.
        for (int i = 0; i < pending.length; i++)
            if (pending[i][1] == floor && pending[i][2] == column && pending[i][3] == row && t[row][column].facility != null)
                t[row][column].facility.linkId = pending[i][6];
        if (updating) refreshFloor(floor);
        return t[row][column];
    }

    /** Takes a tile off its floor, with the facility on it; what it was placed over (its last layer) comes back. */
    public void removeCell(Tile tile) {
        if (tile.facility != null) remove(tile.facility);
        short[] under = tile.removeLastLayer();
        if (under == null) floors[tile.floor].objects[tile.row][tile.column] = null;
        else tile.setGround(under[0], under[1]);
        if (updating) refreshFloor(tile.floor);
    }

    /**
     * Builds type with its anchor (bottom-right cell) at (column, row): every cell of its
     * footprint takes it as ground (a missing cell is made), and a building that is no floor
     * (category 1) gets a facility covering them. With teardown, the facilities standing in the
     * footprint are taken down first. Returns the anchor tile.
     */
    public Tile placeBuilding(int type, int floor, int column, int row, boolean teardown) {
        data.Building b = GameState.getInstance().buildings[type];
        Tile[][] t = floors[floor].objects;
        if (teardown)
            for (int r = row - b.height + 1; r <= row; r++)
                for (int c = column - b.width + 1; c <= column; c++)
                    if (t[r][c] != null && t[r][c].facility != null) demolish(t[r][c], false);
        for (int r = row - b.height + 1; r <= row; r++)
            for (int c = column - b.width + 1; c <= column; c++) {
                if (t[r][c] == null) t[r][c] = new Tile(this, floor, c, r);
                t[r][c].setGround(type, 0);
            }
        cover(t[row][column], type);
        if (updating) refreshFloor(floor);
        return t[row][column];
    }

    /** Gives the anchor tile's building its facility over the footprint, unless it is a floor. */
    private void cover(Tile anchor, int type) {
        data.Building b = GameState.getInstance().buildings[type];
        if (b.category == 1) return;
        Tile[][] t = floors[anchor.floor].objects;
        Tile[][] footprint = new Tile[b.height][b.width];
        for (int r = 0; r < b.height; r++)
            for (int c = 0; c < b.width; c++) {
                int tr = anchor.row - b.height + 1 + r, tc = anchor.column - b.width + 1 + c;
                if (tr < 0 || tc < 0) continue;
                footprint[r][c] = t[tr][tc];
                if (footprint[r][c] == null) continue;
                footprint[r][c].originX = anchor.column;
                footprint[r][c].originY = anchor.row;
            }
        Facility f = new Facility(this);
        f.place(b, anchor, footprint);
        addFacility(f);
    }

    /**
     * Takes down the building the tile belongs to: its facility leaves the stage, and every cell
     * it covered takes its last layer back as ground (a cell without layers is removed). The last
     * argument brings the floor up to date at once (while updating).
     */
    public void demolish(Tile tile, boolean refreshNow) {
        Tile[][] cells = tile.facility == null ? new Tile[][] {{tile}} : tile.facility.footprint;
        if (tile.facility != null) remove(tile.facility);
        for (int r = 0; r < cells.length; r++)
            for (int c = 0; c < cells[r].length; c++) {
                Tile t = cells[r][c];
                if (t == null) continue;
                t.originX = t.column;
                t.originY = t.row;
                short[] under = t.removeLastLayer();
                if (under == null) floors[t.floor].objects[t.row][t.column] = null;
                else t.setGround(under[0], under[1]);
            }
        if (refreshNow && updating) refreshFloor(tile.floor);
    }

    /**
     * Takes a facility off the stage's lists and off the tiles it covered. The staff spawned for
     * it (role 1, anchored to it) retires with it; every other unit lets go of it, so that no
     * saved link points at it.
     */
    public void remove(Facility f) {
        nodes.removeElement(f);
        facilities[f.building.typeId].removeElement(f);
        effects.removeElement(f);
        changedFacilities.removeElement(f);
        Tile[][] fp = f.footprint;
        for (int r = 0; fp != null && r < fp.length; r++)
            for (int c = 0; c < fp[r].length; c++)
                if (fp[r][c] != null && fp[r][c].facility == f) fp[r][c].facility = null;
        GameState game = GameState.getInstance();
        for (int i = game.units.size() - 1; i >= 0; i--) {
            Unit u = (Unit) game.units.elementAt(i);
            if (u.role == 1 && u.anchor == f) {
                game.retire(u);
                continue;
            }
            // A unit at it or staying in it drops what it does there (resetMove): back to its
            // cabin, or on its way out when that was the cabin.
            boolean engaged = u.target == f || u.attacker == f;
            if (u.anchor == f) u.anchor = null;
            if (u.target == f) u.target = null;
            if (u.reserve == f) u.reserve = null;
            if (u.attacker == f) u.attacker = null;
            if (u.carriedItem == f) u.carriedItem = null;
            if (engaged && u.map != null) u.resetMove();
        }
    }

    /**
     * The variant a connecting type takes at (column, row) of a floor: bits 1 up, 2 right, 4 down,
     * 8 left for each neighbour whose ground or a layer is baseType or of its group; -1 when none
     * connects.
     */
    public int connectionVariant(int floor, int column, int row, int baseType) {
        int[][] around = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
        int variant = 0;
        for (int i = 0; i < around.length; i++) {
            int c = column + around[i][0], r = row + around[i][1];
            if (!inBounds(floor, c, r) || floors[floor].objects[r][c] == null) continue;
            Tile t = floors[floor].objects[r][c];
            boolean joins = sameGroup(t.getType(), baseType);
            for (int l = 0; l < t.layerCount() && !joins; l++) joins = sameGroup(t.layer(l)[0], baseType);
            if (joins) variant |= 1 << i;
        }
        return variant == 0 ? -1 : variant;
    }

    private static boolean sameGroup(int type, int baseType) {
        if (type == baseType) return true;
        data.Building[] b = GameState.getInstance().buildings;
        if (type < 0 || baseType < 0 || type >= b.length || baseType >= b.length) return false;
        return b[baseType].groupIndex != -1 && b[type].groupIndex == b[baseType].groupIndex;
    }
}
