package game2;

/** Counts kept per row of kinds and per item: grid[7][item] marks the kind-8 items the player owns. */
public class Village {

    public int[][] grid = new int[8][256];
}
