package data;

/**
 * An investment definition: one line of invests.txt, built by BootForm with its row number.
 * Columns, tab-separated: 0 name, 1 event shown on success, 2 event shown on failure. status is
 * set in play (3 success, 1 failure).
 */
public class Building2 {

    public int id;
    public String name;
    public int successEvent;
    public int failEvent;
    public int status;

    public Building2(int id, String line) {
        Fields f = new Fields(line);
        this.id = id;
        this.name = f.str(0);
        this.successEvent = f.num(1);
        this.failEvent = f.num(2);
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
