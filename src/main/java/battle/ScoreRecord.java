package battle;

/** An award: its points and tags (a stage index, or {0} for the type-115 bonus). */
public final class ScoreRecord {

    public int value;
    public int[] tags = new int[0];
    /** How many times it was reached, and its flag bits (the board looks for one reached with
     * flag 16). */
    public int count, flags;

    public ScoreRecord() {
    }

    public boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    /** The value records are ranked by. */
    public int score() {
        return value;
    }
}
