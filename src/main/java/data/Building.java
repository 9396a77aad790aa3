package data;

/**
 * A building (chip) definition: one line of chips.txt, built by BootForm with its row number.
 * Columns, tab-separated: 0 name, 1 flags, 2 type id, 3 points category (-1 none), 4 value,
 * 5 price, 6 duration in frames, 7 owner (-1 none), 8 group (-1 none), 9 reach, 10 active (0 off),
 * 11 status, 12 width and 13 height in cells, 14 least damage, 15 base power, 16 params,
 * 17 slot data ('/' between the slot table and the spot table), 18 spots (one row per cell or
 * seat: [2],[3] screen offset, [4] facing, [9] entry side), 19 poses, 20 item slots, 21 move cost, 22 use time, 23 options.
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
    private int minDamage;
    private int basePower;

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
