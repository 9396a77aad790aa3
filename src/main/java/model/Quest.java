package model;

/**
 * A repeating job (a line of the quests table, tab-separated: 0 title, 1 kind, 2 days between
 * runs, 3 duration in seconds, 4 target id (-1: the result comes as a notice), 5 unit type (-1
 * none), 6 fallback id, 7 result event, 8 most repeats (-1 unlimited); a missing number reads 0).
 *
 * status 2: running, progress counts up to duration; 3: done, elapsed counts up to days before
 * it is offered again (0); a kind-1 quest at 4 whose units are all gone is set to 1.
 */
public final class Quest {

    public int id;
    public String title;
    public int kind;
    public int status;
    public int days;
    public int elapsed;
    public int progress, duration;
    public int targetId;
    public int unitType, fallbackId;
    public int result;
    public int maxRepeats, repeats;

    public Quest(int id, String line) {
        String[] f = line.split("\t", -1);
        this.id = id;
        this.title = f[0];
        this.kind = num(f, 1);
        this.days = num(f, 2);
        this.duration = num(f, 3);
        this.targetId = num(f, 4);
        this.unitType = num(f, 5);
        this.fallbackId = num(f, 6);
        this.result = num(f, 7);
        this.maxRepeats = num(f, 8);
    }

    private static int num(String[] f, int i) {
        try {
            return i < f.length ? Integer.parseInt(f[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Sets the status; a quest open again (1) starts from no progress. */
    public void setStatus(int status) {
        this.status = status;
        if (status == 1) this.progress = 0;
    }
}
