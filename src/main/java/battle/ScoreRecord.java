package battle;

/** An award: its points and tags (a stage index, or {0} for the type-115 bonus). */
public final class ScoreRecord {

    public int value;
    public int[] tags = new int[0];

    public ScoreRecord() {
    }

    /** The value records are ranked by. */
    public int score() {
        return value;
    }
}
