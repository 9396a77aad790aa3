package data;

/**
 * An investment definition: one line of invests.txt, built by BootForm with its row number; the
 * board also reads these lines as rooms and visitor plans. Columns, tab-separated: 0 name, 1 event
 * shown on success, 2 event shown on failure, 3 kind (2 a visit by car), 4 count needed,
 * 5 character (index into GameState.characters; kindIndex holds the same number). status is set
 * in play (3 success, 1 failure, 1 a plan ready, 4 a visit done) through setStatus, which keeps
 * state equal to it; have counts toward needed in play.
 */
public class Investment {

    public int id;
    public String name;
    public int successEvent;
    public int failEvent;
    public int status;
    /** The same number as status. */
    public int state;
    public int kind;
    public int needed;
    public int have;
    public int characterIndex;
    public int kindIndex;

    public Investment(int id, String line) {
        Fields f = new Fields(line);
        this.id = id;
        this.name = f.str(0);
        this.successEvent = f.num(1);
        this.failEvent = f.num(2);
        this.kind = f.num(3);
        this.needed = f.num(4);
        this.characterIndex = this.kindIndex = f.num(5);
    }

    public void setStatus(int status) {
        this.status = this.state = status;
    }
}
