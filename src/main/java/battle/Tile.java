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
 * The code names the position in several ways; they all hold the same numbers: floor, layer,
 * mapId, floorIndex and posX the floor index; column, x and col the column; row and y the row.
 * board, stage, area and sheet are the same Stage.
 *
 * The board calls the objects the tile's layers: what a building put on the cell keeps of what
 * stood there (a floor, a decoration), each {type, variant}; layer 0 is the base, whose type and
 * variant baseType and baseVariant hold (and tileType and tileFrame, the floor tile the board
 * draws under the piece; -1 none). Taking the building down gives the last layer back as ground.
 */
public final class Tile {

    public Stage board, stage, area, sheet;
    public int floor, layer, mapId, posX;
    public byte column, row;
    public byte x, y, col;
    /**
     * Drawing flags: 2 drawn where it meets the view, 4 drawn per clip rectangle, 8 drawn on the
     * upper layer, 0x10 a floor tile (tileType) under the piece, 0x200 highlighted, 0x400 marked,
     * 32/64/128/256 rail parts; bit 1 is the building definitions' flag 1. The definitions' flags
     * are asked through hasFlag.
     */
    public short flags;
    /** The base layer's type and variant (-1 and 0 when the tile has no layers). */
    public int baseType = -1, baseVariant;
    /** The floor tile drawn under the piece: the base layer's type and variant. */
    public int tileType = -1, tileFrame;
    /** The ground's building type, as getType. */
    public int buildingIndex;
    /** Position of the anchor (bottom-right cell) of the facility covering the tile, else its own. */
    public int originX, originY;
    /** bits[0]: ids of the units standing on the tile, -1 a free place. */
    public int[][] bits = {new int[0]};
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
    /** Flags of the ground's and the objects' building definitions, or'ed together. */
    private int attributes;

    public Tile(Stage board, int layer, int column, int row) {
        this.board = this.stage = this.area = this.sheet = board;
        this.floor = this.layer = this.mapId = this.floorIndex = this.posX = layer;
        setPosition(column, row);
    }

    /** A tile of that stage at floor 0, (0, 0). */
    public Tile(Stage board) {
        this(board, 0, 0, 0);
    }

    /** The screen point includes the floor's rise (Stage.floorHeight). */
    public void setPosition(int column, int row) {
        this.column = this.x = this.col = (byte) column;
        this.row = this.y = (byte) row;
        this.originX = column;
        this.originY = row;
        this.screenX = GameState.tileScreenX(column, row);
        this.screenY = GameState.tileScreenY(column, row) - Stage.floorHeight(floor);
        this.depth = depthAtRow(column + row);
    }

    public void setGround(int type, int sub) {
        this.groundType = this.buildingIndex = type;
        this.groundSub = sub;
        refreshLayers();
    }

    public void addObject(int type, int sub) {
        short[][] o = new short[objects.length + 1][];
        System.arraycopy(objects, 0, o, 0, objects.length);
        o[objects.length] = new short[] {(short) type, (short) sub};
        objects = o;
        refreshLayers();
    }

    // ---- layers: the objects under the board's names

    public boolean hasLayers() {
        return objects.length > 0;
    }

    public int layerCount() {
        return objects.length;
    }

    /** {type, variant} of the i-th layer; changes to it count after refreshLayers. */
    public short[] layer(int i) {
        return objects[i];
    }

    public boolean containsType(int type) {
        for (int i = 0; i < objects.length; i++)
            if (objects[i][0] == type) return true;
        return false;
    }

    /** Adds a layer {type, variant}; the last argument changes nothing. */
    public void addLayer(int type, int variant, int unused) {
        addObject(type, variant);
    }

    /** Takes the last layer off and returns it, or null when there is none. */
    short[] removeLastLayer() {
        if (objects.length == 0) return null;
        short[] last = objects[objects.length - 1];
        short[][] o = new short[objects.length - 1][];
        System.arraycopy(objects, 0, o, 0, o.length);
        objects = o;
        refreshLayers();
        return last;
    }

    /** Brings the flags, the base and the drawing flags up to date with the ground and layers. */
    public void refreshLayers() {
        attributes = flagsOf(groundType);
        for (int i = 0; i < objects.length; i++) attributes |= flagsOf(objects[i][0]);
        baseType = tileType = objects.length > 0 ? objects[0][0] : -1;
        baseVariant = tileFrame = objects.length > 0 ? objects[0][1] : 0;
        flags = (short) ((flags & ~0x1F) | (attributes & 1) | 2 | (baseType != -1 ? 0x10 : 0));
    }

    /** Writes baseType and baseVariant into the base layer and brings the rest up to date. */
    public void updateShape() {
        if (objects.length > 0) {
            objects[0][0] = (short) baseType;
            objects[0][1] = (short) baseVariant;
        }
        refreshLayers();
    }

    /** The stage draws again. */
    public void invalidate() {
        if (board != null) board.dirty = board.needsRedraw = true;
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
        return (attributes & mask) != 0;
    }

    public boolean hasAttribute(int mask) {
        return hasFlag(mask);
    }

    /** The item on the tile (GameState.items is indexed by building type): the ground's type. */
    public int getItemId() {
        return groundType;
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

    /** The id the units keep for the tile they head for (Unit.actionTime): the ground's type. */
    public int getOwnerId() {
        return groundType;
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

    /**
     * Hidden tiles (flag 2, or a part of a multi-cell building other than its anchor, which draws
     * the whole body) draw no building of their own and are not picked.
     */
    public boolean isHidden() {
        return hasFlag(2) || isFront();
    }

    /**
     * Open to the sky (isOutdoor) and free: no full or closed facility on it. Stairs placed on an
     * open cell are checked as the stairs' top (117), since 116 needs a floor above to carry it.
     */
    public boolean isOpen() {
        return isOutdoor() && (facility == null || facility.isOpen());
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

    public int getBuildingId() {
        return groundType;
    }

    /** Frame of a multi-cell building's body parts: the ground's sub image. */
    public int getPartFrame() {
        return groundSub;
    }

    /** A rail piece: any of the rail part flags 32, 64, 128, 256 is set. */
    public boolean isRail() {
        return (flags & 0x1E0) != 0;
    }

    /** A marker cell (its ground is of category 5): stairs may not be placed on it. */
    public boolean isReserved() {
        Building b = getBuilding();
        return b != null && b.category == 5;
    }

    /** Stairs that were upgraded (type 117). */
    public boolean isUpgraded() {
        return groundType == 117;
    }

    /** Out in the open: on the top floor, or with no tile on the floor above. */
    public boolean isOutdoor() {
        return board == null || floor >= board.floors.length - 1 || !board.floors[floor].isCovered(column, row);
    }

    /**
     * What taking the ground's building down costs: its value, the cost the board's demolish panel
     * shows (0 or less: free, or money back).
     */
    public int removalCost() {
        Building b = getBuilding();
        return b == null ? 0 : b.value;
    }

    public int getSize() {
        return removalCost();
    }

    /** 0x10 when the tile is one end of a passage to another floor, else 0. */
    public int links() {
        return linkId != -1 ? 0x10 : 0;
    }

    /** links(), with 1 added while the facility on the tile is in use. */
    public int getStatus() {
        return links() | (isOccupied() ? 1 : 0);
    }

    /** The anchor tile of the facility covering this one, or this tile. */
    public Tile root() {
        return facility == null || facility.tile == null ? this : facility.tile;
    }

    public Tile getRoot() {
        return root();
    }

    /** A part of a multi-cell facility other than its anchor: the cursor goes in front of the body. */
    public boolean isFront() {
        return root() != this;
    }

    /** A wall (108, 110, 111): the cursor goes behind it. */
    public boolean isBehind() {
        return groundType == 108 || groundType == 110 || groundType == 111;
    }

    // ---- draw depth: zone * 1e9 + floor * 5e7 + diagonal row * 1000, as a unit's own depth
    // (Unit.layoutSprites) weighs them: the ship and the port share zone 0, so a floor above the
    // quay is drawn over it

    /** The diagonal row (column + row) at the stage pixel y on this tile's floor. */
    public int rowAt(int pixelY) {
        return Math.max(0, (pixelY + Stage.floorHeight(floor)) / 11);
    }

    public int depthAtRow(int diagonal) {
        return (board == null ? 0 : board.zone) * 1000000000 + floor * 50000000 + diagonal * 1000;
    }

    /** Depth of a point at stage pixel y on this tile's floor. */
    public int getDepth(int pixelY) {
        return depthAtRow(rowAt(pixelY));
    }
}
