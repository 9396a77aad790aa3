package data;

/**
 * A building (chip) definition: one line of chips.txt, built by BootForm with its row number.
 * Columns, tab-separated: 0 name, 1 flags, 2 type id, 3 points category (-1 none), 4 value (the
 * removal cost, a room's quality and the ticks a use of it lasts), 5 price, 6 duration in frames, 7 owner (-1 none), 8 group (-1 none), 9 reach, 10 active (0 off),
 * 11 status, 12 width and 13 height in cells, 14 least damage, 15 base power, 16 params,
 * 17 slot data ('/' between the slot table and the spot table), 18 spots (one row per cell or seat:
 * [2],[3] screen offset, [4] facing, [9] entry side), 19 poses, 20 item slots, 21 move cost, 22 use
 * time, 23 options, 24 height offset, 25 sprite id (ids from 1000 are on the extra sheet, at id %
 * 1000), 26 default variant (-1 none), 27 grade, 28 rate (each facility's share of the monthly
 * total), 29 base offset (lift of the staff drawn at it), 30 types it may be placed over (empty:
 * the category rule), 31 requirements (passed to GameState.meetsRequirements), 32 open frames,
 * 33 appeal and 34 vitality (each: indoors, outdoors), 35 lamp offsets (rows {dx, dy}, kept in
 * lampOffsets[params[0]]), 36 lock layouts (one table per item image, kept in lockLayouts),
 * 37 variants it is drawn in.
 * Several names hold the same value: typeId, type, buildingType and kind; flags and attributes;
 * name and label; price, time and capacity; id and shape; groupIndex and groupId; slotData, slots
 * and stages; spriteId, imageId and level; defaultVariant and style. status, owned and
 * unlockLevel (1 unlocked, 0 locked) are set together by setStatus.
 */
public class Building {

    public int id;
    public String name;
    public int flags;
    /** The building's kind; type and buildingType hold the same number. */
    public int typeId;
    public int type;
    public int buildingType;
    public int category;
    public int value;
    public int price;
    public int duration;
    public int owner;
    public int groupIndex;
    public int reach;
    public int active;
    public int status;
    public int width;
    public int height;
    public int[] params;
    /** slotData[0][slot]: a slot's key at [0] and (key, shared mode) pairs from [10]; slotData[1][0][0] a spot id. */
    public int[][][] slotData;
    /** The same table as slotData. */
    public int[][][] slots;
    public int[][] spots;
    /** The same rows as spots. */
    public int[][] seats;
    public int[][][] poses;
    /** The first pose table, poses[0]. */
    public int[][] frames;
    public int[] itemSlots;
    /** Items in stock, by item id; filled in play. */
    public int[] stock = new int[64];
    public int useCount;
    /** Move cost a unit pays on a tile of this type (column 21). */
    public int moveCost;
    public int useTime;
    public int[] options;
    /** Pixels the building's marker stands above its base. */
    public int heightOffset;
    /** The same number as typeId. */
    public int kind;
    /** The same bits as flags. */
    public int attributes;
    /** The same text as name. */
    public String label;
    /** The same number as price: the cost shown and paid to build one (per cell for a fill). */
    public int time;
    public int capacity;
    /** The same number as id: the building a placement test is made for. */
    public int shape;
    /** The same number as groupIndex. */
    public int groupId;
    /** The same table as slotData: stages[1][0][0] is the spot a staff unit takes. */
    public int[][][] stages;
    /** The sprite; spriteId, imageId and level hold the same number (from 1000 the extra sheet). */
    public int spriteId;
    public int imageId;
    public int level;
    /** The variant a new building is drawn in (-1 none); style holds the same number. */
    public int defaultVariant;
    public int style;
    public int grade;
    /** Each facility's share of the monthly total. */
    public int rate;
    /** This month's total and last month's (the total less the facilities' shares), set in play. */
    public int total;
    public int prevTotal;
    /** Buildings of this type built, counted in play. */
    public int builtCount;
    /** Lift of the staff unit drawn at the building. */
    public int baseOffset;
    /** Building ids it may be placed over; empty: the category rule. */
    public int[] allowedTypes;
    public int[] requirements;
    /** 1 unlocked (0 locked); set by setStatus, which keeps status, owned and unlockLevel equal. */
    public int owned;
    public int unlockLevel;
    /** Lamp offsets {dx, dy} by lamp layout (a kind 0 building's params[0]), from the table lines. */
    public static int[][][] lampOffsets = new int[0][][];
    /**
     * Lock layouts by item image: row 0 {frames per step}, then {x, y, key} per part; taken from
     * the table line that has them.
     */
    public static int[][][] lockLayouts = new int[0][][];
    private int minDamage;
    private int basePower;
    private int[] openFrames;
    private int[] appeal;
    private int[] vitality;
    private int[] variants;

    public Building(int id, String line) {
        Fields f = new Fields(line);
        this.id = id;
        this.name = f.str(0);
        this.flags = f.num(1);
        this.typeId = this.type = this.buildingType = f.num(2);
        this.category = f.num(3);
        this.value = f.num(4);
        this.price = f.num(5);
        this.duration = f.num(6);
        this.owner = f.num(7);
        this.groupIndex = f.num(8);
        this.reach = f.num(9);
        this.active = f.num(10);
        this.status = f.num(11);
        this.width = f.num(12);
        this.height = f.num(13);
        this.minDamage = f.num(14);
        this.basePower = f.num(15);
        this.params = f.list(16);
        this.slotData = this.slots = f.table(17);
        this.spots = this.seats = f.rows(18);
        this.poses = f.table(19);
        this.frames = this.poses.length > 0 ? this.poses[0] : new int[0][];
        this.itemSlots = f.list(20);
        this.moveCost = f.num(21);
        this.useTime = f.num(22);
        this.options = f.list(23);
        this.heightOffset = f.num(24);
        this.kind = this.typeId;
        this.attributes = this.flags;
        this.label = this.name;
        this.time = this.capacity = this.price;
        this.shape = id;
        this.groupId = this.groupIndex;
        this.stages = this.slotData;
        this.spriteId = this.imageId = this.level = f.num(25);
        this.defaultVariant = this.style = f.num(26);
        this.grade = f.num(27);
        this.rate = f.num(28);
        this.baseOffset = f.num(29);
        this.allowedTypes = f.list(30);
        this.requirements = f.list(31);
        this.openFrames = f.list(32);
        this.appeal = f.list(33);
        this.vitality = f.list(34);
        int[][] lamps = f.rows(35);
        if (lamps.length > 0 && params.length > 0) {
            if (params[0] >= lampOffsets.length) {
                lampOffsets = java.util.Arrays.copyOf(lampOffsets, params[0] + 1);
            }
            lampOffsets[params[0]] = lamps;
        }
        int[][][] locks = f.table(36);
        if (locks.length > 0) {
            lockLayouts = locks;
        }
        this.variants = f.list(37);
        setStatus(this.status);
    }

    /** Sets status, owned and unlockLevel together. */
    public void setStatus(int status) {
        this.status = this.owned = this.unlockLevel = status;
    }

    /**
     * True when the upper part of the stairs (117) may stand on it: the same test the stairs (116)
     * make of the building below them, a floor (category 1) or one with flag 8 that is not of
     * category 16.
     */
    public boolean isPlaceable() {
        return category == 1 || hasFlag(8) && category != 16;
    }

    /** True when frame is one of the building's open frames. */
    public boolean isOpenFrame(int frame) {
        return contains(openFrames, frame);
    }

    /** True when the building is drawn in variant. */
    public boolean supportsVariant(int variant) {
        return contains(variants, variant);
    }

    /** Appeal indoors or outdoors (0 where the table gives none). */
    public int appeal(boolean outdoor) {
        return pick(appeal, outdoor);
    }

    /** Vitality indoors or outdoors (0 where the table gives none). */
    public int vitality(boolean outdoor) {
        return pick(vitality, outdoor);
    }

    private static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) return true;
        }
        return false;
    }

    private static int pick(int[] values, boolean outdoor) {
        int i = outdoor ? 1 : 0;
        return i < values.length ? values[i] : 0;
    }

    public boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    public boolean hasAttr(int mask) {
        return hasFlag(mask);
    }

    public int minDamage() {
        return minDamage;
    }

    public int basePower() {
        return basePower;
    }

    public int getPrice() {
        return price;
    }

    public int getDuration() {
        return duration;
    }
}
