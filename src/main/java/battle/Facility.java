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
 * The pieces name some members in several ways; these hold the same object: tile, cell, anchor,
 * spot and location (the facility's own tile); cells, tiles and footprint (the tiles it covers,
 * [row][column] from its own tile); building and type (its definition); effects, entries and queue
 * (its timed effects, int[] {elapsed, end, slot, ...}); slotStates and slotOrders; occupants,
 * members and visitors (the units using it).
 */
public final class Facility {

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
    /** The item it works with, when it is one (index itemId in GameState.items). */
    public Item item;
    public int itemId = -1;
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
    /** Takings and uses, from recordUse. */
    public int income, uses;
    public Vector effects = new Vector(), entries, queue;
    public Vector occupants = new Vector(), members, visitors;
    /** Hits it dealt: Object[] {unit, int[] {tag, damage}}. */
    public Vector hits = new Vector();
    public int[][] slotStates, slotOrders;
    /** Per work slot {item id or -1, count}. */
    public int[][] slots = new int[0][];

    public Facility(Stage stage) {
        this.stage = this.manager = this.listener = stage;
        this.entries = this.queue = this.effects;
        this.members = this.visitors = this.occupants;
        this.slotStates = this.slotOrders = new int[4][];
    }

    /** Places it with its definition on its own tile, covering footprint (which also names it). */
    public void place(Building building, Tile tile, Tile[][] footprint) {
        this.building = this.type = building;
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

    public void addEffect(int[] effect) {
        effects.addElement(effect);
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
        if (begin != -1) income += begin;
        if (end != -1) uses++;
    }
}
