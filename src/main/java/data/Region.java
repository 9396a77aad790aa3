package data;

/** An area definition: one line of areas.txt, built by BootForm. Columns: 0 name. */
public class Region {

    public String name;

    public Region(String line) {
        this.name = new Fields(line).str(0);
    }
}
