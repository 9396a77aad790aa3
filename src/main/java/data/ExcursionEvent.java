package data;

/** One line of the excursion events table (excursionEvents.txt): its index and name. */
public class ExcursionEvent {

    public int id;
    public String name;

    public ExcursionEvent(int id, String line) {
        Fields f = new Fields(line);
        this.id = id;
        this.name = f.str(0);
    }
}
