/*
 * Search node for one grid cell; costs start at Integer.MAX_VALUE, and a parent of -1 means none.
 */
package battle;

public final class PathNode {

  public byte column, row;
  public byte parentColumn, parentRow;
  public int gCost, hCost;
  public byte state;

  private Stage owner;

  public PathNode(Stage owner, int column, int row) {
    this.owner = owner;

    this.hCost = this.gCost = Integer.MAX_VALUE;
    this.state = 0;
    this.parentColumn = this.parentRow = -1;
    // Coordinates are stored as bytes, so columns and rows above 127 wrap negative.
    this.column = (byte)column;
    this.row = (byte)row;
  }

}
