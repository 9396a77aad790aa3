package game2;

/** A tier of a card's progress: value, the amount that reaches it (before the card's rate). */
public class Tier {

    public int value;

    public Tier(int value) {
        this.value = value;
    }
}
