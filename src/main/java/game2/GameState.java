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
import data.Investment;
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
 * numbers, and the notices the screens pick up (messages, events, numbers).
 *
 * Grid and screen: a tile (column, row) has the top-left of its 44 x 22 box at ((column - row) * 22,
 * (column + row) * 11) and its centre at +22, +11.
 *
 * Some fields stand under several names and hold the same object: stages and boards; save,
 * progress, settings, vars and upgrades.
 */
public class GameState {

    private static GameState instance;
    private static Random rnd = new Random();

    /** Neighbour steps {dx, dy}: right, left, down, up. */
    public static int[][] neighborOffsets = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    /**
     * Per sprite: [1] ticks per animation frame, [2] the sprite its facings start at (-1: its own),
     * [3] its shadow width. Each sprite steps a frame a tick and has its own facings.
     */
    public static int[][] spriteInfo = new int[128][];

    static {
        for (int i = 0; i < spriteInfo.length; i++) spriteInfo[i] = new int[] {0, 1, -1, 0};
    }

    public Building[] buildings;
    public Item[] items;
    public Character[] characters;
    public Card[] cards;
    public Equipment[] equipment;
    public Investment[] investments;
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
    /** The actor, effect and icon sheets under the units' names (linkSheets makes them). */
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
    /** Counts by period ([0] this month, [1] this year), category and kind. */
    public int[][][] stats = new int[2][8][16];
    public int damageTotal;

    public int playerOwner;
    public int round;
    public boolean hard;
    public int activeCharacter = -1;
    public int cameraX, cameraY;
    public boolean dirty;

    /** Notices for the screens: messages Object[] {id, text}, events done, numbers, scripts. */
    public Vector messages = new Vector();
    public Vector shownMessages = new Vector();
    public Vector doneEvents = new Vector();
    public Vector numbers = new Vector();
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

    public int getTimeOfDay() {
        return getTime();
    }

    /** Before 6:00 or from 18:00. */
    public boolean isNight() {
        int t = getTimeOfDay();
        return t < 6 * 3600 || t >= 18 * 3600;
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

    /** The centre of a cell, the point a unit stands on there (the box's top-left + 22, + 11). */
    public int[] tileToScreen(int column, int row) {
        return new int[] {tileScreenX(column, row) + 22, tileScreenY(column, row) + 11};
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
        float u = (x - 22) / 22.0f, v = (y - 11) / 11.0f;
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
        return best == null ? null : stage.floors[floor].objects[best.row][best.column];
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
        return best == null ? null : stage.floors[floor].objects[best.y][best.x];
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

    /** Id of a unit of units[mode2] holding a place (a slot) at (column, row) of that floor, or -1. */
    public int occupantAt(Stage stage, int floor, int column, int row, int mode2) {
        Vector v = stage.units[mode2];
        for (int i = 0; i < v.size(); i++) {
            Unit u = (Unit) v.elementAt(i);
            if (u.facing == floor && u.slot != -1 && u.tileX == column && u.tileY2 == row) return u.baseId;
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

    /** The unit of the stage with that id, or null. */
    public static Unit findUnit(Stage stage, int id) {
        for (int i = 0; i < stage.allUnits.size(); i++)
            if (((Unit) stage.allUnits.elementAt(i)).baseId == id) return (Unit) stage.allUnits.elementAt(i);
        return null;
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

    /** Shows the view over the screens (app.game.Config.showView). */
    public static void post(BusRouteView view) {
        app.game.Config.getInstance().showView(view);
    }

    public void runScript(int[] script, boolean wait, Object a, Object b) {
        scripts.addElement(script);
    }

    /** A number shown over a tile: {floor, column, row, x, y, value, frames shown}. */
    public void showNumber(Object scene, int floor, int column, int row, int x, int y, int value) {
        numbers.addElement(new int[] {floor, column, row, x, y, value, 0});
    }

    /** Adds to this month's and this year's count. */
    public void addStat(int category, int kind, int amount) {
        stats[0][category][kind] += amount;
        stats[1][category][kind] += amount;
    }

    /** A guest spent amount (Unit.attackTarget, e.g. for the room it stays in): it goes into the money (vars.longs[0]). */
    public void recordDamage(int amount) {
        damageTotal += amount;
        vars.longs[0] += amount;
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

    /**
     * True where the local save (record 0 of store 0) holds a saved game, which is then loaded: the
     * saved variables from record 0 (see save); the stages and units saved with them are read when
     * the board is made (prepareBoard), so those in memory are dropped.
     */
    public boolean hasSave() {
        byte[] b = kairo.android.io.Resources.load(0, 0);
        if (b == null || b.length == 0 || b[0] == 0) return false;
        createNew();
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(b));
        try {
            in.readByte();
            for (String[] a : new String[][] {save.names, save.texts}) {
                for (int i = 0, n = in.readInt(); i < n; i++) {
                    String t = in.readBoolean() ? in.readUTF() : null;
                    if (i < a.length) a[i] = t;
                }
            }
            for (int[] a : new int[][] {save.values, save.counters, save.levels}) {
                for (int i = 0, n = in.readInt(); i < n; i++) {
                    int v = in.readInt();
                    if (i < a.length) a[i] = v;
                }
            }
            for (int i = 0, n = in.readInt(); i < n; i++) {
                long v = in.readLong();
                if (i < save.longs.length) save.longs[i] = v;
            }
            for (int i = 0, n = in.readInt(); i < n; i++) {
                byte[] blob = new byte[in.readInt()];
                in.readFully(blob);
                if (i < save.blobs.length) save.blobs[i] = blob;
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /** Starts a fresh save in memory (every name of the saved variables stands for it). */
    public void createNew() {
        save = new SaveData();
        // No own-stop event waits at the start (vars.ints[55], -1 none).
        save.ints[55] = -1;
        saveData = save;
        progress = save;
        settings = save;
        vars = save;
        upgrades = save;
        status = save;
        state = save;
        config = save;
        unlocks = save;
        textTable = save;
        // The board of the game before is let go: prepareBoard makes it anew (or reads it from the
        // save), and the perks and last visits are read anew from the save's blobs.
        stages[0] = stages[1] = null;
        units.removeAllElements();
        nameTable.removeAllElements();
        doneEvents.removeAllElements();
        perks = null;
        lastVisits = null;
    }

    /**
     * Keeps the saved variables in record 0 of store 0: a mark 1, then each array with its length
     * (a text as a flag, false for none, and the text), the perks and last visits first put in their
     * blobs ([1] a count byte, then a level byte and an on flag per perk; [6] a long per country).
     * While the board is made, its stages go to records 1 and 2 and the units to record 3 (see
     * saveBoard).
     */
    public void save() {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        try {
            if (perks != null) {
                java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
                b.write(perks.length);
                for (data.Perk p : perks) {
                    b.write(p.level);
                    b.write(p.enabled ? 1 : 0);
                }
                save.blobs[1] = b.toByteArray();
            }
            if (lastVisits != null) {
                java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
                java.io.DataOutputStream d = new java.io.DataOutputStream(b);
                for (long t : lastVisits) d.writeLong(t);
                save.blobs[6] = b.toByteArray();
            }
            out.writeByte(1);
            for (String[] a : new String[][] {save.names, save.texts}) {
                out.writeInt(a.length);
                for (String t : a) {
                    out.writeBoolean(t != null);
                    if (t != null) out.writeUTF(t);
                }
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
        if (stages[0] != null) saveBoard();
    }

    /**
     * Keeps the board in store 0: stage i in record 1 + i (a mark 1, then Stage.save; a mark 0
     * where there is no such stage), and the units in record 3: a mark 1, the names their labels
     * use (nameTable: a count, then each name), the count of units, then each unit (Unit.save).
     */
    public void saveBoard() {
        kairo.android.io.Resources res = kairo.android.io.Resources.open(0);
        try {
            for (int i = 0; i < 2; i++) {
                java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
                b.write(stages[i] == null ? 0 : 1);
                if (stages[i] != null) stages[i].save(b);
                res.setRecord(1 + i, b.toByteArray());
            }
            java.io.ByteArrayOutputStream list = new java.io.ByteArrayOutputStream();
            for (int i = 0; i < units.size(); i++) ((Unit) units.elementAt(i)).save(list);
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(b);
            out.writeByte(1);
            out.writeInt(nameTable.size());
            for (int i = 0; i < nameTable.size(); i++) out.writeUTF((String) nameTable.elementAt(i));
            out.writeInt(units.size());
            list.writeTo(out);
            res.setRecord(3, b.toByteArray());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the board that save kept (see saveBoard): the stages, then the units, whose links
     * are then turned back into units and facilities (Unit.resolveLinks) and which join their
     * stages' lists. False where no board is saved.
     */
    public boolean loadBoard() {
        kairo.android.io.Resources res = kairo.android.io.Resources.open(0);
        byte[] first = res.getRecord(1);
        if (first == null || first.length == 0 || first[0] == 0) return false;
        for (int i = 0; i < 2; i++) {
            java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(res.getRecord(1 + i));
            stages[i] = null;
            if (in.read() != 1) continue;
            stages[i] = new Stage(i);
            stages[i].id = stages[i].index = i;
            stages[i].load(in);
            stages[i].readBerths(mapText(i));
            readyStage(i);
        }
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(res.getRecord(3)));
        try {
            units.removeAllElements();
            nameTable.removeAllElements();
            if (in.readByte() != 1) return true;
            for (int i = 0, n = in.readInt(); i < n; i++) nameTable.addElement(in.readUTF());
            for (int i = 0, n = in.readInt(); i < n; i++) {
                Unit u = new Unit(null);
                u.load(in);
                units.addElement(u);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.elementAt(i);
            u.resolveLinks();
            u.map.allUnits.addElement(u);
            u.map.units[u.mode2].addElement(u);
        }
        return true;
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

    /** A table as loaded into its field (kind names the table); the board's names are pointed at the tables. */
    public static Object[] resolveAll(Object[] table, int kind) {
        getInstance().linkTables();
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

    /** The building's sprite (as drawLayer: its sheet by spriteId) placed from (x, y); flip and lit are not drawn here. */
    public void drawBuilding(kairo.android.ui.Canvas canvas, Building building, int x, int y, boolean flip, boolean lit) {
        drawBuilding(canvas, building, x, y, flip, 0, lit);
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

    /** Frames a notice stays on the board. */
    public static final int NOTICE_FRAMES = 60;

    /**
     * A notice: it waits in messageQueue as {slot, text, frames left} and the board shows the first
     * one for NOTICE_FRAMES frames, then the next (drawOverlay, closeNotice).
     */
    public void showMessage(int slot, String text) {
        messageQueue.addElement(new Object[] {Integer.valueOf(slot), text, Integer.valueOf(NOTICE_FRAMES)});
    }

    /** The notice shown leaves the queue. */
    public void closeNotice() {
        if (messageQueue.size() > 0) messageQueue.removeElementAt(0);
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

    /**
     * True once for each UI event of the kind posted, which it takes: a guide button's signal or a
     * screen's event (app.game.BasePanel.postEvent), or a touch's report (Display.postEvent) in the
     * frame it was made.
     */
    public boolean isTriggered(int kind) {
        return app.game.Display.take(kind) != null;
    }

    public boolean checkSignal(int kind) {
        return isTriggered(kind);
    }

    // ---- the board's tables, buffers and state

    /** Per sprite the ticks per animation frame ([1]), under the board's name: the same table as spriteInfo. */
    public static int[][] animTable = spriteInfo;
    /** The colour that marks the chosen floor's button. */
    public static int highlightColor = kairo.android.ui.Canvas.rgb(255, 205, 79);
    /** Index before the generated ("gaiden") character: characters[slot + 1]; the player's character. */
    public static int slot;
    /** Year-one unlocks in order, rows {unlock id, building index}; none until a table sets them. */
    public static int[][] UNLOCKS = new int[0][];

    /** The tables under the board's names: the same arrays as buildings, characters, countries, investments. */
    public Building[] buildingTypes;
    public Character[] kinds;
    public Card[] ports;
    public Investment[] rooms, visitors;
    /** The stages under the board's names: the same array as stages. */
    public Stage[] layers = stages, maps = stages;
    /** The saved variables under the board's names (the same object as save). */
    public SaveData status = save, state = save, config = save, unlocks = save;
    /** All units that move each tick: the same list as units. */
    public Vector liveUnits = units;
    /** Messages and events waiting: the same list as messageQueue. */
    public Vector queue = messageQueue;
    /** Guests due at the port: int[] {character index, guest type, frames left}. */
    public Vector arrivals = new Vector();
    /** Story events waiting for their hour and delay (world.ScheduledEvent). */
    public Vector scheduledEvents = new Vector();
    /** Commands the board runs next: int[] {type, ...}, with the delay and data given to pushEvent. */
    public Vector pendingEvents = new Vector();
    /** Sound effects asked for, by id, for the player to take. */
    public Vector sounds = new Vector();
    /** Ledger lines: int[] {book, entry, amount, year, month}. */
    public Vector ledger = new Vector();
    /** Goals of the play: each fires its event once its signal is posted. */
    public Goal[] goals = new Goal[0];
    public Tickers tickers = new Tickers();
    public Village village = new Village();
    /** The device screen, under two names. */
    public Screen screen = new Screen(), display = screen;
    /** Building names by Building.kind. */
    public String[] buildingNames = new String[256];
    /** Per building type: built stock the player may still place. */
    public int[] stock = new int[256];
    /** Per building type: shown highlighted. */
    public TypeFlag[] typeFlags = new TypeFlag[256];
    /** Demand for rooms per floor, and the floor it is read for. */
    public int[] floorDemand = new int[32];
    public int currentFloor;
    /** The stage chosen for the voyage's excursions (3: the island one). */
    public int selectedStage;
    /** The stops of the player's own line (card indices, -1 empty). */
    public int[] route = {-1, -1, -1, -1};
    /** The voyage: the cards (ports) in the order the ship calls at them (every card in table order until set). */
    public int[] playerIds = new int[0];
    /** The touch pick of this frame: screen point, list index and object (cleared each frame). */
    public int pickX = -1, pickY = -1, pickIndex = -1;
    public Object pickObject;
    /** A job run when the board comes up (then dropped). */
    public Runnable pendingTask;
    /** Background patterns, by cell. */
    public kairo.android.ui.Frame[] frames = new kairo.android.ui.Frame[0];
    /** Buffers of the board: the scroll buffer pair, the header image, the lighting masks and layers. */
    public kairo.android.ui.Frame backBuffer, frameBuffer, backFrame, headerImage, maskImage, glowImage;
    public kairo.android.ui.Canvas backCanvas, frameCanvas, maskCanvas, glowCanvas, overlayLayer;
    public kairo.android.ui.Frame[] layerImages;
    public kairo.android.ui.Canvas[] layerCanvases;
    /** Colours of the two actors of the floor map. */
    public int[] actorColors = {0, 1, 2};
    /** The painters of the units (4 characters and effects, 5 info) and of buildings by level. */
    public Painter charPainter, unitPainter, infoPainter, lowPainter, highPainter;

    {
        for (int i = 0; i < typeFlags.length; i++) typeFlags[i] = new TypeFlag();
    }

    /** Points the board's names at the loaded tables. */
    public void linkTables() {
        buildingTypes = buildings;
        kinds = characters;
        cards = countries;
        ports = countries;
        rooms = investments;
        visitors = investments;
        layers = stages;
        maps = stages;
        slot = playerIndex;
        painter = panelPainter;
        tiers = levels;
        if (playerIds.length == 0 && countries != null) {
            playerIds = new int[countries.length];
            for (int i = 0; i < playerIds.length; i++) playerIds[i] = i;
        }
    }

    public static int atLeast(int v, int min) {
        return max(v, min);
    }

    public static int atMost(int v, int max) {
        return min(v, max);
    }

    public static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    public static float clampMax(float v, int max) {
        return v > max ? max : v;
    }

    public static int toInt(float v) {
        return (int) v;
    }

    /**
     * A zoom in percent kept between limit (the display's least zoom, BoardPainter.getFrameInterval)
     * and base, the most the pinch gives.
     */
    public static int fitScale(int scale, int limit, int base) {
        return clamp(scale, limit, base);
    }

    /** A width of at least min. */
    public static int fitWidth(int width, int min) {
        return max(width, min);
    }

    /** A wave of that amplitude over t degrees. */
    public static int oscillate(int t, int amplitude) {
        return (int) Math.round(Math.sin(Math.toRadians(t)) * amplitude);
    }

    /** The isometric x of (column, row) with half a tile halfWidth wide (the floor map). */
    public static int miniMapX(int column, int row, int halfWidth) {
        return (column - row) * halfWidth;
    }

    public static int miniMapY(int column, int row, int halfHeight) {
        return (column + row) * halfHeight;
    }

    /** Part of the day, 6 hours each: 0 night, 1 morning, 2 afternoon, 3 evening. */
    public static int periodOf(int time) {
        return time / 21600;
    }

    /** The weekday code of a month (3: crowd day). */
    public static int weekdayOf(int month) {
        return month % 4;
    }

    /** The Integers of v as ints. */
    public static int[] indicesOf(Vector v) {
        return toIntArray(v);
    }

    /** Index of value in a, or -1. */
    public static int indexOf(int[] a, int value) {
        for (int i = 0; i < a.length; i++)
            if (a[i] == value) return i;
        return -1;
    }

    /** The i-th unit working in a facility, or null. */
    public static Unit getUnit(Facility facility, int i) {
        return i < facility.occupants.size() ? (Unit) facility.occupants.elementAt(i) : null;
    }

    /** True while the panel is in front (no view over it). */
    public static boolean isFront(app.game.BasePanel panel) {
        return app.game.Config.getInstance().activeScreen() == panel;
    }

    /** True while the panel is the screen that runs (views may stand over it). */
    public static boolean isVisible(app.game.BasePanel panel) {
        return app.game.Config.getInstance().currentScreen() == panel;
    }

    /** The panel's ticks go on while it stays in front. */
    public static boolean canContinue(app.game.BasePanel panel) {
        return isFront(panel);
    }

    public Camera getCamera() {
        return camera;
    }

    /** Takes the camera and its scroll. */
    public void setCamera(Camera camera) {
        this.camera = camera;
        cameraX = -camera.getOffsetX();
        cameraY = -camera.getOffsetY();
    }

    public void playSound(int id) {
        sounds.addElement(Integer.valueOf(id));
    }

    // ---- the voyage and the day

    /** The game is under way (a save is loaded and the year has begun). */
    public boolean isInGame() {
        return isDone(100);
    }

    /** The player may act: no message is waiting. */
    public boolean isPlayerActive() {
        return messageQueue.size() == 0;
    }

    /** The voyage has a port: the ship heads for it or lies in it (vars.ints[42] is its card). */
    public boolean isActive() {
        return vars.ints[42] != -1;
    }

    /** The board's mode when the board is the screen that runs, else 0 (plain play). */
    private static int boardMode() {
        Object screen = app.game.Config.getInstance().currentScreen();
        return screen instanceof app.game.BoardPainter ? ((app.game.BoardPainter) screen).mode : 0;
    }

    /** The board edits the ship: placing, filling, removing, moving or choosing a room (modes 1 to 4, 7, 8). */
    public boolean isEditMode() {
        int m = boardMode();
        return m >= 1 && m <= 4 || m == 7 || m == 8;
    }

    /** The board chooses a room for a guest (mode 7). */
    public boolean isEventMode() {
        return boardMode() == 7;
    }

    /** A crowd day (weekdayOf the month is 3): the boarders are tourists. */
    public boolean isSpecialDay() {
        return weekdayOf(vars.ints[1]) == 3;
    }

    /** The card (port) of the player's own character (characters[playerIndex].cardId), or -1. */
    public int playerCardIndex() {
        int id = characters[playerIndex].cardId;
        for (int i = 0; i < cards.length; i++)
            if (cards[i] != null && cards[i].id == id) return i;
        return -1;
    }

    /** The next step of the voyage (vars.ints[48]: two steps per port, round the voyage again after the last). */
    public void advanceTurn() {
        vars.ints[48] = (vars.ints[48] + 1) % (2 * max(1, playerIds.length));
    }

    /** The port the ship heads for: vars.ints[42], the 44th variable its distance. */
    public void setDestination(int cardIndex, boolean own) {
        vars.ints[42] = cardIndex;
        vars.ints[43] = 0;
        vars.ints[55] = own ? vars.ints[55] : -1;
        if (vars.ints[45] != 0) return;
        // At sea: the approach (phase 1) starts 100 units out and waits 10 frames at the pier; the
        // port's stage is made anew and its travellers (guest characters, kind 1) wait to come
        // ashore 30 frames apart, {character, guest type, frames}.
        vars.ints[45] = 1;
        vars.ints[43] = 100;
        vars.ints[44] = 10;
        vars.ints[46] = 0;
        if (stages[1] == null) loadStage(1);
        // The ship puts out its berths as it comes alongside (phase 2).
        stages[0].berth();
        Vector guests = new Vector();
        for (int i = 0; i < characters.length; i++) {
            if (characters[i] != null && characters[i].kind == 1) guests.addElement(Integer.valueOf(i));
        }
        // The guest type is the day's, as the boarders' message at sailing (phase 5) names them: on a
        // crowd day tourists (0, who leave on a crowd day), else movers (1, who leave at the next call).
        for (int n = 3 + random(3), delay = 30; n > 0 && guests.size() > 0; n--, delay += 30) {
            arrivals.addElement(new int[] {((Integer) guests.elementAt(random(guests.size()))).intValue(), isSpecialDay() ? 0 : 1, delay});
        }
    }

    /** The port of the player's own company (its line's stops are route). */
    public int getCurrentPort() {
        return playerCardIndex();
    }

    /** The port the ship heads for next. */
    public int getNextPort() {
        return playerIds.length == 0 ? -1 : playerIds[vars.ints[48] / 2 % playerIds.length];
    }

    /**
     * A guest aboard pays a charge of kind (0 any time, 1 at noon, 2 in the afternoon): a guest of
     * the ship picked at random pays its character's value into the money (vars.longs[0]). False
     * when no guest is aboard.
     */
    public boolean tryCharge(int kind, boolean show, boolean log) {
        if (stages[0] == null || stages[0].units[1].size() == 0) return false;
        Vector guests = stages[0].units[1];
        Unit guest = (Unit) guests.elementAt(random(guests.size()));
        int amount = guest.character().value;
        vars.longs[0] += amount;
        if (log) log(0, kind, amount);
        if (show) showMessage(0, "+" + amount);
        return true;
    }

    /** True while an alert message waits. */
    public boolean hasAlert() {
        return messageQueue.size() > 0 || deferredMessages.size() > 0;
    }

    /** The monthly upkeep: each facility's building price / 100. */
    public int upkeep() {
        int sum = 0;
        for (int m = 0; m < stages.length; m++) {
            if (stages[m] == null) continue;
            for (int i = 0; i < stages[m].nodes.size(); i++)
                sum += ((Facility) stages[m].nodes.elementAt(i)).building.price / 100;
        }
        return sum;
    }

    /** A ledger line: book (0 income, 1 costs), entry, amount, with the date. */
    public void log(int book, int entry, int amount) {
        ledger.addElement(new int[] {book, entry, amount, vars.ints[0], vars.ints[1]});
        stats[0][book][entry] += amount;
        stats[1][book][entry] += amount;
    }

    /** Something is kept to be cleared on the change of period (scheduled events or arrivals). */
    public boolean hasPending() {
        return scheduledEvents.size() > 0 || arrivals.size() > 0;
    }

    /** The change of period: the day's picks and pending effects are dropped. */
    public void reset() {
        pickX = pickY = pickIndex = -1;
        pickObject = null;
        effects.removeAllElements();
        numbers.removeAllElements();
    }

    /** Frees the i-th of the four generated characters (characters[slot + 1 + i]): it has joined no one and been used by none. */
    public void resetSlot(int i) {
        Character c = characters[slot + 1 + i];
        c.joined = false;
        c.useCount = 0;
    }

    /** Guests leave the port: their arrivals are dropped. */
    public void clearRoster() {
        arrivals.removeAllElements();
        // The port's day is over: the ship gets ready to leave (phase 4), and takes its berths in as
        // it sails (phase 5).
        if (vars.ints[45] == 3) {
            vars.ints[45] = 4;
            stages[0].berth();
        }
    }

    /** Hiring at the port is done again (vars.ints[69]: new boarders). */
    public void updateHire(boolean reset) {
        if (reset) vars.ints[69] = 0;
        refresh();
    }

    /**
     * The day turned (the board calls it once, after the frame's ticks, when the time of day went
     * back): every stage is drawn anew and the game is saved.
     */
    public void updateHour(boolean redraw) {
        if (redraw) screen.refresh();
        save();
    }

    public void updateView() {
        if (dirty) screen.refresh();
        dirty = false;
    }

    /** Points the board's names at the tables and marks the stages to be drawn. */
    public void refreshAll() {
        linkTables();
        screen.refresh();
    }

    public void saveProgress() {
        save();
    }

    public void runPendingTask() {
        Runnable task = pendingTask;
        pendingTask = null;
        task.run();
    }

    /** A command to run later: {type, ...} after delay ticks, with data. */
    public void pushEvent(int[] command, int delay, Object data) {
        pendingEvents.addElement(new Object[] {command, Integer.valueOf(delay), data});
    }

    /** A story event with its text, shown at once. */
    public void queueDialog(int[] script, boolean wait, Object a, Object b) {
        runScript(script, wait, a, b);
    }

    /** Starts the event id now (once) with its text, as triggerEvent. */
    public void open(int id, boolean once, String text, Object extra, int value) {
        showEvent(id, once, text, extra, value);
    }

    /** Records the event id with its text (as notifyEvent). */
    public void logEvent(int id, String args, Object extra) {
        triggerEvent(id, args, extra);
    }

    /** A notice of a change: {what, kind, value} for the screens. */
    public void notify(int what, int kind, int value) {
        notices.addElement(new int[] {what, kind, value});
    }

    /** Counts the units of list kind (1 guests, 2 staff) on the ship's stage. */
    public int tally(boolean show, boolean take, int kind) {
        return stages[0] == null ? 0 : stages[0].units[kind].size();
    }

    /** Grants the unlock: the building becomes owned. */
    public void unlock(int id, boolean show) {
        for (int i = 0; i < UNLOCKS.length; i++) {
            if (UNLOCKS[i][0] == id) {
                buildings[UNLOCKS[i][1]].setStatus(1);
                if (show) triggerEvent(id, buildings[UNLOCKS[i][1]].name, null);
            }
        }
    }


    /** A reservation of a plan's guest: the plan has one more. */
    public void registerReservation(Investment plan) {
        plan.have++;
    }

    // ---- units and facilities

    public Unit spawn(Stage stage, int mode2, int typeIndex) {
        return spawnUnit(stage, mode2, typeIndex);
    }

    /** Puts the unit back among the units that move each tick. */
    public void enqueue(Unit unit) {
        if (!liveUnits.contains(unit)) liveUnits.addElement(unit);
    }

    /** Takes the unit off its stage and every list. */
    public void removeUnit(Unit unit) {
        units.removeElement(unit);
        // The facilities it stood at let go of it (the lobby's reception is then staffed anew).
        for (Facility f : new Facility[] {unit.anchor, unit.target, unit.attacker, unit.occupiedNode})
            if (f != null) f.occupants.removeElement(unit);
        Stage stage = unit.map;
        if (stage == null) return;
        stage.allUnits.removeElement(unit);
        for (int i = 0; i < stage.units.length; i++)
            if (stage.units[i] != null) stage.units[i].removeElement(unit);
    }

    /** A unit whose job has gone leaves the game. */
    public void retire(Unit unit) {
        removeUnit(unit);
    }

    /**
     * Takes the facility down (Stage.demolish): off its stage with its staff and the units' links
     * to it, its cells back to what they were built over.
     */
    public void removeFacility(Facility facility) {
        facility.stage.demolish(facility.tile, true);
    }

    /** Tells every unit of the character to refresh its look. */
    public void applyCharacter(Character character) {
        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.elementAt(i);
            if (u.character() == character) refreshUnit(u);
        }
    }

    /** The pixel point of a cell on the port's map: (column, row) placed as tileToScreen. */
    public int[] locate(int column, int row) {
        return tileToScreen(column, row);
    }

    /** Top-left pixel of a cell's box. */
    public int[] cellPosition(int column, int row) {
        return new int[] {tileScreenX(column, row), tileScreenY(column, row)};
    }

    /** Top-left pixel of a cell's diamond (its top corner at x + 22). */
    public int[] cellToPixel(int column, int row) {
        return cellPosition(column, row);
    }

    /** A screen point through the camera: map pixels to the zoomed view. */
    public int[] transform(int x, int y) {
        return new int[] {(x - cameraX) * camera.zoom / 100, (y - cameraY) * camera.zoom / 100};
    }

    /** The area [x, y, w, h] where two rectangles overlap (w or h 0 when they do not). */
    public int[] clip(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        int l = max(ax, bx), t = max(ay, by);
        int r = min(ax + aw, bx + bw), b = min(ay + ah, by + bh);
        return new int[] {l, t, max(0, r - l), max(0, b - t)};
    }

    /** The ground of the header (the footer's own fill colour) and of the board's exposed strips. */
    public int getBackgroundColor() {
        return kairo.android.ui.Canvas.rgb(0, 4, 43);
    }

    /** The sea under the board, where no tile is drawn. */
    public int getFillColor() {
        return kairo.android.ui.Canvas.rgb(24, 64, 120);
    }

    // ---- the board's draw queue: sprites by layer, sorted by depth

    /**
     * Sprites asked for this frame, per layer: int[] {layer, sheet, key, depth, image, frame, x, y,
     * flags, variant}. flushQueue sorts a layer's by depth into the list drawLayer draws.
     */
    public Vector[] drawQueues = new Vector[8], drawLists = new Vector[8];

    {
        for (int i = 0; i < drawQueues.length; i++) {
            drawQueues[i] = new Vector();
            drawLists[i] = new Vector();
        }
    }

    /** Queues sprite image (frame) of a sheet at (x, y) on a layer, sorted by depth; key names the owner. */
    public void placeOnLayer(int layer, int sheet, int key, int depth, int image, int frame, int x, int y, int flags,
            int variant) {
        drawQueues[layer].addElement(new int[] {layer, sheet, key, depth, image, frame, x, y, flags, variant});
    }

    public void queueDraw(int layer, int sheet, int key, int depth, int image, int frame, int x, int y, int flags) {
        placeOnLayer(layer, sheet, key, depth, image, frame, x, y, flags, -1);
    }

    public void drawSprite(int layer, int sheet, int key, int depth, int image, int frame, int x, int y, int flags,
            int variant) {
        placeOnLayer(layer, sheet, key, depth, image, frame, x, y, flags, variant);
    }

    public void drawSprite(int layer, int sheet, int key, int depth, int image, int frame, int x, int y, int flags) {
        placeOnLayer(layer, sheet, key, depth, image, frame, x, y, flags, -1);
    }

    public void drawSprite(int layer, int sheet, int key, int depth, int image, int frame, int x, int y) {
        placeOnLayer(layer, sheet, key, depth, image, frame, x, y, 0, -1);
    }

    public void queueSprite(int layer, int sheet, int key, int depth, int image, int frame, int x, int y) {
        placeOnLayer(layer, sheet, key, depth, image, frame, x, y, 0, -1);
    }

    /** The layer's queued sprites, sorted by depth (then by the order asked), become its draw list. */
    public void flushQueue(int layer) {
        Vector q = drawQueues[layer];
        int[][] a = new int[q.size()][];
        q.copyInto(a);
        java.util.Arrays.sort(a, new java.util.Comparator<int[]>() {
            public int compare(int[] p, int[] r) {
                return p[3] < r[3] ? -1 : p[3] > r[3] ? 1 : 0;
            }
        });
        Vector list = drawLists[layer];
        list.removeAllElements();
        for (int i = 0; i < a.length; i++) list.addElement(a[i]);
        q.removeAllElements();
    }

    /** Clears last frame's draw lists before the frame queues anew. */
    public void updateLayers() {
        for (int i = 0; i < drawLists.length; i++) {
            drawLists[i].removeAllElements();
        }
    }

    /**
     * The painter of a sheet: 3, 10 and 11 buildings and floors (by their sprite id, as
     * Building.spriteId: from 1000 the extra painter), 4 characters and effects, 5 info, 13 extra,
     * else units.
     */
    public Painter sheetPainter(int sheet, int image) {
        switch (sheet) {
            case 3:
            case 10:
            case 11:
                return image < 1000 ? lowPainter : highPainter;
            case 4:
                return charPainter;
            case 5:
                return infoPainter;
            case 13:
                return extraPainter;
            default:
                return unitPainter;
        }
    }

    /**
     * Draws a layer's list in depth order: the sprites whose flags all lie in mask. A mask that
     * names flags (mask >= 0) draws just the sprites with one of them; the plain ones (flags 0)
     * come with the masks of every flag but some (Flags.combine(-1, flags)).
     */
    public void drawLayer(kairo.android.ui.Canvas canvas, int layer, int mask) {
        Vector list = drawLists[layer];
        for (int i = 0; i < list.size(); i++) {
            int[] e = (int[]) list.elementAt(i);
            if ((e[8] & ~mask) != 0 || mask >= 0 && e[8] == 0) continue;
            Painter p = sheetPainter(e[1], e[4]);
            if (p != null) p.draw(canvas, e[6], e[7], e[1] == 3 || e[1] == 10 || e[1] == 11 ? e[4] % 1000 : e[4], e[5]);
        }
    }

    /**
     * The units laid out this frame are drawn with the layer lists, where the board queues their
     * parts (Unit.parts) in depth order; nothing more is drawn here.
     */
    public void drawUnits(kairo.android.ui.Canvas canvas, int offX, int offY) {
    }

    /** One screen-sized image and canvas per region layer (2 to 7), for the lit night view. */
    public void createLayerImages() {
        int n = drawLists.length - 2;
        layerImages = new kairo.android.ui.Frame[n];
        layerCanvases = new kairo.android.ui.Canvas[n];
        for (int i = 0; i < n; i++) {
            layerImages[i] = kairo.android.ui.Frame.create(app.game.Display.getWidth(), app.game.Display.getHeight(), true);
            layerCanvases[i] = layerImages[i].getCanvas();
        }
    }

    // ---- text and canvases of the panels

    /**
     * prefix + value + suffix in a bitmap font, placed by anchor (Canvas.drawTextAligned: 4 ends at
     * x). color is the font's palette: 0 white with a black edge (as on the dark bars), any other
     * black with a white edge; font names the face.
     */
    public void drawLabel(kairo.android.ui.Canvas canvas, int font, String prefix, String text, String suffix, int x, int y,
            int color, int anchor) {
        String s = prefix + text + suffix;
        int face = color == 0 ? 0xffffff : 0;
        canvas.setColor(0xffffff - face);
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                if (dx != 0 || dy != 0) canvas.drawTextAligned(s, x + dx, y + dy, anchor);
        canvas.setColor(face);
        canvas.drawTextAligned(s, x, y, anchor);
    }

    public void drawLabel(kairo.android.ui.Canvas canvas, int font, String prefix, int value, String suffix, int x, int y,
            int color, int anchor) {
        drawLabel(canvas, font, prefix, String.valueOf(value), suffix, x, y, color, anchor);
    }

    /** As drawLabel, in palette 0 from its left. */
    public void drawLabel(kairo.android.ui.Canvas canvas, int font, String prefix, int value, String suffix, int x, int y) {
        drawLabel(canvas, font, prefix, String.valueOf(value), suffix, x, y, 0, 0);
    }

    public void drawNumber(kairo.android.ui.Canvas canvas, int font, String prefix, int value, String suffix, int x, int y,
            int color, int anchor) {
        drawLabel(canvas, font, prefix, String.valueOf(value), suffix, x, y, color, anchor);
    }

    public void drawText(kairo.android.ui.Canvas canvas, int font, String text, int x, int y, int color, int anchor) {
        drawLabel(canvas, font, "", text, "", x, y, color, anchor);
    }

    /** Text in palette 0 from its left. */
    public void drawSimpleText(kairo.android.ui.Canvas canvas, int font, String text, int x, int y) {
        drawLabel(canvas, font, "", text, "", x, y, 0, 0);
    }

    /** The canvas the panels draw on, without blend or tint. */
    public kairo.android.ui.Canvas beginLayer(kairo.android.ui.Canvas canvas) {
        canvas.resetBlend();
        canvas.setTint(0, 0, 0);
        return canvas;
    }

    /** The panel canvas of an overlay layer at depth z; this stand-in draws the layers in the order asked. */
    public kairo.android.ui.Canvas beginLayer(kairo.android.ui.Canvas canvas, int z) {
        return beginLayer(canvas);
    }

    /** The canvas with the board's zoom (camera.zoom percent) applied. */
    public kairo.android.ui.Canvas beginScaled(kairo.android.ui.Canvas canvas) {
        android.graphics.Matrix m = new android.graphics.Matrix(canvas.getMatrix());
        m.preScale(camera.zoom / 100f, camera.zoom / 100f);
        canvas.setMatrix(m);
        return canvas;
    }

    /** Back to the unscaled canvas, that of the layer at depth z (see beginLayer). */
    public kairo.android.ui.Canvas endScaled(kairo.android.ui.Canvas canvas, int z) {
        canvas.setMatrix(new android.graphics.Matrix());
        return beginLayer(canvas, z);
    }

    /** The canvas for a part drawn over the screen (the floor map's legend). */
    public kairo.android.ui.Canvas subCanvas(kairo.android.ui.Canvas canvas) {
        return beginLayer(canvas);
    }

    /** The canvas drawing at alpha percent (100: opaque). */
    public kairo.android.ui.Canvas fadedCanvas(kairo.android.ui.Canvas canvas, int alpha) {
        canvas.setBlend(alpha >= 100 ? 0 : 1, alpha * 255 / 100);
        return canvas;
    }

    /** Labels of the message panels by id, one made when the panel has none. */
    public java.util.Hashtable panels = new java.util.Hashtable();

    public Object[] getPanels(int id) {
        Vector v = (Vector) panels.get(Integer.valueOf(id));
        if (v == null) {
            v = new Vector();
            v.addElement(new kairo.android.ui.Label());
            panels.put(Integer.valueOf(id), v);
        }
        Object[] a = new Object[v.size()];
        v.copyInto(a);
        return a;
    }

    /** The timed messages of the panels: each frame counts their time down and drops the ended. */
    public void drawOverlay(kairo.android.ui.Canvas canvas, int bottom) {
        drawOverlay(canvas, bottom, false);
    }

    /**
     * Timed messages (showMessage with a panel): stacked up from bottom, or with top down from the
     * header; the bottom pass counts their frames down. The top pass shows the first notice first.
     */
    public void drawOverlay(kairo.android.ui.Canvas canvas, int bottom, boolean top) {
        int y = top ? 24 + 12 : bottom - 4;
        if (top && messageQueue.size() > 0) {
            // The first notice, in a box under the header; its frames count down.
            Object[] notice = (Object[]) messageQueue.firstElement();
            canvas.setColor(kairo.android.ui.Canvas.rgb(250, 250, 235));
            canvas.fillRect(8, 48, app.game.Display.getWidth() - 16, 18);
            canvas.setColor(kairo.android.ui.Canvas.rgb(0, 0, 0));
            canvas.drawTextAligned(String.valueOf(notice[1]), app.game.Display.getWidth() / 2, 52, 1);
            int left = ((Integer) notice[2]).intValue() - 1;
            if (left <= 0) closeNotice();
            else notice[2] = Integer.valueOf(left);
            y = 48 + 18 + 12;
        }
        for (int i = messages.size() - 1; i >= 0; i--) {
            Object[] m = (Object[]) messages.elementAt(i);
            if (m.length < 4) continue;
            boolean onTop = ((Integer) m[2]).intValue() >= 100;
            if (onTop != top) continue;
            canvas.setColor(kairo.android.ui.Canvas.rgb(255, 255, 255));
            canvas.drawText(String.valueOf(m[1]), 4, y);
            y += top ? 12 : -12;
            if (!top || onTop) {
                int left = ((Integer) m[3]).intValue() - 1;
                if (left <= 0) messages.removeElementAt(i);
                else m[3] = Integer.valueOf(left);
            }
        }
    }

    /** The numbers shown over tiles (showNumber), rising one pixel a frame for 30 frames. */
    public void drawOverlay(kairo.android.ui.Canvas canvas) {
        for (int i = numbers.size() - 1; i >= 0; i--) {
            int[] n = (int[]) numbers.elementAt(i);
            int[] p = toScreen(n[3], n[4]);
            canvas.setColor(kairo.android.ui.Canvas.rgb(255, 255, 0));
            canvas.drawTextAligned(String.valueOf(n[5]), p[0], p[1] - n[6], 1);
            if (++n[6] >= 30) numbers.removeElementAt(i);
        }
    }

    // ---- the floor map and the bottom bar

    /** How far into the day the crossing is, 0 to 1000. */
    public int getProgress() {
        return (int) ((long) vars.ints[3] * 1000 / 86400);
    }

    /** The unit in focus. */
    public Unit selectedUnit() {
        return ui.focused;
    }

    /** The saved names under the board's name (rows[0] the player's name): the same object as save. */
    public SaveData textTable = save;

    /** The state a tile variant shows: its low two bits (the direction of a connector). */
    public static int stateOf(int variant) {
        return variant & 3;
    }

    // ---- sprite sheets

    /** The sheets of the board: header and bar parts, icons, actors, effects, buildings and their parts. */
    public Sheet sprites = new Sheet(new kairo.android.ui.Sprite[0], new kairo.android.ui.Frame[0]);
    public Sheet uiSprites = new Sheet(new kairo.android.ui.Sprite[0], new kairo.android.ui.Frame[0]);
    public Sheet iconSheet = new Sheet(new kairo.android.ui.Sprite[0], new kairo.android.ui.Frame[0]);
    public Sheet actorSheet = new Sheet(new kairo.android.ui.Sprite[0], new kairo.android.ui.Frame[0]);
    public Sheet effectSheet = new Sheet(new kairo.android.ui.Sprite[0], new kairo.android.ui.Frame[0]);
    public Sheet spriteSheet = new Sheet(new kairo.android.ui.Sprite[0], new kairo.android.ui.Frame[0]);
    public Sheet extraSpriteSheet = new Sheet(new kairo.android.ui.Sprite[0], new kairo.android.ui.Frame[0]);
    /** The building sheets under the board's other names: the same objects as spriteSheet and extraSpriteSheet. */
    public Sheet mapSprites = spriteSheet, partSprites = extraSpriteSheet;
    /** The header sheet under its other names. */
    public ImageBank images = new ImageBank(sprites);
    /** The painter of the bottom bar's frames (the panel painter). */
    public Painter painter;

    /**
     * Readies the board: its sheets from the painters the boot screen loaded, and for a new game the
     * stages from the maps in the data archive (the ship, ship.txt, and the port, port.txt).
     */
    public void prepareBoard() {
        if (stages[0] == null && !loadBoard()) {
            for (int i = 0; i < 2; i++) {
                loadStage(i);
            }
            // A new game shows the ship's ground floor, the view centred on its middle cell.
            vars.ints[37] = stages[0].baseFloor();
            int[] middle = stages[0].cellToPixel(vars.ints[37], stages[0].columns() / 2, stages[0].rows() / 2);
            vars.ints[4] = middle[0] + 22;
            vars.ints[5] = middle[1] + 11;
        }
        linkSheets();
    }

    /** Makes stage i (0 the ship, 1 the port) anew from its map in the data archive. */
    public void loadStage(int i) {
        stages[i] = new Stage(i);
        stages[i].id = stages[i].index = i;
        stages[i].loadText(mapText(i));
        readyStage(i);
    }

    /** The map of stage i (0 the ship, ship.txt; 1 the port, port.txt) in the data archive. */
    String mapText(int i) {
        try {
            kairo.android.util.Archive archive = new kairo.android.util.Archive(kairo.android.io.Resources.open(1).getRecord(0));
            String text = new String(Stream.readAll(archive.open(i == 0 ? "ship.txt" : "port.txt")), "UTF-8");
            archive.close();
            return text;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stage i is made (anew or from the save): its floors and draw lists are brought up to date. */
    void readyStage(int i) {
        stages[i].rebuild();
        // The rooms the guests stay in (Unit.chooseSlot): the ship's cabins, building 2.
        if (i == 0) teams[0].nodes[0] = stages[0].facilities[2];
    }

    /** Makes the board's sheets from the painters the boot screen loaded. */
    public void linkSheets() {
        sprites = new Sheet(mainPainter);
        uiSprites = new Sheet(panelPainter);
        iconSheet = iconSprites = new SpriteSheet(iconPainter);
        actorSheet = unitSprites = new SpriteSheet(vehiclePainter);
        effectSheet = effectSprites = new SpriteSheet(stopPainter);
        spriteSheet = mapSprites = new Sheet(cityPainter);
        extraSpriteSheet = partSprites = new Sheet(noVehicles ? cityPainter : extraPainter);
        images = new ImageBank(sprites);
        lowPainter = cityPainter;
        highPainter = noVehicles ? cityPainter : extraPainter;
        charPainter = unitPainter = primaryPainter = vehiclePainter;
        secondaryPainter = vehiclePainter2;
        infoPainter = iconPainter;
    }

    /** Frame frame of a sprite placed from (x, y), stretched to w x h (-1: natural). */
    public static void drawStretched(kairo.android.ui.Canvas canvas, int x, int y, kairo.android.ui.Sprite sprite, int frame,
            int w, int h) {
        Sheet.drawFrame(canvas, x, y, sprite, frame, w, h);
    }

    public static void drawFrame(kairo.android.ui.Canvas canvas, int x, int y, kairo.android.ui.Sprite sprite, int frame,
            int w, int h) {
        Sheet.drawFrame(canvas, x, y, sprite, frame, w, h);
    }

    /** Step step of a painter animation (of the panel painter) placed from (x, y), stretched to w x h (-1: natural). */
    public static void drawFrame(kairo.android.ui.Canvas canvas, int x, int y, Painter.Clip clip, int step, int w, int h) {
        kairo.android.ui.Frame[] images = getInstance().painter.images;
        int[][] rows = clip.getEntries(step);
        for (int i = 0; i < rows.length; i++) {
            int[] p = rows[i];
            if (p[1] < 0 || p[1] >= images.length) continue;
            canvas.drawRegion(images[p[1]], x + p[6], y + p[7], w < 0 ? p[4] : w, h < 0 ? p[5] : h, p[2], p[3], p[4], p[5]);
        }
    }

    /** {x, y, w, h} around the rows placed from (x, y). */
    private static int[] rowBounds(int[][] rows, int x, int y) {
        if (rows.length == 0) return new int[] {x, y, 0, 0};
        int l = Integer.MAX_VALUE, t = Integer.MAX_VALUE, r = Integer.MIN_VALUE, b = Integer.MIN_VALUE;
        for (int i = 0; i < rows.length; i++) {
            int[] p = rows[i];
            l = min(l, p[6]);
            t = min(t, p[7]);
            r = max(r, p[6] + p[4]);
            b = max(b, p[7] + p[5]);
        }
        return new int[] {x + l, y + t, r - l, b - t};
    }

    /** The screen rectangle {x, y, w, h} of a sprite's frame placed from (x, y). */
    public int[] spriteBounds(kairo.android.ui.Sprite sprite, int x, int y, int frame) {
        return rowBounds(sprite.frames[frame], x, y);
    }

    public int[] frameBounds(kairo.android.ui.Sprite sprite, int x, int y, int frame) {
        return spriteBounds(sprite, x, y, frame);
    }

    /** The screen rectangle {x, y, w, h} of a painter animation's step placed from (x, y). */
    public int[] getBounds(Painter.Clip clip, int x, int y, int step) {
        return rowBounds(clip.getEntries(step), x, y);
    }

    /** The sort depth of a sprite part on a tile: that of the part's bottom edge, dy further down. */
    public int depthOf(Tile piece, kairo.android.ui.Sprite sprite, int frame, int part, int dy) {
        int[] p = sprite.a(frame, part);
        return piece.depthAt(-(p[7] + p[5] + dy));
    }

    public int depthOf(Tile piece, kairo.android.ui.Sprite sprite, int frame, int part) {
        return depthOf(piece, sprite, frame, part, 0);
    }

    /** The sort depth of row i of a painter animation's step on a tile, as depthOf. */
    public int getCellDepth(Tile cell, Painter.Clip clip, int step, int i) {
        int[] p = clip.getEntries(step)[i];
        return cell.depthAt(-(p[7] + p[5]));
    }

    /** An effect balloon pops up over its first four frames. */
    public static int getEffectY(int y, int id, int frame) {
        return y - min(frame, 4);
    }

    /** An actor of the floor map: frame frame of actor sprite id in the colour (palette) given. */
    public void drawActor(kairo.android.ui.Canvas canvas, int x, int y, int id, int frame, int flags, int color) {
        actorSheet.draw(canvas, x, y, id, frame);
    }

    /** The card icon of a character: frame bonus of sprite id, then the character's face (its sprite) over it. */
    public void drawCardIcon(kairo.android.ui.Canvas canvas, int x, int y, int id, int bonus, int scale, Character character) {
        sprites.draw(canvas, x, y, id, bonus);
        if (unitPainter != null) unitPainter.draw(canvas, x, y, character.spriteId, 0);
    }

    /** The tiers under the board's name: the same array as levels. */
    public Tier[] tiers = levels;

    /** The player meets a building's requirements: every building listed is owned. */
    public boolean meetsRequirements(int[] requirements) {
        for (int i = 0; i < requirements.length; i++)
            if (buildings[requirements[i]].owned != 1) return false;
        return true;
    }

    /** The variant a building of that style is drawn in: the style, or def where it has none (-1). */
    public static int styleVariant(int style, int def) {
        return style == -1 ? def : style;
    }

    /** The building's sprite (as drawLayer: its sheet by spriteId) in that variant, placed from (x, y); flip and lit are not drawn here. */
    public void drawBuilding(kairo.android.ui.Canvas canvas, Building building, int x, int y, boolean flip, int variant,
            boolean lit) {
        Painter p = sheetPainter(3, building.spriteId);
        if (p != null) p.draw(canvas, x, y, building.spriteId % 1000, variant);
    }

    /**
     * The guide rows (header and footer buttons) by number, as the modes name them (ROOM_OFFSETS
     * pairs): entry n is guide n. palette is the same table.
     */
    public static int[] offsets = new int[32], palette = offsets;

    static {
        for (int i = 0; i < offsets.length; i++) offsets[i] = i;
    }

    /** The repeating jobs, and the milestones the cards' progress passes. */
    public model.Quest[] quests = new model.Quest[0];
    public data.Milestone[] milestoneDefs = new data.Milestone[0];

    /** A scheduled event's kind is the event it starts: kindFor and eventIdFor turn one into the other. */
    public int kindFor(int eventId) {
        return eventId;
    }

    public int eventIdFor(int kind) {
        return kind;
    }

    /** The character a quest is about (its unit type, else its fallback). */
    public Character describe(model.Quest quest) {
        return characters[quest.unitType != -1 ? quest.unitType : quest.fallbackId];
    }
}
