package data;

/**
 * An event of the events table (events.txt): its name and its grid of numbers. names holds the
 * string table (strtbl.txt), one string a line.
 */
public class Affinity {

    public static String[] names = new String[0];

    public String name;
    public int[][] grid;

    public Affinity(String line) {
        Fields f = new Fields(line);
        this.name = f.str(0);
        this.grid = f.rows(1);
    }
}
