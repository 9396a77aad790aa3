package data;

/** One line of the affinities table (affinities.txt): its index and name. */
public class AffinityGroup {

    public int id;
    public String name;

    public AffinityGroup(int id, String line) {
        Fields f = new Fields(line);
        this.id = id;
        this.name = f.str(0);
    }
}
