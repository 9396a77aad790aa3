package game2;

/** A tier of a card's progress: value, the amount that reaches it (before the card's rate), and its place pct on the bar. */
public class Tier {

    public int value;
    /** Where the tier stands on the card's progress bar, in percent. */
    public int pct;

    public Tier(int value) {
        this.value = value;
    }
}
