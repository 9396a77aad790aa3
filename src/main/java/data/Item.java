package data;

/**
 * An item definition: one line of items.txt, built by BootForm with its row number. Columns,
 * tab-separated: 0 name, 1 kind (4, 5 and 7 pick the use animations; 8 the prize that a year of
 * building 138 brings, one with counts[0][0] 1), 2 type id, 3 category (0 a stay: a unit goes in
 * and stays, as in a cabin; else a use), 4 effect, 5 duration, 6 work slots, 7 slot offsets (rows
 * {.., .., dx, dy, idle direction or -1}), 8 spots, 9 params, 10 flags (8 runs a timer, 64 a fixed delay, 128 drawn
 * from the special pool), 11 images ([0][0] the icon, [0][1] the second image), 12 counts,
 * 13 stock, 14 coordinates, 15 timings {least days, threshold, reset at, rate code}. timer and
 * pending (days until it comes due) are set in play.
 */
public class Item {

    public int id;
    public String name;
    public int kind;
    public int typeId;
    public int category;
    public int effectId;
    public int duration;
    public int slotCount;
    public int[][] slotOffsets;
    public int[][][] spots;
    public int[][] params;
    public int useCount;
    public int flags;
    public int[][] images;
    public int[][] counts;
    public int stock;
    public int[] coords;
    public int[] timings;
    public int timer;
    public int pending;

    public Item(int id, String line) {
        Fields f = new Fields(line);
        this.id = id;
        this.name = f.str(0);
        this.kind = f.num(1);
        this.typeId = f.num(2);
        this.category = f.num(3);
        this.effectId = f.num(4);
        this.duration = f.num(5);
        this.slotCount = f.num(6);
        this.slotOffsets = f.rows(7);
        this.spots = f.table(8);
        this.params = f.rows(9);
        this.flags = f.num(10);
        this.images = f.rows(11);
        this.counts = f.rows(12);
        this.stock = f.num(13);
        this.coords = f.list(14);
        this.timings = f.list(15);
    }

    public boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }
}
