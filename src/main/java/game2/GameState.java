package game2;

import app.game.BusRouteView;
import battle.Cell;
import battle.Facility;
import battle.PathNode;
import battle.ScoreRecord;
import battle.Stage;
import battle.Tile;
import battle.Unit;
import data.Building;
import data.Building2;
import data.Card;
import data.Character;
import data.Equipment;
import data.Item;
import data.Region;
import kairo.android.ui.Painter;
import kairo.android.util.Stream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

/**
 * The game: its tables, stages, units and saved variables, the shared helpers on grid, screen and
 * numbers, and the notices the screens pick up (messages, events, numbers, views).
 *
 * Grid and screen: a tile (column, row) has its centre at ((column - row) * 22, (column + row) * 11).
 *
 * Some fields stand under several names and hold the same object: stages and boards; save,
 * progress, settings, vars and upgrades.
 */
public class GameState {

    private static GameState instance;
    private static Random rnd = new Random();

    /** Neighbour steps {dx, dy}: right, left, down, up. */
    public static int[][] neighborOffsets = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    /** Per sprite: [1] frames per animation step, [2] body size (-1 none). */
    public static int[][] spriteInfo = new int[128][4];

    public Building[] buildings;
    public Item[] items;
    public Character[] characters;
    public Card[] cards;
    public Equipment[] equipment;
    public Building2[] investments;
    public Region[] areas;
    /** Tiers a card's progress climbs (Card.levelIds index it). */
    public Tier[] levels;
    public Object[] topics;
    /** Liking of each character kind for each building id (100 = neutral); null: all neutral. */
    public int[][] affinity;

    public Stage[] stages = new Stage[2];
    public Stage[] boards = stages;
    public Vector units = new Vector();
    public SaveData save = new SaveData();
    public SaveData progress = save, settings = save, vars = save, upgrades = save;
    public PlayLog[] playLogs = {new PlayLog()};
    public Team[] teams = {new Team(), new Team()};
    public Slot[] slots = new Slot[0];
    public Ui ui = new Ui();
    public Input input = new Input();
    public Timer timer = new Timer();
    public SpriteSheet unitSprites, effectSprites, iconSprites;
    public Painter primaryPainter, secondaryPainter;
    /** Effects to show: int[] {kind, ...}. */
    public Vector effects = new Vector();
    /** Names of saved links, indexed by the numbers the units save. */
    public Vector nameTable = new Vector();

    /** [0] the pending award, [1] the best in focusType's category, [2] the best by score. */
    public ScoreRecord[] records = {new ScoreRecord(), new ScoreRecord(), new ScoreRecord()};
    public int focusType;
    public int[] totals = new int[4], totalCaps = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
    public int[] useCounts = new int[256];
    public int[] groupCapacity = new int[32], groupUsed = new int[32];
    public int selectedGroup = -1;
    public int[] typeCount = new int[256];
    public int[][] stats = new int[8][16];
    public int damageTotal;

    public int playerOwner;
    public int phase;
    public int round;
    public boolean hard;
    public int frames;
    public int activeCharacter = -1;
    public int cameraX, cameraY;
    public boolean dirty;

    /** Notices for the screens: messages Object[] {id, text}, events done, numbers, views, scripts. */
    public Vector messages = new Vector();
    public Vector shownMessages = new Vector();
    public Vector doneEvents = new Vector();
    public Vector numbers = new Vector();
    public Vector views = new Vector();
    public Vector scripts = new Vector();
    /** Units whose state the screens must redraw: Object[] {what, unit}. */
    public Vector notices = new Vector();

    public static GameState getInstance() {
        if (instance == null) instance = new GameState();
        return instance;
    }

    // ---- numbers

    /** A uniform number in [0, n); 0 when n is not above 0. */
    public static int random(int n) {
        return n <= 0 ? 0 : rnd.nextInt(n);
    }

    /** Index drawn with the given weights. */
    public int pickIndex(int[] weights) {
        int sum = 0;
        for (int i = 0; i < weights.length; i++) sum += weights[i];
        int r = random(sum);
        for (int i = 0; i < weights.length; i++) {
            if (r < weights[i]) return i;
            r -= weights[i];
        }
        return weights.length - 1;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    public static int cap(int v, int max) {
        return min(v, max);
    }

    public static int bound(int value, int limit) {
        return min(value, limit);
    }

    public boolean isHigherPriority(int candidate, int current) {
        return candidate > current;
    }

    public boolean isHard() {
        return hard;
    }

    public int getElapsedFrames() {
        return frames;
    }

    /** Minutes since midnight, one minute a second at 60 frames a second. */
    public int getTimeOfDay() {
        return frames / 60 % 1440;
    }

    public boolean isNight() {
        int t = getTimeOfDay();
        return t < 360 || t >= 1080;
    }

    // ---- grid and screen

    public static int tileScreenX(int column, int row) {
        return (column - row) * 22;
    }

    public static int tileScreenY(int column, int row) {
        return (column + row) * 11;
    }

    public static int screenY(int column, int row) {
        return tileScreenY(column, row);
    }

    /** Rise of the ground at a point of a ramp: its screen y. */
    public static int heightAt(int x, int y) {
        return y;
    }

    public int[] tileToScreen(int column, int row) {
        return new int[] {tileScreenX(column, row), tileScreenY(column, row)};
    }

    public int[] cellToScreen(int column, int row) {
        return tileToScreen(column, row);
    }

    public int[] cellPos(int column, int row) {
        return tileToScreen(column, row);
    }

    public int[] screenPos(int column, int row) {
        return tileToScreen(column, row);
    }

    public int[] tileToPoint(int column, int row) {
        return tileToScreen(column, row);
    }

    public int[] cellOrigin(int column, int row) {
        return tileToScreen(column, row);
    }

    public int[] toWorld(int column, int row) {
        return tileToScreen(column, row);
    }

    /** {column, row} of the tile whose centre is nearest the pixel. */
    public int[] toGrid(int x, int y) {
        float u = x / 22.0f, v = y / 11.0f;
        return new int[] {Math.round((u + v) / 2), Math.round((v - u) / 2)};
    }

    /** A stage pixel on the screen, after the camera's scroll. */
    public int[] toScreen(int x, int y) {
        return new int[] {x - cameraX, y - cameraY};
    }

    public int[] project(int x, int y) {
        return toScreen(x, y);
    }

    /** Bounds {left, top, right, bottom} of a sprite's parts (rows [4] w, [5] h, [6] x, [7] y) at (x, y). */
    public int[] frameRect(int[][] sprite, float x, float y, int palette) {
        int l = Integer.MAX_VALUE, t = Integer.MAX_VALUE, r = Integer.MIN_VALUE, b = Integer.MIN_VALUE;
        for (int i = 0; i < sprite.length; i++) {
            int[] p = sprite[i];
            l = min(l, p[6]);
            t = min(t, p[7]);
            r = max(r, p[6] + p[4]);
            b = max(b, p[7] + p[5]);
        }
        if (sprite.length == 0) l = t = r = b = 0;
        return new int[] {(int) x + l, (int) y + t, (int) x + r, (int) y + b};
    }

    /**
     * The bend of a two-leg path from (x1, y1) to (x2, y2) along the grid's two axes: first along
     * the column axis (22, 11), or with flip first along the row axis (-22, 11).
     */
    public int[] cornerPoint(int x1, int y1, int x2, int y2, boolean flip) {
        float u = (x2 - x1) / 22.0f, v = (y2 - y1) / 11.0f;
        float a = (u + v) / 2, b = (v - u) / 2;
        if (flip) return new int[] {x1 - Math.round(b * 22), y1 + Math.round(b * 11)};
        return new int[] {x1 + Math.round(a * 22), y1 + Math.round(a * 11)};
    }

    public int[][] cornerPoints(int x1, int y1, int x2, int y2) {
        return new int[][] {cornerPoint(x1, y1, x2, y2, false), cornerPoint(x1, y1, x2, y2, true)};
    }

    // ---- searches

    /** The reached tile nearest (column, row) on a distance map; the nearer by path on ties. */
    public static Tile findNearestReachable(Stage stage, PathNode[][] reach, int floor, int column, int row) {
        PathNode best = null;
        int bestD = Integer.MAX_VALUE;
        for (int r = 0; r < reach.length; r++) {
            for (int c = 0; c < reach[r].length; c++) {
                PathNode n = reach[r][c];
                if (n.gCost == Integer.MAX_VALUE) continue;
                int d = (c - column) * (c - column) + (r - row) * (r - row);
                if (d < bestD || d == bestD && n.gCost < best.gCost) {
                    best = n;
                    bestD = d;
                }
            }
        }
        return best == null ? null : stage.layers[floor].objects[best.row][best.column];
    }

    public static Tile nearestTile(Stage stage, PathNode[][] reach, int floor, int column, int row) {
        return findNearestReachable(stage, reach, floor, column, row);
    }

    public static Tile nearestCell(Stage stage, PathNode[][] reach, int floor, int column, int row) {
        return findNearestReachable(stage, reach, floor, column, row);
    }

    /** The node of (column, row) on a distance map when it was reached, else null. */
    public PathNode findPathNode(Stage stage, PathNode[][] reach, int floor, int column, int row, int mode) {
        if (row < 0 || row >= reach.length || column < 0 || column >= reach[row].length) return null;
        PathNode n = reach[row][column];
        return n.gCost == Integer.MAX_VALUE ? null : n;
    }

    public PathNode findPath(Stage stage, PathNode[][] reach, int floor, int column, int row, int mode) {
        return findPathNode(stage, reach, floor, column, row, mode);
    }

    public PathNode pathCellAt(Stage stage, PathNode[][] reach, int floor, int column, int row, int mode) {
        return findPathNode(stage, reach, floor, column, row, mode);
    }

    /** The reached tile of a findPath search nearest (x, y), or null. */
    public static Tile findNearestTile(Stage stage, Cell[][] cells, int floor, int x, int y) {
        Cell best = null;
        int bestD = Integer.MAX_VALUE;
        for (int r = 0; r < cells.length; r++) {
            for (int c = 0; c < cells[r].length; c++) {
                if ((cells[r][c].flags & 1) == 0) continue;
                int d = (c - x) * (c - x) + (r - y) * (r - y);
                if (d < bestD) {
                    best = cells[r][c];
                    bestD = d;
                }
            }
        }
        return best == null ? null : stage.layers[floor].objects[best.y][best.x];
    }

    /** The cell of (x, y) when the search reached it, else a reached neighbour of it, else null. */
    public Cell findReachableCell(Stage stage, Cell[][] cells, int floor, int x, int y, int mode) {
        if (y >= 0 && y < cells.length && x >= 0 && x < cells[y].length && (cells[y][x].flags & 1) != 0) return cells[y][x];
        for (int i = 0; i < neighborOffsets.length; i++) {
            int c = x + neighborOffsets[i][0], r = y + neighborOffsets[i][1];
            if (r >= 0 && r < cells.length && c >= 0 && c < cells[r].length && (cells[r][c].flags & 1) != 0) return cells[r][c];
        }
        return null;
    }

    public Cell findStep(Stage stage, Cell[][] cells, int floor, int x, int y, int mode) {
        return findReachableCell(stage, cells, floor, x, y, mode);
    }

    /** How many units of units[kind] stand on (column, row) of that floor. */
    public int getCrowding(Stage stage, int floor, int column, int row, int kind) {
        int n = 0;
        Vector v = stage.units[kind];
        for (int i = 0; i < v.size(); i++) {
            Unit u = (Unit) v.elementAt(i);
            int[] c = stage.toCell((int) u.posX, (int) u.posY);
            if (u.facing == floor && c[0] == column && c[1] == row) n++;
        }
        return n;
    }

    public int occupancy(Stage stage, int floor, int column, int row, int kind) {
        return getCrowding(stage, floor, column, row, kind);
    }

    public int routeCost(Stage stage, int floor, int column, int row, int kind) {
        return getCrowding(stage, floor, column, row, kind);
    }

    public int getObstacle(Stage stage, int floor, int column, int row, int kind) {
        return getCrowding(stage, floor, column, row, kind);
    }

    /** Id of a unit of units[mode2] on (column, row) of that floor, or -1. */
    public int occupantAt(Stage stage, int floor, int column, int row, int mode2) {
        Vector v = stage.units[mode2];
        for (int i = 0; i < v.size(); i++) {
            Unit u = (Unit) v.elementAt(i);
            int[] c = stage.toCell((int) u.posX, (int) u.posY);
            if (u.facing == floor && c[0] == column && c[1] == row) return u.baseId;
        }
        return -1;
    }

    /** How much a unit wants to stand on a tile: less the more units crowd it. */
    public static int scoreTile(Stage stage, int floor, int x, int y, int mode, Unit unit) {
        return -10 * getInstance().getCrowding(stage, floor, x, y, unit.mode2);
    }

    // ---- facilities and units

    /** The unit using the facility in that slot, or null. */
    public static Unit findUnitAt(Facility facility, int slot) {
        for (int i = 0; i < facility.occupants.size(); i++) {
            Unit u = (Unit) facility.occupants.elementAt(i);
            if (u.slot == slot) return u;
        }
        return null;
    }

    public static Unit findPartner(Facility facility, int slot) {
        return findUnitAt(facility, slot);
    }

    public static Unit findUnit(Stage stage, int id) {
        return stage.findUnit(id);
    }

    /** The last place taken in the line at a facility's spot (the highest agility), or -1. */
    public static int countAtSpot(Facility facility, int cellId, Unit self) {
        int last = -1;
        Vector v = facility.stage.units[1];
        for (int i = 0; i < v.size(); i++) {
            Unit u = (Unit) v.elementAt(i);
            if (u != self && u.target == facility && u.cellId == cellId) last = max(last, u.agility);
        }
        return last;
    }

    /** Screen point of a place in the line at a facility's spot: half a cell back per place. */
    public int[] spotPosition(Facility facility, int cellId, int place, Unit unit) {
        int[] p = tileToScreen(facility.tile.column, facility.tile.row);
        int[] spot = facility.building.spots[cellId];
        return new int[] {p[0] + spot[2] - 11 * place, p[1] + spot[3] + 6 * place};
    }

    private static final int[][] DIRECTIONS = {{22, 11}, {-22, 11}, {-22, -11}, {22, -11}};

    /** {x, y, facing} of a place in the line before a tile, the line leaving by direction. */
    public int[] waitingSpot(Stage stage, int floor, int column, int row, int direction, int place, Unit unit) {
        int[] p = tileToScreen(column, row);
        int[] d = DIRECTIONS[direction & 3];
        return new int[] {p[0] + d[0] * (place + 1) / 2, p[1] + d[1] * (place + 1) / 2, (direction + 2) & 3};
    }

    /** Index of the facility group of that building type, or -1. */
    public int findSlot(int typeId) {
        for (int i = 0; i < slots.length; i++)
            if (slots[i].typeId == typeId) return i;
        return -1;
    }

    public int groupOf(int typeId) {
        return buildings[typeId].groupIndex;
    }

    /** Makes a unit of that type on the stage and adds it to the lists. */
    public Unit spawnUnit(Stage stage, int mode2, int typeIndex) {
        Unit u = new Unit(stage, mode2, typeIndex);
        units.addElement(u);
        stage.allUnits.addElement(u);
        stage.units[mode2].addElement(u);
        return u;
    }

    public static Facility[] toNodeArray(Vector v) {
        Facility[] a = new Facility[v.size()];
        v.copyInto(a);
        return a;
    }

    public static Facility[] toArray(Vector v) {
        return toNodeArray(v);
    }

    public void spawnEffect(Facility target, Unit source, int kind, Object data, int value) {
        effects.addElement(new int[] {kind, source.baseId, target.ownerId, value});
    }

    // ---- events, messages and notices

    public boolean hasEvent(int id) {
        return doneEvents.contains(Integer.valueOf(id));
    }

    public boolean isEventDone(int id) {
        return hasEvent(id);
    }

    /** Marks the event done and shows it; args are tab-separated. */
    public void triggerEvent(int id, String args, Object extra) {
        if (!hasEvent(id)) doneEvents.addElement(Integer.valueOf(id));
        showMessage(id, args, extra);
    }

    /** As triggerEvent, with a number as the argument. */
    public void startEvent(int id, int value, Object extra) {
        triggerEvent(id, String.valueOf(value), extra);
    }

    public void showEvent(int id, boolean once, String args, Object extra, int value) {
        triggerEvent(id, args, extra);
    }

    public void showMessage(int id, String args, Object extra) {
        messages.addElement(new Object[] {Integer.valueOf(id), args});
        if (!isMessageShown(id)) shownMessages.addElement(Integer.valueOf(id));
    }

    public void showDialog(int id, String args, Object extra) {
        showMessage(id, args, extra);
    }

    public boolean isMessageShown(int id) {
        return shownMessages.contains(Integer.valueOf(id));
    }

    public static void post(BusRouteView view) {
        getInstance().views.addElement(view);
    }

    public void runScript(int[] script, boolean wait, Object a, Object b) {
        scripts.addElement(script);
    }

    /** A number shown over a tile: {floor, column, row, x, y, value}. */
    public void showNumber(Object scene, int floor, int column, int row, int x, int y, int value) {
        numbers.addElement(new int[] {floor, column, row, x, y, value});
    }

    public void addStat(int category, int kind, int amount) {
        stats[category][kind] += amount;
    }

    public void recordDamage(int amount) {
        damageTotal += amount;
    }

    public void beginRound(int count) {
        round++;
        save.counters[62] = count;
    }

    public void refresh() {
        dirty = true;
    }

    private void notice(String what, Unit unit) {
        notices.addElement(new Object[] {what, unit});
    }

    public void refreshUnit(Unit unit) {
        notice("refresh", unit);
    }

    public void onGaugeChanged(Unit unit) {
        notice("gauge", unit);
    }

    public void onLevelUp(Unit unit) {
        notice("level", unit);
    }

    public void onGaugeFilled(Unit unit) {
        notice("filled", unit);
    }

    public void announceGaugeFilled(Unit unit) {
        notice("announce", unit);
    }

    // ---- saving

    /** Reads a Vector of int[] as written by writeVector. */
    public static Vector readVector(InputStream in) {
        int n = Stream.readInt(in);
        Vector v = new Vector();
        for (int i = 0; i < n; i++) {
            int[] a = new int[Stream.readInt(in)];
            for (int k = 0; k < a.length; k++) a[k] = Stream.readInt(in);
            v.addElement(a);
        }
        return v;
    }

    /** Writes a Vector of int[]: the count, then each array's length and values. */
    public static void writeVector(OutputStream out, Vector v) {
        Stream.write(out, v.size());
        for (int i = 0; i < v.size(); i++) {
            int[] a = (int[]) v.elementAt(i);
            Stream.write(out, a.length);
            for (int k = 0; k < a.length; k++) Stream.write(out, a[k]);
        }
    }

    /** True where the local save (record 0 of store 0) holds a saved game. */
    public boolean hasSave() {
        byte[] b = kairo.android.io.Resources.load(0, 0);
        return b != null && b.length > 0 && b[0] != 0;
    }

    /** Starts a fresh save in memory (every name of the saved variables stands for it). */
    public void createNew() {
        save = new SaveData();
        saveData = save;
        progress = save;
        settings = save;
        vars = save;
        upgrades = save;
    }

    /** Keeps the saved variables in record 0 of store 0: a mark 1, then each array with its length. */
    public void save() {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        try {
            out.writeByte(1);
            for (String[] a : new String[][] {save.names, save.texts}) {
                out.writeInt(a.length);
                for (String t : a) out.writeUTF(t == null ? "" : t);
            }
            for (int[] a : new int[][] {save.values, save.counters, save.levels}) {
                out.writeInt(a.length);
                for (int v : a) out.writeInt(v);
            }
            out.writeInt(save.longs.length);
            for (long v : save.longs) out.writeLong(v);
            out.writeInt(save.blobs.length);
            for (byte[] b : save.blobs) {
                out.writeInt(b.length);
                out.write(b);
            }
            out.flush();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        kairo.android.io.Resources.open(0).setRecord(0, bytes.toByteArray());
    }

    // ---- the boot screen's tables and painters

    /** Levels a screen runs between (BasePanel.setLevels); BootForm takes entry 0. */
    public static int[] levelIds = new int[1];
    /** The scene the boot screen changes to: the board (BoardPainter stands under scene 2). */
    public int startScene = 2;
    /** The saved variables under the boot screen's name (the same object as save). */
    public SaveData saveData = save;

    public Painter mainPainter, titlePainter, cityPainter, busPainter, routePainter, stopPainter,
            vehiclePainter, panelPainter, vehiclePainter2, extraPainter, iconPainter, cursorPainter;
    /** Per route painter frame, the vertical offset of its base entry. */
    public int[] routeOffsets;
    /** True where the extra painter is not loaded. */
    public static boolean noVehicles;
    /** Painter data by group and index ([1][4] the cursor parts); null where none is loaded. */
    public static byte[][][] spriteData = new byte[2][5][];
    /** Cursor parts hidden and shown at boot. */
    public static int[] hiddenIds = new int[0], shownIds = new int[0];

    public String[] manualLines;
    public static String[] talkTexts;
    public int[] newsIds;
    public String[] newsTitles, newsBodies;
    public data.Affinity[] events, eventsFiltered;
    public String[] eventMessages;
    public String[] charaDefs;
    /** Index of the player's character (the one with flag 256). */
    public static int playerIndex;
    /** Buildings the player may build, and for each building its place in that list (-1 none). */
    public int[] buildableIds, buildableIndex;
    public Card[] countries;
    public data.ExcursionEvent[] excursions;
    public data.Category[] categories;
    public data.AffinityGroup[] affinities;
    public data.Perk[] perks;
    public data.Ranking[] rankings;
    /** Per country, when the player was last there (milliseconds). */
    public long[] lastVisits;

    private static String lastError;

    /** A table as loaded from its file (kind names the table); it needs no further resolving here. */
    public static Object[] resolveAll(Object[] table, int kind) {
        return table;
    }

    /** The Integers of v as ints. */
    public static int[] toIntArray(Vector v) {
        int[] a = new int[v.size()];
        for (int i = 0; i < a.length; i++) a[i] = ((Integer) v.elementAt(i)).intValue();
        return a;
    }

    /** Asks the game's server for a record; there is no server here, so it fails and says why. */
    public byte[] fetch(String user, String key) throws java.io.IOException {
        lastError = "no server to ask for " + user + "/" + key;
        throw new java.io.IOException(lastError);
    }

    /** What the last fetch failed on. */
    public static String lastError() {
        return lastError;
    }

    // ---- effects drawn over a scene (app.widget.Effect)

    public Camera camera = new Camera();
    /** The marker drawn over a building (empty until loaded). */
    public Painter marker = new Painter();

    /** Sprite sprite in palette palette of the unit's painter, placed from (x, y). */
    public void drawUnit(kairo.android.ui.Canvas canvas, int x, int y, int sprite, int palette, Unit unit) {
        Painter p = unit.getSprite();
        if (p != null) p.draw(canvas, x, y, sprite, palette);
    }

    /** The building's sprite (its id in the main painter) placed from (x, y); flip and lit are not drawn here. */
    public void drawBuilding(kairo.android.ui.Canvas canvas, Building building, int x, int y, boolean flip, boolean lit) {
        if (mainPainter != null) mainPainter.draw(canvas, x, y, building.id, 0);
    }

    // ---- the board's clock, money, events, messages and signals

    /** Messages waiting to be shown, and those put off until the queue is empty: Object[] {.., slot, text}. */
    public Vector messageQueue = new Vector(), deferredMessages = new Vector();

    /** Seconds into the day: vars.ints[3] (with [0] the year, [1] the month, [2] the week). */
    public int getTime() {
        return vars.ints[3];
    }

    public int getClockSeconds() {
        return getTime();
    }

    /** The time of day as timeIndex gives it for the current week and seconds. */
    public int currentTime() {
        return timeIndex(vars.ints[2], vars.ints[3]);
    }

    /** Time of day in seconds (29400 is 8:10); the week does not move it. */
    public static int timeIndex(int week, int seconds) {
        return seconds;
    }

    /** Daytime is 6:00 to 18:00, as isNight has it. */
    public boolean isDay() {
        int t = getTime();
        return t >= 21600 && t < 64800;
    }

    /** Season 0 to 3 of a month 0 to 11, three months each. */
    public static int seasonOf(int month) {
        return month / 3;
    }

    /** Takes money (vars.longs[0]). */
    public void spend(long amount) {
        vars.longs[0] -= amount;
    }

    public void payUpkeep(int amount) {
        spend(amount);
    }

    public boolean isDone(int id) {
        return isEventDone(id);
    }

    public boolean isFlagged(int id) {
        return isEventDone(id);
    }

    public boolean isEventStarted(int id) {
        return isEventDone(id);
    }

    public void raise(int id, String args, Object extra) {
        triggerEvent(id, args, extra);
    }

    public void notifyEvent(int id, String args, Object extra) {
        triggerEvent(id, args, extra);
    }

    public void startEvent(int id, boolean once, String args, Object extra, int value) {
        showEvent(id, once, args, extra, value);
    }

    public void startEvent(int id, Object args, Object extra) {
        triggerEvent(id, args == null ? null : args.toString(), extra);
    }

    public void showMessage(int slot, String text) {
        showMessage(slot, text, null);
    }

    /** A message in slot shown in the panel for duration frames: Object[] {slot, text, panel, duration}. */
    public void showMessage(int slot, String text, int panel, int line, int duration, int flags) {
        messages.addElement(new Object[] {Integer.valueOf(slot), text, Integer.valueOf(panel), Integer.valueOf(duration)});
    }

    public void showTimedMessage(int slot, String text, int panel, int line, int duration, int flags) {
        showMessage(slot, text, panel, line, duration, flags);
    }

    /** Drops the messages shown in the panel. */
    public void closePanel(int panel) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            Object[] m = (Object[]) messages.elementAt(i);
            if (m.length > 2 && ((Integer) m[2]).intValue() == panel) messages.removeElementAt(i);
        }
    }

    public void resetTimer(int panel) {
        closePanel(panel);
    }

    /** True once for each UI event of the kind posted (app.game.Display.postEvent), which it takes. */
    public boolean isTriggered(int kind) {
        return app.game.Display.take(kind) != null;
    }

    public boolean checkSignal(int kind) {
        return isTriggered(kind);
    }
}
