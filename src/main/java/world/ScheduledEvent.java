package world;

/**
 * An event waiting to start (GameState.scheduledEvents, GameState.notices): of that kind, it waits
 * until the clock's hour is hour (-1: no hour to wait for), then delay frames; on starting,
 * subject goes into the game variables and text, extra and flags go to the event.
 */
public final class ScheduledEvent {

    public int kind;
    public int flags;
    public int delay;
    public int hour;
    public int subject;
    public String text;
    public Object extra;

    public ScheduledEvent(int kind, int flags, int delay, int hour, int subject, String text, Object extra) {
        this.kind = kind;
        this.flags = flags;
        this.delay = delay;
        this.hour = hour;
        this.subject = subject;
        this.text = text;
        this.extra = extra;
    }
}
