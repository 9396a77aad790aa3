package battle;

import data.Building;
import data.Character;
import data.Item;
import game2.GameState;

import java.util.Vector;

/**
 * A building placed on a Stage: its definition, the tiles it covers, the units that use it, the
 * timed effects it runs and its per-slot states.
 *
 * The code names some members in several ways; these hold the same object: tile, cell, anchor,
 * spot and location (the facility's own tile); cells, tiles and footprint (the tiles it covers,
 * [row][column] from its own tile); building and type (its definition); effects, entries and queue
 * (its timed effects, int[] {elapsed, end, slot, ...}); slotStates and slotOrders; occupants,
 * members, visitors and units (the units using it). tasks are the timed effects under the board's
 * name ([0] elapsed, negative while not started; [1] end; [2] slot or side; [3] item or
 * direction; [4] a sub-counter). flags is the definition (for its flags); owner and handler are
 * the stage, as manager and listener.
 *
 * A room (category 0) keeps its guests' record in logs and the stats below; they move with the
 * room when it is rebuilt elsewhere.
 */
public final class Facility {

    /**
     * The stairs' (building 116's) footprint in a square grid whose [0][0] is one cell left of and
     * above the footprint's first cell, [row][column]: the cells over it on the floor above must
     * carry a floor for the stairs to be placed, and they are taken down when the stairs are
     * built. An entry holds the cell's offset {dx, dy} in the footprint (3 columns by 2 rows, as
     * Unit.evaluateMove walks it); null cells are not part of it.
     */
    public static final int[][][] PATTERNS = new int[5][5][];

    static {
        for (int dy = 0; dy < 2; dy++)
            for (int dx = 0; dx < 3; dx++) PATTERNS[1 + dy][1 + dx] = new int[] {dx, dy};
    }

    public Stage stage;
    /** The Stage that keeps this facility's crowding up to date (refresh). */
    public Stage manager;
    /** The Stage told when it changes (onChanged); the same as manager. */
    public Stage listener;
    /** The group list this facility sits in while a group holds it, or null. */
    public Vector container;
    public Tile tile, cell, anchor, spot, location;
    public Tile[][] cells, tiles, footprint;
    public Building building, type;
    /** Its definition, read for its flags. */
    public Building flags;
    /** The item of its building type (the items table runs parallel to the buildings, as Tile.getItem). */
    public Item item;
    /** The item it holds and shows (index in GameState.items), -1 none. */
    public int heldItem = -1;
    public String name;
    /** False: the building's name is shown instead of name. */
    public boolean customName;
    public int ownerId;
    /** The group that owns it; -1 none. */
    public int ownerGroup = -1;
    /** The group that reserved it; -1 none. */
    public int reservedBy = -1;
    /** The group that holds it now; -1 none. */
    public int group = -1;
    /** The unit id in it, -1 none; current: the entry being run, -1 none. */
    public int occupant = -1, current = -1;
    public boolean vacant = true;
    /** True while nobody works in it. */
    public boolean idle = true;
    public int level = 1;
    /** Pairs a lift exit (123) with its entrance (137). */
    public int linkId = -1;
    public int timer;
    /** Crowding in percent of its slots, as of the last refresh. */
    public int crowd;
    /** Takings and uses, from recordUse; total is this month's takings, prevTotal last month's. */
    public int revenue, visitCount, total, prevTotal;
    /** Room stats: its guests' record, score, favourite mark, rating, cleanliness, popularity,
     * age in months, repairs and upkeep. */
    public Vector[] logs = new Vector[0];
    public int score, rating, cleanliness, popularity, age, repairCount, maintenance;
    public boolean favorite;
    /** The guest (unit id) a reservation is held for, -1 none; reserved while it is held. */
    public int reservedGuest = -1;
    public boolean reserved;
    /** Level set by the placing operation (graded buildings, category 4). */
    public int grade;
    /** Gauge shown over it (Integer.MAX_VALUE: none); alert mark shown over it (-1: none). */
    public int charge = Integer.MAX_VALUE, alert = -1;
    /** One-shot effect animation over it (charPainter animation 4; -1 none), its frame and
     * length; and the idle animation shown otherwise, with its frame. */
    public int effectId = -1, effectFrame, effectLength, idleId = -1, idleFrame;
    /** 6 while it is being taken down (timer: frames left); state 0 then. */
    public int phase, state;
    /** Frames of building work left; under construction while above 0. */
    public int buildTimer;
    /** Set when its state changed and it must be refreshed (refresh(true)). */
    public boolean needsRefresh;
    /** The stage that owns it (remove) and is told each month (onTick); the same as manager. */
    public Stage owner, handler;
    public Vector effects = new Vector(), entries, queue, tasks;
    public Vector occupants = new Vector(), members, visitors, units;
    /** Hits it dealt: Object[] {unit, int[] {tag, damage}}. */
    public Vector hits = new Vector();
    public int[][] slotStates, slotOrders;
    /** Per work slot {item id or -1, count}. */
    public int[][] slots = new int[0][];

    public Facility(Stage stage) {
        this.stage = this.manager = this.listener = this.owner = this.handler = stage;
        this.entries = this.queue = this.tasks = this.effects;
        this.members = this.visitors = this.units = this.occupants;
        this.slotStates = this.slotOrders = new int[4][0];
    }

    /** Places it with its definition on its own tile, covering footprint (which also names it). */
    public void place(Building building, Tile tile, Tile[][] footprint) {
        this.building = this.type = this.flags = building;
        this.item = GameState.getInstance().items[building.typeId];
        this.name = building.name;
        this.tile = this.cell = this.anchor = this.spot = this.location = tile;
        this.cells = this.tiles = this.footprint = footprint;
        for (int r = 0; r < footprint.length; r++)
            for (int c = 0; c < footprint[r].length; c++)
                if (footprint[r][c] != null) footprint[r][c].facility = this;
        int n = building.slotData.length > 0 ? building.slotData[0].length : 1;
        this.slots = new int[n][];
        for (int i = 0; i < n; i++) this.slots[i] = new int[] {-1, 0};
    }

    /** The facility joins its stage's animated facilities, whose effects the board advances (animate). */
    public void addEffect(int[] effect) {
        effects.addElement(effect);
        if (stage != null && !stage.effects.contains(this)) stage.effects.addElement(this);
    }

    public void addEvent(int[] effect) {
        addEffect(effect);
    }

    public void push(int[] entry) {
        addEffect(entry);
    }

    public void enqueue(int[] entry) {
        addEffect(entry);
    }

    public int taskCount() {
        return effects.size();
    }

    public int effectCount() {
        return effects.size();
    }

    public int entryCount() {
        return effects.size();
    }

    public int queueSize() {
        return effects.size();
    }

    public int getPrice() {
        return building.getPrice();
    }

    public int getDuration() {
        return building.getDuration();
    }

    public int level() {
        return level;
    }

    /** Power of its attack: the definition's base power times its level. */
    public int getPower() {
        return building.basePower() * level;
    }

    public int getSkill(Character c) {
        return level;
    }

    /** Percentage rate against the character: its liking of this building. */
    public int getRate(Character c) {
        return affinity(c);
    }

    public int bonusFor(Character c) {
        return affinity(c);
    }

    public int getAffinity(Character c) {
        return affinity(c);
    }

    public int affinity(Character c) {
        return affinityFor(c, building.id);
    }

    /** How well the character likes a building: GameState.affinity[kind][building], else 100. */
    public static int affinityFor(Character c, int buildingId) {
        int[][] t = GameState.getInstance().affinity;
        if (t == null || c.kind >= t.length || buildingId >= t[c.kind].length) return 100;
        return t[c.kind][buildingId];
    }

    public boolean isDisabled() {
        return building.active == 0;
    }

    public boolean isOccupied() {
        return !vacant || occupants.size() > 0;
    }

    public boolean isFull() {
        return occupants.size() >= slots.length;
    }

    public boolean isOpen() {
        return !isDisabled() && !isFull();
    }

    /** Notes a hit this facility dealt to the unit. */
    public void recordHit(Unit unit, int tag, int damage) {
        hits.addElement(new Object[] {unit, new int[] {tag, damage}});
    }

    public void onHit(Unit unit, int damage, int tag) {
        recordHit(unit, tag, damage);
    }

    public void takeHit(Unit unit, int damage, int tag) {
        recordHit(unit, tag, damage);
    }

    /** Notes the amount paid at the start of a use, and the use itself at its end (-1: not given). */
    public void recordUse(Unit unit, int begin, int end) {
        if (begin != -1) {
            revenue += begin;
            total += begin;
        }
        if (end != -1) visitCount++;
    }

    /** This facility's share of its building's monthly total. */
    public int count() {
        return building.rate;
    }

    /** Pixels its marker stands above its base: the definition's height offset. */
    public int getHeight() {
        return building.heightOffset;
    }

    /** The gauge behind its marker: timer, which a room restarts when a guest comes. */
    public int getProgress() {
        return timer;
    }

    /** A room's quality: its definition's value. */
    public int quality() {
        return building.value;
    }

    public boolean isUnderConstruction() {
        return buildTimer > 0;
    }

    public boolean isBuilt() {
        return buildTimer <= 0;
    }

    /** In use: somebody works in it. */
    public boolean isBusy() {
        return !idle;
    }

    /** now: brings its crowding up to date at once and clears needsRefresh; else only marks it. */
    public void refresh(boolean now) {
        needsRefresh = !now;
        if (now) manager.refresh(this);
    }

    /** The monthly refresh at the change to month: one month older, crowding brought up to date. */
    public void refresh(int month) {
        age++;
        manager.refresh(this);
    }

    /** Stops its work: the timed effects are dropped and no entry is being run. */
    public void stop() {
        effects.removeAllElements();
        current = -1;
    }

    /**
     * Advances a frame: each timed effect counts one more and is dropped at its end, and the
     * building work counts down. True when what is drawn changed (an effect running, started or
     * ended, or the work done).
     */
    public boolean animate() {
        boolean changed = false;
        for (int i = effects.size() - 1; i >= 0; i--) {
            int[] e = (int[]) effects.elementAt(i);
            e[0]++;
            if (e[0] >= 0) changed = true;
            if (e[0] >= e[1]) effects.removeElementAt(i);
        }
        if (buildTimer > 0 && --buildTimer == 0) changed = true;
        return changed;
    }
}
