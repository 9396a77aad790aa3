package data;

/** One line of the ranking table (ranking.txt): its index and name. */
public class Ranking {

    public int id;
    public String name;

    public Ranking(int id, String line) {
        Fields f = new Fields(line);
        this.id = id;
        this.name = f.str(0);
    }
}
