package app.game;

import battle.Cell;
import battle.Cell2;
import battle.Facility;
import battle.MapLayer;
import battle.Stage;
import battle.Unit;
import core.GameState;
import data.Building;
import data.Building2;
import data.Character;
import dialogs.TextInputPanel;
import java.util.Vector;
import kairo.android.ui.Canvas;
import kairo.android.ui.Frame;
import kairo.android.ui.InputManager;
import kairo.android.util.Flags;
import kairo.android.util.Stopwatch;
import kairo.android.view.touch.TouchPoint;

public final class BoardPainter extends BasePanel {
    private static final int[][] CURSOR_OFFSETS = {{19, 8}, {19, 3}, {0, 3}, {19, 3}, {19, 3}, {0, 0}, {3, 3}, {19, 0},
            {0, 3}, {0, 3}};
    private static int screenWidth = 240;
    private static int screenHeight = 216;
    private static final String[] MESSAGES = {"\u90e8\u5c4b\u3092\u9078\u3093\u3067\u304f\u3060\u3055\u3044",
            "\u5be9\u67fb\u54e1\u304c\u6cca\u307e\u308b\u90e8\u5c4b\u3092\u9078\u3073\u307e\u3057\u3087\u3046"};
    public int cursorX;
    public int cursorY;
    private int gridMode;
    private int[][] tileMap;
    private boolean[][] visitedCells;
    private int[][] routeCosts;
    private int routeLength;
    private boolean[][] blockedCells;
    private int routeStartX;
    private int routeStartY;
    private int routeGoal;
    private BusRouteView mainRouteView;
    private BusRouteView subRouteView;
    private int blinkFrame;
    private int pathY;
    private int scrollY;
    private int cachedMinX;
    private int cachedMinY;
    private int pickedBuildingId;
    private int floor;
    private int lastProgress;
    private String lastLabel;
    private long frameMillis;
    private long elapsedTime;
    private int frameCount;
    private Frame backBuffer;
    private Canvas backCanvas;
    private Frame frameBuffer;
    private Canvas frameCanvas;
    private boolean paused;
    private int pageIndex;
    private int messageCount;
    private boolean isPaused;
    private int fadeTicks;
    private boolean dragStarted;
    private boolean hourPassed;
    private int costTotal;
    private int funds;
    private int rating;
    private int reputation;
    private int messageTimer;
    private int messageIndex;
    private String messageText;
    private int hoverDelay;
    private int bonusPoints;
    private int coinCount;
    private int highlightIndex;
    private int movingRow;
    private int idleFrames;
    private int hoverCooldown;
    private int dragStartX;
    private int dragStartY;
    private Cell2 anchorSprite;
    private int animStep;
    private int animX;
    private int animY;
    private Vector commands;
    private int loadState;
    private int activeCount;
    private int commandIndex;
    private Building2 currentRoom;
    private Unit currentTarget;
    private int anchorX;
    private int anchorY;
    private int decideKey;
    private int flashTimer;
    private int focusX;
    private int focusY;
    private boolean canBuild;
    private boolean needsRedraw;
    private int zoomLevel;
    private boolean touchDown;
    private boolean touchMoved;
    public int actionType;
    public int actionParam;
    public int targetFloor;
    public int targetX;
    public int targetY;
    public Unit currentTarget2;
    public boolean dragging;
    public Unit selectedRoom;
    public boolean confirmed;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public long lastTouchTime;
    private Cell2[] drawQueue = new Cell2[1024];
    private boolean showGrid = true;
    private boolean showCursor = true;
    private int[] clipRect = new int[4];
    private TouchPoint touchStart = new TouchPoint();
    private TouchPoint touchEnd = new TouchPoint();
    private Stopwatch stopwatch = new Stopwatch();
    private int[] pointBuffer = new int[2];
    private int[] colorBuffer = new int[3];
    private GameState game = GameState.getInstance();
    private InputManager renderer = InputManager.getInstance();
    private Config assets = Config.getInstance();

    public BoardPainter() {
        super(2);
        new BusRouteView();
        new BusRouteView();
        new Counter();
        new Cell();
        new Unit(null);
        new Stage(0);
        new Cell2(null);
        new TextInputPanel();
        new MapLayer(null, 0, 0, 0);
        new Facility(null);
    }

    private int checkPlacement(int buildingId, int floor, int tx, int ty, Cell2 skipFacility) {
        return checkPlacementStrict(buildingId, floor, tx, ty, skipFacility, false);
    }

    // Returns 0 when the building fits at the given cell, otherwise a reason code.
    private int checkPlacementStrict(int buildingId, int floor, int tx, int ty, Cell2 skipFacility, boolean strict) {
        Stage stage = this.game.stages[0];
        Cell2[][] grid = stage.getLayerCells(floor);
        // This runs before any grid access, so a floor above the stage's top layer is refused with
        // 2 while building 116 has unlock level 0.
        if (this.game.buildings[116].unlockLevel == 0 && floor > stage.getTopLayer()) {
            return 2;
        }
        Building def = this.game.buildings[buildingId];
        // Placing type 116 on an open cell switches to building 117. That building keeps 116's
        // height but its own width.
        if (def.typeId == 116 && grid[ty][tx] != null && grid[ty][tx].isOpen()) {
            def = this.game.buildings[117];
        }
        int reqH = def.height;
        int reqW = def.width;
        if (def.typeId == 117) {
            reqH = this.game.buildings[116].height;
        }
        // Strict mode tests only the single cell at (tx, ty).
        if (strict) {
            reqW = 1;
            reqH = 1;
        }
        // Type 117 also needs the cell to its right on the same floor to hold type 6 with subtype
        // 3.
        if (def.typeId == 117) {
            if (!stage.inBounds(floor, tx + 1, ty)) return 1;
            Cell2 aboveObj = stage.layers[floor].objects[ty][tx + 1];
            if (aboveObj == null || aboveObj.getType() != 6 || aboveObj.getSubtype() != 3) return 1;
        }
        for (int dy = 0; dy < reqH; dy++) {
            for (int dx = 0; dx < reqW; dx++) {
                int cx = tx - dx;
                int cy = ty - dy;
                if (!this.game.stages[0].isInside(floor, cx, cy)) return 1;
                // Cells covered by the facility being moved count as free
                if (skipFacility != null && floor == skipFacility.layer) {
                    Building skipDef = skipFacility.getBuilding();
                    // The moved facility's origin is its bottom-right cell. A width of 3 at
                    // originX 10 frees x 8..10.
                    int sx = skipFacility.originX - (skipDef.width - 1);
                    int sy = skipFacility.originY - (skipDef.height - 1);
                    if (sx <= cx && cx <= skipFacility.originX && sy <= cy && cy <= skipFacility.originY) continue;
                }
                Cell2 cellObj = grid[cy][cx];
                if (cellObj == null) return 1;
                Building existingDef = cellObj.getBuilding();
                int existingId = existingDef.typeId;
                if (def.typeId == 117) {
                    if (!existingDef.isPlaceable()) return 1;
                } else {
                    if (def.typeId == 0 && !cellObj.isOpen()) return 1;
                    // The same type already on the cell gives 7, before the category and flag
                    // checks.
                    if (existingId == def.typeId) return 7;
                    if (def.category == 1 && cellObj.isOccupied()) {
                        if (cellObj.buildingIndex != def.typeId) {
                            if (def.allowedTypes.length == 0) {
                                if (cellObj.buildingIndex != -1
                                        && this.game.buildings[cellObj.buildingIndex].category == 1)
                                    return 0;
                            } else if (GameState.indexOf(def.allowedTypes, cellObj.buildingIndex) != -1)
                                return 0;
                        }
                    }
                    if (def.category == 2) {
                        // Cells in row 0 or column 0 are refused first, so the left and upper
                        // neighbour reads below stay inside the grid.
                        if (cx <= 0 || cy <= 0) return 1;
                        Cell2 leftObj = grid[cy][cx - 1];
                        Cell2 upObj = grid[cy - 1][cx];
                        boolean connected = false;
                        if (leftObj != null && leftObj.getType() == 108) {
                            int sub = leftObj.getSubtype();
                            if (sub == 4 || sub == 5 || sub == 6 || sub == 7 || sub == 29 || sub == 30)
                                connected = true;
                        }
                        if (upObj != null && upObj.getType() == 108) {
                            int sub = upObj.getSubtype();
                            if (sub == 10 || sub == 11)
                                connected = true;
                        }
                        // A category-2 building needs a type-108 neighbour on its left or above
                        // with one of the listed subtypes, otherwise it gets code 4.
                        if (!connected) return 4;
                    }
                    if (existingDef.requirements.length > 0
                            && !this.game.meetsRequirements(existingDef.requirements))
                        return 1;
                    if (def.typeId == 116) {
                        if (existingDef.category != 1
                                && (!existingDef.hasFlag(8) || existingDef.category == 16))
                            return 1;
                    } else if (def.allowedTypes.length == 0) {
                        if (this.game.buildings[existingId].category != 1) {
                            // Flag 1048576 is tested before flag 65536, so a building with both
                            // gives 8.
                            if (existingDef.hasFlag(1048576)) return 8;
                            if (existingDef.hasFlag(65536)) return 7;
                            return 1;
                        }
                    } else if (GameState.indexOf(def.allowedTypes, existingId) == -1) {
                        return 1;
                    }
                }
            }
        }
        if (def.typeId == 116 || def.typeId == 117) {
            // The top floor has no layer above it, so it returns 6. This must stay before the
            // stage.layers[floor + 1] read.
            if (floor == stage.layers.length - 1) return 6;
            if (grid[ty][tx] != null && grid[ty][tx].isReserved()) return 5;
            // The pattern origin is one cell left of and above the footprint. A width of 2 at tx 5
            // covers x 4..5, so originX is 3.
            int originX = tx - (def.width - 1) - 1;
            int originY = ty - (def.height - 1) - 1;
            MapLayer upperLayer = stage.layers[floor + 1];
            int aboveX = tx - (def.width - 1);
            int aboveY = ty - (def.height - 1);
            if (stage.inBounds(upperLayer.layerIndex, aboveX, aboveY)) {
                Cell2 aboveCell = upperLayer.objects[aboveY][aboveX];
                // If a type-116 facility starts exactly at the footprint's top-left on the floor
                // above, the placement is accepted without the pattern checks.
                if (aboveCell != null && aboveCell.getType() == 116) {
                    Facility fac = aboveCell.getFacility();
                    if (aboveX == fac.tiles[0][0].x && aboveY == fac.tiles[0][0].y) return 0;
                }
            }
            // The floor above must support the surrounding pattern cells
            int[][][] patterns = Facility.PATTERNS;
            // Both loops run to patterns.length, so rows and columns are read as a square table.
            // The first non-zero support result is returned.
            for (int pi = 0; pi < patterns.length; pi++)
                for (int pj = 0; pj < patterns.length; pj++) {
                    int checkX = originX + pj;
                    int checkY = originY + pi;
                    if (patterns[pi][pj] != null) {
                        int res = supportLevel(upperLayer.layerIndex, checkX, checkY, patterns[pi][pj]);
                        if (res != 0) return res;
                    }
                }
        }
        return 0;
    }

    /**
     * Returns 0 when the cell can carry the floor below, otherwise 3. Empty and out-of-bounds
     * cells give 3.
     */
    private int supportLevel(int layer, int tx, int ty, int[] pattern) {
        Stage stage = this.game.stages[0];
        if (stage.inBounds(layer, tx, ty)) {
            Cell2 cellObj = stage.layers[layer].objects[ty][tx];
            if (cellObj != null) {
                int type = cellObj.getType();
                if (type == 26) return 0;
                // Types 116 and 117 are tested before flag 8, so they never give support even when
                // flagged.
                if (type == 116 || type == 117) return 3;
                if (cellObj.hasFlag(8)) return 0;
                return 3;
            }
        }
        return 3;
    }

    /**
     * Rectangles are {x, y, width, height}, and touching edges count as overlap. Mask bit 8 wins
     * and gives 2. Bit 2 tests rect and gives 1. Bit 4 tests each list entry.
     */
    private static int hitTest(int[] rect, int[][] list, int mask, int[] target) {
        if (!Flags.has(mask, 8)) {
            if (Flags.has(mask, 2)) {
                if (rect[0] <= target[0] + target[2] && rect[1] <= target[1] + target[3]
                        && rect[0] + rect[2] >= target[0] && rect[1] + rect[3] >= target[1])
                    return 1;
            } else if (Flags.has(mask, 4) && list != null) {
                int result = 0;
                for (int i = 0; i < list.length; ++i)
                    if (list[i][0] <= target[0] + target[2] && list[i][1] <= target[1] + target[3]
                            && list[i][0] + list[i][2] >= target[0] && list[i][1] + list[i][3] >= target[1])
                        result |= 1 << i + 2;
                return result;
            }
            return 0;
        }
        return (rect[0] <= target[0] + target[2] && rect[1] <= target[1] + target[3]
                && rect[0] + rect[2] >= target[0] && rect[1] + rect[3] >= target[1]) ? 2 : 0;
    }

    private void drawOnLayers(int layerMask, int cellX, int cellY, int imgIdx, int width, int height, int dx, int dy) {
        // The default variant passed on is -1.
        drawOnLayersAt(layerMask, cellX, cellY, imgIdx, width, height, dx, dy, 0);
    }

    private void drawOnLayersAt(int layerMask, int cellX, int cellY, int imgIdx, int width, int height, int dx, int dy,
            int type) {
        // Bits 0 to 3 of layerMask pick layers 0 to 3, and higher bits are ignored.
        for (int i = 0; i < 4; ++i)
            if (Flags.has(layerMask, 1 << i))
                this.game.placeOnLayer(i, cellX, cellY, imgIdx, width, height, dx, dy, type, -1);
    }

    private void drawOnLayersWith(int layerMask, int cellX, int cellY, int imgIdx, int width, int height, int dx, int dy,
            int type, int variant) {
        for (int i = 0; i < 4; ++i)
            if (Flags.has(layerMask, 1 << i))
                this.game.placeOnLayer(i, cellX, cellY, imgIdx, width, height, dx, dy, type, variant);
    }

    private void enterRoom(Building2 staffTarget, boolean skipLog) {
        // Every target and drag field is cleared before state 7 starts, so no earlier selection
        // carries into the room choice.
        this.currentTarget = null;
        this.currentRoom = staffTarget;
        this.currentTarget2 = null;
        this.selectedRoom = null;
        this.dragging = false;
        // The room-selection flow always starts at the first message.
        this.messageIndex = 0;
        this.messageText = MESSAGES[this.messageIndex];
        this.hoverDelay = 40;
        Character chara = this.game.kinds[staffTarget.kindIndex];
        // With skipLog set, event 161 is not recorded, but the message is still shown.
        if (!skipLog)
            this.game.logEvent(161, this.game.textTable.rows[0] + "\t" + chara.name, null);
        this.game.showMessage(0, this.messageText, 100, 10, 1728000, 0);
        setState(7);
    }
}
