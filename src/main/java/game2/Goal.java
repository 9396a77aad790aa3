package game2;

/** A goal of the play: once the UI signal condition is posted, the event eventId fires (once). */
public class Goal {

    public int eventId;
    public int condition;

    public Goal(int eventId, int condition) {
        this.eventId = eventId;
        this.condition = condition;
    }
}
