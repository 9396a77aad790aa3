package data;

/** A player perk (bonus.txt): name, flags, and its level and whether it is on, kept in the save. */
public class Perk {

    public int id;
    public String name;
    public int flags;
    public int level;
    public boolean enabled;

    public Perk(int id, String line) {
        Fields f = new Fields(line);
        this.id = id;
        this.name = f.str(0);
        this.flags = f.num(1);
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }
}
