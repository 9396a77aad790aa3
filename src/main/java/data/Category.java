package data;

/** One line of the category table (category.txt): its index and name. */
public class Category {

    public int id;
    public String name;

    public Category(int id, String line) {
        Fields f = new Fields(line);
        this.id = id;
        this.name = f.str(0);
    }
}
