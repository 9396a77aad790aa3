package data;

/**
 * A milestone of a card's development (a line of the milestones table): reached when the card's
 * progress comes to threshold percent of its goal; count says how often it was reached in play.
 */
public class Milestone {

    public int id;
    public int threshold;
    public int count;

    public Milestone(int id, String line) {
        Fields f = new Fields(line);
        this.id = id;
        this.threshold = f.num(0);
    }
}
