package data;

/**
 * An item definition: one line of items.txt, built by BootForm with its row number. Columns,
 * tab-separated: 0 name, 1 kind (4, 5 and 7 pick the use animations), 2 type id, 3 category
 * (0 walk-in), 4 effect, 5 duration, 6 work slots, 7 slot offsets (rows {.., .., dx, dy, idle
 * direction or -1}), 8 spots, 9 params.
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
    }
}
