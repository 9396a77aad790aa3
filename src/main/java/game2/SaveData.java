package game2;

/**
 * The saved game variables: the player's names, values (values[14] the last unit id issued,
 * values[45] the exit rule, values[75] a link's effect level), counters (persistent counts and
 * masks; counters[42] the current stage), texts and upgrade levels.
 */
public class SaveData {

    public String[] names = {"", "", "", ""};
    /** The names under the board's name (rows[0] the player's name): the same array as names. */
    public String[] rows = names;
    public int[] values = new int[128];
    /** The numbered game variables the screens read as vars.ints: the same array as values. */
    public int[] ints = values;
    /** Saved long numbers: [0] the money. */
    public long[] longs = new long[16];
    /** The money under the board's name: the same array as longs. */
    public long[] funds = longs;
    public int[] counters = new int[128];
    public String[] texts = {"", "", "", ""};
    /** The texts under the board's name (labels[0] the ship's name): the same array as texts. */
    public String[] labels = texts;
    public int[] levels = new int[128];
    /** Saved byte blocks: [0] per character, [1] perks, [3] per country, [4] per building, [6] last visits, [7] per item. */
    public byte[][] blobs = {new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0]};
}
