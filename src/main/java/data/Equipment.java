package data;

/** An equipment definition: one table line. Columns, tab-separated: 0 name, 1 cost. */
public class Equipment {

    public int id;
    public String name;
    public int cost;

    public Equipment(int id, String line) {
        Fields f = new Fields(line);
        this.id = id;
        this.name = f.str(0);
        this.cost = f.num(1);
    }
}
