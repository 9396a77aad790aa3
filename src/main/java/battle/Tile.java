package battle;

import data.Building;
import data.Item;
import data.Region;
import game2.GameState;

/**
 * One cell of a Stage floor (a MapLayer holds them as objects[row][column]): a ground of a building
 * type and sub image, the objects stacked on it (each {type, sub image}), and the facility that
 * covers it, if any.
 *
 * The pieces name the position in several ways; they all hold the same numbers: floor, layer and
 * mapId the floor index; column, x and col the column; row and y the row.
 */
public final class Tile {

    public Stage board;
    public int floor, layer, mapId;
    public byte column, row;
    public int x, y, col;
    /** Flags of the ground's and the objects' building definitions, or'ed together. */
    public int flags;
    /** Height in pixels above the floor, and the draw depth. */
    public int height, depth;
    /** Experience given to a unit that steps on the tile. */
    public int bonus;
    /** Pairs a passage tile with its other end; -1 none. */
    public int linkId = -1;
    /** The area (index into GameState.areas) the tile belongs to. */
    public int areaId;
    /** Zone of the tile; 1 is the zone units may wait in. */
    public int zone;
    /** The facility covering the tile, or null. */
    public Facility facility;
    /** Screen point of the grid cell (before the map's offset and scroll), set with the position. */
    public int screenX, screenY;
    /** The floor under the board's name. */
    public int floorIndex;
    /** Set while the board gathers the pieces to draw, cleared in the same frame. */
    public boolean marked;

    private int groundType, groundSub;
    private short[][] objects = new short[0][];

    public Tile(Stage board, int layer, int column, int row) {
        this.board = board;
        this.floor = this.layer = this.mapId = this.floorIndex = layer;
        setPosition(column, row);
    }

    public void setPosition(int column, int row) {
        this.column = (byte) column;
        this.row = (byte) row;
        this.x = this.col = column;
        this.y = row;
        this.screenX = GameState.tileScreenX(column, row);
        this.screenY = GameState.tileScreenY(column, row);
    }

    public void setGround(int type, int sub) {
        this.groundType = type;
        this.groundSub = sub;
        this.flags = definition(type) == null ? 0 : definition(type).flags;
        for (int i = 0; i < objects.length; i++) flags |= flagsOf(objects[i][0]);
    }

    public void addObject(int type, int sub) {
        short[][] o = new short[objects.length + 1][];
        System.arraycopy(objects, 0, o, 0, objects.length);
        o[objects.length] = new short[] {(short) type, (short) sub};
        objects = o;
        flags |= flagsOf(type);
    }

    public int getObjectCount() {
        return objects.length;
    }

    /** {type, sub image} of the i-th object. */
    public short[] getObject(int i) {
        return objects[i];
    }

    /** The ground's building type. */
    public int getType() {
        return groundType;
    }

    public int type() {
        return groundType;
    }

    public int typeId() {
        return groundType;
    }

    public int getSubImage() {
        return groundSub;
    }

    /** True when the ground is type 0 and nothing stands on it. */
    public boolean isEmpty() {
        return groundType == 0 && objects.length == 0;
    }

    /** The ground's building definition. */
    public Building getBuilding() {
        return definition(groundType);
    }

    public boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    public boolean hasAttribute(int mask) {
        return hasFlag(mask);
    }

    /** The item on the tile: the first object's type, or the ground's when there is none. */
    public int getItemId() {
        return objects.length > 0 ? objects[0][0] : groundType;
    }

    public int getKind() {
        return getItemId();
    }

    public Item getItem() {
        return GameState.getInstance().items[getItemId()];
    }

    public Facility getNode() {
        return facility;
    }

    public Facility getFacility() {
        return facility;
    }

    /** Id of the facility covering the tile, or -1. */
    public int getOwnerId() {
        return facility == null ? -1 : facility.ownerId;
    }

    public int getId() {
        return getOwnerId();
    }

    /** Type 110 closes a cell to walking. */
    public boolean isBlocked() {
        return groundType == 110;
    }

    /** A passage (stairs or lift) leads from this tile to another floor. */
    public boolean isPassage() {
        return linkId != -1 || hasFlag(134217728);
    }

    /** Hidden tiles are not drawn and not picked. */
    public boolean isHidden() {
        return hasFlag(2);
    }

    public boolean isOpen() {
        return facility == null || facility.isOpen();
    }

    public boolean isOccupied() {
        return facility != null && facility.isOccupied();
    }

    public int getZone() {
        return zone;
    }

    public int getOrientation() {
        return groundSub;
    }

    public int getHeight() {
        return height;
    }

    /** Depth of a point that stands h pixels above the tile. */
    public int depthAt(int h) {
        return depth + h;
    }

    public Region area() {
        return GameState.getInstance().areas[areaId];
    }

    /** Screen point {x, y} of the tile's anchor. */
    public int[] getCenter() {
        return GameState.getInstance().tileToScreen(column, row);
    }

    public int[] getScreenPosition() {
        return getCenter();
    }

    public int[] screenPos() {
        return getCenter();
    }

    public int[] position() {
        return getCenter();
    }

    public int[] mapIndex() {
        return getCenter();
    }

    public int[] getIndex() {
        return getCenter();
    }

    private static Building definition(int type) {
        Building[] b = GameState.getInstance().buildings;
        return b != null && type >= 0 && type < b.length ? b[type] : null;
    }

    private static int flagsOf(int type) {
        Building b = definition(type);
        return b == null ? 0 : b.flags;
    }

    // ---- the board's names

    public int getSubtype() {
        return groundSub;
    }

    public int getFrame() {
        return groundSub;
    }

    public int variant() {
        return groundSub;
    }

    public void setVariant(int sub) {
        groundSub = sub;
    }

    public int kind() {
        return groundType;
    }

    public int getTileType() {
        return groundType;
    }

    public Facility facility() {
        return facility;
    }

    public Building building() {
        return getBuilding();
    }

    public Building getInfo() {
        return getBuilding();
    }

    /** Category of the ground's building, or 0 where it has none. */
    public int category() {
        Building b = getBuilding();
        return b == null ? 0 : b.category;
    }

    /** True where the ground's building covers more than one cell. */
    public boolean isMultiCell() {
        Building b = getBuilding();
        return b != null && (b.width > 1 || b.height > 1);
    }

    public int heightOffset() {
        return height;
    }

    public int[] pixelPos() {
        return getCenter();
    }
}
