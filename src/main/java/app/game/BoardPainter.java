package app.game;

import battle.Cell;
import battle.Facility;
import battle.MapLayer;
import battle.Stage;
import battle.Unit;
import data.Building;
import data.Investment;
import data.Character;
import dialogs.TextInputPanel;
import java.util.Vector;
import kairo.android.ui.Canvas;
import kairo.android.ui.Frame;
import kairo.android.ui.InputManager;
import kairo.android.util.Flags;
import kairo.android.util.Stopwatch;
import kairo.android.view.touch.TouchPoint;
import data.Item;
import game2.GameState;
import kairo.android.geom.Geometry;
import kairo.android.ui.Painter;
import kairo.android.ui.Sprite;
import data.Card;
import data.Milestone;
import kairo.android.math.MathUtil;
import kairo.android.ui.Label;
import world.ScheduledEvent;
import battle.Tile;
import model.Quest;
import kairo.android.ui.Brush;
import kairo.android.ui.Font;
import kairo.android.util.Bits;
import kairo.android.util.math.FastMath;
import kairo.android.util.Device;
import kairo.android.util.TextUtil;
import kairo.android.gfx.math.Vector3;
import android.graphics.Bitmap;
import app.widget.ButtonPanel;
import kairo.android.paint.Blend;
import world.Placement;
import java.io.IOException;
import kairo.android.input.TouchEvent;
import kairo.android.ui.IApplication;
import kairo.android.util.ObjectList;
import kairo.core.debug.DebugFlags;

public final class BoardPainter extends BasePanel {

    // ---- placement checks, drawing on the layers, room choice
    private static final int[][] CURSOR_OFFSETS = {{19, 8}, {19, 3}, {0, 3}, {19, 3}, {19, 3}, {0, 0}, {3, 3}, {19, 0},
            {0, 3}, {0, 3}};
    private static int screenWidth = 240;
    private static int screenHeight = 216;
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
    private int pickedBuildingId;
    private int floor;
    private int lastProgress;
    private String lastLabel;
    private long frameMillis;
    private long elapsedTime;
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
    private int miniMapLeft;
    private int miniMapTop;
    private int savedViewX;
    private int savedViewY;
    private int messageTimer;
    private int messageIndex;
    private String messageText;
    private int hoverDelay;
    private int bonusPoints;
    private int movingFloor;
    private int movingRow;
    private int idleFrames;
    private int hoverCooldown;
    private int dragStartX;
    private int dragStartY;
    private Tile anchorSprite;
    private int animStep;
    private int animX;
    private int animY;
    private Vector commands;
    private int loadState;
    private int activeCount;
    private int commandIndex;
    private Investment currentRoom;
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
    public Unit selectedUnit;
    public boolean confirmed;
    public int viewX;
    public int viewY;
    public long lastTouchTime;
    private Tile[] drawQueue = new Tile[1024];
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
    private Config sceneManager = Config.getInstance();

    public BoardPainter() {
        super(2);
        new BusRouteView();
        new BusRouteView();
        new Counter();
        new Cell();
        new Unit(null);
        new Stage(0);
        new Tile(null);
        new TextInputPanel();
        new MapLayer(null, 0, 0, 0);
        new Facility(null);
    }

    private int checkPlacement(int buildingId, int floor, int tx, int ty, Tile skipFacility) {
        return checkPlacementStrict(buildingId, floor, tx, ty, skipFacility, false);
    }

    // Returns 0 when the building fits at the given cell, otherwise a reason code.
    private int checkPlacementStrict(int buildingId, int floor, int tx, int ty, Tile skipFacility, boolean strict) {
        Stage stage = this.game.stages[0];
        Tile[][] grid = stage.getLayerCells(floor);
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
            Tile aboveObj = stage.floors[floor].objects[ty][tx + 1];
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
                Tile cellObj = grid[cy][cx];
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
                        Tile leftObj = grid[cy][cx - 1];
                        Tile upObj = grid[cy - 1][cx];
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
            if (floor == stage.floors.length - 1) return 6;
            if (grid[ty][tx] != null && grid[ty][tx].isReserved()) return 5;
            // The pattern origin is one cell left of and above the footprint. A width of 2 at tx 5
            // covers x 4..5, so originX is 3.
            int originX = tx - (def.width - 1) - 1;
            int originY = ty - (def.height - 1) - 1;
            MapLayer upperLayer = stage.floors[floor + 1];
            int aboveX = tx - (def.width - 1);
            int aboveY = ty - (def.height - 1);
            if (stage.inBounds(upperLayer.layerIndex, aboveX, aboveY)) {
                Tile aboveCell = upperLayer.objects[aboveY][aboveX];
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
            Tile cellObj = stage.floors[layer].objects[ty][tx];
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

    private void enterRoom(Investment staffTarget, boolean skipLog) {
        // Every target and drag field is cleared before state 7 starts, so no earlier selection
        // carries into the room choice.
        this.currentTarget = null;
        this.currentRoom = staffTarget;
        this.currentTarget2 = null;
        this.selectedUnit = null;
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
        // Under tick's names: the guest a room is chosen for, and the prompt and its delay.
        this.visitor = staffTarget;
        this.relocatingUnit = null;
        this.promptIndex = this.messageIndex;
        this.promptDelay = this.hoverDelay;
    }

    // ---- map drawing
    /**
     * Queues the visible part of a map for drawing: floor tiles, building bodies and per-building
     * overlays, each with a layer number, key and depth.
     */

    private static int viewWidth = 240;
    private static int viewHeight = 216;
    // pieces に集めた数
    private int pieceCount;
    public int demand;
    public boolean active;
    // 描画対象として集めたピース
    private Tile[] pieces = new Tile[32 * 32];

    /**
     * viewcp and viewsp are only passed through to hitTest and the final bounds test. A piece is
     * drawn only where hitTest returns a nonzero grid.
     */
    private void drawBoard(Stage map, int[] viewcp, int[][] viewsp) {
        boolean isAlive = game.isInGame() && game.isPlayerActive();
        boolean specR = game.vars.ints[10] == 1;

        int[] offset = map.getOffset();
        int viewX = scrollX - map.originX - offset[0];
        int viewY = scrollY - map.originY - offset[1];
        // 1セルは 44x36
        int cellMinX = GameState.clamp(viewX / 44, 0, map.cellLists[0].length - 1);
        int cellMinY = GameState.clamp(viewY / 36, 0, map.cellLists.length - 1);
        int cellMaxX = GameState.clamp((viewX + viewWidth) / 44, 0, map.cellLists[0].length - 1);
        int cellMaxY = GameState.clamp((viewHeight + viewY) / 36, 0, map.cellLists.length - 1);
        // Reset every frame. Only the first pieceCount entries of pieces are valid afterwards.
        this.pieceCount = 0;
        // 画面内のセルにあるピースを重複なく集める
        for (int cy = cellMinY; cy <= cellMaxY; cy++) {
            for (int cx = cellMinX; cx <= cellMaxX; cx++) {
                Vector piecesVec = map.cellLists[cy][cx];
                for (int i = 0; i < piecesVec.size(); i++) {
                    Tile piece = (Tile) piecesVec.elementAt(i);
                    // A piece can sit in several cell lists, for example a multi-cell building.
                    // The marked flag keeps it from being collected twice. Null entries are
                    // skipped.
                    if (piece != null && !piece.marked) {
                        this.pieces[this.pieceCount] = piece;
                        this.pieceCount++;
                        piece.marked = true;
                    }
                }
            }
        }
        // Marks are cleared straight after gathering, before any drawing, so the next frame's
        // duplicate check starts from unmarked pieces. The drawing loop below has no early return,
        // so nothing can leave a mark set.
        for (int i = 0; i < this.pieceCount; i++) {
            this.pieces[i].marked = false;
        }
        int oX = 0 - scrollX;
        // Pieces are drawn 24 pixels below the top of the view.
        int oY = 24 - scrollY;
        int objsLv = game.vars.ints[45];
        Tile[] pieces = this.pieces;
        int pieceCount = this.pieceCount;
        for (int pi = 0; pi < pieceCount; pi++) {
            Tile piece = pieces[pi];
            // Converts a piece's map position to screen: add the map offset, then subtract the
            // scroll, plus the 24-pixel top gap.
            int paintX = piece.screenX + offset[0] + oX;
            int paintY = piece.screenY + offset[1] + oY;
            int pnd = 0;
            if (isAlive && (piece.flags & 0x200) != 0) {
                // Highlight starts on only while in game with an active player and flag 0x200 set.
                // Later steps can clear it.
                pnd = 1;
            }

            // 床・壁タイル
            if (!piece.isMultiCell() && (piece.flags & 0x10) != 0) {
                short bits = piece.flags;
                int shadow;
                if (piece.area.index == 0) {
                    if (Flags.has(bits, 8)) {
                        shadow = 8;
                    } else if (game.vars.ints[56] == 0) {
                        shadow = 4;
                    } else {
                        shadow = 2;
                    }
                } else if (objsLv == 3 || objsLv == 4) {
                    shadow = 4;
                } else {
                    shadow = 2;
                }
                int grid = hitTest(viewcp, viewsp, shadow,
                        game.spriteBounds(resolveSprite(game.buildings[piece.tileType]), paintX, paintY, piece.tileFrame));
                if (grid != 0) {
                    int key = piece.tileType * 10000 + piece.row * 100;
                    // Key is tileType * 10000 + row * 100 + col, which stays unique while row and
                    // col are below 100. Depth is area.index * 1,000,000,000 + layer * 50,000,000
                    // - 1, so the tile sorts just under that layer's base. For example, area 1 and
                    // layer 2 give 1,099,999,999. An int overflows from area 2 with layer 3 onward
                    // (2,150,000,000 > 2,147,483,647).
                    drawOnLayersAt(grid, 10, piece.col + key, piece.area.index * 1000000000 + piece.layer * 50000000 - 1,
                            game.buildings[piece.tileType].imageId, piece.tileFrame, paintX, paintY, pnd);
                }
            }
            // Hidden pieces keep the floor tile drawn above but skip the building and all
            // overlays.
            if (piece.isHidden()) {
                continue;
            }

            Building b = piece.getBuilding();
            Facility f = piece.getFacility();
            byte bx = piece.col;
            byte by = piece.row;
            if (piece.isMultiCell()) {
                // 複数マスの建物
                int frame = piece.getPartFrame();
                short bits = piece.flags;
                int shadow = Flags.has(bits, 4) ? Bits.clear(bits, 4) | 2 : bits;
                for (int xi = 0; xi < b.height; xi++) {
                    for (int yi = 0; yi < b.width; yi++) {
                        // The anchor piece is the last row and column of the footprint. Rows run
                        // from row - (height - 1) to row, and columns from col - (width - 1) to
                        // col. For example, height 2 and width 3 at row 5, col 7 cover rows 4..5
                        // and cols 5..7, all of which must exist in the layer. The xi loop runs
                        // over b.height and picks the row.
                        Tile otherPiece = piece.area.floors[piece.layer].cells[piece.row - (b.height - 1) + xi][piece.col - (b.width - 1) + yi];
                        int paintX2 = otherPiece.screenX + offset[0] + oX;
                        int paintY2 = otherPiece.screenY + offset[1] + oY;
                        int grid = hitTest(viewcp, viewsp, shadow,
                                game.spriteBounds(game.mapSprites.sprites[game.buildings[8].imageId], paintX2, paintY2, frame));
                        if (grid != 0) {
                            // Later rows and columns sort in front. Depths stay distinct only
                            // while b.width is at most 10, because yi would otherwise reach the
                            // next row's xi * 10.
                            int z = piece.depth + xi * 10 + yi;
                            // Every part uses the anchor's by/bx in its key, so all parts of one
                            // building share a key.
                            drawOnLayersAt(grid, 3, b.id * 10000 + by * 100 + bx, z, game.buildings[8].imageId, frame, paintX2, paintY2, pnd);
                        }
                    }
                }
            } else if (piece.isRail()) {
                // レール
                int[][] order = {{256, 0}, {32, 0}, {128, 1}, {64, 1}};
                for (int i = 0; i < order.length; i++) {
                    if ((piece.flags & order[i][0]) != 0) {
                        int[] spr = game.spriteBounds(game.partSprites.sprites[49], paintX, paintY, i);
                        int grid = hitTest(viewcp, viewsp, piece.flags, spr);
                        if (grid != 0) {
                            int z = piece.depth;
                            drawOnLayersAt(grid, 4, by * 100 + bx, order[i][1] + z, 49, i, paintX, paintY, pnd);
                        }
                    }
                }
            } else if (b != null) {
                if (b.hasAttr(8192) || b.id == 61 && piece.getFrame() > 0) {
                    pnd = Bits.clear(pnd, 1);
                }
                // The highlight is forced on for a kind 0 facility whose first unit is in state 5.
                // This reads f.units, so kind 0 buildings need a facility.
                if (b.kind == 0 && game.isPlayerActive() && f.units.size() > 0 && ((Unit) f.units.firstElement()).state == 5) {
                    pnd |= 1;
                }
                Sprite spr = resolveSprite(b);
                int z = piece.depth;
                // Flag 2 drops the building to its layer's base depth, the same formula as the
                // tile without the -1, so it sits one step above its floor tile. Building 121 does
                // this only with specR, and 123 and 124 never do.
                if (piece.hasFlag(2) && (b.id != 121 || specR) && b.id != 124 && b.id != 123) {
                    z = piece.area.index * 1000000000 + piece.layer * 50000000;
                }
                int frame = piece.getFrame();
                // An open frame on a covered cell is never highlighted.
                if (b.isOpenFrame(frame) && piece.area.floors[piece.layer].isCovered(piece.col, piece.row)) {
                    pnd = 0;
                }
                int[] bounds = game.spriteBounds(spr, paintX, paintY, frame);
                // grid is 0 when hitTest finds nothing to draw. Every body and overlay below
                // checks it.
                int grid = hitTest(viewcp, viewsp, piece.flags, bounds);

                // 建物本体
                if (grid != 0) {
                    if (b.kind == 0) {
                        if (b.params[0] != 0) {
                            drawOnLayersWith(grid, 3, b.id * 10000 + by * 100 + bx, z, b.imageId, frame, paintX, paintY, pnd, 0);
                            // The second, one-step-nearer draw is skipped when the cell b.width
                            // columns to the left holds building 115. This needs col >= b.width.
                            if (piece.area.floors[piece.layer].cells[piece.row][piece.col - b.width].getBuildingId() != 115) {
                                z++;
                                drawOnLayersWith(grid, 3, b.id * 10000 + by * 100 + bx, z, b.imageId, frame, paintX, paintY, pnd, 1);
                            }
                        } else {
                            drawOnLayersAt(grid, 3, b.id * 10000 + by * 100 + bx, z, b.imageId, frame, paintX, paintY, pnd);
                        }
                    } else {
                        int showF = frame;
                        if (b.id == 136 && f.taskCount() > 0) {
                            showF = 1;
                        }
                        if (b.hasAttr(524288)) {
                            if (!specR) {
                                if (showF == 2 && b.id == 160) {
                                    showF = 8;
                                }
                                if (b.id == 100) {
                                    // Outside specR, building 100 is dropped with continue, so
                                    // none of its decoration blocks below run either, not just the
                                    // body.
                                    continue;
                                }
                            }
                            drawOnLayersAt(grid, 11, b.id * 10000 + by * 100 + bx, z, b.imageId, showF, paintX, paintY, pnd);
                        } else {
                            // Frame remap for building 108 while save value 68 is 1 in game. Some
                            // source frames (26, 22, 27, 28, 33, 23, 24) first draw their own
                            // frame with last argument 1, then switch. No remapped result (29, 30,
                            // 38 to 41) matches a later test, so each frame changes at most once.
                            // A new entry whose result equals a later source frame would chain.
                            if (b.id == 108 && game.isInGame() && game.vars.ints[68] == 1) {
                                if (showF == 7)
                                    showF = 29;
                                if (showF == 11)
                                    showF = 30;
                                if (showF == 1)
                                    showF = 38;
                                if (showF == 26) {
                                    drawOnLayersWith(grid, 3, b.id * 10000 + by * 100 + bx, z, b.imageId, showF, paintX, paintY, pnd, 1);
                                    showF = 38;
                                }
                                if (showF == 2)
                                    showF = 39;
                                if (showF == 3)
                                    showF = 39;
                                if (showF == 22) {
                                    drawOnLayersWith(grid, 3, b.id * 10000 + by * 100 + bx, z, b.imageId, showF, paintX, paintY, pnd, 1);
                                    showF = 39;
                                }
                                if ((showF == 27) || (showF == 28)) {
                                    drawOnLayersWith(grid, 3, b.id * 10000 + by * 100 + bx, z, b.imageId, showF, paintX, paintY, pnd, 1);
                                    showF = 39;
                                }
                                if (showF == 32)
                                    showF = 40;
                                if (showF == 33) {
                                    drawOnLayersWith(grid, 3, b.id * 10000 + by * 100 + bx, z, b.imageId, showF, paintX, paintY, pnd, 1);
                                    showF = 40;
                                }
                                if (showF == 9)
                                    showF = 41;
                                if (showF == 23) {
                                    drawOnLayersWith(grid, 3, b.id * 10000 + by * 100 + bx, z, b.imageId, showF, paintX, paintY, pnd, 1);
                                    showF = 41;
                                }
                                if (showF == 24) {
                                    drawOnLayersWith(grid, 3, b.id * 10000 + by * 100 + bx, z, b.imageId, showF, paintX, paintY, pnd, 1);
                                    showF = 41;
                                }
                                // 差し替えたフレームは強調しない
                                if (frame != showF)
                                    pnd = 0;
                            }

                            // When the frame remap above is in effect, frame 23 has already become
                            // 41, so this extra draw happens only without the remap. It reads the
                            // cell one row up and one column right, so row >= 1 and col + 1 must
                            // be inside the layer.
                            if (b.id == 108 && showF == 23) {
                                Tile o1 = piece.area.floors[piece.layer].cells[piece.row - 1][piece.col + 1];
                                if (piece.depth < o1.depth) {
                                    drawOnLayersWith(grid, 3, b.id * 10000 + by * 100 + bx, o1.depth + 1, b.imageId, showF, paintX, paintY, pnd, 1);
                                }
                            }
                            drawOnLayersAt(grid, 3, b.id * 10000 + by * 100 + bx, z, b.imageId, showF, paintX, paintY, pnd);
                        }
                    }
                }

                // 設備ごとの装飾
                int grid3 = hitTest(viewcp, viewsp, Flags.combine(piece.flags, (short) 4) | 2, bounds);
                int baseDepth = piece.depth;
                int count;
                int[] task;
                // Only the first queued task is read, and a negative count is treated as no task.
                // f can be null here. The per-building blocks below that read f assume their
                // building always has a facility.
                if (f != null && f.tasks != null && f.taskCount() > 0) {
                    task = (int[]) f.tasks.firstElement();
                    count = task[0];
                    if (count < 0) {
                        task = null;
                    }
                } else {
                    task = null;
                    count = 0;
                }
                if (b.id == 116 && grid != 0) {
                    drawStatusIcons(piece, grid, paintX, paintY, 48, 0, pnd);
                }
                if (b.id == 117 && grid != 0) {
                    drawOnLayersAt(grid, 4, by * 100 + bx, piece.depth, 123, 0, paintX, paintY, pnd);
                    // Adds 25,000,000, half the 50,000,000 per-layer step used in base depths, to
                    // the second part and its icons.
                    drawOnLayersAt(grid, 4, by * 100 + bx, 25000000 + piece.depth, 123, 1, paintX, paintY, pnd);
                    drawStatusIcons(piece, grid, paintX, paintY, 124, 0, pnd);
                    drawStatusIcons(piece, grid, paintX, paintY, 124, 1, pnd, 25000000);
                }

                if (b.id == 1 && grid != 0 && piece.getFrame() % 2 == 0 && (specR || piece.layer == game.vars.ints[37])) {
                    int grid4 = hitTest(viewcp, viewsp, 2, bounds);
                    if ((piece.flags & 8) == 0 && grid4 != 0) {
                        Tile otherPiece = piece.area.floors[piece.layer].cells[piece.row][piece.col + 1];
                        int paintX2 = otherPiece.screenX + offset[0] + oX;
                        int paintY2 = otherPiece.screenY + offset[1] + oY;
                        // Reads the layer below and the next column, so this needs layer >= 1 and
                        // col + 1 inside the layer.
                        if (piece.area.floors[piece.layer - 1].cells[piece.row][piece.col + 1].getBuildingId() == 117) {
                            drawStatusIcons(otherPiece, grid4, paintX2, paintY2, 48, 2, pnd);
                        } else {
                            drawStatusIcons(otherPiece, grid4, paintX2, paintY2, 48, 1, pnd);
                        }
                    }
                }

                if (b.id == 110 && grid3 != 0) {
                    // このマスに同じ階のユニットがいるか
                    boolean soNear = false;
                    for (int ci = 0; ci < piece.area.allUnits.size(); ci++) {
                        Unit u = (Unit) piece.area.allUnits.elementAt(ci);
                        if (u.facing != piece.layer)
                            continue;
                        int[] ppp = piece.area.toCell((int) u.posX, (int) u.posY);
                        if (piece.col == ppp[0] && piece.row == ppp[1]) {
                            soNear = true;
                            break;
                        }
                    }
                    int powerObj = 50;
                    if (piece.getFrame() == 1)
                        powerObj = 11;
                    int lace = 0;
                    if (game.isInGame() && game.vars.ints[68] == 1) {
                        lace = 4;
                        pnd = 0;
                    }
                    if (soNear) {
                        drawOnLayersAt(grid3, 4, by * 100 + bx, game.depthOf(piece, game.partSprites.sprites[powerObj], 1, 0), powerObj, lace + 1, paintX, paintY, pnd);
                        drawOnLayersAt(grid3, 4, by * 100 + bx, game.depthOf(piece, game.partSprites.sprites[powerObj], 2, 0), powerObj, lace + 2, paintX, paintY, pnd);
                        // The third part appears only on layers below save value 37.
                        if (piece.layer < game.vars.ints[37]) {
                            drawOnLayersAt(grid3, 4, by * 100 + bx, game.depthOf(piece, game.partSprites.sprites[powerObj], 3, 0), powerObj, lace + 3, paintX, paintY, pnd);
                        }
                    } else {
                        drawOnLayersAt(grid3, 4, by * 100 + bx, game.depthOf(piece, game.partSprites.sprites[powerObj], 0, 0), powerObj, lace + 0, paintX, paintY, pnd);
                    }
                }

                if (b.id == 115 && grid != 0 && piece.getFrame() == 0 && piece.layer < game.vars.ints[37]) {
                    int x2 = paintX + 4;
                    int y2 = paintY + 2;
                    int lace = 0;
                    if (game.isInGame() && game.vars.ints[68] == 1) {
                        lace = 2;
                        pnd = 0;
                    }
                    // The second post is drawn 22 pixels right and 11 up. Both depths are pulled
                    // back by 4999.
                    drawOnLayersAt(grid, 4, by * 100 + bx, game.depthOf(piece, game.partSprites.sprites[51], 0, 0) - 4999, 51, lace + 0, x2, y2, pnd);
                    int z2 = game.depthOf(piece, game.partSprites.sprites[51], 0, 0, -11) - 4999;
                    x2 += 22;
                    y2 -= 11;
                    drawOnLayersAt(grid, 4, by * 100 + bx, z2, 51, lace + 0, x2, y2, pnd);
                }

                if (b.id == 77 && grid != 0) {
                    drawStatusIcons(piece, grid, paintX, paintY, 54, 0, pnd);
                    // Progress / 80 picks frames 90..92. For example, progress 170 gives 2, so
                    // frame 92. Anything from 160 up stays at 92.
                    drawStatusIcons(piece, grid, paintX, paintY, GameState.clamp(f.getProgress() / 80, 0, 2) + 90, 0, pnd);
                    if (task != null) {
                        int anime = 3;
                        // Frames 1 and 2 alternate every 2 counts until the last 8 counts before
                        // task[1], then frame 3 holds. For example, task[1] = 40 alternates
                        // through count 31 and shows 3 from 32 onward.
                        if (count < task[1] - 8) {
                            anime = count / 2 % 2 + 1;
                        }
                        int x;
                        int y;
                        if (task[2] == 0) {
                            x = paintX + 6;
                            y = paintY - 3;
                        } else if (task[2] == 1) {
                            x = paintX - 4;
                            y = paintY + 2;
                        } else {
                            y = paintY;
                            x = paintX;
                        }
                        drawStatusIcons(piece, grid, x, y, 29, anime, pnd);
                    } else {
                        drawStatusIcons(piece, grid, paintX, paintY, 29, 0, pnd);
                    }
                    if (f.heldItem != -1) {
                        drawStatusIcons(piece, grid, paintX, paintY, game.items[f.heldItem].images[0][0] + 90, 0, pnd);
                    }
                    // Slots are counted from b.slots[0] but read from f.slots, so f.slots needs at
                    // least as many entries. An empty slot array or type -1 means an empty slot.
                    for (int idx = 0; idx < b.slots[0].length; idx++) {
                        if (f.slots[idx].length != 0) {
                            int type = f.slots[idx][0];
                            int value = f.slots[idx][1];
                            if (type != -1) {
                                Item item = game.items[type];
                                int x = b.slots[0][idx][2] + paintX - 7;
                                int y = b.slots[0][idx][3] + paintY - 9;
                                drawOnLayersAt(grid, 15, item.images[0][0], piece.depthAtRow(piece.rowAt(y - oY)), 0, value == 1 ? 0 : 1, x, y, pnd);
                            }
                        }
                    }
                }

                if (b.id == 56 && grid != 0) {
                    drawStatusIcons(piece, grid, paintX, paintY, 116, 0, pnd);
                    if (task != null) {
                        // Frame 1 is shown while task[0] is in 5..14.
                        int frame3 = task[0] >= 5 && task[0] < 15 ? 1 : 0;
                        int x;
                        int y;
                        if (task[2] == 0) {
                            x = paintX - 10;
                            y = paintY - 5;
                        } else if (task[2] == 1) {
                            x = paintX + 4;
                            y = paintY + 2;
                        } else {
                            x = paintX;
                            y = paintY;
                        }
                        drawStatusIcons(piece, grid, x, y, 117, frame3, pnd);
                    } else {
                        drawStatusIcons(piece, grid, paintX, paintY, 117, 0, pnd);
                    }
                    // The compact layout shifts items by (2, 1), draws backing frame 118 one row
                    // behind, and shows the item only when value is 1.
                    if (Device.isCompact()) {
                        for (int idx = 0; idx < b.slots[0].length; idx++) {
                            if (f.slots[idx].length != 0) {
                                int type = f.slots[idx][0];
                                int value = f.slots[idx][1];
                                if (type != -1) {
                                    Item item = game.items[type];
                                    int x = b.slots[0][idx][2] + paintX + 10 + 2;
                                    int y = b.slots[0][idx][3] + paintY - 5 + 1;
                                    drawOnLayersAt(grid, 4, 0, piece.depthAtRow(piece.rowAt(y - oY) - 1), 118, 0, x, y - 4, pnd);
                                    if (value == 1) {
                                        drawOnLayersAt(grid, 15, item.images[0][0], piece.depthAtRow(piece.rowAt(y - oY)), 0, 0, x, y - 4, pnd);
                                    }
                                }
                            }
                        }
                    } else {
                        for (int idx = 0; idx < b.slots[0].length; idx++) {
                            if (f.slots[idx].length != 0) {
                                int type = f.slots[idx][0];
                                int value = f.slots[idx][1];
                                if (type != -1) {
                                    Item item = game.items[type];
                                    int x = b.slots[0][idx][2] + paintX + 10;
                                    int y = b.slots[0][idx][3] + paintY - 5;
                                    drawOnLayersAt(grid, 15, item.images[0][0], piece.depthAtRow(piece.rowAt(y - oY)), 0, value == 1 ? 0 : 1, x + 1,
                                            y - 4, pnd);
                                }
                            }
                        }
                    }
                }

                if (b.id == 53 && grid != 0) {
                    for (int idx = 0; idx < b.slots[0].length; idx++) {
                        if (f.slots[idx].length != 0) {
                            int lift = f.slots[idx][0];
                            int slide = f.slots[idx][1];
                            int x0 = b.slots[0][idx][2] + paintX;
                            int y0 = b.slots[0][idx][3] + paintY;
                            // slide is in thousandths of a pixel along the belt. For example,
                            // slide 5000 moves the item 10 right and 5 up.
                            int x = x0 + 8 + slide * 2 / 1000;
                            int y = y0 + 0 - slide * 1 / 1000;
                            drawOnLayersAt(grid, 4, 0, piece.depthAtRow(piece.rowAt(y - oY - 2)), 115, 1, x, y, pnd);
                            int y2 = y - lift / 1000;
                            drawOnLayersAt(grid, 4, 0, piece.depthAtRow(piece.rowAt(y2 - oY)), 115, 0, x, y2, pnd);
                        }
                    }
                }

                if (b.id == 31 && grid != 0) {
                    for (int idx = 0; idx < b.slots[0].length; idx++) {
                        if (f.slots[idx].length != 0) {
                            int[] slot = f.slots[idx];
                            int lift = slot[0];
                            int height = slot[1];
                            int slide = slot[2];
                            int side = slot[6];
                            // 反対側は向きを逆にする
                            if (side == 1) {
                                lift *= -1;
                                slide *= -1;
                            }
                            int x0 = b.slots[0][side][2] + paintX;
                            int y0 = b.slots[0][side][3] + paintY;
                            // lift and slide are in thousandths. For example, lift 3000 and slide
                            // 1000 give x0 + 6 - 2 = x0 + 4 and y0 - 3 - 1 = y0 - 4. The position
                            // comes from b.slots[0][side], not from idx.
                            int x = x0 + lift * 2 / 1000 - slide * 2 / 1000;
                            int y = y0 - lift * 1 / 1000 - slide * 1 / 1000;
                            drawOnLayersAt(grid, 4, 0, piece.depthAtRow(piece.rowAt(y - oY - 2)), 115, 1, x, y, pnd);
                            int y2 = y - height / 1000;
                            drawOnLayersAt(grid, 4, 0, piece.depthAtRow(piece.rowAt(y2 - oY)), 115, 0, x, y2, pnd);
                        }
                    }
                }

                if (b.id == 16 && grid != 0) {
                    drawStatusIcons(piece, grid, paintX, paintY, 53, 0, pnd);
                    int x = paintX + 12;
                    int y = paintY - 8;
                    if (task != null) {
                        Item item = game.items[task[3]];
                        int anime;
                        if (item.category == 4) {
                            // Category 4 phases: below 5, below 15, below 19, then 3. Other
                            // categories use different cut points below.
                            if (count < 5) {
                                anime = 0;
                            } else if (count < 15) {
                                anime = 1;
                            } else if (count < 19) {
                                anime = 2;
                            } else {
                                anime = 3;
                            }
                            if (task[2] == 0) {
                                x += 2;
                                y--;
                            } else if (task[2] == 1) {
                                x -= 8;
                                y += 5;
                            }
                            if (anime == 0 && 2 <= count) {
                                drawOnLayersAt(grid, 15, item.images[0][0], piece.depthAtRow(piece.rowAt(y - oY)) + 1, 0, 0, x - 9 + 1, y - 9, pnd);
                            }
                            if (anime == 1) {
                                drawOnLayersAt(grid, 15, item.images[0][0], piece.depthAtRow(piece.rowAt(y - oY)) + 1, 0, 0, x - 9 + 1, y - 10, pnd);
                            }
                            if (anime == 2) {
                                int step = 0;
                                if (count == 16)
                                    step = 1;
                                if (count == 17)
                                    step = 2;
                                if (count >= 18)
                                    step = 3;
                                // Each step moves 2 pixels right and 1 down. step is 0 before
                                // count 16 and 3 from count 18 onward.
                                int sx = step * 2 + x + 11;
                                int sy = step * 1 + y - 6;
                                int depth = piece.depthAtRow(piece.rowAt(sy - oY));
                                int z2;
                                if (task[2] == 0) {
                                    // Facing 0 sorts 500 further forward than other facings.
                                    z2 = depth + 2000;
                                } else {
                                    z2 = depth + 1500;
                                }
                                drawOnLayersAt(grid, 4, 0, z2, 89, 0, sx, sy, pnd);
                                int image = item.images[0][0];
                                z2++;
                                sx++;
                                drawOnLayersAt(grid, 15, image, z2, 0, 0, sx, sy, pnd);
                            }
                        } else {
                            if (count < 5) {
                                anime = 0;
                            } else if (count < 10) {
                                anime = 1;
                            } else if (count >= 13) {
                                if (count < 15) {
                                    anime = 4;
                                } else if (count < 22) {
                                    anime = 5;
                                } else {
                                    anime = 3;
                                }
                            } else {
                                anime = 3;
                            }
                            y += 2;
                            if (task[2] == 0) {
                                x += 6;
                                y -= 3;
                            } else if (task[2] == 1) {
                                x -= 5;
                                y += 6;
                            }
                            if (anime == 0 && 2 <= count) {
                                drawOnLayersAt(grid, 15, item.images[0][1], piece.depthAtRow(piece.rowAt(y - oY)) + 500 + 1, 0, 0, x - 9 + 1, y - 9,
                                        pnd);
                            }
                            if (anime == 1) {
                                drawOnLayersAt(grid, 15, item.images[0][1], piece.depthAtRow(piece.rowAt(y - oY)) + 500 + 1, 0, 0, x - 9 + 1, y - 10,
                                        pnd);
                            }
                            if (anime == 3) {
                                drawOnLayersAt(grid, 15, item.images[0][1], piece.depthAtRow(piece.rowAt(y - oY)) + 500 + 1, 0, 1, x + 8, y - 8, pnd);
                            }
                            if (anime == 4) {
                                drawOnLayersAt(grid, 15, item.images[0][1], piece.depthAtRow(piece.rowAt(y - oY)) + 500 + 1, 0, 2, x + 8, y - 9, pnd);
                            }
                            if (anime == 5) {
                                drawOnLayersAt(grid, 15, item.images[0][1], piece.depthAtRow(piece.rowAt(y - oY)) + 500 + 1, 0, 2, x + 8, y - 10, pnd);
                            }
                        }
                        drawOnLayersAt(grid, 4, 0, piece.depthAtRow(piece.rowAt(y - oY)), 88, anime, x, y, pnd);
                    } else {
                        drawOnLayersAt(grid, 4, 0, piece.depthAtRow(piece.rowAt(y - oY)), 88, 0, x, y, pnd);
                    }

                    for (int idx = 0; idx < b.slots[0].length; idx++) {
                        if (f.slots[idx].length != 0) {
                            int type = f.slots[idx][0];
                            int value = f.slots[idx][1];
                            if (type != -1) {
                                Item r = game.items[type];
                                int xCenterItem = b.slots[0][idx][2] + paintX + b.slots[0][idx][5];
                                int yCenterItem = b.slots[0][idx][3] + paintY + b.slots[0][idx][6];
                                int zItem = 0;
                                if (b.id == 16) {
                                    // {dx, dy, 奥行き}
                                    int[][] way = {{-10, -1, 2000}, {10, -10, 1000}, {-10, -1, 2000},
                                            {10, -8, 1000}};
                                    int[] shift = way[idx];
                                    if (r.category == 5) {
                                        // Category 5 items use rows idx + 2. With four rows in
                                        // way, this assumes building 16 has at most two slots.
                                        shift = way[idx + 2];
                                    }
                                    xCenterItem += shift[0];
                                    yCenterItem += shift[1];
                                    int depth = piece.depthAtRow(piece.rowAt(yCenterItem - oY));
                                    zItem = shift[2] + depth;
                                } else if (b.id == 77) {
                                    zItem = piece.depthAtRow(piece.rowAt(yCenterItem - oY));
                                }
                                if (r.category == 4) {
                                    drawOnLayersAt(grid, 4, 0, zItem - 1, 89, 0, xCenterItem, yCenterItem, pnd);
                                }
                                int image = r.images[0][0];
                                xCenterItem++;
                                drawOnLayersAt(grid, 15, image, zItem, 0, value == 1 ? 0 : 1, xCenterItem, yCenterItem, pnd);
                            }
                        }
                    }
                }

                if (b.id == 4 && grid != 0) {
                    drawStatusIcons(piece, grid, paintX, paintY, 82, 0, pnd);
                    if (f.taskCount() > 0) {
                        // Unlike the shared read above, this keeps a first task even when its
                        // count is negative. The count >= 2 test below still sends such a task to
                        // the idle frame.
                        task = (int[]) f.tasks.firstElement();
                        count = task[0];
                    }
                    int x = paintX + 17;
                    int y = paintY - 16;
                    if (task != null && count >= 2) {
                        if (count < 10) {
                            drawOnLayersAt(grid, 4, 0, piece.depthAtRow(piece.rowAt(y - oY)), 83, 3, x, y, pnd);
                        } else if (count < 15) {
                            drawOnLayersAt(grid, 4, 0, piece.depthAtRow(piece.rowAt(y - oY)), 83, 0, x, y, pnd);
                        } else if (count < 30) {
                            // Frames 1 and 2 alternate every 3 counts from 15 to 29.
                            drawOnLayersAt(grid, 4, 0, piece.depthAtRow(piece.rowAt(y - oY)), 83, count / 3 % 2 + 1, x, y, pnd);
                        } else if (count < 35) {
                            drawOnLayersAt(grid, 4, 0, piece.depthAtRow(piece.rowAt(y - oY)), 83, 0, x, y, pnd);
                        } else if (count < 42) {
                            int depth = piece.depthAtRow(piece.rowAt(y - oY));
                            drawOnLayersAt(grid, 4, 0, depth, 83, 3, x, y, pnd);
                            x += 7;
                            y -= 4;
                            drawOnLayersAt(grid, 4, 0, depth + 500, 84, 0, x, y, pnd);
                        } else if (count < 47) {
                            drawOnLayersAt(grid, 4, 0, piece.depthAtRow(piece.rowAt(y - oY)), 83, 0, x, y, pnd);
                        } else {
                            drawOnLayersAt(grid, 4, 0, piece.depthAtRow(piece.rowAt(y - oY)), 83, 4, x, y, pnd);
                        }
                    } else {
                        drawOnLayersAt(grid, 4, 0, piece.depthAtRow(piece.rowAt(y - oY)), 83, 0, x, y, pnd);
                    }
                }

                if (b.id == 133 && grid != 0) {
                    int status = 0;
                    if (f.taskCount() > 0) {
                        task = (int[]) f.tasks.firstElement();
                        count = task[0];
                        // Alternates frames 1 and 2 every 6 counts while a task exists.
                        status = count / 6 % 2 + 1;
                    }
                    drawStatusIcons(piece, grid, paintX, paintY, 52, status, pnd);
                }

                if (b.id == 58 && grid != 0) {
                    int v2 = 0;
                    int v3 = 0;
                    if (task != null) {
                        if (count >= 10) {
                            if (count < 12) {
                                v3 = 1;
                            } else if (count < 20) {
                                v3 = 2;
                            } else if (count < 24) {
                                v3 = 3;
                            } else {
                                v3 = 0;
                            }
                        } else {
                            v3 = 0;
                        }
                        // Phases are measured from the task end. For example, end 60: counts
                        // 10..38 toggle every 3 starting at 1, counts 39..41 show 0, counts 42..50
                        // toggle every 2 starting at 1, counts 51..59 show 1, and from 60 it stays
                        // 0.
                        if (10 <= count) {
                            int end = task[1];
                            if (count < end - 21) {
                                v2 = ((count - 10) / 3 + 1) % 2;
                            } else if (count < end - 18) {
                                v2 = 0;
                            } else if (count < end - 9) {
                                end -= 18;
                                v2 = ((count - end) / 2 + 1) % 2;
                            } else if (count < end) {
                                v2 = 1;
                            }
                        }
                    }
                    drawStatusIcons(piece, grid, paintX, paintY, 108, v2, pnd);
                    drawStatusIcons(piece, grid, paintX, paintY, 109, v3, pnd);
                }

                if (b.id == 59 && grid != 0) {
                    drawStatusIcons(piece, grid, paintX, paintY, 111, 0, pnd);
                    if (task != null) {
                        // Counts below 5 show 1, below 10 show 2, below 15 show 1, and after that
                        // 0.
                        drawStatusIcons(piece, grid, paintX, paintY, 112, task[0] < 5 ? 1 : task[0] < 10 ? 2 : task[0] < 15 ? 1 : 0, pnd);
                    } else {
                        drawStatusIcons(piece, grid, paintX, paintY, 112, 0, pnd);
                    }
                    for (int idx = 0; idx < b.slots[0].length; idx++) {
                        if (f.slots[idx].length != 0 && f.slots[idx][0] != -1) {
                            int x = b.slots[0][idx][2] + paintX + 14 - 4;
                            int y = b.slots[0][idx][3] + paintY - 7 - 2;
                            drawOnLayersAt(grid, 4, 0, piece.depthAtRow(piece.rowAt(y - oY) - 1), 119, 0, x, y - 4, pnd);
                        }
                    }
                }

                if (b.id == 60 && grid != 0) {
                    if (task != null) {
                        drawStatusIcons(piece, grid, paintX, paintY, 114,
                                task[0] < 10 ? 1
                                : task[0] < 20 ? 2
                                : task[0] < 22 ? 3
                                : task[0] < 24 ? 4
                                : task[0] < 26 ? 5
                                : task[0] < 28 ? 6
                                : task[0] < 30 ? 7
                                : task[0] < 32 ? 8
                                : task[0] < 34 ? 9 : 10, pnd);
                        if (34 <= task[0]) {
                            float dx = FastMath.cos(task[3]);
                            float dy = FastMath.sin(task[3]);
                            // The offsets derived from task[3] are scaled by 8 horizontally and 3
                            // vertically. Screen y runs down, so dy is subtracted.
                            int x = paintX + 9 + GameState.toInt(dx * 8.0F);
                            int y = paintY - 5 - GameState.toInt(dy * 3.0F);
                            drawOnLayersAt(grid, 4, 0, piece.depthAtRow(piece.rowAt(y - oY)), 121, 0, x, y - 4, pnd);
                        }
                        int pos = 0;
                        if (10 <= task[0]) {
                            // Alternates frames 1 and 2 every 100 units of task[4].
                            pos = task[4] / 100 % 2 + 1;
                        }
                        drawStatusIcons(piece, grid, paintX, paintY, 113, pos, pnd);
                    } else {
                        drawStatusIcons(piece, grid, paintX, paintY, 113, 0, pnd);
                        drawStatusIcons(piece, grid, paintX, paintY, 114, 0, pnd);
                    }
                    for (int i = 0; i < b.slots[0].length; i++) {
                        if (f.slots[i].length != 0) {
                            int type = f.slots[i][0];
                            int value = f.slots[i][1];
                            if (type != -1 && value != 0) {
                                int x = b.slots[0][i][2] + paintX - 16 + 8 - 3;
                                int y = b.slots[0][i][3] + paintY - 8 - 3;
                                drawOnLayersAt(grid, 4, 0, piece.depthAtRow(piece.rowAt(y - oY) - 1), 120, 0, x, y - 4, pnd);
                            }
                        }
                    }
                }

                if (b.id == 136 && grid != 0) {
                    drawStatusIcons(piece, grid, paintX, paintY, 63, 0, pnd);
                }

                if (b.id == 54 && grid != 0) {
                    drawStatusIcons(piece, grid, paintX, paintY, 18, 0, pnd);
                }

                if (b.id == 3 && grid != 0) {
                    drawStatusIcons(piece, grid, paintX, paintY, 79, 0, pnd);
                    if (f.taskCount() > 0) {
                        // Re-reads the first task the same way, including negative counts. These
                        // fail count >= 5 and fall to the idle pose.
                        task = (int[]) f.tasks.firstElement();
                        count = task[0];
                    }
                    if (task != null && count >= 5) {
                        // Counts are split into 8 phases of 5. The first four use the upper spot
                        // with frames 1 and 2, and the last four use the lower spot with frames 3
                        // and 4. For example, count 27 gives 22 / 5 = 4, so the lower spot with
                        // frame 3.
                        count = (count - 5) / 5 % 8;
                        if (count < 4) {
                            int y = paintY - 1;
                            drawOnLayersAt(grid, 4, 0, piece.depthAtRow(piece.rowAt(y - oY)), 80, count % 2 + 1, paintX + 10, y, pnd);
                        } else {
                            int y = paintY + 8;
                            drawOnLayersAt(grid, 4, 0, piece.depthAtRow(piece.rowAt(y - oY)), 80, count % 2 + 3, paintX + 6, y, pnd);
                        }
                    } else {
                        int x = paintX + 20;
                        int y = paintY + 10;
                        drawOnLayersAt(grid, 4, 0, piece.depthAtRow(piece.rowAt(y - oY)), 80, 0, x, y, pnd);
                    }
                }

                if (b.id == 65 && grid != 0) {
                    Unit unit = GameState.getUnit(f, 0);
                    int status = 0;
                    if (unit != null && unit.state == 3) {
                        int s = 1;
                        if (unit.action == 14) {
                            s = 2;
                        }
                        // Only a unit in state 3 shows status: 3 for action 15, 2 for action 14,
                        // otherwise 1.
                        status = unit.action == 15 ? 3 : s;
                    }
                    drawStatusIcons(piece, grid, paintX, paintY, 20, status, pnd);
                    if (f.taskCount() > 0) {
                        // Same re-read as building 3. A negative count fails count >= 5, so the
                        // default position and state 0 apply.
                        task = (int[]) f.tasks.firstElement();
                        count = task[0];
                    }
                    int state = 0;
                    int x;
                    int y;
                    if (task != null && count >= 5) {
                        // Each spot lasts 4 steps of 6 counts. From step 12 it returns to the
                        // first spot with state 0.
                        int step = (count - 5) / 6;
                        if (step < 4) {
                            x = paintX + 48;
                            y = paintY + 0;
                            state = step % 2 + 1;
                        } else if (step < 8) {
                            x = paintX + 21;
                            y = paintY + 3;
                            state = step % 2 + 3;
                        } else if (step < 12) {
                            x = paintX + 20;
                            y = paintY + 13;
                            state = step % 2 + 5;
                        } else {
                            x = paintX + 48;
                            y = paintY + 0;
                        }
                    } else {
                        x = paintX + 48;
                        y = paintY + 0;
                    }
                    drawOnLayersAt(grid, 4, 0, piece.depthAtRow(piece.rowAt(y - oY)), 21, state, x, y, pnd);
                }

                if (b.kind == 0 && grid != 0) {
                    drawStatusIcons(piece, grid, paintX, paintY, b.params[0] + 55, 0, pnd, 1);
                    int[][] values2 = Building.lampOffsets[b.params[0]];
                    int frame2 = b.params[0] + 59;
                    for (int i = 0; i < values2.length; i++) {
                        int status2 = 0;
                        if (f.units.size() > 0) {
                            Unit pu = (Unit) f.units.firstElement();
                            if (pu.state == 5) {
                                // Blinks between frames 1 and 2 every 16 timer ticks.
                                status2 = pu.animTimer / 16 % 2 + 1;
                            }
                        }
                        drawOnLayersWith(grid, 4, by * 100 + bx, piece.depth + 11, frame2, status2, paintX + values2[i][0], paintY + values2[i][1], pnd, 1);
                    }
                    // フラグ 256 を持たないユニットが一体でもいるか
                    boolean pack120 = false;
                    for (int idx = 0; idx < f.units.size(); idx++) {
                        if (!((Unit) f.units.elementAt(idx)).hasFlag(256)) {
                            pack120 = true;
                            break;
                        }
                    }
                    if (pack120) {
                        int[] offsets = Unit.indicatorOffsets[b.params[0]];
                        drawOnLayersWith(grid, 4, by * 100 + bx, game.depthOf(piece, game.partSprites.sprites[71], 0, 0, offsets[1]) - 1, 71, 0, paintX + offsets[0],
                                paintY + offsets[1], pnd, 1);
                    }
                    if (active) {
                        // When active is set, continue skips the charge gauge and alert here and
                        // also every decoration block after this one for this piece.
                        continue;
                    }
                    // A charge of Integer.MAX_VALUE means no gauge is shown.
                    if (f.charge < Integer.MAX_VALUE) {
                        int y = paintY - 11;
                        int x;
                        if (b.id == 2) {
                            x = paintX + 22;
                            y += 11;
                        } else {
                            x = paintX;
                        }
                        if (b.id == 28) {
                            x += 33;
                            y += 5;
                        }
                        if (b.id == 46) {
                            x += 22;
                            y += 0;
                        }
                        int dispPoint = f.charge;
                        int dropY = MathUtil.interpolate(y, y - 15, game.partSprites.sprites[40].frameCount() - 10, dispPoint, 50);
                        drawOnLayers(grid3, 4, by * 100 + bx, piece.depth + 4999, 40, dispPoint, x, dropY);
                    }
                    if (f.alert != -1) {
                        int y = paintY - 25;
                        // The alert is raised 1 pixel for 24 of every 30 demand ticks.
                        if (demand % 30 < 24) {
                            y--;
                        }
                        drawOnLayers(grid3, 5, by * 100 + bx, piece.depth + 4999 - 10, 86, 0, paintX + 22, y);
                    }
                }

                if (b.id == 143 && grid != 0) {
                    drawStatusIcons(piece, grid, paintX, paintY, 64, 0, pnd);
                }

                // Building 45's marker shows only outside a game and on an unblocked cell.
                if (b.id == 45 && grid != 0 && !piece.area.floors[piece.layer].isBlocked(piece.col, piece.row) && !game.isInGame()) {
                    drawOnLayersAt(grid, 4, 0, piece.depth + 1, 97, 0, paintX, paintY, pnd);
                }

                if (b.id == 137 && piece.getFrame() > 0 && grid != 0) {
                    drawStatusIcons(piece, grid, paintX, paintY, 12, 0, pnd);
                }

                if (b.id == 138 && grid != 0) {
                    int held = piece.getFacility().heldItem;
                    drawStatusIcons(piece, grid, paintX, paintY, 74, 0, pnd);
                    Item item = null;
                    int[][] values2;
                    if (held != -1) {
                        item = game.items[held];
                        // The layout is chosen by the held item's first image. Row 0 holds the
                        // frame length, and rows 1.. hold {x, y, key} per part.
                        values2 = Building.lockLayouts[item.images[0][0]];
                    } else {
                        values2 = null;
                    }
                    int x = paintX + 22 - 4 - 24;
                    int y = paintY + 11 - 42 + 2 + 8;
                    int frame3 = 72;
                    int anime = 0;
                    if (task != null && item != null) {
                        if (task[0] < 20) {
                            drawStatusIcons(piece, grid, paintX, paintY, 76, 0, pnd);
                            int cnt = 0;
                            if (5 < task[0]) {
                                // The halves slide apart by 3 per count after count 5. For
                                // example, task[0] = 10 gives cnt 15, so offsets of ±30 and ±15.
                                cnt = (task[0] - 5) * 3;
                            }
                            drawOnLayersAt(grid, 14, paintX, piece.depth + 1000, 75, 0, paintX - cnt * 2, paintY - cnt, pnd);
                            drawOnLayersAt(grid, 14, paintX, piece.depth + 1000, 75, 1, paintX + cnt * 2, paintY + cnt, pnd);
                            anime = 1;
                            frame3 = 73;
                        } else if (task[0] > b.duration - 30) {
                            if (task[0] > b.duration - 10) {
                                drawStatusIcons(piece, grid, paintX, paintY, 76, 0, pnd);
                            } else {
                                drawStatusIcons(piece, grid, paintX, paintY, 76, 1, pnd);
                            }
                            int cnt = 18;
                            if (task[0] > b.duration - 20) {
                                // In the last 20 counts the halves close by 3 per count, floored
                                // at 0. For example, duration 100 and task[0] = 85 give 18 - 5 * 3
                                // = 3.
                                cnt = GameState.max(18 - (task[0] - (b.duration - 20)) * 3, 0);
                            }
                            drawOnLayersAt(grid, 14, paintX, piece.depth + 1000, 75, 0, paintX - cnt * 2, paintY - cnt, pnd);
                            drawOnLayersAt(grid, 14, paintX, piece.depth + 1000, 75, 1, paintX + cnt * 2, paintY + cnt, pnd);
                            anime = 1;
                            frame3 = 73;
                        } else {
                            drawStatusIcons(piece, grid, paintX, paintY, 76, 1, pnd);
                            frame3 = 73;
                            if (values2 != null && task[0] >= 25) {
                                // values2[0][0] is the counts per frame and must be nonzero. The
                                // result wraps over sprite 73's frame count.
                                anime = (task[0] - 25) / values2[0][0] % game.partSprites.sprites[73].frameCount();
                            }
                        }
                    } else {
                        drawStatusIcons(piece, grid, paintX, paintY, 76, 0, pnd);
                        drawOnLayersAt(grid, 14, paintX, piece.depth + 1000, 75, 0, paintX, paintY, pnd);
                        drawOnLayersAt(grid, 14, paintX, piece.depth + 1000, 75, 1, paintX, paintY, pnd);
                    }
                    if (values2 != null) {
                        for (int i = 1; i < values2.length; i++) {
                            int[] part = values2[i];
                            drawOnLayersAt(grid, 13, part[2], piece.depth + i * 10, frame3, anime, x + part[0], y + part[1], pnd);
                        }
                    }
                }

                if (b.id == 30 && grid != 0) {
                    drawStatusIcons(piece, grid, paintX, paintY, 94, 0, pnd);
                }

                if (b.id == 128 && grid != 0) {
                    // The frame comes from save value 41, and the position is offset by entries 6
                    // and 7 of spr.a(0, 0).
                    drawOnLayersAt(grid, 12, by * 100 + bx, game.depthOf(piece, spr, 0, 0), 0, game.vars.ints[41], spr.a(0, 0)[6] + paintX - 7,
                            paintY + spr.a(0, 0)[7], pnd);
                }

                if (piece.tileType == 126 && specR && game.vars.ints[40] != -1) {
                    // Switches between tileFrame and tileFrame + 7 every 100 units of save value
                    // 40. For example, 150 gives +7 and 250 gives +0.
                    int anime = piece.tileFrame + game.vars.ints[40] / 100 % 2 * 7;
                    int[] rect = game.spriteBounds(resolveSprite(game.buildings[piece.tileType]), paintX, paintY, anime);
                    // 表示範囲と重なるときだけ描く
                    if (viewcp[0] <= rect[0] + rect[2] && viewcp[1] <= rect[1] + rect[3] && viewcp[0] + viewcp[2] >= rect[0]
                            && viewcp[1] + viewcp[3] >= rect[1]) {
                        // Queued straight to game.queueDraw at the piece's base depth instead of
                        // through hitTest.
                        game.queueDraw(0, 3, -1, baseDepth, game.buildings[piece.tileType].imageId, anime, paintX, paintY, pnd);
                    }
                }
            }
        }
    }

    // ---- stage drawing and placement grids
    /**
     * ステージ上の施設・ユニットの描画と、施設配置可否の判定を行うパネル。
     */
	private static final String[] MESSAGES = {
		"部屋を選んでください",
		"審査員が泊まる部屋を選びましょう"
	};

	public int mode, scrollX, scale;
	private int selectedIndex;
	private int messageId, cellX, cellY, cellZ;
	private boolean[][] tileFlags;
	private int[][] cellBuildingIds;
	private boolean[][] blocked;
	private int[][] cellCodes;

	private void drawStatusIcons(Tile cell, int type2, int z, int y, int type, int id, int num) {
		drawStatusIcons(cell, type2, z, y, type, id, num, 0);
	}

	private void drawStatusIcons(Tile cell, int type2, int z, int y, int type, int id, int num, int shift) {
		if (cell != null) {
			int[][] frames = game.charPainter.animations[type].getFrames(id);
			// Frames are read in pairs. A pair whose first entry has -9 in slot 1 is a marker, and
			// the frame after it (i + 1) is the one drawn.
			for (int i = 0; i < frames.length; i += 2) {
				if (frames[i][1] == -9) {
					// The key packs stage, floor, row and column in decimal, for example stage 1,
					// floor 2, row 3, column 4 gives 120304. It stays unique only while row and
					// column are below 100 and floor is below 10.
					drawOnLayersWith(type2, 4, cell.stage.id * 100000 + cell.floor * 10000 + cell.row * 100 + cell.col,
								game.getCellDepth(cell, game.charPainter.animations[type], id, i) + shift, type, id,
								z, y, num, i + 1);
				}
			}
		}
	}

	private void selectRoom(Unit unit, boolean isStageSelected) {
		Character character = unit.character();
		currentTarget = unit;
		currentRoom = null;
		currentTarget2 = null;
		selectedUnit = null;
		dragging = false;

		// Message 1 asks for the judge's room, and its hover is held for 40 frames.
		messageId = 1;
		messageText = MESSAGES[messageId];
		hoverDelay = 40;

		if (!isStageSelected)
			game.notifyEvent(161, game.vars.texts[0] + "\t" + character.name, null);
		game.showMessage(0, messageText, 100, 10, 1728000, 0);
		setState(7);
		// Under tick's names: the judge a room is chosen for, and the prompt and its delay.
		relocatingUnit = unit;
		visitor = null;
		promptIndex = messageId;
		promptDelay = hoverDelay;
	}

	private void drawRooms(int[] clip, int[][] ws) {
		for (int stageIndex = 0; stageIndex < game.stages.length; stageIndex++) {
			Stage stage = game.stages[stageIndex];
			if (stage != null) {
				// viewWidth and viewHeight are static, so they are swapped for this panel's
				// current size only while this stage is drawn, and the finally block puts the old
				// values back even if drawing throws.
				int savedWidth = viewWidth, savedHeight = viewHeight;
				try {
					viewWidth = getViewWidth();
					viewHeight = getViewHeight();
					boolean isStageEditMode = game.isEditMode() && game.isEventMode();
					int offsetX = 0 - scrollX, offsetY = 24 - scrollY;

					boolean animate = false;
					// Facility effects and idle animations only advance and draw while the panel
					// is inactive. When active, their frames stay where they are.
					if (!this.active)
						animate = true;
					drawBoard(stage, clip, ws);

					if (animate) {
						for (int i = 0; i < stage.nodes.size(); i++) {
							Facility facility = (Facility) stage.nodes.elementAt(i);
							Tile facilityCell = facility.cell;
							// 演出アニメーションを進め、終わったらステージへ通知する
							if (facility.effectId != -1) {
								facility.effectFrame++;
								// effectId is cleared before onEffectEnd, so the end callback runs
								// once per effect.
								if (facility.effectFrame >= facility.effectLength) {
									facility.effectId = -1;
									stage.onEffectEnd(facility);
								}
							}
							if (facility.effectId != -1 || facility.idleId != -1) {
								if ((facilityCell.flags & 6) != 0) {
									int baseX = facilityCell.screenX + offsetX;
									int baseY = facilityCell.screenY + offsetY;
									Building building = facility.building;
									int liftY = -30 - facility.getHeight();
									if (building.hasFlag(2))
										liftY = -15;
									int sizeX = building.width;
									int sizeY = building.height;
									// Each extra footprint cell shifts the anchor half a tile.
									// Java integer division truncates toward zero, so a 2x1
									// building moves by -11 in x and -5 in y (-11/2), not -5.5.
									baseX += -(sizeX - 1) * 22 / 2 + (sizeY - 1) * 22 / 2;
									baseY += -(sizeX - 1) * 11 / 2 - (sizeY - 1) * 11 / 2;
									if (facility.effectId != -1) {
										int[] bounds = game.getBounds(
												game.charPainter.animations[4],
												baseX + 22, baseY + 20 + 1 + liftY, facility.effectId);
										if (Geometry.intersects(0, 24, viewWidth, viewHeight,
												bounds[0], bounds[1], bounds[2], bounds[3])) {
											// This is the highest depth in the floor's band, one
											// below the next floor's base. For stage 0 and floor 1
											// it is 50000000 + 49999999 = 99999999.
											game.drawSprite(0, 0, 0,
													facilityCell.stage.id
															* 1000000000
															+ facilityCell.floor
															* 50000000
															+ 50000000 - 1,
													4, facility.effectId,
													baseX + 22, liftY + baseY + 20
															+ 1, 0, facility.effectFrame);
										}

									} else if (mode == 0 && facility.idleId != -1) {
										int[] bounds = game.getBounds(
												game.charPainter.animations[4],
												baseX + 22, baseY + 20 + 1 + liftY, facility.idleId);
										if (Geometry.intersects(0, 24, viewWidth, viewHeight,
												bounds[0], bounds[1], bounds[2], bounds[3])) {
											game.drawSprite(0, 0, 0,
													facilityCell.stage.id
															* 1000000000
															+ facilityCell.floor
															* 50000000
															+ 50000000 - 1,
													4, facility.idleId,
													baseX + 22, liftY + baseY + 20
															+ 1, 0, facility.idleFrame);
										}
									}
								}
							}
						}
					}
					cellZ = 13;
					for (int i = 0; i < stage.allUnits.size(); i++) {
						Unit unit = (Unit) stage.allUnits.elementAt(i);
						if (unit.isVisible()) {
							stage.toCell((int) unit.posX, (int) unit.posY);
							Tile cell = stage.getCellAt(unit.facing, unit.posX, unit.posY);
							int cellType = -1;
							if (cell != null)
								cellType = cell.getType();
							if (unit.isDrawable()) {
								// Units on a type 129 cell draw no body, but their status marks
								// and signs below are still handled.
								if (!(cell != null && cellType == 129)) {
									if (unit.kind == 9) {
										int shade = 0;
										if (isStageEditMode) {
											shade = 1;
										}
										for (int j = 0; j < unit.partCount; j++) {
											int[] part = unit.parts[j];
											if (part[1] == -1) {
												// An unset owner (-1) is replaced by the unit's
												// index, and that value is written back into the
												// part, so it stays for later frames.
												part[1] = i;
											}
											Painter painter = game.unitPainter;
											if (part[0] == 4) {
												painter = game.charPainter;
											} else if (part[0] == 5) {
												painter = game.infoPainter;
											}
											int[] bounds = game.getBounds(painter.animations[part[3]], part[5], part[6], 0);
											// The visible area runs from x 0 to viewWidth and from
											// y 24 to viewHeight + 24. bounds holds x, y, width
											// and height.
											if (bounds[0] + bounds[2] < 0 || 24 > bounds[1] + bounds[3] || viewWidth + 0 < bounds[0] ||
													viewHeight + 24 < bounds[1]) {
												continue;
											}
											game.drawSprite(0, part[0], part[1], part[2],
													part[3], part[4], part[5],
													part[6], shade, part[8]);

										}
										if (unit.pileHeight > 0) {
											int[] part = unit.parts[0];
											int pileX = unit.x + offsetX + 4;
											int pileY = unit.y - unit.getLift() + offsetY;
											int[] motion = unit.getMotion();
											if (motion != null && motion[0] == 67) {
												if (unit.facing < motion[1])
													pileY -= motion[2];
												else
													pileY += motion[2];
											}
											int[] origin = unit.map.getOrigin();
											pileX = pileX + origin[0];
											pileY += origin[1];
											// 高さ 9 ごとに積み上げて描画する
											for (int j = 9; j < unit.pileHeight; j += 9) {
												int[] bounds = game.getBounds(
														game.charPainter.animations[107], pileX, pileY + j, 0);
												if (bounds[0] + bounds[2] >= 0 && 24 <= bounds[1] + bounds[3] && viewWidth + 0 >= bounds[0] &&
														viewHeight + 24 >= bounds[1]) {
													Tile floorCell = unit.map.getCellAt(unit.map.getMinFloor(), unit.posX,
															unit.posY);
													int depth = 1000000000 * unit.map.id
															+ 50000000 * unit.map.getMinFloor();
													if (floorCell != null) {
														// With a floor cell, the pile sits just above that
														// cell's depth. Without one, it falls back to the
														// base of the lowest floor's band.
														depth = floorCell.depth + 1666;
													}
													game.drawSprite(0, 4, part[1],
															depth, 107, 0,
															pileX, pileY + j, shade);
												}
											}
										}
									} else if (unit.kind == 13) {
										int shade = 0;
										if (isStageEditMode) {
											shade = 1;
										}
										for (int j = 0; j < unit.partCount; j++) {
											int[] part = unit.parts[j];
											if (part[1] == -1) {
												part[1] = i;
											}
											Painter painter = game.extraPainter;
											if (part[0] == 4) {
												painter = game.charPainter;
											} else if (part[0] == 5) {
												painter = game.infoPainter;
											}
											int[] bounds = game.getBounds(painter.animations[part[3]], part[5], part[6], 0);
											if (bounds[0] + bounds[2] < 0 || 24 > bounds[1] + bounds[3] || viewWidth + 0 < bounds[0] ||
													viewHeight + 24 < bounds[1]) {
												continue;
											}
											game.drawSprite(0, part[0], part[1], part[2],
													part[3], part[4], part[5],
													part[6], shade, part[8]);

										}
									} else {
										int[] bounds = unit.getBounds();
										if (bounds[0] + bounds[2] >= 0 && 24 <= bounds[1] + bounds[3] && viewWidth + 0 >= bounds[0] &&
												viewHeight + 24 >= bounds[1]) {
											int damaged = 0;
											if (cell != null
													&& (cell.flags & 8) != 0)
												damaged = 1;
											int shade = 0;
											if (isStageEditMode
													&& (cell == null || ((cell.flags & 0x200) != 0
															&& !cell.hasFlag(8192))))
												shade = 1;
											if (game.isEventMode() && unit.state == 5)
												shade = 1;
											for (int j = 0; j < unit.partCount; j++) {
												int[] part = unit.parts[j];
												if (part[1] == -1) {
													part[1] = i;
												}

												game.drawSprite(damaged, part[0], part[1], part[2], part[3],
														part[4], part[5], part[6], shade);

											}
										}
									}
								}
							}

							Tile statusCell = stage.getCellAt(unit.facing, unit.posX, unit.posY);
							if (!this.active
									&& (unit.hasStatus(512) || (statusCell != null && (statusCell.flags & 0x400) != 0))) {
								boolean highlighted = false;
								if (unit.selectTimer > 0 || currentTarget2 == unit)
									highlighted = true;
								// Trait 288 suppresses the highlight, even for the selected or
								// timed unit.
								if (unit.character().hasTrait(288))
									highlighted = false;
								if (unit.emoteId != -1) {
									int markX = unit.headX + offsetX;
									int markY = unit.headY + offsetY - 2;
									if (highlighted)
										markY = markY - 5;
									int effectY = GameState.getEffectY(markY, unit.emoteId, unit.emoteFrame);
									int[] bounds = game.getBounds(game.charPainter.animations[4], markX, effectY, unit.emoteId);
									if (Geometry.intersects(0, 24, viewWidth, viewHeight,
											bounds[0], bounds[1], bounds[2], bounds[3])) {
										game.drawSprite(0, 0, unit.depth, unit.parts[0][2] + 50000000,
												4, unit.emoteId, markX, markY,
												0, unit.emoteFrame);
									}

									// The emote advances only here, one frame per draw, and ends
									// once it reaches emoteLength. The balloon frame is not
									// advanced in this method.
									unit.emoteFrame++;
									if (unit.emoteFrame >= unit.emoteLength)
										unit.emoteId = -1;

								} else if (unit.lockId != -1 && unit.blockCount <= 0 && mode == 0 && animate) {
									int markX = unit.headX + offsetX;
									int markY = unit.headY + offsetY - 2;
									if (highlighted)
										markY = markY - 5;
									int effectY = GameState.getEffectY(markY, unit.lockId, unit.lockTimer);
									int[] bounds = game.getBounds(game.charPainter.animations[4], markX, effectY, unit.lockId);
									if (Geometry.intersects(0, 24, viewWidth, viewHeight,
											bounds[0], bounds[1], bounds[2], bounds[3])) {
										game.drawSprite(0, 0, unit.depth, unit.parts[0][2] + 50000000,
												4, unit.lockId, markX, markY,
												0, unit.lockTimer);
									}
								}
								if (highlighted) {
									int markX = unit.headX + offsetX;
									int markY = unit.headY + offsetY - 1 - 2;
									int[] bounds = game.getBounds(game.infoPainter.animations[94], markX, markY, 0);
									if (Geometry.intersects(0, 24, viewWidth, viewHeight,
											bounds[0] - 10, bounds[1], bounds[2] + 20, bounds[3])) {
										game.drawSprite(0, 6, stage.id * 1000 + i, unit.parts[0][2] + 50000000, 0, 0, markX, markY);
									}
								}
							}

							if (unit.facing == 0 && (unit.state == 12 || unit.state == 6)) {
								int[] cellPos = unit.map.toCell((int) unit.posX, (int) unit.posY);
								int[] origin = unit.map.getOrigin();
								int dim = 0;
								if (game.vars.ints[68] == 1 && game.isEditMode()) {
									dim = 1;
								}
								int[] signPos = unit.map.cellToPixel(unit.facing, cellPos[0], cellPos[1]);
								signPos[0] += 22 + 8;
								signPos[1] += 11 - 4;
								int signX = signPos[0] + origin[0] + offsetX;
								int signY = signPos[1] + origin[1] + offsetY;
								int[] bounds = game.getBounds(game.charPainter.animations[85], signX, signY, 0);
								// Signs are tested against the clip rectangle passed in, not
								// against the view bounds.
								if (statusCell != null && clip[0] <= bounds[0] + bounds[2] && clip[1] <= bounds[1] + bounds[3]
										&& clip[0] + clip[2] >= bounds[0] && clip[1] + clip[3] >= bounds[1]) {
									game.drawSprite(0, 4, 0, statusCell.getDepth(signPos[1]),
											85, 0, signX, signY,
											dim);
								}
								signPos = unit.map.cellToPixel(unit.facing, cellPos[0], cellPos[1]);
								// The second sign is drawn at +60, -11 from the cell origin (11 -
								// 23 + 1), and the first at +30, +7.
								signPos[0] += 22 + 36 + 2;
								signPos[1] += 11 - 23 + 1;
								Tile frontCell = unit.map.getCellAt(unit.facing, (float) signPos[0], (float) signPos[1]);
								if (frontCell != null) {
									int frontX = signPos[0] + origin[0] + offsetX;
									int frontY = signPos[1] + origin[1] + offsetY;
									// 先頭グループの施設がすべて使用中かどうか
									boolean allOccupied = false;
									// && binds tighter than ||, so this is state 6, or state 12
									// once progress reaches 40.
									if (unit.state == 6 || unit.state == 12 && unit.age >= 40) {
										// Only the first facility group of stage 0 is checked. An
										// empty group leaves allOccupied true, which selects frame
										// 0 of animation 87.
										Vector group = game.stages[0].facilityGroups[0];
										allOccupied = true;
										for (int p = 0; p < group.size(); p++) {
											Facility groupFacility = (Facility) group.elementAt(p);
											if (groupFacility.occupants.size() == 0) {
												allOccupied = false;
												break;
											}
										}
									}
									bounds = game.getBounds(game.charPainter.animations[87], frontX, frontY, 0);
									if (clip[0] <= bounds[0] + bounds[2] && clip[1] <= bounds[1] + bounds[3]
											&& clip[0] + clip[2] >= bounds[0] && clip[1] + clip[3] >= bounds[1]) {
										game.drawSprite(0, 4, 0, frontCell.getDepth(signPos[1]),
												87, allOccupied ? 0 : 1, frontX, frontY,
												dim);
									}
								}
							}
						}
					}
				} finally {
					viewWidth = savedWidth;
					viewHeight = savedHeight;
				}
			}
		}
	}

	private boolean canPlace(int index, int floor, int x, int y) {
		// checkPlacement returns 0 only when placement is allowed, so any other code counts as not
		// placeable.
		return checkPlacement(index, floor, x, y, null) == 0;
	}

	private boolean isTouchOnCell(int floor, int x, int y, int touchX, int touchY) {
		int[] ws = game.transform(touchX, touchY);
		int px = ws[0], py = ws[1];
		// scale must not be zero, or this division throws. At scale 100 the hit box grows by 20 in
		// each direction.
		int margin = 2000 / scale;
		int[] pos = game.cellToPixel(x, y);
		pos[0] += 22;
		pos[1] -= Stage.getFloorOffset(floor);
		// The box is the cell's 44 x 22 diamond (pos is its top corner) grown by the margin.
		int[] ws2 = game.transform(pos[0] - 22 - margin, pos[1] - margin);
		int left = ws2[0], top = ws2[1];
		ws2 = game.transform(pos[0] + 22 + margin, margin + (pos[1] + 22));
		int right = ws2[0], bottom = ws2[1];
		if (Geometry.contains(px, py, left, top, right - left, bottom - top))
			return true;
		return false;
	}

	private boolean computePlacement(int buildingID, boolean warnStairs, Tile start) {
		Building building = game.buildings[buildingID];
		if (building.type == 116 && warnStairs) {
			game.showMessage(0, "階段と重なる施設は<co=c80000>撤去</co>されます", 100, 10, 88, 0);
		}
		selectedIndex = buildingID;
		cellX = -1;
		cellY = -1;
		buildingId = buildingIndex = buildingID;
		anchorX = anchorY = -1;
		syncAnchor();
		// Attribute 128 selects state 2 instead of state 1.
		if (Flags.isSet(building.attributes, 128))
			setState(2);
		else
			setState(1);
		Stage stage = game.stages[0];
		int width = stage.getWidth();
		int height = stage.getHeight();

		// The grids are reused and only reallocated when the stage size changes. tileFlags[0]
		// assumes the stage has at least one row.
		if (tileFlags == null || tileFlags.length != height
				|| tileFlags[0].length != width) {
			tileFlags = new boolean[height][width];
		}
		if (cellCodes == null || cellCodes.length != height
				|| cellCodes[0].length != width) {
			cellCodes = new int[height][width];
		}
		if (cellBuildingIds == null || cellBuildingIds.length != height
				|| cellBuildingIds[0].length != width) {
			cellBuildingIds = new int[height][width];
		}
		int minHeight = stage.getMinFloor();
		for (int y = 0; y < tileFlags.length; y++) {
			for (int x = 0; x < tileFlags[y].length; x++) {
				// 上の階から順に、最初に見つかった床の階を記録する
				cellBuildingIds[y][x] = game.vars.ints[37];
				// Floors are scanned from vars.ints[37] downward, and type 109 cells do not
				// count as floor. If no floor matches, the cell keeps values[37].
				for (int floor = game.vars.ints[37]; floor >= minHeight; floor--) {
					Tile floorCell = stage.floors[floor].cells[y][x];
					if (floorCell != null && floorCell.getType() != 109) {
						cellBuildingIds[y][x] = floor;
						break;
					}
				}
				cellCodes[y][x] = checkPlacement(selectedIndex, cellBuildingIds[y][x], x, y,
						start);
				// A placement code of 0 means the building can be placed at this cell.
				tileFlags[y][x] = cellCodes[y][x] == 0;
			}

		}
		if (blocked == null
				|| blocked.length != height
				|| blocked[0].length != width) {
			blocked = new boolean[height][width];
		}
		if (building.type == 116) {
			for (int y = 0; y < blocked.length; y++) {
				for (int x = 0; x < blocked[y].length; x++) {
					blocked[y][x] = false;
				}
			}
			// For type 116, each placeable anchor marks the rectangle of width by height cells
			// that ends at the anchor, extending up and left.
			for (int y = 0; y < tileFlags.length; y++) {
				for (int x = 0; x < tileFlags[y].length; x++) {
					if (tileFlags[y][x]) {
						for (int y2 = 0; y2 < building.height; y2++) {
							for (int x2 = 0; x2 < building.width; x2++) {
								blocked[y - y2][x - x2] = true;
							}
						}
					}
				}

			}
		} else {
			for (int y = 0; y < blocked.length; y++) {
				for (int x = 0; x < blocked[y].length; x++) {
					// Other building types use the strict check per cell instead of expanding
					// footprints.
					blocked[y][x] = checkPlacementStrict(selectedIndex, cellBuildingIds[y][x], x, y, start, true) == 0;
				}
			}
		}
		blinkFrame = 0;
		pathY = 0;
		currentTarget2 = null;
		dragging = false;
		selectedUnit = null;
		paused = false;
		placeable = tileFlags;
		cellFloors = cellBuildingIds;
		// This method always returns true.
		return true;
	}


    // ---- scrolling and sprite lookup

	private static final float FLOAT_SCROLLSPEED_TOUCH = 1.75F;

	private Vector3 glideSpeed = new Vector3();

	private Vector3 glideRest = new Vector3();






	private int actionPoints;



	private boolean enabled;



	// Scrolls by arrow keys or by touching near a screen edge; returns true when the view was scrolled.
	private boolean tryMove(boolean input) {
		int step;
		int diagStep;
		// Speed ramps with the number of consecutive scrolling frames: 3 px for the first few,
		// then 6, then 12 once past 20 frames.
		if (idleFrames <= 3) {
			step = 3;
			diagStep = 4;
		} else if (idleFrames > 3 && idleFrames <= 20) {
			step = 6;
			diagStep = 8;
		} else {
			step = 12;
			diagStep = 10;
		}

		boolean zUp = input && renderer.isKeyDown(131072);
		boolean zDown = input && renderer.isKeyDown(524288);
		boolean zRight = input && renderer.isKeyDown(262144);
		boolean zLeft = input && renderer.isKeyDown(65536);
		boolean jstDetect = false;

		// Edge touch is used only when no arrow key is held, in the listed modes, and only while
		// not paused and enabled.
		if (!zUp && !zDown && !zLeft && !zRight && (mode == 6 || mode == 1 || mode == 2 || mode == 3 || mode == 7 || mode == 4) && this.display.isKeyDown(17) && !paused && enabled) {
			int i = this.display.x;
			int jst_y = this.display.y;

			zUp = jst_y < 48;

			zRight = i > viewWidth - 24;

			zDown = jst_y > viewHeight - 22;

			zLeft = i < 24;
			jstDetect = zUp || zRight || zDown || zLeft;
		}

		int dx, dy;

		if (zRight && zUp) {
			// Diagonals move half as far vertically, e.g. diagStep 10 gives dx 10, dy 5.
			dx = diagStep / 1;
			dy = -diagStep / 2;
		} else if (zRight && zDown) {
			dx = diagStep / 1;
			dy = diagStep / 2;
		} else if (zLeft && zUp) {
			dx = -diagStep / 1;
			dy = -diagStep / 2;
		} else if (zLeft && zDown) {
			dx = -diagStep / 1;
			dy = diagStep / 2;
		} else if (zUp) {
			dx = 0;
			dy = -step;
		} else if (zDown) {
			dx = 0;
			dy = step;
		} else if (zRight) {
			dx = step;
			dy = 0;
		} else if (zLeft) {
			dx = -step;
			dy = 0;
		} else {
			dx = 0;
			dy = 0;
		}

		int prevX = game.vars.ints[4];
		int prevY = game.vars.ints[5];

		if (dx == 0 && dy == 0) {
			// Releasing input restarts the speed ramp.
			idleFrames = 0;
			if (glideSpeed.x != 0.0F || glideSpeed.z != 0.0F) {
				// Glide on with a decaying speed; the fractional rest is carried over to the next frame.
				glideRest.add(glideSpeed.x, glideSpeed.y, glideSpeed.z);
				glideSpeed.set(glideSpeed.x / FLOAT_SCROLLSPEED_TOUCH, glideSpeed.y / FLOAT_SCROLLSPEED_TOUCH, glideSpeed.z / FLOAT_SCROLLSPEED_TOUCH);

				// Each frame divides the glide speed by 1.75, e.g. 7, 4, 2.29, 1.31, 0.75, 0.43;
				// under 0.5 it snaps to zero so the glide ends.
				if (Math.abs(glideSpeed.x) < 0.5F) {
					glideSpeed.x = 0.0F;
				}

				if (Math.abs(glideSpeed.z) < 0.5F) {
					glideSpeed.z = 0.0F;
				}

				// The casts take only whole pixels; the fraction stays in glideRest for later
				// frames.
				int stepX = (int) glideRest.x;
				int stepY = (int) glideRest.z;
				glideRest.add(-stepX, 0.0F, -stepY);
				if (mode == 6 || mode == 1 || mode == 2 || mode == 3 || mode == 7 || mode == 4) {
					centerViewOn(game.vars.ints[4] + stepX, game.vars.ints[5] + stepY);
				} else {
					centerOn(scrollX + stepX, scrollY + stepY);
				}

				if (glideSpeed.x == 0.0F && glideSpeed.z == 0.0F) {
					actionPoints = 40;
				} else if (mode == 0 || mode == 5 || mode == 7 || mode == 9) {
					actionPoints = 0;
				}

				return true;
			}
		} else {
			++idleFrames;
			if (jstDetect) {
				Stage stage = game.stages[0];
				int endX = stage.x + stage.width;
				int endY = stage.y + stage.height;
				// The cursor bound stops 6 short of the stage's far edge, the view bound a full
				// view size short.
				game.vars.ints[4] = GameState.clamp(game.vars.ints[4] + dx, stage.x, endX - 6);
				game.vars.ints[5] = GameState.clamp(game.vars.ints[5] + dy, stage.y, endY - 6);
				scrollX = GameState.clamp(scrollX + dx, stage.x, endX - getViewWidth());
				scrollY = GameState.max(scrollY + dy, stage.y);
				scrollY = GameState.min(scrollY, endY - getViewHeight());
			} else {
				centerViewOn(game.vars.ints[4] + dx, game.vars.ints[5] + dy);
			}

			// Direct scrolling cancels any glide.
			glideSpeed.set(0.0F, 0.0F, 0.0F);
		}

		// Only cursor movement counts as moved; the glide path above returns true on its own.
		boolean moved = prevX != game.vars.ints[4] || prevY != game.vars.ints[5];

		if (moved) {
			actionPoints = 40;
		} else {
			// actionPoints counts down to zero while the cursor stays put.
			actionPoints = GameState.max(actionPoints - 1, 0);
		}

		return moved;
	}

	private Sprite resolveSprite(Building building) {
		Sprite currentSprite = null;

		if (building.spriteId < 1000) {
			currentSprite = game.spriteSheet.sprites[building.spriteId];
		} else {
			// Ids from 1000 up index the extra sheet, e.g. 1005 picks entry 5.
			currentSprite = game.extraSpriteSheet.sprites[building.spriteId % 1000];
		}

		return currentSprite;

	}

    // ---- frame simulation
	private int buildingId;
	private int[][] cellFloors;
	private boolean[][] placeable;
	private int lastCellX;
	private int lastCellY;
	private BusRouteView pendingView;
	private BusRouteView menuView;
	private int tickCount;
	private int anchorTypeId;
	private int anchorFloor;
	private boolean panning;
	private int promptIndex;
	private String promptText;
	private int promptDelay;
	private int moveFloor;
	private int moveX;
	private int moveY;
	private int autoFocusDelay;
	private int focusTimer;
	private Tile panCell;
	private int panStep;
	private int panStartX;
	private int panStartY;
	private Vector pendingActions;
	// Last step reached inside tick()
	private int debugStep;
	private Investment visitor;
	private Unit relocatingUnit;
	private int selectResult;
	private int teardownX;
	private int teardownY;
	private int teardownCode;
	private int teardownTypeId;
	public int constructing;
	public Unit focusedUnit;
	public boolean following;
	public Unit panTarget;
	public int cacheX;
	public int cacheY;
	public int animTicks;
	private InputManager input = InputManager.getInstance();
	private Config config = Config.getInstance();

	// Per-frame update of the ship screen; frameSkip > 0 means the frame is only being caught up.
	private boolean tick(int frameSkip) {
		viewWidth = Display.getWidth() + 0;
		viewHeight = Display.getHeight() - 24;
		debugStep = 1;
		game.pickX = -1;
		game.pickObject = null;
		game.pickY = -1;
		game.pickIndex = -1;
		game.setCamera(game.getCamera());
		debugStep = 2;
		if (pendingView != null) {
			if (frameSkip > 0) {
				return true;
			}
			pendingView = null;
		}
		debugStep = 3;
		// The remainder keeps tickCount in 0..MAX_VALUE-1. When tickCount is MAX_VALUE-1 the sum
		// is exactly MAX_VALUE, so the addition never overflows.
		tickCount = (tickCount + 1) % Integer.MAX_VALUE;
		// Cycles 0, 10, ..., 290, so it repeats every 30 frames.
		game.vars.ints[38] = (game.vars.ints[38] + 10) % 300;
		int startHour = game.getTime() / 3600;
		debugStep = 4;
		// -1 means idle. Otherwise it counts frames up to 80 and then goes idle again.
		if (game.vars.ints[53] != -1) {
			game.vars.ints[53]++;
			if (game.vars.ints[53] >= 80) {
				game.vars.ints[53] = -1;
			}
		}
		debugStep = 5;
		boolean result;
		// A catch-up frame while another screen is active does nothing here.
		if (frameSkip > 0 && config.activeScreen() != this) {
			result = false;
		} else if (!game.isDone(100)) {
			game.triggerEvent(100, game.vars.texts[0] + "\t" + game.cards[game.playerIds[0]].name + "\t"
					+ game.cards[game.playerIds[1]].name, null);
			result = false;
		} else {
			try {
				game.refreshAll();
			} catch (Exception e) {}
			try {
				for (int stageIndex = 0; stageIndex < game.stages.length; stageIndex++) {
					Stage stage = game.stages[stageIndex];
					if (stage != null) {
						stage.step();
					}
				}
			} catch (Exception e) {}
			// Smooth scroll toward the panning target
			if (mode == 5 || panning) {
				int targetX;
				int targetY;
				if (this.panTarget != null) {
					int baseX = this.panTarget.x;
					int baseY = this.panTarget.y - this.panTarget.height() - 10;
					int[] offset = this.panTarget.map.offset();
					targetX = offset[0] + baseX;
					targetY = offset[1] + baseY;
				} else {
					targetX = panCell.screenX + 22;
					targetY = panCell.screenY + 11;
				}
				centerViewOn(MathUtil.step(panStartX, targetX, 5, panStep, 0), MathUtil.step(panStartY, targetY, 5, panStep, 0));
				autoFocusDelay = 40;
				// A pan lasts six frames (panStep 0 to 5). A mode 5 pan then returns to mode 0.
				if (++panStep >= 6) {
					if (mode == 5) {
						setState(0);
					} else {
						panning = false;
					}
				}
			}
			if (panning) {
				result = true;
			} else {
				if (mode == 6 && frameSkip == 0) {
					tryMove(false);
					int previousFloor = game.vars.ints[37];
					int upperFloors = game.stages[0].floors.length - game.stages[0].groundSize();
					if (input.held(131072)) {
						int[] ints = game.vars.ints;
						int ground = game.stages[0].groundSize();
						// Cycles upward through the upper floors only, indices
						// groundSize..floors.length-1. With groundSize 2 and 6 floors, floor 5
						// gives (5-2+1)%4+2 = 2, wrapping back to the lowest upper floor.
						ints[37] = (game.vars.ints[37] - game.stages[0].groundSize() + 1) % upperFloors + ground;
					} else if (input.held(524288)) {
						int[] ints = game.vars.ints;
						int ground = game.stages[0].groundSize();
						// Adds upperFloors before the remainder because Java's % keeps the sign of
						// a negative operand. With groundSize 2 and 6 floors (4 upper), going down
						// from floor 2 gives (2-2-1+4)%4+2 = 5, wrapping to the top upper floor
						// instead of below ground.
						ints[37] = (game.vars.ints[37] - game.stages[0].groundSize() - 1 + upperFloors) % upperFloors + ground;
					} else if (input.pressed(1048576) || input.held(65536) || input.held(262144) || game.isTriggered(3)) {
						if (actionType == 1) {
							switchMode(buildingId, true);
						} else if (actionType == 3) {
							refreshReachable();
						} else if (actionType == 4) {
							if (moveFloor != -1) {
								selectTile(game.stages[0].floors[moveFloor].cells[moveY][moveX]);
							} else {
								selectTile((Tile) null);
							}
						} else if (actionType == 7) {
							mode = 7;
							game.closePanel(100);
							if (relocatingUnit == null) {
								enterRoom(visitor, true);
							} else {
								selectRoom(relocatingUnit, true);
							}
						} else {
							setState(actionType);
						}
					}
					if (game.vars.ints[37] != previousFloor) {
						setFloor(game.vars.ints[37]);
						int floorDelta = game.vars.ints[37] - previousFloor;
						if (actionType != 0) {
							centerViewOn(game.vars.ints[4], game.vars.ints[5] - floorDelta * 30);
						}
					}
				}
				if (mode == 0) {
					debugStep = 10;
					if (!game.isDone(142)) {
						for (int i = 0; i < game.records.length; i++) {
							if (game.records[i].count > 0 && game.records[i].hasFlag(16)) {
								game.triggerEvent(142, null, null);
								break;
							}
						}
					}
					if (!game.isDone(113)) {
						if (game.vars.longs[0] < 50000L) {
							// Counts frames while funds are below 50000, capped at 100. A frame
							// with enough funds resets it, so only 100 frames in a row fire event
							// 113, which happens once.
							game.vars.ints[20] = GameState.atMost(game.vars.ints[20] + 1, 100);
							if (game.vars.ints[20] >= 100) {
								game.triggerEvent(113, null, null);
								game.vars.longs[0] += 150000L;
								game.showMessage(0, formatText("\u81e8\u6642\u53ce\u5165 <co=000080><0></co>\u3092\u5165\u624b\u3057\u307e\u3057\u305f",
										formatNumber(150000L)));
							}
						} else {
							game.vars.ints[20] = 0;
						}
					}
					// At most one goal fires per frame, and the rest of the frame is skipped.
					for (int i = 0; i < game.goals.length; i++) {
						if (!game.isDone(game.goals[i].eventId) && game.isTriggered(game.goals[i].condition)) {
							game.triggerEvent(game.goals[i].eventId, null, null);
							return false;
						}
					}
					processEvents();
					debugStep = 11;
					// Stops here while actions are pending or an event above has changed the mode.
					if (pendingActions.size() > 0 || mode != 0 && mode != 6) {
						return true;
					}
					debugStep = 12;
					// A deferred entry is {int[] dialog, Integer, String}. It is released only
					// when the message queue is empty, and empty text means the dialog is shown
					// without a message.
					if (game.messageQueue.size() == 0 && game.deferredMessages.size() > 0) {
						Object[] entry = (Object[]) game.deferredMessages.firstElement();
						game.deferredMessages.removeElementAt(0);
						String text = (String) entry[2];
						game.queueDialog((int[]) entry[0], text.length() == 0, null, null);
						if (text.length() > 0) {
							game.showMessage(((Integer) entry[1]).intValue(), (String) entry[2]);
						}
					}
					int size = game.scheduledEvents.size();
					for (int i = 0; i < size; i++) {
						ScheduledEvent event = (ScheduledEvent) game.scheduledEvents.elementAt(i);
						// An event with an hour waits until the clock hour matches. Setting hour
						// to -1 then lets its delay count down on every later frame, whatever the
						// hour.
						if (event.hour != -1) {
							if (startHour != event.hour) {
								continue;
							}
							event.hour = -1;
						}
						event.delay--;
						if (event.delay <= 0) {
							game.scheduledEvents.removeElementAt(i);
							game.vars.ints[8] = event.subject;
							game.startEvent(game.eventIdFor(event.kind), true, event.text, event.extra, event.flags);
							// The removal shifts later entries down by one, so both the index and
							// the cached size step back; otherwise the next event would be skipped
							// and the loop would read past the end.
							i--;
							size--;
						}
					}
					debugStep = 13;
					if (game.vars.ints[76] > 0) {
						game.vars.ints[76]--;
					}
					if (frameSkip == 0) {
						game.tickers.items[0].tick();
						game.tickers.items[1].tick();
					}
					int phase = game.vars.ints[45];
					int timeStep;
					// The clock stops (timeStep 0) in phases 7 and 8, and in phases 2 to 5 when
					// ints[55] is set, the current card is the player's and the time is past 28800
					// (8:00). Otherwise it advances 100 seconds per frame.
					if ((phase != 3 && phase != 4 && phase != 5 && phase != 2 || game.vars.ints[55] == -1
							|| game.playerCardIndex() != game.vars.ints[42] || 28800 >= game.getTime()) && phase != 7 && phase != 8) {
						timeStep = 100;
					} else {
						// While the clock is stopped, ship guests are marked with 0x80, port layer
						// 0 units are removed and port guests are halted in state 14. Phase 8
						// skips all of this.
						if (phase != 8) {
							for (int i = 0; i < game.stages[0].layers[1].size(); i++) {
								Unit unit = (Unit) game.stages[0].layers[1].elementAt(i);
								if (unit.state == 5) {
									unit.timeStamp = game.getTime();
								}
								unit.flags |= 0x80;
							}
							Vector departing = new Vector<>();
							for (int i = 0; i < game.stages[1].layers[0].size(); i++) {
								departing.addElement((Unit) game.stages[1].layers[0].elementAt(i));
							}
							for (int i = 0; i < departing.size(); i++) {
								game.removeUnit((Unit) departing.elementAt(i));
							}
							for (int i = 0; i < game.stages[1].layers[1].size(); i++) {
								Unit unit = (Unit) game.stages[1].layers[1].elementAt(i);
								if (unit.state != 14 && !unit.hasFlag(4)) {
									unit.stop();
									unit.clearQueue();
									unit.resetPath();
									unit.direction = 3;
									unit.setAction(14);
								}
							}
						}
						timeStep = 0;
					}
					// Clear everyone still out when the day ends
					if ((phase == 3 || phase == 4) && game.getTime() < 86400 && 86400 <= game.getTime() + timeStep) {
						Stage ship = game.stages[0];
						Stage port = game.stages[1];
						Vector leaving = new Vector<>();
						for (int i = 0; i < port.layers[1].size(); i++) {
							Unit unit = (Unit) port.layers[1].elementAt(i);
							if (unit.attacker != null || unit.isBusy()) {
								leaving.addElement(unit);
							}
						}
						for (int i = 0; i < ship.layers[1].size(); i++) {
							Unit unit = (Unit) ship.layers[1].elementAt(i);
							if (unit.hasFlag(128) || unit.isBusy()) {
								leaving.addElement(unit);
							}
						}
						for (int i = 0; i < port.layers[0].size(); i++) {
							leaving.addElement((Unit) port.layers[0].elementAt(i));
						}
						for (int i = 0; i < ship.layers[0].size(); i++) {
							Unit unit = (Unit) ship.layers[0].elementAt(i);
							if (unit.isBusy()) {
								leaving.addElement(unit);
							}
						}
						for (int i = 0; i < port.layers[2].size(); i++) {
							leaving.addElement((Unit) port.layers[2].elementAt(i));
						}
						for (int i = 0; i < leaving.size(); i++) {
							try {
								game.removeUnit((Unit) leaving.elementAt(i));
							} catch (Exception e) {}
						}
					}
					int previousSeconds = game.vars.ints[3];
					int timeBefore = game.getTime();
					int hourBefore = timeBefore / 3600;
					int minuteBefore = timeBefore / 60;
					advanceClock(timeStep);
					int timeAfter = game.getTime();
					int minuteAfter = timeAfter / 60;
					int hourAfter = timeAfter / 3600;
					if (minuteBefore < minuteAfter) {
						// With 100 seconds per frame, elapsed is 1 or 2 whole minutes, and every
						// unit timer in layer 1 drops by that much. Timers can go below zero.
						int elapsed = minuteAfter - minuteBefore;
						for (int stageIndex = 0; stageIndex < game.stages.length; stageIndex++) {
							if (game.stages[stageIndex] != null) {
								Vector units = game.stages[stageIndex].layers[1];
								for (int unitIndex = 0; unitIndex < units.size(); unitIndex++) {
									Unit unit = (Unit) units.elementAt(unitIndex);
									for (int timerIndex = 0; timerIndex < unit.timers.length; timerIndex++) {
										unit.timers[timerIndex] -= elapsed;
									}
								}
							}
						}
					}
					int year = game.vars.ints[0];
					int month = game.vars.ints[1];
					int week = game.vars.ints[2];
					int daySeconds = game.vars.ints[3];
					// End of the trial version
					if (year > 1 || year == 1 && month > 2 || year == 1 && month == 2 && week == 3 && daySeconds + timeStep >= 86400) {
						onTouch(BusRouteView.fromText(0,
								"\u304a\u3064\u304b\u308c\u3055\u307e\u3067\u3057\u305f\u3002\n\u3053\u3053\u3067Lite\u7248\u306f\u7d42\u4e86\u3068\u306a\u308a\u307e\u3059",
								null));
						onTouch(BusRouteView.fromText(0,
								"\u306a\u304a\u88fd\u54c1\u7248\u3067\u306f\u5e74\u6570\u5236\u9650\u306a\u304f\u5fc3\u3086\u304f\u307e\u3067\u30b2\u30fc\u30e0\u304c\u904a\u3079\u3001\u3055\u3089\u306b\u8c6a\u83ef\u306a\u30af\u30eb\u30fc\u30ba\u304c\u697d\u3057\u3081\u307e\u3059\u3002",
								null));
						onTouch(BusRouteView.fromText(0,
								"\u3053\u306e\u3042\u3068\u6b63\u5f0f\u7248\u306e\u30b5\u30a4\u30c8\u306b\u30a2\u30af\u30bb\u30b9\u3059\u308b\u3053\u3068\u304c\u51fa\u6765\u307e\u3059\u3002",
								null));
						pendingView = BusRouteView.fromText(0, "\u305d\u308c\u3067\u306f\u307e\u305f\u4f1a\u3044\u307e\u3057\u3087\u3046\u3002",
								null);
						pendingView.focusIndex = 100;
						return onTouch(pendingView);
					}
					int arrivalPhase = game.vars.ints[45];
					if (game.stages[1] != null && (arrivalPhase == 2 || arrivalPhase == 3)) {
						Stage port = game.stages[1];
						// Walks backward so removeElementAt(i) does not shift arrivals that have
						// not been visited yet. arrival[2] counts down frames; arrival[0] is the
						// character index and arrival[1] the guest type.
						for (int i = game.arrivals.size() - 1; i >= 0; i--) {
							int[] arrival = (int[]) game.arrivals.elementAt(i);
							if (--arrival[2] <= 0) {
								Vector gates = port.groups[139];
								Facility gate = (Facility) gates.elementAt(GameState.random(gates.size()));
								Character character = game.characters[arrival[0]];
								Unit unit = game.spawnUnit(port, 1, character.spriteId);
								unit.guestType = arrival[1];
								Tile gateTile = gate.tile;
								Tile exitTile = port.findFacility(137, 1).tile;
								unit.placeAt((float) gateTile.pixelPos()[0], (float) gateTile.pixelPos()[1], 3);
								unit.floor = gateTile.floor;
								unit.flags |= 0x100;
								unit.direction = 3;
								unit.setAction(0);
								unit.walkTo(5, exitTile.col + 1, exitTile.row - 1);
								game.arrivals.removeElementAt(i);
							}
						}
					}
					if (hourBefore < 10 && 10 <= hourAfter) {
						for (int i = 0; i < game.visitors.length; i++) {
							Investment plan = game.visitors[i];
							// A plan qualifies once it is at most one short of its target (needed
							// - 1 <= have) and in state 1. setStatus(4) keeps it from spawning
							// another car the next day.
							if (plan.kind == 2 && plan.needed - 1 <= plan.have && plan.state == 1) {
								Stage port = game.stages[1];
								Facility pier = (Facility) port.groups[144].firstElement();
								Facility lane = (Facility) port.groups[145].firstElement();
								Facility gateway = (Facility) port.groups[146].firstElement();
								// The car's script is a fixed sequence: drive to the stop, wait,
								// turn, change floor, gesture, wait, gesture back and drive off.
								// The waypoint order must match the script order.
								int[] start = game.locate(gateway.tile.col - 5, pier.tile.row);
								Unit car = game.spawnUnit(port, 2, 9);
								car.flags |= 0x200;
								car.floor = 7;
								car.placeAt((float) start[0], (float) start[1], 2);
								car.setAction(0);
								car.group = plan.id;
								int[] stop = game.locate(gateway.tile.col - 3, gateway.tile.row + 8);
								car.addWaypoint(stop[0], stop[1], 0);
								car.addWait(5, false);
								car.addTurn(15);
								car.addWait(15, false);
								car.addFloorChange(pier.tile.floor + 3);
								car.addWait(20, false);
								car.addGesture(90, 9);
								car.addWait(20, false);
								car.addFacing(0);
								car.addWait(40, false);
								car.addGesture(0, 9);
								car.addWait(20, false);
								int[] end = game.locate(gateway.tile.col - 5, lane.tile.row + 10);
								car.addWaypoint(end[0], end[1], 0);
								car.startScript();
								Character character = game.characters[plan.characterIndex];
								if (character.level == 0) {
									character.setLevel(1);
								}
								Unit passenger = game.spawnUnit(port, 1, character.spriteId);
								passenger.guestType = 0;
								passenger.group = plan.id;
								passenger.host = car;
								passenger.floor = car.floor;
								passenger.flags |= 0x100;
								passenger.setAction(10);
								car.passengers = new Vector<>();
								car.passengers.addElement(passenger);
								game.showMessage(0, formatText("<co=000080><0></co>\u3055\u3093\u304c\u5411\u304b\u3063\u3066\u3044\u307e\u3059",
										character.name));
								plan.setStatus(4);
							}
						}
					}
					debugStep = 14;
					if (game.vars.ints[13] == 0 && game.vars.ints[0] == 15 && game.vars.ints[1] == 2 && game.vars.ints[2] == 3
							&& game.vars.ints[3] + timeStep >= 86400) {
						// The flag is set and saved before the event fires, so this end-of-year-15
						// event can run only once.
						game.vars.ints[13] = 1;
						game.unlocks.ints[11] = 1;
						game.saveProgress();
						game.triggerEvent(102, game.vars.texts[0] + "\t15", null);
						return onTouch(new BusRouteView(11));
					}
					if (game.vars.ints[62] > 0) {
						Card card = game.cards[game.vars.ints[42]];
						// Gains arrive in hundredths. ints[63] keeps the remainder between frames;
						// for example, 30 left over plus 250 gained gives 280, so progress rises
						// by 2 and 80 carries over. Progress is capped at card.goal, and card.goal
						// must be nonzero for the percentage below.
						int gained = game.vars.ints[62];
						game.vars.ints[63] += gained;
						int whole = game.vars.ints[63] / 100;
						game.vars.ints[63] = game.vars.ints[63] % 100;
						card.progress = GameState.atMost(whole + card.progress, card.goal);
						game.vars.ints[62] -= gained;
						int percent = card.progress * 100 / card.goal;
						// At most one milestone advances per frame, even when the percentage
						// passes several thresholds at once. -1 marks the list as exhausted.
						if (card.level != -1) {
							Milestone milestone = game.milestoneDefs[card.milestones[card.level]];
							if (milestone.threshold <= percent) {
								milestone.count++;
								card.level++;
								if (card.level >= card.milestones.length) {
									card.level = -1;
								}
							}
						}
					}
					debugStep = 15;
					boolean charged = false;
					// 47700 seconds is 13:15. The charge is tried only on the frame that crosses
					// it.
					if (timeBefore < 47700 && 47700 <= timeAfter) {
						charged = game.tryCharge(2, true, true);
					}
					// On crossing 12:00 (43200), with nothing charged and no alert, charge 1 is
					// tried. The countdown in ints[7] then runs only on frames where no charge
					// succeeded and no alert is showing.
					if ((!charged && !game.hasAlert() && previousSeconds < 43200 && 43200 <= game.vars.ints[3]
							? !game.tryCharge(1, true, true) : !charged) && !game.hasAlert()) {
						game.vars.ints[7]--;
						if (game.vars.ints[7] <= 0 && game.messageQueue.size() == 0) {
							if (game.tryCharge(0, true, true)) {
								// A successful charge waits 60 frames before the next attempt; a
								// failed one retries after 20. Neither happens while messages are
								// queued.
								game.vars.ints[7] = 60;
							} else {
								game.vars.ints[7] = 20;
							}
						}
					}
					debugStep = 16;
					debugStep = 17;
					debugStep = 18;
					int scrollSpeed = 0;
					int voyagePhase = game.vars.ints[45];
					debugStep = 100;
					if (hourBefore < 8 && 8 <= hourAfter) {
						Stage ship = game.stages[0];
						// The count is rebuilt from zero at 8:00, so only units flagged during
						// this pass are counted.
						game.vars.ints[75] = 0;
						for (int i = 0; i < ship.layers[1].size(); i++) {
							Unit unit = (Unit) ship.layers[1].elementAt(i);
							if (unit.actionState > 0 && unit.group == -1 && !unit.profile().hasTrait(256)) {
								if (unit.guestType == 1) {
									unit.flags |= 0x80;
								} else if (unit.guestType == 0 && game.isSpecialDay()) {
									unit.flags |= 0x80;
								}
								if (unit.hasFlag(128)) {
									game.vars.ints[75]++;
								}
							}
						}
					}
					if (hourBefore < 12 && 12 <= hourAfter
							|| hourBefore < 8 && 8 <= hourAfter && game.vars.ints[55] != -1 && game.isSpecialDay()) {
						Stage ship = game.stages[0];
						for (int i = 0; i < ship.layers[1].size(); i++) {
							Unit unit = (Unit) ship.layers[1].elementAt(i);
							if (unit.actionState > 0) {
								if (unit.profile().hasTrait(256)) {
									if (game.selectedStage == 3) {
										if (unit.carriedItem == null && unit.leader == null
												&& (unit.target == null || unit.target.type.id != 143)) {
											unit.flags |= 0x80;
										} else if (unit.actionState >= 2) {
											unit.flags |= 0x80;
										}
									} else {
										unit.flags |= 0x80;
									}
								} else if (unit.group != -1) {
									unit.flags |= 0x80;
								}
							}
						}
					}
					debugStep = 101;
					// At 7:00, when the current card is not the player's, carried items are
					// cleared and every stall facility in group 143 is removed.
					if (game.vars.ints[42] != game.playerCardIndex() && hourBefore < 7 && 7 <= hourAfter) {
						for (int i = 0; i < game.stages[0].layers[1].size(); i++) {
							((Unit) game.stages[0].layers[1].elementAt(i)).carriedItem = null;
						}
						Vector stalls = game.stages[0].groups[143];
						for (int i = 0; i < stalls.size(); i++) {
							Facility stall = (Facility) stalls.elementAt(i);
							game.removeFacility(stall);
						}
					}
					debugStep = 102;
					// Voyage phases
					if (voyagePhase == 1) {
						debugStep = 103;
						int remaining = game.vars.ints[43];
						int speed = 2;
						// Approach speed is 2 per frame, dropping to 1 for the last 22 units. Once
						// at 0, ints[46] counts more than 10 frames, and then ints[44] counts down
						// to 0 before phase 2 starts.
						if (remaining < 22) {
							speed = 1;
						}
						game.vars.ints[43] -= speed;
						if (game.vars.ints[43] <= 0) {
							speed = 0;
							game.vars.ints[43] = 0;
							game.vars.ints[46]++;
							if (game.vars.ints[46] > 10) {
								game.vars.ints[44]--;
								if (game.vars.ints[44] <= 0) {
									game.vars.ints[45] = 2;
									game.vars.ints[46] = 0;
								}
							}
						}
						debugStep = 104;
						scrollSpeed = speed;
					} else if (voyagePhase == 2) {
						debugStep = 105;
						boolean finished = true;
						for (int stageIndex = 0; stageIndex < game.stages.length; stageIndex++) {
							Stage stage = game.stages[stageIndex];
							if (stage != null) {
								// Each pending op is {delay, floor, col, row, type, variant, ...,
								// grade last}. An op is applied on the frame its delay reaches 0
								// and then goes negative. Note that cells are indexed [row][col].
								boolean[] touchedFloors = new boolean[stage.floors.length];
								// Updating stays off while ops are applied, and only floors that
								// were touched are refreshed afterwards, once per floor rather
								// than once per op.
								stage.updating = false;
								boolean changed = false;
								for (int opIndex = 0; opIndex < stage.pending.length; opIndex++) {
									int[] op = stage.pending[opIndex];
									if (op[0] >= 0) {
										if (op[0] == 0) {
											Tile current = stage.floors[op[1]].cells[op[3]][op[2]];
											Tile placed;
											if (current == null) {
												placed = stage.placeCell(op[4], op[1], op[2], op[3], true, op[5]);
											} else {
												int oldType = current.typeId();
												int oldVariant = current.variant();
												if (oldType == op[4]) {
													current.setVariant(op[5]);
													placed = current;
												} else {
													stage.removeCell(current);
													placed = stage.placeCell(op[4], current.floor, current.col, current.row, true, op[5]);
													// A cell replaced by a different type keeps its old
													// type as a layer, so that content survives.
													if (!placed.containsType(oldType)) {
														placed.addLayer(oldType, oldVariant, 0);
													}
												}
											}
											if (placed.getBuilding().category == 4) {
												placed.facility().grade = op[op.length - 1];
											}
											touchedFloors[placed.floor] = true;
											changed = true;
										}
										op[0]--;
										// Any op still waiting or applied this frame keeps the
										// phase running. The phase ends only on a frame where
										// every op is already negative.
										finished = false;
									}
								}
								stage.updating = true;
								if (changed) {
									for (int floorIndex = 0; floorIndex < touchedFloors.length; floorIndex++) {
										if (touchedFloors[floorIndex]) {
											stage.refreshFloor(floorIndex);
										}
									}
									stage.dirty = true;
								}
							}
						}
						debugStep = 106;
						if (finished) {
							game.vars.ints[45] = 3;
							game.stages[0].rebuild();
							game.stages[1].dirty = true;
							clearCache();
							Card card = game.cards[game.vars.ints[42]];
							if (game.cards[game.vars.ints[42]].kind == 1 && !card.announced) {
								card.announced = true;
								game.startEvent(card.eventId, true, game.vars.texts[0] + "\t" + card.name, null, 0);
							}
							if (!game.isDone(176) && !game.isDone(209) && game.vars.ints[42] == game.playerCardIndex()) {
								int eventId = game.vars.ints[71] <= 0 ? 209 : 176;
								game.triggerEvent(eventId, game.vars.texts[0] + "\t" + card.name + "\t"
										+ formatNumber((long) game.vars.ints[70]) + "\t" + game.vars.ints[71], null);
							}
						}
						debugStep = 107;
					} else if (voyagePhase == 4) {
						debugStep = 108;
						// Once ints[46] runs out, departure waits until port layer 0 is empty, no
						// port guest is in a room or busy, and no ship staff member is busy.
						if (--game.vars.ints[46] <= 0) {
							debugStep = 109;
							boolean ready = true;
							if (game.stages[1].layers[0].size() <= 0) {
								Vector portUnits = game.stages[1].layers[1];
								for (int i = 0; i < portUnits.size(); i++) {
									Unit unit = (Unit) portUnits.elementAt(i);
									if (unit.attacker != null || unit.isBusy()) {
										ready = false;
										break;
									}
								}
							} else {
								ready = false;
							}
							if (ready) {
								Vector shipStaff = game.stages[0].layers[0];
								for (int i = 0; i < shipStaff.size(); i++) {
									if (((Unit) shipStaff.elementAt(i)).isBusy()) {
										ready = false;
										break;
									}
								}
							}
							if (ready) {
								game.vars.ints[45] = 5;
							}
							debugStep = 110;
						}
						debugStep = 111;
					} else if (voyagePhase == 5) {
						boolean finished = true;
						debugStep = 112;
						for (int stageIndex = 0; stageIndex < game.stages.length; stageIndex++) {
							Stage stage = game.stages[stageIndex];
							if (stage != null) {
								stage.updating = false;
								boolean changed = false;
								for (int opIndex = 0; opIndex < stage.pending.length; opIndex++) {
									int[] op = stage.pending[opIndex];
									if (op[0] >= 0) {
										if (op[0] == 0) {
											Tile current = stage.floors[op[1]].cells[op[3]][op[2]];
											if (current != null) {
												stage.removeCell(current);
											}
											changed = true;
										}
										op[0]--;
										finished = false;
									}
								}
								stage.updating = true;
								if (changed) {
									stage.dirty = true;
								}
							}
						}
						debugStep = 113;
						if (finished) {
							// After removal, the player's own destination with ints[55] set goes
							// to phase 7; every other case goes to phase 6.
							if (game.vars.ints[55] != -1 && game.playerCardIndex() == game.vars.ints[42]) {
								game.vars.ints[45] = 7;
								game.vars.ints[57] = 0;
							} else {
								game.vars.ints[45] = 6;
								Vector portUnits = game.stages[1].layers[1];
								for (int i = 0; i < portUnits.size(); i++) {
									Unit unit = (Unit) portUnits.elementAt(i);
									if (unit.state == 14) {
										// random(6) gives 0 to 5, so only half of the waiting port
										// guests get one of the three delayed actions.
										int wave = GameState.random(6);
										if (wave == 0) {
											unit.queueActionDelayed(26, 20, GameState.random(80) + 20);
										}
										if (wave == 1) {
											unit.queueActionDelayed(27, 20, GameState.random(80) + 20);
										}
										if (wave == 2) {
											unit.queueActionDelayed(28, 20, GameState.random(80) + 20);
										}
									}
								}
								if (game.vars.ints[69] > 0) {
									String message = game.isSpecialDay()
											? formatPeople("<co=000080>\u65c5\u884c\u5ba2</co> <0>\u4eba\u304c\u65b0\u305f\u306b\u4e57\u8239\u3057\u307e\u3057\u305f",
											game.vars.ints[69])
											: formatPeople("<co=000080>\u79fb\u52d5\u5ba2</co> <0>\u4eba\u304c\u65b0\u305f\u306b\u4e57\u8239\u3057\u307e\u3057\u305f",
											game.vars.ints[69]);
									game.showMessage(0, message);
								}
							}
							game.stages[0].rebuild();
						}
						debugStep = 114;
					} else if (voyagePhase == 6) {
						debugStep = 115;
						int speed;
						// Departure first idles 44 frames on ints[44], then ints[46] must pass 20
						// before moving. Speed starts at 1 and rises to 2 after 22 units, until
						// ints[43] reaches -770.
						if (game.vars.ints[44] < 44) {
							game.vars.ints[44]++;
							speed = 0;
						} else {
							debugStep = 116;
							game.vars.ints[46]++;
							if (game.vars.ints[46] > 20) {
								int distance = -game.vars.ints[43];
								speed = 2;
								if (distance < 22) {
									speed = 1;
								}
								game.vars.ints[43] -= speed;
								if (game.vars.ints[43] <= -770) {
									speed = 0;
									game.vars.ints[42] = -1;
									game.vars.ints[43] = 0;
									game.vars.ints[45] = 0;
									game.vars.ints[46] = 0;
									// The port stage is disposed and set to null here. Code that
									// reads stages[1] checks for null or depends on phases where a
									// port exists.
									game.stages[1].dispose();
									game.stages[1] = null;
									game.vars.ints[52] = game.getTime();
									game.advanceTurn();
								}
							} else {
								speed = 0;
							}
							debugStep = 117;
							// ints[46] passes 10 during the waiting frames, so the sound plays
							// once before the ship starts to move.
							if (game.vars.ints[46] == 10) {
								game.playSound(12);
							}
						}
						debugStep = 118;
						scrollSpeed = speed;
					} else if (voyagePhase == 0) {
						debugStep = 119;
						scrollSpeed = 2;
						if (hourBefore < 5 && 5 <= hourAfter) {
							game.advanceTurn();
							// ints[48] / 2 picks the entry in playerIds, so two values of ints[48]
							// map to each destination.
							int destinationIndex = game.vars.ints[48] / 2;
							int cardIndex = game.playerIds[destinationIndex];
							boolean own = game.vars.ints[55] != -1 && cardIndex == game.playerCardIndex();
							game.setDestination(cardIndex, own);
						}
						// 15600 is 4:20 and 17400 is 4:50, both shortly before the 5:00 turn
						// change.
						if (timeBefore < 15600 && 15600 <= timeAfter) {
							game.showMessage(0, "\u307e\u3082\u306a\u304f\u6e2f\u306b\u5230\u7740\u3057\u307e\u3059");
						}
						debugStep = 120;
						if (timeBefore < 17400 && 17400 <= timeAfter) {
							int currentMonth = game.vars.ints[1];
							// In months 3 and 9, event 228 fires the first time and event 186
							// every time after. Both are given the following month number.
							if (currentMonth == 3 || currentMonth == 9) {
								if (!game.isDone(228)) {
									currentMonth++;
									game.triggerEvent(228, String.valueOf(currentMonth), null);
								} else {
									currentMonth++;
									game.triggerEvent(186, String.valueOf(currentMonth), null);
								}
								onTouch(new BusRouteView(38));
							}
						}
						debugStep = 121;
					} else if (voyagePhase == 3) {
						debugStep = 122;
						boolean guestsOut = false;
						for (int i = 0; i < game.stages[0].layers[1].size(); i++) {
							if (Flags.has(((Unit) game.stages[0].layers[1].elementAt(i)).flags, 128)) {
								guestsOut = true;
								break;
							}
						}
						debugStep = 123;
						if (!guestsOut) {
							for (int i = 0; i < game.stages[1].layers[1].size(); i++) {
								if (((Unit) game.stages[1].layers[1].elementAt(i)).attacker != null) {
									guestsOut = true;
									break;
								}
							}
						}
						debugStep = 124;
						// Port guests are halted after 16:00 unless the player's own stop with
						// ints[55] is active in the plain modes. In that case hiring is updated
						// once the ship has no guests left.
						if (mode != 0 && mode != 6 || game.vars.ints[55] == -1 || game.vars.ints[42] != game.playerCardIndex()) {
							if (!guestsOut && 16 <= hourAfter) {
								game.clearRoster();
								for (int i = 0; i < game.stages[1].layers[1].size(); i++) {
									Unit unit = (Unit) game.stages[1].layers[1].elementAt(i);
									if (unit.attacker == null && !unit.isBusy()) {
										unit.stop();
										unit.clearQueue();
										unit.resetPath();
										unit.direction = 3;
										unit.setAction(14);
									}
								}
							}
						} else if (!guestsOut && game.stages[0].layers[1].size() == 0) {
							game.updateHire(true);
						}
						debugStep = 125;
					} else if (voyagePhase == 7) {
						debugStep = 126;
						if (game.vars.ints[57] == 5) {
							game.triggerEvent(170, null, null);
						}
						int previousLift = game.vars.ints[56];
						// ints[57] counts frames in this phase. Event 170 fires at 5, ints[56]
						// rises each frame after 10, and at 50 the ship is rebuilt and phase 8
						// starts.
						game.vars.ints[57]++;
						if (game.vars.ints[57] > 10) {
							game.vars.ints[56]++;
						}
						if (game.vars.ints[57] >= 50) {
							if (game.vars.ints[74] == 0) {
								game.stages[0].clearAll();
							} else {
								for (int floorIndex = 0; floorIndex < game.stages[0].floors.length; floorIndex++) {
									game.stages[0].floors[floorIndex].applyLayout(game.vars.ints[74], true);
								}
							}
							game.stages[0].relayout();
							game.vars.ints[54]++;
							game.vars.ints[45] = 8;
							game.vars.ints[57] = 0;
							game.vars.ints[37] = game.stages[0].floors.length - 1;
							game.setDestination(game.vars.ints[42], false);
							for (int i = 0; i < game.stages[1].layers[1].size(); i++) {
								Unit unit = (Unit) game.stages[1].layers[1].elementAt(i);
								int[] order = unit.currentOrder();
								if (order != null && order[0] == 7) {
									unit.orders.removeElementAt(0);
								}
							}
						}
						debugStep = 127;
						// The ship is redrawn only on the frame where ints[56] first leaves 0.
						if (previousLift != game.vars.ints[56] && previousLift == 0) {
							game.stages[0].dirty = true;
							game.display.refresh();
						}
						debugStep = 128;
					} else if (voyagePhase == 8) {
						debugStep = 129;
						game.vars.ints[57]++;
						// ints[56] counts back down. On reaching 0, the event in ints[55] fires
						// once, ints[55] is cleared and the voyage returns to phase 2.
						game.vars.ints[56]--;
						debugStep = 130;
						Stage ship = game.stages[0];
						if (game.vars.ints[56] <= 0) {
							game.vars.ints[56] = 0;
							game.triggerEvent(game.vars.ints[55], String.valueOf(ship.floors.length - ship.frontOffset() - 1), null);
							game.vars.ints[55] = -1;
							game.vars.ints[45] = 2;
							game.vars.ints[46] = 0;
							ship.dirty = true;
							game.display.refresh();
						}
						debugStep = 131;
					}
					debugStep = 132;
					// ints[39] wraps within 0..21. ints[40] is -1 while stopped, restarts at 0 on
					// the next move and advances 5 times the speed, modulo 1000.
					game.vars.ints[39] = (game.vars.ints[39] + scrollSpeed) % 22;
					if (scrollSpeed == 0) {
						game.vars.ints[40] = -1;
					} else {
						if (game.vars.ints[40] == -1) {
							game.vars.ints[40] = 0;
						}
						game.vars.ints[40] = (game.vars.ints[40] + scrollSpeed * 5) % 1000;
					}
					debugStep = 133;
					try {
						// Iterates from the end so the loop still works if a unit leaves liveUnits
						// during its own update.
						for (int i = game.liveUnits.size() - 1; i >= 0; i--) {
							((Unit) game.liveUnits.elementAt(i)).update();
						}
					} catch (Exception e) {
						throw e;
					}
					debugStep = 134;
					// Dead units, and units whose postUpdate throws, are collected first and
					// removed after the loop so liveUnits is not changed while it is being walked.
					Vector removedUnits = null;
					for (int i = game.liveUnits.size() - 1; i >= 0; i--) {
						Unit unit = (Unit) game.liveUnits.elementAt(i);
						try {
							if (!unit.isAlive()) {
								if (removedUnits == null) {
									removedUnits = new Vector<>();
								}
								removedUnits.addElement(unit);
							} else {
								unit.postUpdate();
							}
						} catch (Exception e) {
							if (removedUnits == null) {
								removedUnits = new Vector<>();
							}
							removedUnits.addElement(unit);
						}
					}
					debugStep = 135;
					if (removedUnits != null) {
						for (int i = 0; i < removedUnits.size(); i++) {
							try {
								game.removeUnit((Unit) removedUnits.elementAt(i));
							} catch (Exception e) {}
						}
					}
					debugStep = 136;
					if (focusedUnit != null && game.stages[0].targets.indexOf(focusedUnit) == -1) {
						focusedUnit = null;
					}
					if (focusedUnit != null && focusedUnit.hasFlag(512)) {
						focusedUnit = null;
					}
					// When the focused unit changes floor, a following camera changes floor with
					// it if the sprite kind is 0. In every other case the focus is dropped.
					if (focusedUnit != null && game.vars.ints[37] != focusedUnit.floor) {
						if (focusedUnit.map.type == 0 && following) {
							setFloor(focusedUnit.floor);
						} else {
							focusedUnit = null;
						}
					}
					debugStep = 137;
					debugStep = 20;
					game.stages[0].updating = false;
					boolean effectsChanged = false;
					// An effect whose animate throws is removed, and i steps back so the next
					// effect is not skipped.
					for (int i = 0; i < game.stages[0].effects.size(); i++) {
						try {
							if (((Facility) game.stages[0].effects.elementAt(i)).animate()) {
								effectsChanged = true;
							}
						} catch (Exception e) {
							game.stages[0].effects.removeElementAt(i);
							i--;
						}
					}
					game.stages[0].updating = true;
					if (effectsChanged) {
						game.stages[0].dirty = true;
						game.display.refresh();
					}
					debugStep = 21;
					debugStep = 22;
					// After a touch, focusTimer gives a focused unit 6 frames of grace before it
					// is released when no target is near.
					if (frameSkip == 0 && mode == 0) {
						focusTimer--;
						if (tryRefresh()) {
							Unit nearest = findNearestTarget();
							if (focusedUnit != null && game.stages[0].targets.indexOf(focusedUnit) == -1) {
								focusedUnit = null;
							}
							if (nearest == null) {
								if (focusedUnit != null) {
									Tile cell = currentCell();
									if (cell != null && cell.hasFlag(16)) {
										focusedUnit = null;
									}
									if (focusTimer <= 0) {
										focusedUnit = null;
									}
								}
							} else {
								focusedUnit = nearest;
								focusTimer = 6;
							}
							following = false;
						} else if (!following && autoFocusDelay > 0) {
							Unit nearest = findNearestTarget();
							if (nearest != null) {
								focusedUnit = nearest;
								focusTimer = 6;
							}
						}
						if (following) {
							if (focusedUnit == null) {
								following = false;
							} else {
								centerViewOn(focusedUnit.x, focusedUnit.y - focusedUnit.height() - 10);
							}
						}
						// The first press on a unit starts following it; a press while already
						// following opens its detail view.
						if (input.pressed(1048576)) {
							if (focusedUnit != null) {
								if (following) {
									BusRouteView view = new BusRouteView(20);
									view.unit = focusedUnit;
									view.profile = focusedUnit.profile();
									onTouch(view);
								} else {
									setTarget(focusedUnit);
								}
								return false;
							}
							Tile cell = currentCell();
							if (cell != null && (cell.hasFlag(16) || cell.category() == 1)) {
								BusRouteView view = new BusRouteView(16);
								view.tile = cell;
								return onTouch(view);
							}
						}
					}
				} else if (mode == 1) {
					if (this.constructing > 0) {
						this.constructing--;
					}
					if (frameSkip == 0) {
						tryRefresh();
						Tile cell = currentCell();
						// The 40-frame construction cooldown is cancelled when the cursor leaves
						// the cell just built on.
						if (cell == null || this.constructing > 0 && (cell.col != lastCellX || cell.row != lastCellY)) {
							this.constructing = 0;
						}
						if (input.pressed(1048576) && cell != null) {
							Building type = game.buildingTypes[buildingId];
							// Types 116 and 117 are not placed here. The view moves up one floor
							// to pick the area and then switches to mode 8, which builds on the
							// floor below. For that reason the top floor is refused.
							if (type.id != 116 && type.id != 117) {
								if (!placeable[cell.row][cell.col]) {
									return onTouch(BusRouteView.createNamed(placementMessage(cellCodes[cell.row][cell.col])));
								}
								if (type.price > game.vars.longs[0]) {
									return onTouch(BusRouteView.createNamed("\u8cc7\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
								}
								game.closePanel(100);
								game.spend(type.price);
								game.addStat(1, 2, type.price);
								game.playSound(8);
								for (int dy = 0; dy < type.height; dy++) {
									for (int dx = 0; dx < type.width; dx++) {
										int tileX = cell.col - dx;
										int tileY = cell.row - dy;
										Tile target = cell.stage.floors[cell.floor].cells[tileY][tileX];
										if ((target.hasFlag(1024) || target.category() == 1) && !target.containsType(target.typeId())) {
											target.addLayer(target.typeId(), target.variant(), 0);
										}
									}
								}
								if (type.hasFlag(32)) {
									game.stock[buildingId] = GameState.atLeast(game.stock[buildingId] - 1, 0);
								}
								game.stages[0].placeBuilding(buildingId, cell.floor, cell.col, cell.row, false);
								// Building types limited by stock leave build mode once the stock
								// runs out; other types stay ready for the next placement.
								if (game.buildingTypes[buildingId].hasFlag(32) && game.stock[buildingId] <= 0) {
									game.closePanel(100);
									setState(0);
								} else {
									switchMode(buildingId, true);
								}
								lastCellX = cell.col;
								lastCellY = cell.row;
								this.constructing = 40;
								clearHighlight();
							} else {
								if (type.price > game.vars.longs[0]) {
									return onTouch(BusRouteView.createNamed("\u8cc7\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
								}
								if (game.vars.ints[37] == game.stages[0].floors.length - 1) {
									return onTouch(BusRouteView.createNamed(placementMessage(cellCodes[cell.row][cell.col])));
								}
								teardownX = cell.col;
								teardownY = cell.row;
								teardownCode = cellCodes[cell.row][cell.col];
								confirmError = teardownCode;
								teardownTypeId = type.id;
								// An upgraded cell is torn down as type 117.
								if (cell.stage.floors[cell.floor].cells[teardownY][teardownX] != null
										&& cell.stage.floors[cell.floor].cells[teardownY][teardownX].isUpgraded()) {
									teardownTypeId = 117;
								}
								centerViewOn(game.vars.ints[4], game.vars.ints[5] - 30);
								setFloor(game.vars.ints[37] + 1);
								game.closePanel(100);
								game.showTimedMessage(0, "<co=c80000>\u8d64\u67a0</co>\u306e\u7bc4\u56f2\u304c\u7834\u58ca\u3055\u308c\u307e\u3059",
										100, 10, 88, 0);
								setState(8);
							}
						} else if (game.isTriggered(3)) {
							game.closePanel(100);
							setState(0);
						} else {
							game.isTriggered(17);
						}
					}
				} else if (mode == 8) {
					if (frameSkip == 0) {
						tryMove(false);
						if (input.pressed(1048576)) {
							Building type = game.buildingTypes[buildingId];
							if (teardownCode != 0) {
								return onTouch(BusRouteView.createNamed(placementMessage(teardownCode)));
							}
							if (buildingId == 116) {
								for (int dy = 0; dy < type.height; dy++) {
									for (int dx = 0; dx < type.width; dx++) {
										int tileX = teardownX - dx;
										int tileY = teardownY - dy;
										Tile below = game.stages[0].floors[game.vars.ints[37] - 1].cells[tileY][tileX];
										if (below.hasFlag(8)) {
											if (below.category() == 1) {
												if (!below.containsType(below.typeId())) {
													below.addLayer(below.typeId(), below.variant(), 0);
												}
											} else {
												if (below.hasFlag(32)) {
													game.stock[below.typeId()]++;
												}
												game.stages[0].demolish(below, true);
											}
										}
									}
								}
							}
							game.playSound(9);
							game.spend(type.price);
							game.addStat(1, 2, type.price);
							if (game.buildingTypes[teardownTypeId].hasFlag(32)) {
								game.stock[buildingId] = GameState.atLeast(game.stock[buildingId] - 1, 0);
							}
							game.stages[0].placeBuilding(teardownTypeId, game.vars.ints[37] - 1, teardownX, teardownY, true);
							game.closePanel(100);
							setState(0);
							this.constructing = 40;
							clearHighlight();
						} else if (game.isTriggered(3)) {
							game.closePanel(100);
							// Cancelling reverses the floor change and the 30-pixel view shift
							// made when mode 8 was entered, and returns to mode 1.
							centerViewOn(game.vars.ints[4], game.vars.ints[5] + 30);
							setFloor(game.vars.ints[37] - 1);
							setState(1);
						}
					}
				} else if (mode == 3) {
					if (frameSkip == 0) {
						tryRefresh();
						if (input.pressed(1048576)) {
							// Mode 3 works in two presses. A cell flagged 128 sets the anchor, and
							// the next press removes every tile of the anchor's type inside the
							// region. Cells without the flag are removed at once.
							if (anchorX != -1) {
								int cost = sumSizeOfType(anchorTypeId);
								// Only a positive cost is checked against funds, so free removals
								// always go through.
								if (cost > 0 && cost > game.vars.longs[0]) {
									return onTouch(BusRouteView.createNamed("\u8cc7\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
								}
								game.playSound(9);
								game.spend(cost);
								game.addStat(1, 2, cost);
								game.stages[0].updating = false;
								int[] region = getDirtyRegion();
								if (region != null) {
									for (int dy = 0; dy < region[3]; dy++) {
										for (int dx = 0; dx < region[2]; dx++) {
											int tileX = region[0] + dx;
											int tileY = region[1] + dy;
											Tile target = game.stages[0].floors[anchorFloor].cells[tileY][tileX];
											if (target != null) {
												Building type = target.getBuilding();
												if (type != null && type.id == anchorTypeId) {
													game.stages[0].demolish(target, true);
												}
											}
										}
									}
								}
								game.stages[0].updating = true;
								game.stages[0].refreshStage();
								clearCache();
								refreshReachable();
								clearHighlight();
							} else {
								Tile cell = currentCell();
								if (cell != null && cell.floor == cellFloors[cell.row][cell.col] && placeable[cell.row][cell.col]) {
									if (cell.hasFlag(128)) {
										anchorTypeId = cell.typeId();
										anchorFloor = cell.floor;
										anchorX = cell.col;
										anchorY = cell.row;
										syncAnchor();
									} else {
										int cost = cell.removalCost();
										if (cost > 0 && cost > game.vars.longs[0]) {
											return onTouch(BusRouteView.createNamed("\u8cc7\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
										}
										game.playSound(9);
										game.spend(cost);
										game.addStat(1, 2, cost);
										if (cell.hasFlag(32)) {
											int stockId = cell.typeId();
											// Removing a 117 tile returns its stock to 116.
											if (stockId == 117) {
												stockId = 116;
											}
											game.stock[stockId]++;
										}
										game.stages[0].demolish(cell, true);
										refreshReachable();
										clearHighlight();
									}
								}
							}
						} else if (game.isTriggered(3)) {
							game.closePanel(100);
							setState(0);
						}
					}
				} else if (mode == 2) {
					if (frameSkip == 0) {
						tryRefresh();
						Tile cell = currentCell();
						if (input.pressed(1048576)) {
							// The first press sets one corner of the fill region. Trigger 18
							// clears it again without leaving the mode.
							if (anchorX == -1) {
								if (cell != null) {
									anchorFloor = cell.floor;
									anchorX = cell.col;
									anchorY = cell.row;
									syncAnchor();
									selectPalette(GameState.palette[0], GameState.palette[18]);
								}
							} else {
								int cost = sumCapacity(buildingId);
								Building type = game.buildingTypes[buildingId];
								if (cost > game.vars.longs[0]) {
									return onTouch(BusRouteView.createNamed("\u8cc7\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
								}
								game.playSound(8);
								game.spend(cost);
								game.addStat(1, 2, cost);
								game.stages[0].updating = false;
								int[] region = getDirtyRegion();
								if (region != null) {
									for (int dy = 0; dy < region[3]; dy++) {
										for (int dx = 0; dx < region[2]; dx++) {
											int tileX = region[0] + dx;
											int tileY = region[1] + dy;
											if (canPlace(game.buildingTypes[buildingId].id, anchorFloor, tileX, tileY)) {
												Tile target = game.stages[0].floors[anchorFloor].cells[tileY][tileX];
												Building existing = target.getBuilding();
												if (target.hasLayers()) {
													int variant = GameState.atLeast(game.buildingTypes[buildingId].defaultVariant, 0);
													if (buildingId == 27 && target.stage.floors[target.floor].isEdge(target.col, target.row)) {
														variant = 1;
													}
													boolean replaced = false;
													for (int layerIndex = 0; layerIndex < target.layerCount(); layerIndex++) {
														short[] layer = target.layer(layerIndex);
														// Replaces the base layer, or a layer from the same
														// group as the base type, in place. Only when no
														// such layer exists is a new layer added.
														if (layer[0] == target.baseType || game.buildingTypes[layer[0]].groupId != -1
																&& game.buildingTypes[layer[0]].groupId == game.buildingTypes[target.baseType].groupId) {
															layer[0] = (short) buildingId;
															layer[1] = (short) variant;
															replaced = true;
															break;
														}
													}
													if (replaced) {
														target.refreshLayers();
													} else if (!target.containsType(buildingId)) {
														target.addLayer(buildingId, variant, 0);
													}
													// Connection-based base types are switched to their
													// group and the connection variant. When no
													// connection exists, the variant is reset to 0
													// instead.
													if (target.baseType != -1 && game.buildingTypes[target.baseType].hasFlag(64)) {
														int connection = target.stage.connectionVariant(target.floor, target.col, target.row, target.baseType);
														if (connection == -1) {
															target.baseVariant = 0;
														} else {
															target.baseType = (short) game.buildingTypes[target.baseType].groupId;
															target.baseVariant = (short) connection;
														}
													}
													target.updateShape();
													target.invalidate();
												} else {
													if ((target.hasFlag(1024) || type.supportsVariant(GameState.atLeast(type.defaultVariant, 0)) && existing.category == 1)
															&& !target.containsType(target.typeId())) {
														target.addLayer(target.typeId(), target.variant(), 0);
													}
													Tile placed = game.stages[0].placeBuilding(buildingId, target.floor, tileX, tileY, false);
													Building placedType = game.buildingTypes[buildingId];
													// Hint about outdoor placement when the stats differ
													if (placedType.category == 1 && !game.isDone(241) && !game.isDone(242) && placed.isOutdoor()) {
														int appealOutdoor = placedType.appeal(true);
														int vitalityOutdoor = placedType.vitality(true);
														int appealIndoor = placedType.appeal(false);
														int vitalityIndoor = placedType.vitality(false);
														// Fires 242 when the outdoor value is lower and 241
														// when it is higher, checking appeal before
														// vitality. Since either event blocks this check, at
														// most one of them is ever shown.
														if (appealOutdoor < appealIndoor) {
															game.triggerEvent(242, placedType.name + "\t" + formatLabel("\u5c4b\u5916") + "\t"
																	+ formatLabel("\u9b45\u529b"), null);
														} else if (vitalityOutdoor < vitalityIndoor) {
															game.triggerEvent(242, placedType.name + "\t" + formatLabel("\u5c4b\u5916") + "\t"
																	+ formatLabel("\u6d3b\u529b"), null);
														} else if (appealIndoor < appealOutdoor) {
															game.triggerEvent(241, placedType.name + "\t" + formatLabel("\u5c4b\u5916") + "\t"
																	+ formatLabel("\u9b45\u529b"), null);
														} else if (vitalityIndoor < vitalityOutdoor) {
															game.triggerEvent(241, placedType.name + "\t" + formatLabel("\u5c4b\u5916") + "\t"
																	+ formatLabel("\u6d3b\u529b"), null);
														}
													}
												}
											}
										}
									}
								}
								game.stages[0].updating = true;
								game.stages[0].refreshStage();
								clearCache();
								switchMode(buildingId, true);
								clearHighlight();
							}
						} else if (game.isTriggered(3)) {
							game.closePanel(100);
							setState(0);
						} else if (game.isTriggered(18)) {
							game.closePanel(100);
							anchorX = -1;
							anchorY = -1;
							syncAnchor();
							selectPalette(GameState.palette[0], GameState.palette[3]);
						}
					}
				} else if (mode == 4) {
					if (frameSkip == 0) {
						tryRefresh();
						if (input.pressed(1048576)) {
							if (moveFloor != -1) {
								Tile cell = currentCell();
								if (cell != null && placeable[cell.row][cell.col]) {
									// Pressing the picked-up room's own cell cancels the move.
									if (cell.floor == moveFloor && cell.col == moveX && cell.row == moveY) {
										selectTile((Tile) null);
									} else {
										Building type = game.buildingTypes[buildingId];
										Tile source = game.stages[0].floors[moveFloor].cells[moveY][moveX];
										Facility room = source.facility();
										String name = room.name;
										Vector[] logs = room.logs;
										int score = room.score;
										int visitCount = room.visitCount;
										boolean favorite = room.favorite;
										int revenue = room.revenue;
										int rating = room.rating;
										int cleanliness = room.cleanliness;
										int popularity = room.popularity;
										int age = room.age;
										int repairCount = room.repairCount;
										int maintenance = room.maintenance;
										// The logs are detached before demolition and handed to
										// the new facility, so demolition sees an empty array.
										room.logs = new Vector[0];
										game.stages[0].demolish(source, true);
										game.playSound(8);
										game.spend(20000);
										game.addStat(1, 2, 20000);
										for (int dy = 0; dy < type.height; dy++) {
											for (int dx = 0; dx < type.width; dx++) {
												int tileX = cell.col - dx;
												int tileY = cell.row - dy;
												Tile target = cell.stage.floors[cell.floor].cells[tileY][tileX];
												if ((target.hasFlag(1024) || target.category() == 1) && !target.containsType(target.typeId())) {
													target.addLayer(target.typeId(), target.variant(), 0);
												}
											}
										}
										Facility moved = game.stages[0].placeBuilding(type.id, cell.floor, cell.col, cell.row, false).facility();
										moved.name = name;
										moved.logs = logs;
										moved.score = score;
										moved.visitCount = visitCount;
										moved.favorite = favorite;
										moved.revenue = revenue;
										moved.rating = rating;
										moved.cleanliness = cleanliness;
										moved.popularity = popularity;
										moved.age = age;
										moved.repairCount = repairCount;
										moved.maintenance = maintenance;
										// The rebuilt facility is not counted as a new build.
										moved.type.builtCount--;
										selectTile((Tile) null);
										this.constructing = 40;
										clearHighlight();
									}
								}
							} else {
								Tile cell = currentCell();
								if (cell != null && cell.floor == cellFloors[cell.row][cell.col] && placeable[cell.row][cell.col]) {
									if (20000L > game.vars.longs[0]) {
										return onTouch(BusRouteView.createNamed("\u8cc7\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
									}
									selectTile(cell);
								}
							}
						} else if (game.isTriggered(3)) {
							game.closePanel(100);
							setState(0);
						}
					}
				} else if (mode == 7 && frameSkip == 0) {
					boolean touched = tryRefresh();
					Tile cell = currentCell();
					Label label = (Label) game.getPanels(100)[0];
					promptDelay--;
					if (touched) {
						promptDelay = 0;
					}
					if (cell != null && cell.category() == 0 && promptDelay <= 0) {
						Facility room = cell.facility();
						int quality = room.quality();
						promptText = formatText("<0> <1>  <co=3c64c8>\u54c1\u8cea</co> <2>", room.type.name + "\t" + room.name + "\t" + quality);
					} else {
						promptText = MESSAGES[promptIndex];
					}
					// The label is reset and laid out again only when the text changes, not on
					// every frame.
					if (!promptText.equals(label.getText())) {
						label.setText(promptText);
						label.relayout();
					}
					if (input.pressed(1048576) && cell != null) {
						if (cell.getBuilding().category == 0) {
							Facility room = cell.facility();
							if (relocatingUnit != null) {
								if (room.isUnderConstruction()) {
									return onTouch(BusRouteView.createNamed("\u305d\u306e\u8239\u5ba4\u306f\u5efa\u7bc9\u9014\u4e2d\u3067\u3059"));
								}
								room.reservedGuest = -1;
								room.reserved = false;
								for (int i = 0; i < room.occupants.size(); i++) {
									Unit occupant = (Unit) room.occupants.elementAt(i);
									occupant.attacker = null;
									if (occupant.state == 4 || occupant.state == 5) {
										occupant.leaveRoom();
									}
								}
								relocatingUnit.attacker = room;
								game.vars.ints[8] = relocatingUnit.id;
								game.triggerEvent(193, null, null);
								room.listener.onChanged(room);
							} else {
								if (room.reservedGuest != -1) {
									return onTouch(BusRouteView.createNamed("\u65e2\u306b\u62db\u5f85\u5ba2\u304c\u4e88\u7d04\u3055\u308c\u3066\u307e\u3059"));
								}
								room.reservedGuest = visitor.id;
								game.registerReservation(visitor);
								room.listener.onChanged(room);
							}
							game.closePanel(100);
							setState(0);
							config.setActiveScreen(this);
							selectResult = 1;
							return true;
						}
					} else {
						if (game.isTriggered(3)) {
							game.closePanel(100);
							setState(0);
							config.setActiveScreen(this);
							selectResult = 0;
							return true;
						}
						if (game.isTriggered(21)) {
							Facility[] rooms = game.stages[0].facilitiesOfCategory(0);
							if (rooms.length > 0) {
								// Sort by quality, best first
								for (int i = 0; i < rooms.length - 1; i++) {
									for (int j = rooms.length - 1; j > i; j--) {
										if (rooms[j - 1].quality() <= rooms[j].quality()) {
											Facility swap = rooms[j];
											rooms[j] = rooms[j - 1];
											rooms[j - 1] = swap;
										}
									}
								}
								Facility chosen = null;
								for (int i = 0; i < rooms.length; i++) {
									// The first choice is the best finished room that is empty or
									// whose first occupant has no group. Failing that, any
									// finished room is used.
									if (!rooms[i].isUnderConstruction() && (rooms[i].occupants.size() == 0
											|| ((Unit) rooms[i].occupants.firstElement()).group == -1)) {
										chosen = rooms[i];
										break;
									}
								}
								if (chosen == null) {
									for (int i = 0; i < rooms.length; i++) {
										if (!rooms[i].isUnderConstruction()) {
											chosen = rooms[i];
											break;
										}
									}
								}
								if (chosen != null) {
									chosen.reservedGuest = -1;
									chosen.reserved = false;
									for (int i = 0; i < chosen.occupants.size(); i++) {
										Unit occupant = (Unit) chosen.occupants.elementAt(i);
										occupant.attacker = null;
										if (occupant.state == 4 || occupant.state == 5) {
											occupant.leaveRoom();
										}
									}
									relocatingUnit.attacker = chosen;
									game.vars.ints[8] = relocatingUnit.id;
									game.triggerEvent(193, null, null);
									game.closePanel(100);
									setState(0);
									config.setActiveScreen(this);
									selectResult = 1;
									chosen.listener.onChanged(chosen);
									return true;
								}
							}
						}
					}
				}
				if (frameSkip == 0) {
					if (game.isTriggered(8)) {
						return onTouch(menuView);
					}
					if (game.isTriggered(7)) {
						return onTouch(new BusRouteView(8));
					}
					if (game.isTriggered(11)) {
						// Toggles ints[12] between 0 and 1.
						game.vars.ints[12] = (game.vars.ints[12] + 1) % 2;
						if (game.vars.ints[12] == 1) {
							if (mode != 1 && mode != 2) {
								game.showTimedMessage(0, "\u64a4\u53bb\u51fa\u6765\u308b\u5834\u6240\u306b\u9ec4\u67a0\u3092\u8868\u793a\u3057\u307e\u3059",
										100, 10, 44, 0);
							} else {
								game.showTimedMessage(0, "\u5efa\u7bc9\u51fa\u6765\u308b\u5834\u6240\u306b\u9ec4\u67a0\u3092\u8868\u793a\u3057\u307e\u3059",
										100, 10, 44, 0);
							}
						} else {
							game.closePanel(100);
						}
					}
				}
				debugStep = 23;
				game.updateView();
				debugStep = 24;
				try {
					// Exceptions are ignored, and the list is cleared whether or not every refresh
					// succeeded.
					for (int i = game.stages[0].changedFacilities.size() - 1; i >= 0; i--) {
						Facility facility = (Facility) game.stages[0].changedFacilities.elementAt(i);
						if (facility.needsRefresh) {
							facility.refresh(true);
						}
					}
				} catch (Exception e) {}
				if (game.stages[0].changedFacilities.size() > 0) {
					game.stages[0].changedFacilities.removeAllElements();
				}
				result = true;
			}
		}
		return result;
	}

    // ---- clock
    /**
     * Panel that owns the clock advance. hourPassed is set when the 3600-second block goes backwards,
     * and activeCount is zeroed on each change of period.
     */

    public int value;


    // Advances the in-game clock by the given number of seconds and runs the time-driven events.
    private void advanceClock(int seconds) {
        // These are snapshots taken before the clock moves. Every later block detects a rollover
        // or a threshold crossing by comparing them with the new values.
        int day = this.game.vars.ints[3];
        int month = this.game.vars.ints[0];
        int year = this.game.vars.ints[1];
        int hour = this.game.vars.ints[2];
        this.game.vars.ints[3] += seconds;
        // Carry chain: afterwards values[3] is below 86400, values[2] is 0..3, values[1] is 0..11,
        // and values[0] only grows. For example, values[3]=86000 plus 800 seconds gives 400, and
        // values[2] goes up by one.
        while (this.game.vars.ints[3] >= 86400) {
            int[] iArr = this.game.vars.ints;
            iArr[2] = iArr[2] + 1;
            int[] iArr2 = this.game.vars.ints;
            iArr2[3] = iArr2[3] - 86400;
            if (this.game.vars.ints[2] >= 4) {
                this.game.vars.ints[2] = 0;
                int[] iArr3 = this.game.vars.ints;
                iArr3[1] = iArr3[1] + 1;
                if (this.game.vars.ints[1] >= 12) {
                    this.game.vars.ints[1] = 0;
                    int[] iArr4 = this.game.vars.ints;
                    iArr4[0] = iArr4[0] + 1;
                }
            }
        }
        int oldTime = GameState.timeIndex(hour, day);
        int newTime = this.game.currentTime();
        int oldHour = oldTime / 3600;
        int newHour = newTime / 3600;
        // True only when the index after advancing falls in a lower 3600-second block than before.
        if (newHour < oldHour) {
            this.hourPassed = true;
        }
        if (newHour < oldHour) {
            for (int i = 0; i < this.game.maps[0].lists[1].size(); i++) {
                ((Unit) this.game.maps[0].lists[1].elementAt(i)).actionState++;
            }
        }
        // On a change of period, activeCount is zeroed and every map's lists[1] units are
        // rescheduled before game.reset runs.
        if (GameState.periodOf(GameState.timeIndex(hour, day)) != GameState.periodOf(GameState.timeIndex(this.game.vars.ints[2], this.game.vars.ints[3]))) {
            if (this.game.hasPending()) {
                clearCache();
            }
            this.activeCount = 0;
            for (int m = 0; m < this.game.maps.length; m++) {
                if (this.game.maps[m] != null) {
                    Vector units = this.game.maps[m].lists[1];
                    for (int i2 = 0; i2 < units.size(); i2++) {
                        ((Unit) units.elementAt(i2)).scheduleStart();
                    }
                }
            }
            this.game.reset();
        }
        // This compares values, not counts of rollovers, so each such block runs at most once per
        // call however many times values[1] changed.
        if (year != this.game.vars.ints[1]) {
            Facility[] farms = this.game.maps[0].facilitiesOf(262144);
            for (int i3 = 0; i3 < farms.length; i3++) {
                farms[i3].stop();
                farms[i3].handler.onTick(farms[i3]);
            }
        }
        if (year != this.game.vars.ints[1]) {
            for (int i4 = 0; i4 < this.game.stats[0].length; i4++) {
                for (int i5 = 0; i5 < this.game.stats[0][i4].length; i5++) {
                    this.game.stats[0][i4][i5] = 0;
                }
            }
            // Passes the value values[1] had before this call.
            this.game.notify(-1, 3, year);
            int[] iArr5 = this.game.vars.ints;
            iArr5[66] = iArr5[66] + 1;
            if (Flags.isSet(this.game.vars.ints[6], 8)) {
                int[] iArr6 = this.game.vars.ints;
                iArr6[73] = iArr6[73] + 1;
            }
            // Never decremented below zero.
            if (this.game.vars.ints[77] > 0) {
                int[] iArr7 = this.game.vars.ints;
                iArr7[77] = iArr7[77] - 1;
            }
            if (this.game.buildings[138].owned == 1) {
                int[] iArr8 = this.game.vars.ints;
                iArr8[82] = iArr8[82] + 1;
            }
        }
        if (month != this.game.vars.ints[0]) {
            for (int i6 = 0; i6 < this.game.stats[1].length; i6++) {
                for (int i7 = 0; i7 < this.game.stats[1][i6].length; i7++) {
                    this.game.stats[1][i6][i7] = 0;
                }
            }
        }
        if (year != this.game.vars.ints[1]) {
            for (int i8 = 0; i8 < this.game.maps[0].nodes.size(); i8++) {
                ((Facility) this.game.maps[0].nodes.elementAt(i8)).refresh(this.game.vars.ints[1]);
            }
        }
        if (oldHour != newHour) {
            // Walks backwards so that, if retire drops the unit from this list, the indices still
            // to visit stay valid.
            for (int i9 = this.game.maps[0].lists[2].size() - 1; i9 >= 0; i9--) {
                Unit unit = (Unit) this.game.maps[0].lists[2].elementAt(i9);
                if (unit.group != -1) {
                    int id = this.game.quests[unit.group].unitType;
                    boolean exists = false;
                    for (int m2 = 0; m2 < this.game.maps.length; m2++) {
                        if (this.game.maps[m2] != null) {
                            for (int i10 = 0; i10 < this.game.maps[m2].lists[1].size(); i10++) {
                                if (((Unit) this.game.maps[m2].lists[1].elementAt(i10)).typeId == id) {
                                    exists = true;
                                }
                            }
                        }
                    }
                    if (!exists) {
                        // Any exception from retire is ignored and the loop goes on with the next
                        // unit.
                        try {
                            this.game.retire(unit);
                        } catch (Exception e) {
                        }
                    }
                }
            }
            for (int i11 = 0; i11 < this.game.maps[0].groups[143].size(); i11++) {
                Facility facility = (Facility) this.game.maps[0].groups[143].elementAt(i11);
                // A unit with role 1 is spawned only if no role-1 unit exists in lists[0] of any
                // map. The check is redone for each idle, empty facility.
                if (!facility.isBusy() && facility.units.size() <= 0) {
                    boolean exists2 = false;
                    for (int m3 = 0; m3 < this.game.maps.length; m3++) {
                        if (this.game.maps[m3] != null) {
                            Vector units2 = this.game.maps[m3].lists[0];
                            for (int i12 = 0; i12 < units2.size(); i12++) {
                                if (((Unit) units2.elementAt(i12)).role == 1) {
                                    exists2 = true;
                                }
                            }
                        }
                    }
                    if (!exists2) {
                        Stage stage = this.game.maps[0];
                        Tile cell2 = facility.cell;
                        Building building = facility.building;
                        Unit unit2 = this.game.spawn(stage, 0, 2);
                        unit2.facing = cell2.posX;
                        unit2.target = facility;
                        unit2.setStage(building.stages[1][0][0]);
                        unit2.baseOffset = building.baseOffset;
                        unit2.role = 1;
                        unit2.anchor = facility;
                        unit2.handleMode(2);
                        facility.units.addElement(unit2);
                    }
                }
            }
            for (int i13 = 0; i13 < this.game.quests.length; i13++) {
                Quest quest = this.game.quests[i13];
                // Compares unit group with the quest's array index, not quest.id.
                if (quest.kind == 1 && quest.status == 4) {
                    boolean alive = false;
                    int m4 = 0;
                    while (true) {
                        if (m4 >= this.game.maps.length) {
                            break;
                        }
                        if (this.game.maps[m4] != null) {
                            Vector units3 = this.game.maps[m4].lists[1];
                            int i14 = 0;
                            while (true) {
                                if (i14 >= units3.size()) {
                                    break;
                                } else if (((Unit) units3.elementAt(i14)).group == i13) {
                                    alive = true;
                                    break;
                                } else {
                                    i14++;
                                }
                            }
                        }
                        if (alive) {
                            break;
                        }
                        m4++;
                    }
                    if (!alive) {
                        quest.setStatus(1);
                    }
                }
            }
        }
        if (this.game.maps[1] != null) {
            // Only the first phase-11 unit is looked at; it is sent to mode 18 only if its queue
            // is empty.
            if (this.game.vars.ints[45] == 3) {
                int i15 = 0;
                while (true) {
                    if (i15 >= this.game.maps[1].lists[2].size()) {
                        break;
                    }
                    Unit unit3 = (Unit) this.game.maps[1].lists[2].elementAt(i15);
                    if (unit3.phase == 11) {
                        if (unit3.queue.size() == 0) {
                            unit3.handleMode(18);
                        }
                        break;
                    } else {
                        i15++;
                    }
                }
            }
            // This applies on every call from block 14 on, not only at the crossing. Phase-18
            // units are staggered by list position, so index 3 waits 180.
            if (newHour >= 14) {
                for (int i16 = 0; i16 < this.game.maps[1].lists[2].size(); i16++) {
                    Unit unit4 = (Unit) this.game.maps[1].lists[2].elementAt(i16);
                    if (unit4.phase == 18) {
                        unit4.queueAction(i16 * 60);
                        this.game.enqueue(unit4);
                    }
                }
            }
        }
        // Threshold pattern: it fires only when this call moves the time index from below 29400 to
        // at or above it. If newTime ends up below oldTime, the crossing is not seen.
        if (oldTime < 29400 && 29400 <= newTime) {
            int weekday = GameState.weekdayOf(this.game.vars.ints[1]);
            Card card2 = this.game.cards[this.game.vars.ints[42]];
            if (weekday == 3 && (card2.type == 0 || card2.type == 3) && GameState.random(3) == 0) {
                Stage stage2 = this.game.maps[0];
                // Spawns 3 to 6 units.
                int count = GameState.random(4) + 3;
                int offset = 0;
                for (int i17 = 0; i17 < count; i17++) {
                    Unit unit5 = this.game.spawn(stage2, 3, 13);
                    int x = stage2.originX() - 1;
                    int y = stage2.originY() + 1;
                    int posX = GameState.random(5) + x;
                    int posY = GameState.random(3) + y;
                    int[] pos = this.game.cellPosition(posX, -4);
                    unit5.setTarget((float) (pos[0] + 22), (float) (pos[1] + 11), 3);
                    unit5.facing = posY;
                    unit5.flags = 512;
                    unit5.speed = 2;
                    unit5.handleMode(0);
                    unit5.queueAction(offset);
                    // Waypoints run eight rows past rowCount, so each unit's path goes beyond the
                    // last row.
                    for (int i18 = 0; i18 < stage2.rowCount() + 8; i18++) {
                        int[] pos2 = this.game.cellPosition(posX, i18);
                        unit5.queueCommand(pos2[0] + 22, pos2[1] + 11, 0);
                    }
                    unit5.finishMove();
                    // Stagger between units: after even-numbered ones the offset grows by 5 to 9,
                    // after odd-numbered ones by 10 to 19.
                    offset = i17 % 2 == 0 ? offset + GameState.random(5) + 5 : offset + GameState.random(10) + 10;
                }
            }
        }
        if (oldTime < 33000 && 33000 <= newTime) {
            int month2 = year + 1;
            // This is checked before flag 199 is raised further down, so the call that first
            // raises 199 does not also reset the four slots.
            if (this.game.isFlagged(199) && (month2 == 10 || month2 == 4)) {
                for (int i19 = 0; i19 < 4; i19++) {
                    this.game.resetSlot(i19);
                }
                this.game.raise(200, null, null);
                postEvent(new GameEvent(53));
            }
            if (!this.game.isFlagged(199) && month2 == 10) {
                this.game.raise(199, null, null);
                // Tries tiers 0 to 2 with up to three random categories each, and stops at the
                // first pair of non-empty candidate lists. If all nine tries fail, the face,
                // offsets and card are left as they were, tier ends at 2, category is the last
                // random pick, and applyCharacter still runs.
                Character gaiden = this.game.characters[GameState.slot + 1];
                int i20 = 0;
                search:
                while (true) {
                    if (i20 > 2) {
                        break;
                    }
                    int i21 = 0;
                    while (true) {
                        if (i21 >= 3) {
                            break;
                        }
                        gaiden.category = GameState.random(2);
                        gaiden.tier = i20;
                        Vector vector3 = new Vector();
                        for (int i22 = 0; i22 < this.game.characters.length; i22++) {
                            Character character2 = this.game.characters[i22];
                            if (character2.tier == gaiden.tier && character2.category == gaiden.category && character2.hasFlag(1024)) {
                                boolean dup = true;
                                // dup stays true only while no earlier entry has the same faceId;
                                // true means add this index.
                                for (int i23 = 0; i23 < vector3.size() && dup; i23++) {
                                    if (character2.faceId == this.game.characters[((Integer) vector3.elementAt(i23)).intValue()].faceId) {
                                        dup = false;
                                    }
                                }
                                if (dup) {
                                    vector3.addElement(new Integer(i22));
                                }
                            }
                        }
                        Vector vector4 = new Vector();
                        for (int i24 = 0; i24 < this.game.characters.length; i24++) {
                            Character character3 = this.game.characters[i24];
                            if (character3.category == gaiden.category && character3.hasFlag(2048) && character3.cardId != -1 && this.game.cards[character3.cardId].rank == 2) {
                                boolean dup2 = true;
                                int i25 = 0;
                                while (i25 < vector4.size() && dup2) {
                                    if (character3.offsets[0] == this.game.characters[((Integer) vector4.elementAt(i25)).intValue()].offsets[0]) {
                                        dup2 = false;
                                    }
                                    i25++;
                                }
                                if (dup2) {
                                    vector4.addElement(new Integer(i24));
                                }
                            }
                        }
                        if (vector3.size() != 0 && vector4.size() != 0) {
                            Character character4 = this.game.characters[((Integer) vector3.elementAt(GameState.random(vector3.size()))).intValue()];
                            gaiden.faceId = character4.faceId;
                            gaiden.colorId = character4.colorId;
                            Character character5 = this.game.characters[((Integer) vector4.elementAt(GameState.random(vector4.size()))).intValue()];
                            // Copies as many offsets as gaiden has, so character5.offsets must be
                            // at least that long.
                            for (int i26 = 0; i26 < gaiden.offsets.length; i26++) {
                                gaiden.offsets[i26] = character5.offsets[i26];
                            }
                            gaiden.cardId = character5.cardId;
                            if (gaiden.cardId < 0) {
                                gaiden.cardId = 0;
                            }
                            break search;
                        } else {
                            i21++;
                        }
                    }
                    i20++;
                }
                this.game.applyCharacter(gaiden);
            }
        }
        // Setting values[72] to -1 makes this one-shot, since values[1] never goes below 0.
        if (oldTime < 18600 && 18600 <= newTime && this.game.vars.ints[72] == year) {
            this.game.vars.ints[72] = -1;
            this.game.raise(195, null, null);
            postEvent(new GameEvent(50));
        }
        if (oldTime < 55800 && 55800 <= newTime && !this.game.isFlagged(178) && year + 1 == 6) {
            this.game.raise(178, null, null);
        }
        // The cost counts cards locked before this one: 3 locked cards give 300000. Locking the
        // card after the raise stops this from firing again for the same card.
        if (this.game.isActive() && oldTime < 51000 && 51000 <= newTime) {
            Card card3 = this.game.cards[this.game.vars.ints[42]];
            if (!card3.locked) {
                int count2 = 0;
                for (int i27 = 0; i27 < this.game.cards.length; i27++) {
                    if (this.game.cards[i27].locked) {
                        count2++;
                    }
                }
                int cost = count2 * 100000;
                int i28 = 0;
                while (true) {
                    if (i28 >= this.game.characters.length) {
                        // values[8] gets the first character with flag 512 whose cardId is this
                        // card's id, or -1 if there is none.
                        i28 = -1;
                        break;
                    } else if (this.game.characters[i28].hasFlag(512) && this.game.characters[i28].cardId == card3.id) {
                        break;
                    } else {
                        i28++;
                    }
                }
                this.game.vars.ints[8] = i28;
                this.game.raise(240, formatNumber((long) cost), new int[]{cost});
                card3.locked = true;
            }
        }
        if (oldTime < 43800 && 43800 <= newTime) {
            int month3 = year + 1;
            if (!this.game.isFlagged(118) && month3 == 8) {
                this.game.raise(118, null, null);
                int[] iArr9 = this.game.vars.ints;
                iArr9[6] = iArr9[6] | 2;
            }
            if (!this.game.isFlagged(191) && month3 == 5) {
                this.game.raise(191, null, null);
            }
            if (!this.game.isFlagged(198) && month3 == 7) {
                this.game.raise(198, null, null);
                int[] iArr10 = this.game.vars.ints;
                iArr10[6] = iArr10[6] | 8;
            }
            if (Flags.isSet(this.game.vars.ints[6], 4) && !this.game.isFlagged(238) && (month3 == 9 || this.game.vars.ints[0] > 0)) {
                this.game.raise(238, null, null);
            }
            // Unlocks at most one entry per crossing: the first one whose building is not owned.
            if (this.game.vars.ints[0] == 0 && month3 == 11) {
                int i29 = 0;
                while (true) {
                    if (i29 >= GameState.UNLOCKS.length) {
                        break;
                    } else if (this.game.buildings[GameState.UNLOCKS[i29][1]].owned != 1) {
                        this.game.unlock(GameState.UNLOCKS[i29][0], true);
                        break;
                    } else {
                        i29++;
                    }
                }
            }
        }
        if (oldTime < 57600 && 57600 <= newTime) {
            int month4 = year + 1;
            if (!this.game.isFlagged(123) && month4 == 6) {
                this.game.raise(123, null, null);
            }
            // values[82] counts changes of values[1] while buildings[138] is owned. This block
            // runs on every crossing while it equals 12, not only once.
            if (this.game.vars.ints[82] == 12) {
                int count3 = 0;
                int dragonId = -1;
                for (int i30 = 0; i30 < this.game.items.length; i30++) {
                    if (this.game.items[i30].kind == 8) {
                        if (this.game.items[i30].counts[0][0] == 1) {
                            // Keeps the last kind-8 item whose counts[0][0] is 1.
                            dragonId = i30;
                        }
                        if (this.game.village.grid[7][i30] != 0) {
                            count3++;
                        }
                    }
                }
                if (count3 <= 1) {
                    this.game.raise(243, null, null);
                    this.game.village.grid[7][dragonId] = 1;
                }
            }
        }
        // This can only start when values[1] is 0, 3, 6 or 9 and the 3600-second block crosses 15.
        if (this.game.vars.ints[1] % 3 == 0 && oldHour < 15 && 15 <= newHour) {
            this.game.vars.ints[26] = 1;
            this.game.vars.ints[27] = 0;
        }
        // Gives up after three non-zero tallies taken while the queue is empty; a zero tally ends
        // it at once.
        if (this.game.vars.ints[26] == 1 && this.game.queue.size() == 0) {
            if (this.game.tally(true, true, 2) == 0) {
                this.game.vars.ints[26] = 0;
            } else {
                this.game.vars.ints[27] = this.game.vars.ints[27] + 1;
                if (this.game.vars.ints[27] >= 3) {
                    this.game.vars.ints[26] = 0;
                }
            }
        }
        // Counts down once per call, not per second. While the queue is busy it can go below zero
        // until the queue empties.
        this.game.vars.ints[19] = this.game.vars.ints[19] - 1;
        if (this.game.vars.ints[19] <= 0 && this.game.queue.size() == 0) {
            if (this.game.tally(true, true, 1) > 0) {
                this.game.vars.ints[19] = 65;
            } else {
                this.game.vars.ints[19] = 25;
            }
        }
        for (int i31 = 0; i31 < this.game.quests.length; i31++) {
            Quest quest2 = this.game.quests[i31];
            if (quest2.status == 3 && (quest2.maxRepeats == -1 || quest2.repeats < quest2.maxRepeats)) {
                quest2.elapsed += seconds;
                // The *4 and /4 cancel, so the limit is days*86400 seconds: 2 days means 172800.
                // days*345600 overflows int above 6213 days.
                if (quest2.elapsed >= (quest2.days * 24 * 60 * 60 * 4) / 4) {
                    quest2.status = 0;
                    this.game.pushEvent(new int[]{18, quest2.id}, 0, null);
                    quest2.repeats++;
                }
            }
        }
        for (int i32 = 0; i32 < this.game.quests.length; i32++) {
            Quest quest3 = this.game.quests[i32];
            if (quest3.status == 2) {
                // Progress is capped at duration. The checks below can hold it at duration-1,
                // which keeps the quest at status 2 until a later call.
                quest3.progress = GameState.min(quest3.progress + seconds, quest3.duration);
                if (quest3.progress >= quest3.duration) {
                    if (quest3.kind == 2) {
                        if (this.game.playerCardIndex() == this.game.vars.ints[42]) {
                            quest3.progress = quest3.duration - 1;
                        }
                    } else if (quest3.kind == 1) {
                        // Kind 1 quests are always held back, so this loop never completes them.
                        quest3.progress = quest3.duration - 1;
                    } else if (quest3.targetId == -1 && (this.game.isDay() || this.game.queue.size() > 0)) {
                        quest3.progress = quest3.duration - 1;
                    }
                    if (quest3.progress >= quest3.duration) {
                        quest3.status = 3;
                        this.game.showMessage(0, formatText("『<co=008000><0></co>』が完了", quest3.title));
                        String statusMessage = null;
                        if (quest3.kind == 3) {
                            statusMessage = this.game.describe(quest3).name;
                        }
                        if (quest3.targetId == -1) {
                            // Falls back to fallbackId when the quest has no unitType.
                            this.game.vars.ints[8] = quest3.unitType != -1 ? quest3.unitType : quest3.fallbackId;
                            ScheduledEvent cell3 = new ScheduledEvent(game.kindFor(quest3.result), 0, 50, -1, game.vars.ints[8], statusMessage, null);
                            this.game.notices.addElement(cell3);
                        } else {
                            this.game.vars.ints[8] = quest3.unitType != -1 ? quest3.unitType : quest3.fallbackId;
                            this.game.open(quest3.result, true, statusMessage, null, 0);
                        }
                        // elapsed restarts only while repeats remain (maxRepeats of -1 means
                        // unlimited).
                        if (quest3.maxRepeats == -1 || quest3.repeats < quest3.maxRepeats) {
                            quest3.elapsed = 0;
                        }
                    }
                }
            }
        }
        if (year != this.game.vars.ints[1]) {
            int upkeep = this.game.upkeep();
            if (upkeep > 0) {
                this.game.payUpkeep(upkeep);
                this.game.log(1, 3, upkeep);
                this.game.showMessage(0, formatText("維持費が <0> ひかれました", formatNumber((long) upkeep)));
            }
            for (int i33 = 0; i33 < this.game.buildings.length; i33++) {
                if (this.game.buildings[i33] != null) {
                    Building b = this.game.buildings[i33];
                    // Example: total 500, rate 20 and 3 facilities in the group give prevTotal
                    // 440. This assumes groups has an entry for every building index.
                    b.prevTotal = b.total - (b.rate * this.game.maps[0].groups[i33].size());
                    b.total = 0;
                }
            }
            for (int i34 = 0; i34 < this.game.maps[0].nodes.size(); i34++) {
                Facility facility2 = (Facility) this.game.maps[0].nodes.elementAt(i34);
                facility2.prevTotal = facility2.total - facility2.count();
                facility2.total = 0;
            }
            // This bit is set when flag 118 is raised further up.
            if (Flags.isSet(this.game.vars.ints[6], 2)) {
                Vector vector5 = new Vector();
                Vector vector6 = new Vector();
                for (int i35 = 0; i35 < this.game.items.length; i35++) {
                    Item item = this.game.items[i35];
                    // An item whose timer reaches timings[2] while a delay is pending has that
                    // delay cleared, and it takes no part in this year's rolls.
                    if (item.hasFlag(8) && item.stock != 0 && item.coords[1] != 0) {
                        item.timer++;
                        if (item.timer == item.timings[2] && item.pending > 0) {
                            item.pending = 0;
                        } else if (item.hasFlag(128)) {
                            vector6.addElement(new Integer(i35));
                        } else {
                            vector5.addElement(new Integer(i35));
                        }
                    }
                }
                for (int i36 = 0; i36 < vector5.size(); i36++) {
                    Item item2 = this.game.items[((Integer) vector5.elementAt(i36)).intValue()];
                    int minDays = item2.timings[0];
                    int daysRange = this.game.vars.ints[34] + minDays;
                    // Flag 64 sets the delay to timings[0] without a roll. Otherwise timings[3] of
                    // 0, 1 and 2 give a 100, 30 and 10 percent chance, and any other value gives
                    // no chance.
                    if (item2.timer > item2.timings[1] && item2.pending == 0) {
                        if (item2.hasFlag(64)) {
                            item2.pending = item2.timings[0];
                        } else {
                            int rate = item2.timings[3];
                            int chance = 0;
                            if (rate == 0) {
                                chance = 100;
                            } else if (rate == 1) {
                                chance = 30;
                            } else if (rate == 2) {
                                chance = 10;
                            }
                            if (GameState.random(100) < chance) {
                                // When values[34] is 2, the shortest delay rises from 1 to 2 and
                                // the range given to random shrinks by one, so the longest delay
                                // is unchanged. With timings[0]=3 the range goes from 5 to 4.
                                int minDays2 = 1;
                                if (this.game.vars.ints[34] == 2) {
                                    minDays2 = 2;
                                    daysRange--;
                                }
                                item2.pending = GameState.random(daysRange) + minDays2;
                            }
                        }
                        // The timer restarts only when a delay was set; items that lost the roll
                        // try again at the next change of values[1].
                        if (item2.pending > 0) {
                            item2.timer = 0;
                        }
                    }
                }
                // Kind 2 items that still have no delay after the roll; up to two of those with
                // the largest timers are given a delay of 2.
                Vector vector7 = new Vector();
                for (int i37 = 0; i37 < vector5.size(); i37++) {
                    Item item3 = this.game.items[((Integer) vector5.elementAt(i37)).intValue()];
                    if (item3.pending <= 0 && item3.kind == 2 && item3.timer >= item3.timings[1] + 1) {
                        vector7.addElement(vector5.elementAt(i37));
                    }
                }
                if (vector7.size() > 0) {
                    int[] arr = GameState.indicesOf(vector7);
                    for (int i38 = 0; i38 < arr.length; i38++) {
                        int tmp = GameState.random(arr.length);
                        if (i38 != tmp) {
                            // The shuffle must come before this sort. The sort only swaps on a
                            // strict less-than, so items with equal timers keep their shuffled
                            // order, and ties for the two forced slots are broken at random.
                            int swap = arr[tmp];
                            arr[tmp] = arr[i38];
                            arr[i38] = swap;
                        }
                    }
                    for (int i39 = 0; i39 < arr.length - 1; i39++) {
                        for (int j = arr.length - 1; j > i39; j--) {
                            if (this.game.items[arr[j - 1]].timer < this.game.items[arr[j]].timer) {
                                int tmp2 = arr[j];
                                arr[j] = arr[j - 1];
                                arr[j - 1] = tmp2;
                            }
                        }
                    }
                    for (int i40 = 0; i40 < 2 && i40 < arr.length; i40++) {
                        this.game.items[arr[i40]].pending = 2;
                        this.game.items[arr[i40]].timer = 0;
                    }
                }
                // Each of up to 100 rounds re-rolls every eligible flag-128 item and appends to
                // vector8 without clearing it, so the same item can appear more than once. The
                // loop stops once there are at least two entries or the first entry's delay is at
                // least 2.
                Vector vector8 = null;
                if (vector6.size() > 0) {
                    int tries = 0;
                    while (true) {
                        if (tries >= 100) {
                            break;
                        }
                        int j2 = 0;
                        while (true) {
                            if (j2 < vector6.size()) {
                                Item item4 = this.game.items[((Integer) vector6.elementAt(j2)).intValue()];
                                int minDays3 = item4.timings[0];
                                int daysRange2 = this.game.vars.ints[34] + minDays3;
                                if (item4.timer > item4.timings[1] && item4.pending == 0) {
                                    int rate2 = item4.timings[3];
                                    int chance2 = 0;
                                    if (rate2 == 0) {
                                        chance2 = 100;
                                    } else if (rate2 == 1) {
                                        chance2 = 30;
                                    } else if (rate2 == 2) {
                                        chance2 = 10;
                                    }
                                    if (GameState.random(100) < chance2) {
                                        int minDays4 = 1;
                                        if (this.game.vars.ints[34] == 2) {
                                            minDays4 = 2;
                                            daysRange2--;
                                        }
                                        int days = GameState.random(daysRange2) + minDays4;
                                        if (vector8 == null) {
                                            vector8 = new Vector();
                                        }
                                        vector8.addElement(new int[]{item4.id, days});
                                    }
                                }
                                j2++;
                            } else {
                                break;
                            }
                        }
                        if (vector8 != null && (vector8.size() >= 2 || ((int[]) vector8.firstElement())[1] >= 2)) {
                            break;
                        }
                        tries++;
                    }
                } else {
                    vector8 = null;
                }
                // Keeps 2 entries, 3 when there are 4 to 6, and 4 when there are 7 or more; the
                // rest are dropped at random. If one item is kept twice, its later entry wins.
                if (vector8 != null) {
                    int keep = 2;
                    if (vector8.size() >= 7) {
                        keep = 4;
                    } else if (vector8.size() >= 4) {
                        keep = 3;
                    }
                    int keep2 = GameState.min(keep, vector8.size());
                    while (keep2 < vector8.size()) {
                        vector8.removeElementAt(GameState.random(vector8.size()));
                    }
                    for (int i41 = 0; i41 < vector8.size(); i41++) {
                        int[] data = (int[]) vector8.elementAt(i41);
                        Item item5 = this.game.items[data[0]];
                        item5.pending = data[1];
                        if (item5.pending > 0) {
                            item5.timer = 0;
                        }
                    }
                }
            }
        }
        // Runs when values[2] changed or values[3] crossed 43200 without wrapping.
        if (hour != this.game.vars.ints[2] || (day < 43200 && 43200 <= this.game.vars.ints[3])) {
            flagEmptyCells();
        }
        if (this.game.isDay()) {
            // Kept within 0..40, rising by one per call in the day and falling by one otherwise.
            this.game.vars.ints[16] = GameState.clamp(this.game.vars.ints[16] + 1, 0, 40);
        } else {
            this.game.vars.ints[16] = GameState.clamp(this.game.vars.ints[16] - 1, 0, 40);
        }
        if (GameState.periodOf(this.game.currentTime()) != GameState.periodOf(GameState.timeIndex(hour, day)) && this.game.hasPending()) {
            clearCache();
        }
    }

    // ---- status bars and the view
    // Board screen: draws the top and bottom status bars, checks building placement on the
    // board and keeps the view inside the stage.







	private boolean canUndo;


	public int cacheLayer;
	public long cacheKey;
	public int cacheIndex;



	private int[] cellPos = new int[2];


	/**
	 * Walks from the current floor (ints[37]) down to the lowest floor and returns the first
	 * non-null cell whose type is not 109. The y is shifted by each floor's offset before the
	 * lookup. Returns null when no floor has a match.
	 */
	private Tile findTileObject(int x, int y) {
		int index = game.vars.ints[37];
		while (index >= game.stages[0].getMinFloor()) {
			Stage stage = game.stages[0];

			int[] horizontalTileOffset = game.stages[0].toCell(x, y + Stage.floorOffset(index));

			if (stage.contains(index, horizontalTileOffset[0], horizontalTileOffset[1])) {
				Tile result = stage.floors[index].cells[horizontalTileOffset[1]][horizontalTileOffset[0]];

				// Lower floors only count where the cell is not hidden
				if (result != null && result.getType() != 109
						&& (index >= game.vars.ints[37] || !result.isHidden())) {
					return result;
				}
			}

			index--;
		}
		return null;
	}

	private boolean isPlaceable(int type) {
		return computePlacement(type, false, null);
	}

	/** The template with arg in place of "<0>". */
	private String fillTemplate(String template, String arg) {
		return formatText(template, arg);
	}

	/** The template with the number of people in place of "<0>". */
	private String formatPeople(String template, int count) {
		return formatText(template, String.valueOf(count));
	}

	private static String placementMessage(int reason) {
		if (reason == 1) {
			return "そこには建てられません";
		} else if (reason == 2) {
			return "そこにはまだ建てられません";
		} else if (reason == 3) {
			return "上の階の空間が足りません";
		} else if (reason == 4) {
			return "飾るには壁が必要です";
		} else if (reason == 5) {
			return "屋上には作れません";
		} else if (reason == 6) {
			return "屋外には作れません";
		} else if (reason == 7) {
			return "施設と重なっています";
		} else if (reason == 8) {
			return "壁と重なっています";
		} else if (reason == 9) {
			return "同じ場所に配置替えは出来ません";
		}
		return "";
	}

	/**
	 * Keeps the view inside the stage. Y is capped at the bottom after the top, so a stage shorter
	 * than the view ends up above stage.top. Example: left 0, width 1000, view 300, posX 900 gives
	 * scrollX 700, and ints[4] becomes 850.
	 */
	private void centerOn(int posX, int posY) {
		Stage stage = game.stages[0];
		int rightX = stage.left + stage.width;
		int bottomY = stage.top + stage.height;

		scrollX = GameState.clamp(posX, stage.left, rightX - getViewWidth());
		scrollY = GameState.max(posY, stage.top);
		scrollY = GameState.min(scrollY, bottomY - getViewHeight());

		// ints[4] and ints[5] store the view center, not its corner.
		game.vars.ints[4] = scrollX + getViewWidth() / 2;
		game.vars.ints[5] = scrollY + getViewHeight() / 2;
	}

	private int sumCapacity(int i) {
		int total = 0;

		// Region is x, y, width, height. A null region gives 0.
		int[] region = getDirtyRegion();

		if (region != null) {
			for (int y = 0; y < region[3]; y++) {
				for (int x = 0; x < region[2]; x++) {
					int tx = region[0] + x;
					int ty = region[1] + y;

					if (canPlace(game.buildingTypes[i].shape, anchorFloor, tx, ty)) {
						total += game.buildingTypes[i].capacity;
					}
				}
			}
		}
		return total;
	}

	private int sumSizeOfType(int type) {
		Tile[][] cells = game.stages[0].getCells(anchorFloor);

		int total = 0;

		int[] region = getDirtyRegion();

		if (region != null) {
			for (int y = 0; y < region[3]; y++) {
				for (int x = 0; x < region[2]; x++) {
					int tx = region[0] + x;

					// Cells are indexed [row][column].
					Tile cell = cells[region[1] + y][tx];

					if (cell != null && cell.getType() == type) {
						total += cell.getSize();
					}
				}
			}
		}
		return total;
	}

	private void setScale(int n) {
		cellPos[0] = getFrameInterval();
		cellPos[1] = 200;

		// Keeps the zoom between getFrameInterval() and 200.
		int converted = GameState.clamp(n, cellPos[0], cellPos[1]);

		if (converted != scale) {
			int widthBefore = getViewWidth();
			int heightBefore = getViewHeight();

			scale = converted;

			// Shifts the scroll by half the size change so the center stays put. Example: view
			// width 200 growing to 300 moves scrollX left by 50.
			centerOn(scrollX - (getViewWidth() - widthBefore) / 2, scrollY - (getViewHeight() - heightBefore) / 2);

			clearCache();
		}
	}

	/**
	 * Handles the first queued command; active-state commands are consumed without stopping.
	 */
	private void processEvents() {
		// A command of unknown type is left at the head of the queue and stops the loop.
		while (commands.size() > 0) {
			int[] event = commands.size() != 0 ? (int[]) commands.firstElement() : null;

			int type = event[0];
			if (type == 1) {
				GameEvent touchEvent = GameEvent.ofKind(event[1]);

				postEvent(touchEvent);
			}
			else if (type == 0) {
				game.triggerEvent(event[1], game.vars.texts[0], null);
			}
			else if (type == 2) {
				// These commands only switch a flag, so the loop moves straight on to the next
				// command.
				active = event[1] == 1;
				commands.removeElementAt(0);
				continue;
			} else if (type == 3) {
				int action = event[1];

				if (action == 0) {
					Investment b = game.rooms[event[2]];
					enterRoom(b, false);
				}
			} else {
				break;
			}
			commands.removeElementAt(0);
			break;
		}
	}

	private boolean tryRefresh() {
		return tryMove(true);
	}

	/**
	 * The cache fields hold the last drawn values. Setting them to -1 forces that part to repaint.
	 */
	private void drawTopBar() {
		Canvas canvas = renderer.lock(game.overlayLayer);
		Brush brush = canvas.getBrush();

		Frame frameTL = game.sprites.images[game.sprites.parts[5].getFrame(0, 0)[1]];

		if (!Device.isCompact()) {
			// When the first counter reaches three digits, the layout shifts by 10. The whole bar
			// is then cleared and rebuilt, and every cache is reset so each field repaints.
			if (cacheX != game.vars.ints[0] && cacheX + 1 < 100 && 100 <= game.vars.ints[0] + 1) {
				cacheX = -1;
				cacheY = -1;
				cacheLayer = -1;
				cacheKey = -1;
				cacheIndex = -1;

				canvas.setColor(Canvas.rgb(0, 0, 0));

				canvas.clearRect(0, 0, game.screen.getWidth(), game.screen.getHeight());

				int[] geom = game.sprites.parts[5].getFrame(0, 0);
				canvas.drawRegion(frameTL, 0, 0, 0, 0, 26, geom[5]);
				// Tiles the middle of the frame image from x 26. The step is at least 1 so the
				// loop always advances, and at most the remaining width.
				for (int x = 26; x < Display.getWidth(); x += GameState.clamp(geom[4] - 2 - 26, 1, Display.getWidth() - x)) {
					canvas.drawRegion(frameTL, x, 0, 26, 0, GameState.clamp(geom[4] - 2 - 26, 1, Display.getWidth() - x), geom[5]);
				}
				// Draws the last 2 px of the frame as the right edge.
				canvas.drawRegion(frameTL, Display.getWidth() - 2, 0, geom[4] - 2, 0, 2, geom[5]);
			}
		}

		int offset = 0;

		// The offset is used on every later draw, not only after the rebuild above.
		if (!Device.isCompact() && 100 <= game.vars.ints[0] + 1) {
			offset += 10;
		}

		if (cacheX != game.vars.ints[0]) {
			if (Device.isCompact()) {
				canvas.drawRegion(frameTL, 26, 7, 26, 7, 36, 12);
				game.sprites.parts[25].draw(canvas, 49, 7, game.sprites.images, 0);

				game.drawNumber(canvas, 24, "", game.vars.ints[0] + 1, "", 46, 7, 0, 4);
			} else {
				canvas.drawRegion(frameTL, offset + 40, 7, offset + 40, 7, 36, 12);
				game.sprites.parts[25].draw(canvas, 28, 7, game.sprites.images, 0);

				game.drawText(canvas, 24, "" + (game.vars.ints[0] + 1), offset + 60, 7, 0, 4);
			}

			cacheX = game.vars.ints[0];
		}

		if (cacheY != game.vars.ints[1]) {
			if (Device.isCompact()) {
				canvas.drawRegion(frameTL, 62, 7, 62, 7, 34, 12);
				game.sprites.parts[25].draw(canvas, 83, 7, game.sprites.images, 1);

				game.drawNumber(canvas, 24, "", game.vars.ints[1] + 1, "", 80, 7, 0, 4);

			} else {
				canvas.drawRegion(frameTL, offset + 80, 7, offset + 80, 7, 34, 12);
				game.sprites.parts[25].draw(canvas, offset + 66, 7, game.sprites.images, 1);
				game.drawText(canvas, 24, "" + (game.vars.ints[1] + 1), offset + 98, 7, 0, 4);
			}

			cacheY = game.vars.ints[1];
		}

		int n = game.getClockSeconds();

		// Whole hours. The clock repaints only when the hour changes.
		int layer = n / 3600;

		if (cacheLayer != layer) {
			canvas.drawRegion(frameTL, offset + 100, 3, offset + 100, 3, 35, 18);

			int elapsed = n;

			// Example: n 50400 gives hour 14, frame 1 and a displayed 2.
			int indexEnd = elapsed < 3600 * 12 ? 0 : 1;

			game.sprites.parts[27].draw(canvas, offset + 100, 3, game.sprites.images, indexEnd);

			int h = layer % 12;

			game.drawNumber(canvas, 29, "", h, "", offset + 115, 12, 0, 4);

			game.drawSimpleText(canvas, 29, "00", offset + 119, 12);

			game.sprites.parts[29].draw(canvas, offset + 115, 12, game.sprites.images, 10);

			cacheLayer = layer;
		}

		// MAX_VALUE means no icon transition is running.
		if (activeCount == Integer.MAX_VALUE) {
			int index = GameState.seasonOf(game.vars.ints[1]);

			if (game.isNight()) {
				index = 4;
			}

			if (cacheIndex != index) {
				game.sprites.parts[37].draw(canvas, 1, 0, game.sprites.images, index);
				cacheIndex = index;
			}
		} else {
			boolean day = game.isNight();

			int[] index = new int[] {0, 0};

			// Index 0 is the outgoing icon and index 1 the incoming one.
			if (day) {
				index[0] = 4;
				index[1] = GameState.seasonOf(game.vars.ints[1]);
			} else {
				index[0] = GameState.seasonOf(game.vars.ints[1]);
				index[1] = 4;
			}

			canvas.clip(1, 1, 24, 21);

			activeCount++;

			// Slide the old icon out and the new one in over 15 frames
			int x = MathUtil.ease(0, 24, 15, activeCount, 50);
			game.sprites.parts[37].draw(canvas, 1, x - 24, game.sprites.images, index[0]);
			game.sprites.parts[37].draw(canvas, 1, x, game.sprites.images, index[1]);

			if (activeCount >= 15) {
				activeCount = Integer.MAX_VALUE;
			}

			canvas.unclip();
			// Forces the static icon to be drawn once the slide ends.
			cacheIndex = -1;
		}

		if (cacheKey != game.vars.longs[0]) {
			canvas.drawRegion(frameTL, Display.getWidth() - 5 - 100 + offset, 5, 135, 5, 100 - offset, 14);

			// Negative money is drawn in red, right-aligned 8 px from the edge.
			if (game.vars.longs[0] >= 0) {
				canvas.setColor(Canvas.rgb(255, 255, 255));
			} else {
				canvas.setColor(Canvas.rgb(255, 0, 0));
			}

			String text = formatNumber(game.vars.longs[0]);
			canvas.drawString(text, Display.getWidth() - 8 - brush.stringWidth(text), 6);

			cacheKey = game.vars.longs[0];
		}

		renderer.unlock(canvas);
	}

	private void drawBottomBar() {
		Canvas canvas = renderer.lock(game.overlayLayer);

		int over = Display.getMarginX();

		// The bar is never narrower than 240 units plus both insets.
		int width = GameState.max(Display.getWidth(), over * 2 + 240);

		Canvas canvasPanel = game.beginScaled(canvas);

		Canvas text = canvasPanel;
		Canvas button = canvasPanel;

		int target;

		int targetMode = game.vars.ints[45];

		boolean checkBuild;

		String targetText = null;

		// Mode 0 never shows the status text, and neither does mode 1 once ints[43] reaches 100.
		if (targetMode != 0 && (targetMode != 1 || game.vars.ints[43] < 100)) {
			checkBuild = true;

		} else {
			checkBuild = false;
		}

		int expandMode = 0;
		int length;

		target = game.vars.ints[42];

		if (targetMode == 0) {
			target = game.getNextPort();
		}

		if (target == game.getCurrentPort()) {
			expandMode = 1;
		}

		if (checkBuild) {
			if (targetMode == 1) {
				targetText = "入港中";
			}

			if (targetMode == 3) {
				int count = 0;

				if (game.stages[1].find(137, 1) != null) {
					Vector units = game.stages[1].unitLists[1];

					// Counts units in state 5 that have a target. The count stays 0 while the
					// stage has no 137 object.
					for (int i = 0; i < units.size(); i++) {
						Unit unit = (Unit) units.elementAt(i);

						if (unit.state == 5) {
							if (unit.target != null) {
								count++;
							}
						}
					}

					// Each threshold event fires only once, checked through isEventDone.
					if (count >= 8) {
						if (Bits.test(game.vars.ints[6], 4)) {
							if (!game.isEventDone(236)) {
								game.triggerEvent(236, null, null);
							}
						}
					}

					if (count >= 16) {
						if (game.vars.ints[80] == 1) {
							if (!game.isEventDone(239)) {
								game.triggerEvent(239, null, null);
							}
						}
					}
				}

				if (count == 0) {
					targetText = "乗船の受付中";
				} else {
					// Pads the count to two characters.
					targetText = fillTemplate("乗船 <0>人待ち", TextUtil.pad(String.valueOf(count), 2));
				}
			}

			if (targetMode == 5 || targetMode == 6) {
				targetText = "出港中";
			}
		}

		// Skips redrawing when nothing shown has changed. Labels are compared by reference, so a
		// label built by fillTemplate counts as changed on every call.
		if ((expandMode == 1) == canUndo && checkBuild == canBuild && target == lastProgress && lastLabel == targetText) {
			canvasPanel = game.endScaled(canvasPanel, 30);
			renderer.unlock(canvasPanel);
			return;
		}

		canUndo = expandMode == 1;
		canBuild = checkBuild;
		lastProgress = target;
		lastLabel = targetText;

		length = width - over * 2;

		// The layout is authored for 240 units. Example: 480 px with no inset gives a scale of 2.
		// The width floor keeps this at least 1.
		float scale = length / 240.0f;

		text.setColor(Canvas.rgb(0, 4, 43));

		text.fillRect(0, Display.getHeight() - 22, 240 * scale - 1, 21);

		if (checkBuild) {
			GameState.drawStretched(text, over + (int) (37 * scale), Display.getHeight() - 22, game.uiSprites.parts[125], expandMode == 1 ? 0 : 1, length - (int) (37 * scale), -1);
		} else {
			GameState.drawStretched(text, over + (int) (117 * scale), Display.getHeight() - 22, game.uiSprites.parts[126], expandMode == 1 ? 0 : 1, length - (int) (117 * scale), -1);
		}

		float l = over + 1;
		float v = Display.getHeight() - 22 + 1;

		float w = 116 * scale;

		if (checkBuild) {
			w = 36 * scale;
		}

		text.clip(l, v, w, 20);

		int mode = game.isNight() ? 1 : 0;

		GameState.drawStretched(text, (int) l, (int) v, game.uiSprites.parts[103], mode, (int) w, -1);

		text.unclip();

		if (checkBuild) {
			l += w + 1;
			v = Display.getHeight() - 22;

			if (targetText != null) {
				l += 36 * scale;

				text.setColor(Canvas.rgb(30, 30, 30));

				button.drawOutlinedString(Font.get("10,,+1"), targetText, l + 11 * scale, v + 6, Canvas.rgb(200, 200, 200), 2);

			} else {
				text.setColor(Canvas.rgb(255, 255, 255));

				if (expandMode == 1) {
					game.uiSprites.drawPart(text, l + 4 * scale, v + 5, 128, 0);
				} else {
					game.uiSprites.drawPart(text, l + 4 * scale, v + 5, 128, 1);
				}

				l += 36 * scale;

				if (target != -1) {
					text.setColor(Canvas.rgb(255, 255, 255));

					button.drawOutlinedString(Font.get("10,,+1"), game.ports[target].name, l + 25 * scale, v + 6, Canvas.rgb(60, 100, 200), 2);
				}
			}

			if (expandMode == 1) {
				int count = 0;

				// With three or more stops, arrows use frame 1 and the spacing is tighter.
				for (int i = 0; i < game.route.length; i++) {
					if (game.route[i] != -1) {
						count++;
					}
				}

				l += 64 * scale;

				// Route stops, separated by arrows
				for (int i = 0; i < game.route.length; i++) {
					if (game.route[i] == -1) {
						continue;
					}

					// No arrow is drawn before index 0.
					if (i != 0) {
						game.uiSprites.drawPart(text, l, v + 8, 131, count >= 3 ? 1 : 0);

						l += 11 * scale;
						if (count < 3) {
							l += 4 * scale;
						}
					}

					game.sprites.drawPart(text, l, v + 2, 101, game.ports[game.route[i]].icon);

					l += 26 * scale;
					if (count < 3) l += 2 * scale;
				}
			} else {
				float businessX = game.uiSprites.parts[130].getFrame(0, 0)[4] * scale;

				GameState.drawStretched(text, (int) (over + 170 * scale - 3 * scale), (int) (v + 15 - 2), game.uiSprites.parts[130], 0, (int) businessX, -1);
			}
		} else {
			l += w + 1 * scale;
			v = Display.getHeight() - 22;

			text.setColor(Canvas.rgb(255, 255, 255));

			if (target == game.getCurrentPort()) {
				game.uiSprites.drawPart(text, l + 4 * scale, v + 6, 128, 0);
			} else {
				game.uiSprites.drawPart(text, l + 4 * scale, v + 6, 128, 1);
			}

			game.uiSprites.drawPart(text, l, v + 1, 129, 0);
			l += 36 * scale;

			if (target != -1) {
				text.setColor(Canvas.rgb(255, 255, 255));

				button.drawOutlinedString(Font.get("10,-7,+1"), game.ports[target].name, l + 33 * scale, v + 6, Canvas.rgb(60, 100, 200), 2);

				game.sprites.drawPart(text, width - over - 26 * scale - 2 * scale, v + 2, 101, game.ports[target].icon);
			}
		}

		canvasPanel = game.endScaled(canvasPanel, 30);
		renderer.unlock(canvasPanel);
	}


    // ---- modes, selection and the scroll buffer
	private static final int[][] ROOM_OFFSETS = {
			{19, 8}, {19, 3}, {0, 3}, {19, 3}, {19, 3},
			{0, 0}, {3, 3}, {19, 0}, {0, 3}, {0, 3}
	};

	private BusRouteView route;
	private int cachedMinX, cachedMinY;
	private int lastBoardHeight;
	private int currentFloor;
	private boolean hasFocus;
	public int actionType2;

	private int[] layerCounts = new int[4];


	// Scrolls the board's back buffer and returns the screen rectangles that need redrawing.
	private int[][] scrollView() {
		Canvas canvas = renderer.lock(backCanvas);
		Canvas locked = canvas;
		boolean full = game.vars.ints[10] == 1;

		// A height change only forces a full redraw when the board plus its 24-pixel top offset
		// reaches 240. Integer.MAX_VALUE in cachedMinX is the marker for "no usable cached image".
		if (lastBoardHeight != viewHeight) {
			if (viewHeight + 24 >= 240) {
				cachedMinX = Integer.MAX_VALUE;
			}
		}

		lastBoardHeight = viewHeight;

		int[][] regions = null;
		// The static view size is swapped for the live size during this call and restored in the
		// finally block, even on the early return below.
		int savedWidth = viewWidth;
		int savedHeight = viewHeight;
		try {
			viewWidth = getViewWidth();
			viewHeight = getViewHeight();
			int cellInt;
			int eff;
			if (full) {
				eff = game.vars.ints[38] / 100;
				// This folds the setting down. For example, 300 gives 3, which becomes 1, and 400
				// gives 4, which becomes 0.
				if (eff >= 3) {
					eff = 4 - eff;
				}
				cellInt = game.vars.ints[10] == 0 ? 0 : eff;
			} else {
				cellInt = 0;
			}

			if (full) {
				int off = 24;
				int tileW = 44;
				int tileH = 22;
				int baseX = game.vars.ints[39];
				int ty = game.vars.ints[44] + game.vars.ints[56];
				Frame bg = game.frames[cellInt];
				// The 40000 bias keeps px positive so the remainder is never negative. For
				// example, baseX 0, ty 0 and scrollX 10 give px 39980, and 19990 % 44 = 14.
				int px = 40000 + baseX * 2 + ty * 2 - scrollX * 2;
				int ox = px / 2 % tileW;
				int py = 40000 + baseX - ty + scrollY * 2;
				int oy = py / 2 % tileH;

				// Starting one tile to the left makes the partly shown first tile cover the left
				// edge.
				int startX = ox - tileW;
				int startY = off - oy;

				// Tile the background pattern over the whole board area.
				for (int y = startY; y < getViewHeight(); y += bg.getHeight()) {
					for (int x = startX; x < getViewWidth(); x += bg.getWidth()) {
						int[] cl = game.clip(0, off, viewWidth, viewHeight, x, y, bg.getWidth(), bg.getHeight());
						if (cl[2] > 0 && cl[3] > 0) {
							canvas.drawRegion(bg, cl[0], cl[1], cl[0] - x, cl[1] - y, cl[2], cl[3]);
						}
					}
				}

				// An unchanged scroll returns null, which means there is nothing to redraw. The
				// cached position already matches.
				if (cachedMinX == scrollX && cachedMinY == scrollY) {
					return regions;
				}

				canvas = game.backCanvas;
				if (cachedMinX == Integer.MAX_VALUE) {
					regions = (int[][]) new int[][]{{0, off, viewWidth, viewHeight}};
					Frame tmp = game.backBuffer;
					tmp.fill(0, 0, 0, 0);
				} else {
					// The delta is the old scroll minus the new one. A negative dx means the
					// content moves left and a strip opens on the right.
					int dx = cachedMinX - scrollX;
					int dy = cachedMinY - scrollY;
					int adx = Math.abs(dx);
					int ady = Math.abs(dy);
					int srcX = 0;
					int srcY = off;
					int srcW = viewWidth;
					int srcH = viewHeight;
					int copyW = srcW - adx;
					if (dx < 0) {
						srcX += adx;
					}

					int copyH = srcH - ady;
					if (dy < 0) {
						srcY += ady;
					}

					// When the scroll is larger than the view, nothing can be reused, so the whole
					// board is dirty.
					if (copyW >= 0 && copyH >= 0) {
						// Copy the still visible part into the spare buffer, then swap the buffers.
						Frame backTmp = game.frameBuffer;
						Canvas backCv = game.frameCanvas;
						Frame frontTmp = game.backBuffer;
						Canvas frontCv = game.backCanvas;
						backTmp.fill(0, 0, 0, 0);
						// For dx = -5, the copy reads from x = 5 and writes to x = 0, which shifts
						// the picture 5 pixels left.
						backCv.drawRegion(frontTmp, srcX + dx, srcY + dy, srcX, srcY, copyW, copyH);
						// After the swap, the old front buffer becomes the spare for the next
						// scroll.
						game.backBuffer = backTmp;
						game.backCanvas = backCv;
						game.frameBuffer = frontTmp;
						game.frameCanvas = frontCv;
						canvas = game.backCanvas;
						Vector<int[]> rects = new Vector<>();
						// The horizontal and vertical strips can overlap at a corner. That corner
						// is then redrawn twice.
						if (dx < 0) {
							rects.addElement(new int[]{viewWidth - adx, off, adx, viewHeight});
						} else if (dx > 0) {
							rects.addElement(new int[]{0, off, adx, viewHeight});
						}
						if (dy < 0) {
							rects.addElement(new int[]{0, viewHeight + off - ady, viewWidth, ady});
						} else if (dy > 0) {
							rects.addElement(new int[]{0, off, viewWidth, ady});
						}
						regions = new int[rects.size()][];
						for (int i = 0; i < rects.size(); i++) {
							@SuppressWarnings("unchecked")
							int[] arr = (int[]) rects.elementAt(i);
							regions[i] = arr;
						}
					} else {
						regions = (int[][]) new int[][]{{0, off, viewWidth, viewHeight}};
					}
				}
			} else {
				int tmpX;
				if (cachedMinX == Integer.MAX_VALUE) {
					regions = (int[][]) new int[][]{{0, 24, viewWidth, viewHeight}};
				} else {
					tmpX = cachedMinX - scrollX;
					int dy = cachedMinY - scrollY;
					int adx = Math.abs(tmpX);
					int ady = Math.abs(dy);
					int srcX = 0;
					int srcY = 24;
					int srcW = viewWidth;
					int srcH = viewHeight;
					int copyW = srcW - adx;
					if (tmpX < 0) {
						srcX += adx;
					}

					int copyH = srcH - ady;
					if (dy < 0) {
						srcY += ady;
					}

					if (copyW >= 0 && copyH >= 0) {
						// A zero delta skips the copy. The result is then an empty array, not
						// null.
						if (tmpX != 0 || dy != 0) {
							canvas.copyArea(srcX, srcY, copyW, copyH, tmpX, dy);
						}

						Vector<int[]> rects = new Vector<>();
						if (tmpX < 0) {
							rects.addElement(new int[]{viewWidth - adx, 24, adx, viewHeight});
						} else if (tmpX > 0) {
							rects.addElement(new int[]{0, 24, adx, viewHeight});
						}

						if (dy < 0) {
							rects.addElement(new int[]{0, viewHeight + 24 - ady, viewWidth, ady});
						} else if (dy > 0) {
							rects.addElement(new int[]{0, 24, viewWidth, ady});
						}

						regions = new int[rects.size()][];

						for (int i = 0; i < rects.size(); ++i) {
							@SuppressWarnings("unchecked")
							int[] arr = (int[]) rects.elementAt(i);
							regions[i] = arr;
						}
					} else {
						regions = (int[][]) new int[][]{{0, 24, viewWidth, viewHeight}};
					}
				}

				// In this mode the exposed strips are cleared to the fill colour here.
				canvas.setColor(game.getFillColor());

				for (tmpX = 0; tmpX < regions.length; ++tmpX) {
					canvas.fillRect(regions[tmpX][0], regions[tmpX][1], regions[tmpX][2], regions[tmpX][3]);
				}
			}

			// The cache is updated only after the new image has been produced.
			cachedMinX = scrollX;
			cachedMinY = scrollY;
		} finally {
			renderer.unlock(locked);
			viewWidth = savedWidth;
			viewHeight = savedHeight;
		}

		return regions;
	}

	/**
	 * Returns the inclusive bounding box of the anchor cell and the clamped cursor cell, as {left,
	 * top, width, height}. For example, anchor (2,5) and cursor (4,3) give {2,3,3,3}. The array is
	 * shared and overwritten on each call. A cellY of -1 means there is no anchor, and the result
	 * is null.
	 */
	private int[] getDirtyRegion() {
		int[] region;
		if (cellY == -1) {
			region = null;
		} else {
			Tile[][] objects = game.layers[0].getCells(floor);
			int x = bonusPoints;
			int y = cellY;
			int viewX = game.vars.ints[4];
			int viewY = game.vars.ints[5] + Stage.offsetFor(floor);
			int[] cursor = game.layers[0].contains(viewX, viewY);
			int cellCursorX = GameState.clamp(cursor[0], 0, objects[0].length - 1);
			int cellCursorY = GameState.clamp(cursor[1], 0, objects.length - 1);
			int left;
			if (x < cellCursorX) {
				left = x;
			} else {
				left = cellCursorX;
			}

			int top;
			if (y < cellCursorY) {
				top = y;
			} else {
				top = cellCursorY;
			}

			int right;
			if (x >= cellCursorX) {
				right = x;
			} else {
				right = cellCursorX;
			}

			int bottom;
			if (y >= cellCursorY) {
				bottom = y;
			} else {
				bottom = cellCursorY;
			}

			layerCounts[0] = left;
			layerCounts[1] = top;
			layerCounts[2] = right - left + 1;
			layerCounts[3] = bottom - top + 1;
			region = layerCounts;
		}

		return region;
	}

	private void clearHighlight() {
		if (mode != 3) {
			if (selectedIndex != -1) {
				if (game.typeFlags[selectedIndex].mode) {
					game.typeFlags[selectedIndex].mode = false;
				}
			}
		}
	}

	private Tile currentCell() {
		return findTileObject(game.vars.ints[4], game.vars.ints[5]);
	}

	// Removes unfinished facilities that have no occupied cell on their border.
	private void flagEmptyCells() {
		Facility[] facilities = game.layers[0].getFacilities(32768);

		for (int i = 0; i < facilities.length; ++i) {
			Facility f = facilities[i];
			if (!f.isBuilt() && f.flags.hasFlag(1024)) {
				boolean found = false;

				// Only cells in the first or last row or column count. A cell is occupied when any
				// of its bits[0] entries is at least 0.
				for (int row = 0; row < f.cells.length && !found; ++row) {
					for (int col = 0; col < f.cells[row].length; ++col) {
						if (row <= 0 || row >= f.cells.length - 1 || col <= 0 || col >= f.cells[row].length - 1) {
							Tile co = f.cells[row][col];
							if (co != null) {
								for (int i2 = 0; i2 < co.bits[0].length; ++i2) {
									if (co.bits[0][i2] >= 0) {
										found = true;
										break;
									}
								}

								if (found) {
									break;
								}
							}
						}
					}
				}

				// The facility is put into phase 6 with a 40-tick timer before it is detached from
				// its owner.
				if (!found) {
					facilities[i].phase = 6;
					facilities[i].timer = 40;
					facilities[i].state = 0;
					facilities[i].owner.remove(facilities[i]);
				}
			}
		}
	}

	private int getFrameInterval() {
		return Display.getHeight() > 240 ? 75 : 60;
	}

	private Unit findNearestTarget() {
		int baseX = game.vars.ints[4];
		int baseY = game.vars.ints[5];
		Unit best = null;
		int bestDist = Integer.MAX_VALUE;

		for (int i = 0; i < game.layers[0].focusRow.size(); ++i) {
			Unit c = (Unit) game.layers[0].focusRow.elementAt(i);
			if (c.mode2 == 1 && !c.hasFlag(512) && c.enabled) {
				int[] bounds = c.costTable[0];
				int left = bounds[5] - c.cooldown3 - 11;
				int top = bounds[6] - c.ammo - 34;
				boolean inside = false;
				// The hit box is 22 by 34 pixels with exclusive edges. Distance is measured to a
				// point 15 above the unit. Squared distances avoid a square root, and on a tie the
				// earlier unit is kept.
				if (left < baseX && baseX < left + 22 && top < baseY && baseY < top + 34) {
					inside = true;
				}

				if (inside && c.canAct()) {
					int dist = (int) (c.posX - (float) baseX);
					int targetY = (int) (c.posY - 15.0F - (float) baseY);
					int d = dist * dist + targetY * targetY;
					if (d < bestDist) {
						bestDist = d;
						best = c;
					}
				}
			}
		}

		return best;
	}

	private Tile getCursorCell() {
		return currentCell();
	}

	@Override
	public final int lookupCell(int index, int floor) {
		return super.lookupCell(index, floor);
	}

	public final Painter selectPalette(Building building) {
		return building.level < 1000 ? game.lowPainter : game.highPainter;
	}

	/** The same as scrollTo: the pair of guide rows a mode shows (ROOM_OFFSETS). */
	private void selectPalette(int header, int footer) {
		scrollTo(header, footer);
	}

	/**
	 * Shows the header and footer guide rows given (GameState.offsets entries), which the screen
	 * keeps as its two levels.
	 */
	private void scrollTo(int header, int footer) {
		setLevels(header, footer);
	}

	/** Nonzero where the floor cannot carry the stairs' pattern cell at (x, y): supportLevel. */
	private int overlapCount(int floor, int x, int y, int[] shape) {
		return supportLevel(floor, x, y, shape);
	}

	public final void setState(int mode) {
		if (mode == 6) {
			// The previous mode is saved here because this.mode is overwritten only at the end of
			// the method.
			actionType2 = this.mode;
			// The mode that leaving the floor change returns to (tick reads it as actionType).
			actionType = actionType2;
			currentTarget2 = null;
			dragging = false;
			selectedUnit = null;
			anchorSprite = null;
			game.closePanel(100);
			game.showMessage(0, "\u4e0a\u4e0b\uff77\uff70\u3067\u968e\u5c64\u5909\u66f4\u3000\u3000\u5de6\u53f3\uff77\uff70\u3067\u623b\u308b",
					100, 10, 1728000, 0);
		}

		if (this.mode == 6) {
			game.closePanel(100);
		}

		if (mode == 9) {
			currentFloor = game.vars.ints[37];
			savedViewX = game.vars.ints[4];
			savedViewY = game.vars.ints[5];
			MapLayer layer = game.layers[0].maxCursorX[game.layers[0].currentIndex()];
			int[][] minXY = new int[][]{{2, layer.objects.length - 2 - 1}, {2, 2}, {layer.objects[0].length - 1 - 1, 2}};
			// This moves the first corner's column to the midpoint between column 2 and the
			// last-but-one column.
			minXY[0][0] += (minXY[2][0] - minXY[0][0]) / 2;
			int boundLeft = GameState.miniMapX(minXY[0][0], minXY[0][1], 6);
			int boundLeftBottom = GameState.miniMapX(minXY[2][0], minXY[2][1], 6) + 11;
			int boundTop = GameState.miniMapY(minXY[1][0], minXY[1][1], 3);
			int boundTopCenter = GameState.miniMapY(minXY[0][0], minXY[0][1], 3) + 6;
			// These offsets centre the computed extent about x = 120 and place it relative to y =
			// 180.
			miniMapLeft = 120 - (boundLeftBottom - boundLeft) / 2 - boundLeft;
			miniMapTop = 180 - (boundTopCenter - boundTop) - boundTop;
		}

		if (mode == 8) {
			dragDeltas.clear();
			glideSpeed.set(0.0F, 0.0F, 0.0F);
			hasFocus = false;
			enabled = false;
			paused = false;
			isPaused = false;
			fadeTicks = 0;
		}

		// The mode indexes ROOM_OFFSETS directly, so only modes 0 to 9 are valid.
		int[] offset = ROOM_OFFSETS[mode];
		if (offset != null) {
			int mx = offset[0];
			int my = offset[1];
			if (mode == 7) {
				if (currentRoom != null) {
					my = 3;
				} else if (game.floorDemand[game.currentFloor] >= 10) {
					my = 21;
				}
			}

			scrollTo(GameState.offsets[mx], GameState.offsets[my]);
		}

		dragStartX = 0;
		paused = false;
		route = null;
		this.mode = mode;
	}

	public final void setTarget(Unit target) {
		currentTarget2 = target;
		selectedUnit = target;
		anchorSprite = null;
		animStep = 0;
		animX = game.vars.ints[4];
		animY = game.vars.ints[5];
		// dragging is set after setState because setState(6) would clear it.
		setState(5);
		dragging = true;
		// Under tick's names: the pan toward the unit (mode 5), then following it in mode 0.
		panTarget = focusedUnit = target;
		panStep = 0;
		panStartX = animX;
		panStartY = animY;
		following = true;
	}


    // ---- frame drawing


    private BusRouteView boardMenu;
    private int pulseFrame;
    private int animFrame;
    private int destroyType;
    private Tile focusCell;
    public int count;
    public int frameCount;
    public int highlightIndex;

    @Override
    public final void draw(Canvas canvas) {
        super.draw(canvas);

        // loadState stays 2 while a draw is in progress and becomes -1 once it completes.
        // animFrame records how far the draw has progressed.
        loadState = 2;

        animFrame = 0;

        viewWidth = Display.getWidth() + 0;
        viewHeight = Display.getHeight() - 24;

        // setScale is called only when the fitted scale actually changes.
        int newScale = GameState.fitScale(scale, getFrameInterval(), 240);
        if (newScale != scale) {
            setScale(newScale);
        }

        long startTime = System.currentTimeMillis();
        try {
            boolean paused = (game.vars.ints[10] == 1);
            if (mode == 9) {
                // The header image must match the display width, because it is copied at full
                // width from x = 0.
                if (Display.getWidth() != game.headerImage.getWidth()) {
                    rebuildBackground();
                }
                drawTopBar();
                drawBottomBar();

                Stage stage = game.stages[0];
                canvas.drawImage(game.headerImage, 0.0F, 0.0F, 0, 0, game.headerImage.getWidth(), 24);

                int width = Display.getWidth();
                // The map area excludes the 24 px header and the 40 px legend strip.
                int height = Display.getHeight() - 24 - 40;

                canvas.setColor(Canvas.rgb(14, 26, 76));
                canvas.fillRect(0.0F, 24.0F, width, Display.getHeight() - 24);

                canvas.setColor(Canvas.rgb(14, 26, 76));
                canvas.fillRect(8.0F, 32.0F, width - 16, height - 16);

                int innerWidth = width - 20;
                int innerHeight = height - 20;

                int[] color1 = {76, 57, 237};
                int[] color2 = {49, 173, 237};
                for (int i = 0; i < innerHeight / 2; i++) {
                    // Band i is i/79 of the way from color1 to color2, with Java integer
                    // truncation toward zero. For example, i = 40 gives r = 76 + (-1080 / 79) = 76
                    // - 13 = 63.
                    int r = color1[0] + (color2[0] - color1[0]) * i / 79;
                    int g = color1[1] + (color2[1] - color1[1]) * i / 79;
                    int b = color1[2] + (color2[2] - color1[2]) * i / 79;
                    canvas.setColor(Canvas.rgb(r, g, b));
                    // Each band is 2 px tall, which is why the loop runs innerHeight / 2 times.
                    canvas.fillRect(10.0F, i * 2 + 34, innerWidth, 2.0F);
                }

                int left = Display.getMarginX();
                int legendTop = Display.getHeight() - 40;
                int legendWidth = Display.getWidth() - Display.getMarginX() * 2;
                int bottom = Display.getHeight();
                // Legend positions are authored for a 240-wide layout. For example, a 480 px
                // legend gives ratio 2.0.
                float ratio = legendWidth / 240.0F;

                Canvas legend = game.subCanvas(canvas);
                GameState.drawStretched(legend, left, legendTop + 40, game.iconSheet.sprites[127], 0, legendWidth, -1);

                int[] legendColors = {Canvas.rgb(254, 193, 121), Canvas.rgb(255, 255, 51), Canvas.rgb(0, 255, 255),
                        Canvas.rgb(0, 255, 0), Canvas.rgb(255, 153, 255), Canvas.rgb(255, 102, 0)};
                for (int i = 0; i < 6; i++) {
                    legend.setColor(Canvas.rgb(0, 0, 0));
                    // The six swatches form two rows of three at design x 47, 99 and 151. Each is
                    // a black 9x9 square, then a 7x7 colour square inset by 1 px, which leaves a 1
                    // px border.
                    legend.fillRect(left + (i % 3 * 52 + 47) * ratio, bottom - 60 + 27 + i / 3 * 16, 9.0F * ratio, 9.0F);
                    legend.setColor(legendColors[i]);
                    legend.fillRect(left + (i % 3 * 52 + 47) * ratio + 1.0F, bottom - 60 + 27 + i / 3 * 16 + 1,
                            7.0F * ratio, 7.0F);
                }

                legend.setColor(Canvas.rgb(250, 250, 250));
                legend.drawText(Font.get("10,,+1"), "\u901a\u8def", left + 60.0F * ratio, bottom - 7 - 16 - 12);
                legend.drawText(Font.get("10,,+1"), "\uff75\uff8c\uff9e\uff7c\uff9e\uff6a", left + 60.0F * ratio,
                        bottom - 7 + 0 - 12);
                legend.drawText(Font.get("10,,+1"), "\u65bd\u8a2d", left + 112.0F * ratio, bottom - 7 - 16 - 12);
                legend.drawText(Font.get("10,,+1"), "\u304a\u5e97", left + 112.0F * ratio, bottom - 7 + 0 - 12);
                legend.drawText(Font.get("10,,+1"), "\u8239\u5ba4 ", left + 164.0F * ratio, bottom - 7 - 16 - 12);
                legend.drawText(Font.get("10,,+1"), "\u968e\u6bb5", left + 164.0F * ratio, bottom - 7 + 0 - 12);

                // The floor counter is shown 1-based relative to the base floor. For example, base
                // 2 and current 3 show "2/...F".
                int floorNumber = currentFloor - stage.baseFloor();
                int floorCount = stage.floors.length - stage.baseFloor();
                legend.setColor(Canvas.rgb(0, 0, 0));
                legend.drawString(floorNumber + 1 + "/" + floorCount + "F", left + 10.0F * ratio, bottom - 24);

                game.iconSheet.draw(legend, 18.0F * ratio + left, bottom - 24 - 8, 9, 0);
                game.iconSheet.draw(legend, 18.0F * ratio + left, bottom - 24 + 15, 9, 2);

                // These touch areas are 120 px wide, centred horizontally on the arrow icons drawn
                // just above.
                ButtonPanel.addButton(legend, 5, (int) (18.0F * ratio) + left - 60, bottom - 24 - 8 - 40, 120, 60, 17);
                ButtonPanel.addButton(legend, 5, (int) (18.0F * ratio) + left - 60, bottom - 24 + 15 - 20, 120, 60, 19);

                // demand acts as a tick counter. Dividing by the animation table's frame duration
                // and wrapping by frameCount loops the actor animation.
                game.drawActor(legend, left + (int) (205.0F * ratio), bottom - 5, 32,
                        demand / GameState.animTable[32][1] % game.actorSheet.sprites[32].frameCount(), 0,
                        game.actorColors[2]);
                game.drawActor(legend, (int) (225.0F * ratio) + left, bottom - 5, 7,
                        demand / GameState.animTable[7][1] % game.actorSheet.sprites[7].frameCount(), 0,
                        game.actorColors[1]);

                Canvas gc = game.fadedCanvas(legend, 40);
                gc.setClip(10.0F, 34.0F, innerWidth, innerHeight);

                float xPitch = Display.getWidth() / 240.0F;
                float yPitch = (Display.getHeight() - 24 - 40) / 176.0F;
                int[] colors = {255, 200, 160, 120, 80, 40};

                int baseFloor = stage.baseFloor();
                // Floors from the base up to the current one are drawn bottom first. The current
                // floor is fully opaque and each lower floor is fainter. colors has six entries,
                // so currentFloor may be at most five above the base floor.
                for (int ground = baseFloor; ground <= currentFloor; ground++) {
                    Tile[][] cells = stage.floors[ground].cells;
                    gc.setBlend(0, colors[currentFloor - ground], 0);

                    // Two border rows are skipped at the top and bottom, two columns on the left
                    // and one on the right.
                    for (int y = 2; y < cells.length - 2; y++) {
                        for (int x1 = 2; x1 < cells[y].length - 1; x1++) {
                            int xc = (int) (miniMapLeft * xPitch) + GameState.miniMapX(x1, y, 6);
                            // ground is never below baseFloor, so each higher floor is drawn 7 px
                            // further up. For example, two floors up gives -14.
                            int yc = (baseFloor - ground) * 7
                                    + (GameState.miniMapY(x1, y, 3) + (int) (pathY * yPitch));

                            int state = 4;
                            Tile cell2 = cells[y][x1];
                            if (cell2 == null) {
                                continue;
                            }
                            Building b3 = cell2.building();
                            // The last drawn column shows only kind 110. b3 is dereferenced, so a
                            // non-null cell must always return a building.
                            if (x1 == cells[y].length - 2 && b3.kind != 110) {
                                continue;
                            }
                            // The branches are checked in order and the first match wins. A
                            // flagged cell with no links gets state 7, not 6. Hidden cells are
                            // skipped only if no earlier branch matched; otherwise the default
                            // state is 4.
                            if (b3.category == 1 && b3.kind != 26
                                    || b3.kind == 11
                                    || b3.kind == 110
                                    || b3.kind == 1 || b3.kind == 6
                                    || b3.kind == 57) {
                                state = 0;
                            } else if (b3.kind == 108) {
                                // Kind 108 is drawn only for stateOf results 0 and 3; any other
                                // result leaves the cell out of the map.
                                int f = GameState.stateOf(cell2.variant());
                                switch (f) {
                                    case 0:
                                        state = 3;
                                        break;
                                    case 3:
                                        state = 2;
                                        break;
                                    default:
                                        continue;
                                }
                            } else if (b3.kind == 109 || b3.kind == 7) {
                                continue;
                            } else if (cell2.hasFlag(1 << 18)) {
                                state = 7;
                            } else if (cell2.links() == 0) {
                                state = 6;
                            } else if (cell2.links() == 0x10) {
                                state = 9;
                            } else if (b3.grade == 1) {
                                state = 5;
                            } else if (b3.grade == 2) {
                                state = 8;
                            } else if (cell2.isHidden()) {
                                continue;
                            }
                            game.iconSheet.draw(gc, xc, yc, 109, state);
                        }
                    }
                }

                gc.setBlend(0, 255, 0);
                gc.resetClip();
                gc.setColor(Canvas.rgb(64, 128, 128));
                // The label is drawn twice, first 1 px down-right in a darker colour as a shadow,
                // then in white.
                gc.drawStringAnchored(game.status.labels[0], innerWidth + 10 - 5 + 1, innerHeight + 34 - 4 + 1, 68);
                gc.setColor(Canvas.rgb(255, 255, 255));
                gc.drawStringAnchored(game.status.labels[0], innerWidth + 10 - 5, innerHeight + 34 - 4, 68);
            } else {
                if (paused) {
                    if (game.layerImages == null) {
                        game.createLayerImages();
                    }

                    // The mask and glow buffers are 100/60 of the display size plus 1. For
                    // example, a 480 px wide display gives 801. They are re-created whenever that
                    // size changes.
                    int mW = Display.getWidth() * 100 / 60 + 1;
                    int mH = Display.getHeight() * 100 / 60 + 1;
                    if (game.maskImage != null
                            && (game.maskImage.getWidth() != mW || game.maskImage.getHeight() != mH)) {
                        game.maskCanvas.dispose();
                        game.maskCanvas = null;
                        game.maskImage.recycle();
                        game.maskImage = null;
                        game.glowCanvas.dispose();
                        game.glowCanvas = null;
                        game.glowImage.recycle();
                        game.glowImage = null;
                    }
                    if (game.maskImage == null) {
                        game.maskImage = Frame.createWithConfig(mW, mH, false, Bitmap.Config.ARGB_8888);
                        game.maskCanvas = game.maskImage.getCanvas();
                        game.glowImage = Frame.createWithConfig(mW, mH, false, Bitmap.Config.ARGB_8888);
                        game.glowCanvas = game.glowImage.getCanvas();
                        // The cache is cleared every time these buffers are re-created, so nothing
                        // cached is reused against fresh buffers.
                        clearCache();
                    }
                } else {
                    if (game.layerImages != null) {
                        // Canvases are disposed before their bitmaps are recycled, and the arrays
                        // are nulled so the paused branch re-creates them later.
                        for (int i = game.layerImages.length - 1; i >= 0; i--) {
                            game.layerCanvases[i].dispose();
                            game.layerCanvases[i] = null;
                            game.layerImages[i].recycle();
                            game.layerImages[i] = null;
                        }
                        game.layerCanvases = null;
                        game.layerImages = null;
                    }
                    if (game.maskImage != null) {
                        game.glowCanvas.dispose();
                        game.glowCanvas = null;
                        game.glowImage.recycle();
                        game.glowImage = null;
                        game.maskCanvas.dispose();
                        game.maskCanvas = null;
                        game.maskImage.recycle();
                        game.maskImage = null;
                    }
                }

                // Every area is prepared before any area is refreshed or positions its units.
                for (int i = 0; i < game.stages.length; i++) {
                    Stage bArea = game.stages[i];
                    if (bArea != null) {
                        bArea.prepare();
                    }
                }

                int layoutX = 0 - scrollX;
                int layoutY = 24 - scrollY;

                Stage bArea;
                for (int i = 0; i < game.stages.length; i++) {
                    bArea = game.stages[i];
                    if (bArea == null) {
                        continue;
                    }

                    // A dirty area is refreshed and re-sorted before its units are positioned.
                    if (bArea.dirty) {
                        bArea.refresh();
                        bArea.resort();
                    }

                    int[] offset = bArea.offset();
                    try {
                        for (int j = 0; j < bArea.allUnits.size(); j++) {
                            Unit unit = (Unit) bArea.allUnits.elementAt(j);
                            // Every unit is reset to disabled each frame. Only units that can act
                            // and fall inside the view, or that carry flag 1 << 9, are enabled and
                            // get action icons. baseX and baseY are set for every unit.
                            unit.enabled = false;
                            unit.baseX = unit.x + offset[0];
                            unit.baseY = unit.y - unit.evaluateMove() - unit.character().baseOffset + offset[1];

                            if (!unit.canAct()) {
                                continue;
                            }

                            int px = (int) unit.posX + layoutX + offset[0] - 40;
                            int py = (int) unit.posY + layoutY + offset[1] - unit.evaluateMove() - 80;
                            // off-screen units are skipped unless flagged to always draw
                            if (!unit.hasFlag(1 << 9)
                                    && (px + 80 < 0
                                    || py + 85 < 24
                                    || getViewWidth() + 0 < px
                                    || getViewHeight() + 24 < py)) {
                                continue;
                            }

                            unit.enabled = true;
                            unit.buildActionIcons(layoutX, layoutY);
                        }
                    } catch (Exception e) {
                    }
                }

                game.updateLayers();

                // When active is set, the units, the cursor, the selection marker and the main
                // highlight are not drawn.
                boolean pref = !active;

                animFrame = 3;

                // The frame and back buffers use the same 100/60-plus-1 size as the mask. Both are
                // replaced together and cleared to black, so their sizes always match.
                int bw = Display.getWidth() * 100 / 60 + 1;
                int bh = Display.getHeight() * 100 / 60 + 1;
                if (frameBuffer == null
                        || frameBuffer.getWidth() != bw || frameBuffer.getHeight() != bh) {
                    if (frameBuffer != null) {
                        frameCanvas.dispose();
                        frameBuffer.recycle();
                        backCanvas.dispose();
                        backBuffer.recycle();
                    }
                    frameBuffer = Frame.create(bw, bh, false);
                    frameCanvas = frameBuffer.getCanvas();
                    frameCanvas.setColorRgb(0, 0, 0);
                    frameCanvas.fillRect(0.0F, 0.0F, bw, bh);
                    backBuffer = Frame.create(bw, bh, false);
                    backCanvas = backBuffer.getCanvas();
                    backCanvas.setColorRgb(0, 0, 0);
                    backCanvas.fillRect(0.0F, 0.0F, bw, bh);
                    clearCache();
                }

                // Modes 0 to 8 draw the board here. Mode 9 is handled above, and any other value
                // draws only the header, footer and build panel.
                if (mode == 0 || mode == 6 || mode == 1 || mode == 3 || mode == 2
                        || mode == 5 || mode == 7 || mode == 8 || mode == 4) {

                    // While key 17 is held, its button covers a 2000x2000 area at alpha 40, so
                    // releasing anywhere still lands on it.
                    if (Display.isKeyDown(17)) {
                        Blend bkColor = Blend.create(1, 1);
                        bkColor.alpha = 40;
                        ButtonPanel.addButtonWithMode(canvas, 17, -1000, -1000, 2000, 2000, 0, bkColor);
                    } else {
                        ButtonPanel.addButtonWithMode(canvas, 17, 0, 24, viewWidth, viewHeight, 0,
                                Blend.create(1, 1));
                    }

                    if (mode == 0) {
                        ButtonPanel.addButtonWithMode(canvas, 4, 0, -200, viewWidth, 234, 22, Blend.of(32));
                    }

                    animFrame = 4;

                    if (Display.getWidth() != game.headerImage.getWidth()) {
                        rebuildBackground();
                    }
                    drawTopBar();
                    drawBottomBar();

                    // viewWidth and viewHeight are static. They are switched to the current view
                    // size during offscreen drawing and restored in the finally block.
                    int vw = viewWidth;
                    int vh = viewHeight;

                    Canvas offscreen = canvas;
                    try {
                        offscreen = renderer.obtain(frameCanvas);

                        viewWidth = getViewWidth();
                        viewHeight = getViewHeight();

                        // pos holds {x, y, w, h} rectangles used as clips for the per-region
                        // layers. It may be null, in which case the region pass is skipped.
                        int[][] pos = scrollView();

                        animFrame = 5;
                        int clipHeight = viewHeight;
                        animFrame = 6;
                        offscreen.setClip(0.0F, 24.0F, viewWidth, clipHeight);

                        int renderX = 0 - scrollX;
                        int renderY = 24 - scrollY;

                        game.updateLayers();

                        Tile selectCell = currentCell();

                        drawRooms(new int[]{0, 24, viewWidth, viewHeight}, pos);

                        animFrame = 7;
                        animFrame = 8;
                        animFrame = 14;
                        animFrame = 15;

                        boolean blink = (selectCell != null);
                        if (blink) {
                            if (mode == 0 || mode == 5) {
                                if (!selectCell.hasFlag(1 << 4)) {
                                    blink = false;
                                }
                            } else if (mode == 6) {
                                blink = false;
                            } else if (mode == 1) {
                                // blinkFrame runs 0..19. In mode 1 the highlight shows for frames
                                // 10..19 and the ghost building for 0..9, so the two alternate
                                // every 10 frames.
                                blinkFrame = (blinkFrame + 1) % 20;
                            } else if (mode == 4) {
                                // In mode 4 the highlight ignores blinkFrame and stays on, while
                                // the ghost building still shows only for frames 0..9.
                                blinkFrame = (blinkFrame + 1) % 20;
                            } else if (mode == 8) {
                                blink = false;
                            }
                        }

                        animFrame = 16;
                        if (mode == 1 || mode == 4
                                || mode == 2 && movingFloor == -1 || mode == 3 && movingFloor == -1) {
                            for (int yi = 0; yi < blocked.length; yi++) {
                                for (int xi = 0; xi < blocked[yi].length; xi++) {
                                    if (blocked[yi][xi]) {
                                        // cellBuildingIds is used here as the floor index of the
                                        // blocked cell, not as a building index.
                                        Tile sc = game.stages[0].floors[cellBuildingIds[yi][xi]].cells[yi][xi];
                                        if (sc == null) {
                                            continue;
                                        }
                                        int[] bounds = game.frameBounds(game.effectSheet.sprites[1],
                                                sc.screenX + renderX, sc.screenY + renderY, 0);
                                        // bounds is {x, y, w, h}. Markers wholly outside the view
                                        // below the 24 px header are skipped.
                                        if (bounds[0] + bounds[2] < 0
                                                || bounds[1] + bounds[3] < 24
                                                || viewWidth + 0 < bounds[0]
                                                || viewHeight + 24 < bounds[1]) {
                                            continue;
                                        }
                                        int layer = 0;
                                        if (mode == 1 && selectedIndex == 116) {
                                            layer = 4;
                                        }
                                        // The key row * 100 + column is unique only while a floor
                                        // has fewer than 100 columns. For example, row 3, column 7
                                        // gives 307. The depth + 1 makes the marker sort just
                                        // above the cell it sits on.
                                        game.queueSprite(0, 4, yi * 100 + xi, sc.root().depth + 1, 1, layer,
                                                sc.screenX + renderX, sc.screenY + renderY);
                                    }
                                }
                            }
                        }

                        // Precedence makes this mode 1, or mode 4 with a selection. So in mode 1,
                        // selectedIndex must already be a valid building index, or the array
                        // lookup fails.
                        if ((mode == 1 || mode == 4 && selectedIndex != -1)
                                && game.buildings[selectedIndex].hasFlag(1 << 18) && selectCell != null) {
                            MapLayer targetArea = game.stages[0].floors[selectCell.floorIndex];
                            int[] length = Placement.footprint(game.stages[0], game.buildings[selectedIndex],
                                    selectCell.floorIndex, selectCell.column, selectCell.row, 2);
                            for (int yi = 0; yi < length[3]; yi++) {
                                for (int xi = 0; xi < length[2]; xi++) {
                                    // only the outer two rings of the footprint are marked
                                    if (1 >= yi || yi >= length[3] - 2 || 1 >= xi || xi >= length[2] - 2) {
                                        // The footprint is centred on the selected cell. For
                                        // example, width 5 maps xi 0..4 to column - 2 .. column +
                                        // 2.
                                        int xc = selectCell.column + xi - length[2] / 2;
                                        int yc = selectCell.row + yi - length[3] / 2;
                                        // maxX and maxY are exclusive limits. Tiles outside the
                                        // floor's range are skipped before the array access.
                                        if (yc < targetArea.minY
                                                || targetArea.maxY - 1 < yc
                                                || xc < targetArea.minX
                                                || targetArea.maxX - 1 < xc) {
                                            continue;
                                        }
                                        Tile tc = targetArea.cells[yc][xc];
                                        if (tc == null || tc.isHidden()) {
                                            continue;
                                        }
                                        int layer = Placement.edgeFrame(xi, yi, length[2], length[3]);
                                        int depth = tc.depth + 1;
                                        game.queueSprite(0, 4, tc.row * 100 + tc.column, depth, 43, layer,
                                                tc.screenX + renderX, tc.screenY + renderY);
                                    }
                                }
                            }
                        }

                        animFrame = 17;

                        if (blink
                                && (actionPoints > 0 && pref || mode == 3 || mode == 1 || mode == 2 || mode == 4)
                                && selectCell != null && (mode != 1 || blinkFrame >= 10)) {
                            int id = 122;
                            if (mode == 3) {
                                id = 2;
                            }
                            if (selectCell != null) {
                                int code = selectCell.root().depth;
                                int pos1;
                                if (selectCell.isFront()) {
                                    // Front cells put the cursor far above their root depth so it
                                    // sorts over neighbouring sprites. Behind cells put it one
                                    // below so the cell covers it. Other cells put it one above.
                                    pos1 = code + 4997;
                                } else if (selectCell.isBehind()) {
                                    pos1 = code - 1;
                                } else {
                                    pos1 = code + 1;
                                }

                                int ang = 0;
                                if (id == 122) {
                                    // The cursor animation advances one frame every 4 ticks of
                                    // demand.
                                    ang = demand / 4 % game.effectSheet.sprites[122].frameCount();
                                }
                                game.queueSprite(0, 4, selectCell.row * 100 + selectCell.column, pos1, id, ang,
                                        selectCell.screenX + renderX, selectCell.screenY + renderY);
                                if (mode == 4 && selectedIndex == -1) {
                                    game.queueSprite(0, 4, selectCell.row * 100 + selectCell.column,
                                            selectCell.root().depth + 4999 - 1, 132, 1,
                                            selectCell.screenX + renderX, selectCell.screenY + renderY - 5);
                                }
                            }
                        }

                        currentCell();
                        if (mode == 1 || mode == 2
                                || mode == 4 && destroyType != -1
                                || mode == 3 && movingFloor != -1) {
                            // pulseFrame 0 gives step 14. Across 20 steps the outline grows from
                            // 1.1 to 1.48 times its size while alpha eases from 128 toward 0. For
                            // example, step 14 gives scale 1.38.
                            int iNum = (pulseFrame + 14) % 20;
                            int palIndex = 0;
                            int bIndex;
                            if (mode == 3) {
                                palIndex = 1;
                                bIndex = 2;
                            } else {
                                bIndex = 0;
                            }
                            int[] bounds = game.effectSheet.sprites[bIndex].frameRect(palIndex, 0);
                            float scale = 1.1F + iNum * 0.02F;
                            int alpha = MathUtil.interpolate(128, 0, 20, iNum, 0);

                            int sw = (int) (bounds[4] * scale);
                            int sh = (int) (scale * bounds[5]);

                            Tile target = currentCell();
                            if (mode == 2 || mode == 3 && movingFloor != -1) {
                                target = getCursorCell();
                            }

                            if (target != null) {
                                offscreen.setBlendAlpha(1, alpha);
                                // (bounds[4] - sw) / 2 is negative once the sprite is scaled up,
                                // which keeps it centred on the cell.
                                int sx1 = target.screenX + renderX + (bounds[4] - sw) / 2;
                                int sy1 = target.screenY + renderY - target.heightOffset();
                                GameState.drawStretched(offscreen, sx1, (bounds[5] - sh) / 2 + sy1,
                                        game.effectSheet.sprites[bIndex], palIndex, sw, sh);
                                offscreen.clearBlend();
                            }
                        }

                        animFrame = 19;

                        // All four sprite queues are flushed here. Anything queued later in this
                        // frame is not drawn by this pass.
                        for (int li = 0; li < 4; li++) {
                            game.flushQueue(li);
                        }

                        if (paused) {
                            offscreen.drawImage(backBuffer, 0.0F, 24.0F, 0, 24, viewWidth, viewHeight);
                            offscreen.setClip(0.0F, 24.0F, viewWidth, clipHeight);
                            Sprite.pushClip(0, 24, viewWidth, clipHeight);

                            game.drawLayer(offscreen, 0, 1 << 11);

                            if (pos != null) {
                                Canvas silverBuffer = renderer.obtain(game.maskCanvas);
                                // Region i draws layer i + 2 under its own clip. Every
                                // Sprite.pushClip in the loop is paired with a popClip.
                                for (int i = 0; i < pos.length; i++) {
                                    silverBuffer.setClip((float) pos[i][0], (float) pos[i][1], (float) pos[i][2],
                                            (float) pos[i][3]);
                                    Sprite.pushClip(pos[i][0], pos[i][1], pos[i][2], pos[i][3]);
                                    game.drawLayer(silverBuffer, i + 2, Flags.combine(-1, 2625));
                                    silverBuffer.resetClip();
                                    Sprite.popClip();
                                }
                                renderer.release(silverBuffer);

                                Sprite.popClip();
                                Sprite.pushClip(0, 24, viewWidth, viewHeight);
                            }

                            Stage a1 = game.stages[0];
                            int floor = a1.baseFloor();
                            int col0 = (a1.columns() + 1) / 2;
                            // Example: with 11 columns, col0 is 6 and row1 is row0 - (6 - 3) * 2 -
                            // 2, that is row0 - 8.
                            int row0 = a1.rows() - 1 - floor * 2;
                            int col1 = a1.columns() - 1;
                            int row1 = row0 - ((a1.columns() + 1) / 2 - 3) * 2 - 2;
                            int col2 = a1.columns() - 1;
                            int[] c = game.tileToScreen(col0, row0);
                            int sx1 = c[0];
                            int sy1 = c[1];
                            c = game.tileToScreen(col1, row1);
                            int sx2 = c[0];
                            int sy2 = c[1];
                            c = game.tileToScreen(col2, 1);
                            int sx3 = c[0] + 6;
                            int sy3 = c[1] - 3;

                            int[] origin = a1.offset();

                            offscreen.setColor(Canvas.rgb(255, 255, 255));
                            offscreen.setColor(Canvas.rgb(37, 24, 143));

                            int px1 = sx1 + renderX + 2;
                            int py1 = sy1 + 11 + renderY - 9;
                            int px2 = sx2 + 22 + renderX;
                            int py2 = sy2 + renderY - 1;
                            int px3 = sx3 + 22 - 1 + renderX;
                            int py3 = sy3 + renderY - 1;
                            // The line band is 15 px thick, and each row's blend comes from
                            // interpolating between 220 and 0 over 15 steps.
                            for (int ti = 0; ti < 15; ti++) {
                                int r = MathUtil.interpolate(220, 0, 15, ti, 50);
                                offscreen.setBlend(1, r, 255 - r);
                                offscreen.drawLine(origin[0] + px1, py1 + ti + origin[1], origin[0] + px2,
                                        py2 + ti + origin[1]);
                                offscreen.drawLine(origin[0] + px2, py2 + ti + origin[1], origin[0] + px3 + 1,
                                        py3 + ti + origin[1]);
                            }
                            offscreen.setBlend(0, 255, 0);

                            // The order matters. Layer 1 goes first, the mask image is laid over
                            // it, then layer 0, and then layer 0's flag-2 sprites at the reduced
                            // blend.
                            game.drawLayer(offscreen, 1, Flags.combine(-1, 2625));
                            offscreen.drawImage(game.maskImage, 0.0F, 24.0F, 0, 24, viewWidth, viewHeight);
                            game.drawLayer(offscreen, 0, Flags.combine(-1, 2624));

                            offscreen.setBlend(1, 96, 159);
                            game.drawLayer(offscreen, 0, 2);
                            offscreen.setBlend(0, 255, 0);
                        } else {
                            if (pos != null) {
                                // Outside the paused state the region layers are drawn into the
                                // back buffer, which is then copied under the main layer.
                                Canvas silverBuffer = renderer.obtain(backCanvas);
                                for (int i = 0; i < pos.length; i++) {
                                    silverBuffer.setClip((float) pos[i][0], (float) pos[i][1], (float) pos[i][2],
                                            (float) pos[i][3]);
                                    Sprite.pushClip(pos[i][0], pos[i][1], pos[i][2], pos[i][3]);
                                    game.drawLayer(silverBuffer, i + 2, Flags.combine(-1, 2625));
                                    silverBuffer.resetClip();
                                    Sprite.popClip();
                                }
                                renderer.release(silverBuffer);
                            }

                            offscreen.drawImage(backBuffer, 0.0F, 24.0F, 0, 24, viewWidth, viewHeight);
                            offscreen.setClip(0.0F, 24.0F, viewWidth, clipHeight);
                            Sprite.pushClip(0, 24, viewWidth, clipHeight);

                            game.drawLayer(offscreen, 0, Flags.combine(-1, 576));
                        }

                        animFrame = 20;

                        if (mode == 8) {
                            Building itemBuilding = game.buildings[animTicks];
                            // The shape grid is anchored so the building's far corner sits at
                            // (cacheY, anchorY). For example, width 3 starts 3 columns before
                            // cacheY.
                            int px = cacheY - (itemBuilding.width - 1) - 1;
                            int py = anchorY - (itemBuilding.height - 1) - 1;
                            Stage stage1 = game.stages[0];
                            MapLayer areaLayer = stage1.floors[game.vars.ints[37]];
                            int[] waterLevel = stage1.offset();
                            int[][][] shapes = Placement.shapes;
                            for (int yi = 0; yi < shapes.length; yi++) {
                                for (int xi = 0; xi < shapes.length; xi++) {
                                    int xc = px + xi;
                                    int yc = py + yi;
                                    if (shapes[yi][xi] == null) {
                                        continue;
                                    }
                                    int[] c = game.tileToScreen(xc, yc);
                                    c[1] -= Stage.floorHeight(areaLayer.index);

                                    c[0] += waterLevel[0] + layoutX;
                                    c[1] += waterLevel[1] + layoutY;
                                    int overlap = overlapCount(areaLayer.index, xc, yc, shapes[yi][xi]);
                                    // Overlapping tiles get frame 1 only while anchorX is nonzero;
                                    // otherwise the default frame is drawn.
                                    if (anchorX != 0 && overlap != 0) {
                                        game.effectSheet.draw(offscreen, c[0], c[1], 2, 1);
                                    } else {
                                        game.effectSheet.drawDefault(offscreen, c[0], c[1], 2);
                                    }
                                }
                            }
                        }

                        if (blink
                                && (mode == 1 || mode == 4 && selectedIndex != -1)
                                && blinkFrame < 10 && selectCell != null) {
                            int td = selectCell.row;

                            Building tmpb = game.buildings[selectedIndex];
                            // Kind 116 over a hidden cell is previewed as building 117.
                            if (tmpb.kind == 116 && selectCell.isHidden()) {
                                tmpb = game.buildings[117];
                            }
                            int state = GameState.styleVariant(tmpb.style, 0);

                            if (tmpb.kind == 142) {
                                // A kind 142 preview copies the variant of an existing 142 cell.
                                // Otherwise it uses variant 1 when the cell above is kind 108 with
                                // variant 10 or 11. The --td >= 0 check keeps row 0 from reading
                                // row -1.
                                if (selectCell.kind() == 142) {
                                    state = selectCell.variant();
                                } else if (--td >= 0) {
                                    Tile pp = selectCell.area.floors[selectCell.floorIndex]
                                            .cells[selectCell.row - 1][selectCell.column];
                                    if (pp != null
                                            && pp.kind() == 108
                                            && (pp.variant() == 10 || pp.variant() == 11)) {
                                        state = 1;
                                    }
                                }
                            }
                            game.drawBuilding(offscreen, tmpb, selectCell.screenX + renderX,
                                    selectCell.screenY + renderY, false, state, false);
                        }
                        animFrame = 21;
                        animFrame = 22;

                        game.drawLayer(offscreen, 0, 577);

                        animFrame = 23;
                        if (mode == 1) {
                            Building cb = game.buildings[selectedIndex];
                            if (selectCell != null && cb.hasFlag(1 << 5)) {
                                game.drawLabel(offscreen, 71, ":", game.buildingNames[cb.kind], "",
                                        selectCell.screenX + 44 + 11 + renderX,
                                        selectCell.screenY - 14 + renderY, 2, 4);
                            }
                        }

                        animFrame = 24;
                        final int EFFECT_SPRITE_ID = 5;
                        animFrame = 26;
                        // Effects are walked from the end so that removeElementAt does not shift
                        // an entry that is still to be visited. Each entry is {x, y, frame}. A
                        // negative frame is not drawn but still counts up, so it delays the start.
                        // The frame also advances while the effect is off screen, and the entry is
                        // dropped once it reaches the sprite's frameCount.
                        for (int i = game.effects.size() - 1; i >= 0; i--) {
                            int[] ps = (int[]) game.effects.elementAt(i);
                            if (ps[2] >= 0) {
                                int[] c = game.frameBounds(game.effectSheet.sprites[EFFECT_SPRITE_ID],
                                        ps[0] + renderX, ps[1] + renderY, ps[2]);
                                if (Geometry.intersects(0, 24, viewWidth, viewHeight, c[0], c[1], c[2], c[3])) {
                                    game.effectSheet.sprites[EFFECT_SPRITE_ID].render(offscreen, ps[0] + renderX,
                                            ps[1] + renderY, game.effectSheet.atlas, ps[2]);
                                }
                            }
                            ps[2]++;
                            if (ps[2] >= game.effectSheet.sprites[EFFECT_SPRITE_ID].frameCount()) {
                                game.effects.removeElementAt(i);
                            }
                        }

                        animFrame = 27;
                        animFrame = 29;

                        if (mode == 2 || mode == 3 && movingFloor != -1) {
                            int[] rect = getDirtyRegion();
                            if (rect != null) {
                                final int EXT_SHADOW_RESOURCE_ID = 43;
                                final int EXT_SHADOW_IMAGE_ID = 5;
                                // Shadow tiles are shifted up by the floor height of lastCellY.
                                int oy = renderY - Stage.floorHeight(lastCellY);

                                for (int yi = 0; yi < rect[3]; yi++) {
                                    for (int xi = 0; xi < rect[2]; xi++) {
                                        int[] c = game.tileToScreen(rect[0] + xi, rect[1] + yi);
                                        int px = c[0] + game.stages[0].origin[0] + renderX;
                                        int py = c[1] + game.stages[0].origin[1] + oy;
                                        int[] shadowRange = game.frameBounds(
                                                game.effectSheet.sprites[EXT_SHADOW_RESOURCE_ID], px, py,
                                                EXT_SHADOW_IMAGE_ID);
                                        if (!Geometry.intersects(0, 24, viewWidth, viewHeight, shadowRange[0],
                                                shadowRange[1], shadowRange[2], shadowRange[3])) {
                                            continue;
                                        }
                                        game.effectSheet.sprites[EXT_SHADOW_RESOURCE_ID].render(offscreen, px, py,
                                                game.effectSheet.atlas, EXT_SHADOW_IMAGE_ID);
                                    }
                                }
                            }
                        }

                        animFrame = 30;
                        if (pref) {
                            game.drawUnits(offscreen, -renderX, -renderY);
                        }
                        animFrame = 31;

                        if (GameState.isFront(this) && !dragging && pref && selectedUnit != null) {
                            game.iconSheet.draw(offscreen, selectedUnit.hitRects[0][5] - 17,
                                    selectedUnit.baseY + renderY + 8, 1, 0);
                        }

                        if (GameState.isFront(this) && actionPoints > 0 && !dragging && pref && mode != 6) {
                            int cursorFrame = 0;
                            // In modes 1, 3 and 4 the cursor uses frame 1 when there is no cell,
                            // when the cell's floor differs from the recorded floor, or when the
                            // tile flag is off. In mode 1 a positive count forces frame 0.
                            if ((mode == 1 || mode == 3 || mode == 4)
                                    && (selectCell == null
                                    || cellBuildingIds[selectCell.row][selectCell.column] != selectCell.floorIndex
                                    || !tileFlags[selectCell.row][selectCell.column])) {
                                cursorFrame = 1;
                            }
                            if (mode == 1 && count > 0) {
                                cursorFrame = 0;
                            }

                            if (mode == 7) {
                                if (selectCell == null) {
                                    cursorFrame = 1;
                                } else {
                                    Building itemBuilding = selectCell.building();
                                    Facility sPiece = selectCell.getFacility();
                                    // In mode 7 only category 0 buildings with no linked placement
                                    // keep cursor frame 0.
                                    if (itemBuilding.category != 0) {
                                        cursorFrame = 1;
                                    } else if (sPiece.linkId != -1) {
                                        cursorFrame = 1;
                                    }
                                }
                            }
                            if (mode != 8) {
                                game.iconSheet.draw(offscreen, game.vars.ints[4] + renderX,
                                        game.vars.ints[5] + renderY, 35, cursorFrame);
                            }
                        }

                        animFrame = 32;
                        // This pops the view clip pushed before the main layer pass.
                        Sprite.popClip();

                        offscreen.resetClip();
                    } finally {
                        // the offscreen frame is handed back and shown even when drawing fails
                        renderer.release(offscreen);
                        // Restore the saved size first. The view-sized region of the frame buffer
                        // is then scaled onto the saved size on the real canvas.
                        viewWidth = vw;
                        viewHeight = vh;
                        canvas.drawImageScaled(frameBuffer, 0.0F, 24.0F, viewWidth, viewHeight, 0, 24,
                                getViewWidth(), getViewHeight());
                    }
                }

                // The header is drawn last so it covers anything spilled above y = 24.
                canvas.drawImage(game.headerImage, 0.0F, 0.0F, 0, 0, game.headerImage.getWidth(), 24);

                if (isFooterVisible()) {
                    int cx = Display.getMarginX();
                    Frame sImage = game.headerImage;
                    // The footer reuses the bottom 22 px of the header image, inset by the
                    // horizontal margin on both sides.
                    canvas.drawImage(sImage, cx, Display.getHeight() - 22, cx, sImage.getHeight() - 22,
                            sImage.getWidth() - cx * 2, 22);
                }

                drawBuildPanel(canvas);
            }
        } catch (Exception e) {
            // On an exception, frameMillis is not updated and loadState stays at its last value.
            throw e;
        }

        // frameMillis holds the wall-clock duration of this draw.
        frameMillis = System.currentTimeMillis() - startTime;

        viewHeight = Display.getHeight() - 24;
        loadState = -1;
    }

    // ---- screen lifecycle, touch and camera












    private int routeStart;
    private BusRouteView dialog;




    private ObjectList dragDeltas = new ObjectList();
    private int[] colorRgb = new int[3];

    public final void queueCommand(int[] values) {
        if (values == null) {
            values = new int[0];
        }

        // Every queued request starts with code 3, followed by the caller's values. A null or
        // empty input queues just {3}.
        int[] request = new int[values.length + 1];
        request[0] = 3;
        if (values.length > 0) {
            System.arraycopy(values, 0, request, 1, values.length);
        }

        this.commands.addElement(request);
    }

    @Override
    public final boolean enter() {
        super.enter();
        this.game.prepareBoard();
        this.renderer.reset();

        // scale must be non-zero before centerViewOn runs, since getViewWidth and getViewHeight
        // divide by it. Its field default is 0.
        this.scale = 100;
        this.frameCount = 120;
        this.rebuildBackground();

        this.boardMenu = new BusRouteView(2, 5, 25);
        // The menu the menu signal opens (tick names it menuView): each line the mode it starts.
        this.boardMenu.items = new String[] { "\u5efa\u7bc9", "\u64a4\u53bb", "\u79fb\u52d5", "\u968e\u5c64\u4e00\u89a7" };
        this.boardMenu.values = new int[] { 1, 3, 4, 9 };
        this.menuView = this.boardMenu;
        this.centerViewOn(this.game.vars.ints[4], this.game.vars.ints[5]);

        setState(0);

        // commands is only created here, so queueCommand must not be called before enter.
        this.commands = new Vector<>();
        this.pendingActions = this.commands;
        this.activeCount = Integer.MAX_VALUE;
        this.actionType = -1;
        if (this.game.vars.ints[18] == 0) {
            this.game.vars.ints[18] = 1;
        }

        this.flashTimer = -1;
        if (this.game.pendingTask != null) {
            this.game.runPendingTask();
        }

        SoundPlayer.play(this.game.config.values[12]);
        super.onResize(393216, super.getProperty(393216, 0));

        return true;
    }

    /**
     * A menu line chosen: build (1) lists what can be built (game.buildableIds, with its price), and a
     * building chosen there is placed as switchMode does; demolish (3), relocate (4) and browse the
     * floors (9) start their mode.
     */
    @Override
    protected final void onMenu(BusRouteView menu, int value) {
        if (menu != this.boardMenu) {
            switchMode(value, true);
        } else if (value == 1) {
            BusRouteView list = new BusRouteView(2, 5, 25);
            list.values = this.game.buildableIds;
            list.items = new String[list.values.length];
            for (int i = 0; i < list.items.length; i++) {
                Building building = this.game.buildings[list.values[i]];
                list.items[i] = building.name + " " + formatNumber(building.price);
            }
            onTouch(list);
        } else if (value == 3) {
            refreshReachable();
        } else if (value == 4) {
            selectTile((Tile) null);
        } else {
            setState(value);
        }
    }

    /**
     * check is ignored, and placement is always computed with the first flag true and no cell.
     */
    public final boolean switchMode(int unitIndex, boolean check) {
        return this.computePlacement(unitIndex, true, null);
    }

    public final boolean selectTile(Tile sprite) {
        Stage stage = this.game.stages[0];
        int width = stage.getColumns();
        int height = stage.getRows();

        if (this.tileFlags == null || this.tileFlags.length != height
                || this.tileFlags[0].length != width) {
            this.tileFlags = new boolean[height][width];
        }

        if (this.cellCodes == null || this.cellCodes.length != height
                || this.cellCodes[0].length != width) {
            this.cellCodes = new int[height][width];
        }

        if (this.cellBuildingIds == null || this.cellBuildingIds.length != height
                || this.cellBuildingIds[0].length != width) {
            this.cellBuildingIds = new int[height][width];
        }

        if (sprite == null) {
            int layerLimit = stage.getLowestFloor();

            for (int y = 0; y < this.tileFlags.length; ++y) {
                for (int x = 0; x < this.tileFlags[y].length; ++x) {
                    this.tileFlags[y][x] = false;
                    this.cellBuildingIds[y][x] = this.game.vars.ints[37];

                    // Topmost occupied layer at or below the current floor.
                    for (int i = this.game.vars.ints[37]; i >= layerLimit; --i) {
                        Tile objectOnCell = stage.floors[i].cells[y][x];

                        if (objectOnCell == null || objectOnCell.getType() == 109) {
                            continue;
                        }

                        this.cellBuildingIds[y][x] = i;
                        this.tileFlags[y][x] = false;
                        // A cell is selectable only when flag 65536 is set and its status is
                        // neither 16 nor 1.
                        if (objectOnCell.hasFlag(65536)
                                && objectOnCell.getStatus() != 16 && objectOnCell.getStatus() != 1) {
                            this.tileFlags[y][x] = true;
                        }

                        break;
                    }
                }
            }

            if (this.blocked == null || this.blocked.length != height
                    || this.blocked[0].length != width) {
                this.blocked = new boolean[height][width];
            }
            // blocked is a snapshot of the flags as they were computed here. Later changes to
            // tileFlags do not reach it.
            for (int i = 0; i < this.blocked.length; ++i) {
                for (int j = 0; j < this.blocked[i].length; ++j) {
                    this.blocked[i][j] = this.tileFlags[i][j];
                }
            }

            this.movingFloor = -1;
            this.movingRow = -1;
            this.lastCellY = -1;
            this.selectedIndex = -1;
        } else {
            // The root cell is used so that any cell of a multi-cell object selects the same
            // object. movingFloor, movingRow, lastCellY and selectedIndex then hold its floor, x, y
            // and type, and all four are -1 when nothing is picked.
            Tile current = sprite.getRoot();
            this.movingFloor = current.floor;
            this.movingRow = current.x;
            this.lastCellY = current.y;
            this.selectedIndex = current.getType();

            this.computePlacement(this.selectedIndex, false, current);
        }

        // The room picked up to move (moveFloor -1: none) under the names tick and drawBuildPanel read.
        this.moveFloor = this.moveSource = this.movingFloor;
        this.moveX = this.movingRow;
        this.moveY = this.lastCellY;
        this.placeable = this.tileFlags;
        this.cellFloors = this.cellBuildingIds;
        this.setState(4);

        this.pathY = 0;
        this.currentTarget2 = null;
        this.dragging = false;
        this.selectedUnit = null;
        this.paused = false;

        return true;
    }

    @Override
    public final boolean onTouch(TouchEvent event) {
        boolean showStatus = false;

        // A floor button of mode 6 (drawn with the tag 0xd0000 | floor) chooses its floor when let go.
        if (this.mode == 6 && event.action == 5 && (event.source.type & ~0xffff) == 0xd0000) {
            this.setFloor(event.source.type & 0xffff);
        }

        if (event.source.type == 17) {
            int c = event.action;
            // Screen to world: scale is a percentage, and the top 24 pixels are the header strip.
            // For example, at scale 200 with scrollX 300, a touch at x 100 maps to 300 + 50 = 350.
            int w = this.scrollX + event.x * 100 / this.scale;
            int h = this.scrollY + (event.y - 24) * 100 / this.scale;
            float xScrollW = event.dx * 100 / this.scale;
            float yScrollH = event.dy * 100 / this.scale;
            switch (c) {
                case 0: // Press tile.
                    this.dragDeltas.clear();
                    this.glideSpeed.set(0.0F, 0.0F, 0.0F);
                    this.hasFocus = true;
                    this.enabled = false;
                    this.actionPoints = 40;
                    this.messageIndex = event.x;
                    this.messageCount = event.y;
                    this.paused = false;
                    this.isPaused = true;
                    this.fadeTicks = 0;
                    switch (this.mode) {
                        case 0: {
                            this.game.vars.ints[4] = w;
                            this.game.vars.ints[5] = h;

                            Tile current = this.currentCell();
                            Unit touchedFacility = this.findNearestTarget();
                            if (touchedFacility != null) {
                                if (this.currentTarget2 != touchedFacility) {
                                    this.currentTarget2 = touchedFacility;
                                    // A newly touched target cannot be cleared by an empty-space
                                    // tap until hoverCooldown drops to 0.
                                    this.hoverCooldown = 6;
                                    this.dragging = false;
                                    Display.postEvent(2, 0, 0, -1, null).data = this.currentTarget2;
                                }
                            } else if (this.currentTarget2 != null) {
                                if (current != null && current.hasFlag(16)) {
                                    this.currentTarget2 = null;
                                }
                                if (this.hoverCooldown <= 0) {
                                    this.currentTarget2 = null;
                                }
                            }
                            break;
                        }
                        case 1:
                        case 2:
                        case 3:
                        case 4: {
                            this.enabled = false;
                            Tile toPlace = this.findTileObject(w, h);
                            if (toPlace != null) {
                                byte toPlaceX = toPlace.x;
                                byte toPlaceY = toPlace.y;
                                Tile current = this.currentCell();
                                int[] data = null;
                                if (current != null) {
                                    // colorRgb is reused as a scratch buffer for the current
                                    // cell's x, y and floor, avoiding an allocation on each press.
                                    data = this.colorRgb;
                                    data[0] = current.x;
                                    data[1] = current.y;
                                    data[2] = current.floor;
                                }
                                if (data != null
                                        && ((toPlaceX == data[0] && toPlaceY == data[1]) || this
                                                .isTouchOnCell(data[2], data[0], data[1],
                                                        w, h))) {
                                    this.enabled = true;
                                    this.hasFocus = false;

                                    // Starting a route seeds the drag history with a zero delta,
                                    // which makes the release count as a drag instead of a tap.
                                    if (this.mode == 2 && this.routeStart == -1) {
                                        this.dragDeltas
                                                .add(new int[]{0, 0});
                                        this.renderer
                                                .pressKey(1048576);
                                    }
                                }
                            }
                            break;
                        }
                        case 7: {
                            this.enabled = false;
                            Tile selectedObject = this.findTileObject(w, h);
                            Tile current = this.currentCell();
                            if (selectedObject != null && current != null) {
                                byte ox = selectedObject.x;
                                byte oy = selectedObject.y;
                                if ((ox == current.x && oy == current.y)
                                        || this.isTouchOnCell(
                                            current.floor,
                                            current.x,
                                            current.y,
                                            w,
                                            h)) {
                                    this.enabled = true;
                                    this.hasFocus = false;
                                }
                            }
                            break;
                        }
                        case 6:
                            this.enabled = false;
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    if (this.dragDeltas.size > 0 && this.hasFocus) {
                        int[] first = (int[]) this.dragDeltas.items[0];
                        this.glideSpeed.set((int) xScrollW - first[0], 0.0F, (int) yScrollH - first[1]);
                        this.glideRest.set(0.0F, 0.0F, 0.0F);
                    }
                    this.hasFocus = false;
                    break;
                case 5: // Release tile.
                    // A release only counts as a tap while no drag deltas are recorded. A press in
                    // mode 2 with no route started seeds one entry, so that release skips this
                    // branch.
                    if (this.dragDeltas.size == 0) {
                        if (this.mode == 0) {
                            if (this.currentTarget2 != null) {
                                if (this.dragging) {
                                    int releaseXW = this.scrollX + event.x * 100
                                            / this.scale;
                                    int releaseYH = this.scrollY + (event.y - 24) * 100
                                            / this.scale;
                                    // The hit box is 26 by 38, centred on the target's x and
                                    // standing on its y raised by its elevation. For example, a
                                    // target at (100, 200) with elevation 0 gives left 87, top
                                    // 162.
                                    if (this.currentTarget2.isTouchable() && Geometry.contains(
                                            releaseXW,
                                            releaseYH,
                                            (int) this.currentTarget2.x - 13,
                                            (int) (this.currentTarget2.y
                                                    - 38.0F - this.currentTarget2
                                                        .getElevation()), 26, 38)) {
                                        this.renderer
                                                .pressKey(1048576);
                                    }
                                } else {
                                    this.game.vars.ints[4] = this.scrollX + this.getViewWidth()
                                            / 2;
                                    this.game.vars.ints[5] = this.scrollY + this.getViewHeight()
                                            / 2;
                                    setTarget(this.currentTarget2);

                                    // Bit 1024 of vars.ints[6] ensures the tracking hint is
                                    // shown only once.
                                    if (!Bits.test(this.game.vars.ints[6], 1024)) {
                                        onTouch(BusRouteView.createMessage(
                                            0,
                                            "人の追跡を開始します。<br>このあと、もう一回人をタッチすると詳しい情報も見れます。",
                                            ""));

                                        this.game.vars.ints[6] |= 1024;
                                    }
                                }
                            } else {
                                this.renderer.pressKey(1048576);
                            }
                        }

                        if (this.enabled) {
                            this.renderer.pressKey(1048576);
                            Tile current = this.currentCell();
                            // Mode 4 only posts when an object was picked first, the current cell
                            // is flagged, and the cell differs from the picked root's floor, x or
                            // y.
                            boolean isDestroyable = this.mode == 4
                                    && this.selectedIndex != -1
                                    && this.movingFloor != -1
                                    && current != null
                                    && this.tileFlags[current.y][current.x]
                                    && (current.floor != this.movingFloor
                                            || current.x != this.movingRow || current.y != this.lastCellY);

                            if ((this.mode == 1 && current != null && this.tileFlags[current.y][current.x])
                                    || (this.mode == 4 && isDestroyable)) {
                                Building eventObject = this.game.buildings[this.selectedIndex];
                                if (eventObject.kind != 116 && eventObject.kind != 117) {
                                    Display.postEvent(3, 0, 0, -1, null).data = new int[]{current.x,
                                            current.y, this.selectedIndex, current.floor};
                                }
                            }
                            // This break leaves the whole action switch, so none of the tap
                            // handling below runs after an enabled release.
                            break;
                        }

                        if (this.mode != 1 && this.mode != 2 && this.mode != 3 && this.mode != 7
                                && this.mode != 4) {
                            if (this.mode == 8) {
                                Tile selectedObject = this.findTileObject(this.scrollX + event.x
                                        * 100 / this.scale,
                                    this.scrollY + (event.y - 24) * 100 / this.scale);
                                if (selectedObject != null
                                        && selectedObject.floor == this.game.vars.ints[37]) {
                                    byte x = selectedObject.x;
                                    byte y = selectedObject.y;

                                    // The stairs mode 1 left to confirm: their type and anchor.
                                    Building destroyTarget = this.game.buildings[this.teardownTypeId];
                                    // Footprint origin relative to the anchor. For example,
                                    // teardownX 10 and width 3 give ox 7.
                                    int ox = this.teardownX - (destroyTarget.width - 1) - 1;
                                    int oy = this.teardownY - (destroyTarget.height - 1) - 1;
                                    int[][][] cells = Facility.PATTERNS;
                                    search: for (int i = 0; i < cells.length; ++i) {
                                        for (int j = 0; j < cells.length; ++j) {
                                            if (cells[i][j] != null && ox + j == x && oy + i == y) {
                                                this.renderer
                                                        .pressKey(1048576);
                                                // Stops at the first footprint cell under the tap,
                                                // so the key is pressed at most once.
                                                break search;
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        }

                        Tile result = this.findTileObject(this.scrollX + event.x
                                * 100 / this.scale,
                            this.scrollY + (event.y - 24) * 100 / this.scale);

                        // While a route is started, only tiles on its floor can be picked.
                        if (result != null && this.mode == 2 && this.routeStart != -1
                                && this.bonusPoints != result.floor) {
                            result = null;
                        }

                        if (result != null) {
                            this.game.vars.ints[4] = this.scrollX + this.getViewWidth() / 2;
                            this.game.vars.ints[5] = this.scrollY + this.getViewHeight() / 2;

                            if (result != null) {
                                if (this.game.vars.ints[37] != result.floor) {
                                    setFloor(result.floor);
                                }
                                this.currentTarget2 = null;
                                this.selectedUnit = null;
                                this.anchorSprite = result;
                                this.animStep = 0;
                                this.animX = this.game.vars.ints[4];
                                this.animY = this.game.vars.ints[5];
                                this.dragging = false;
                                this.paused = true;
                                // Under tick's names: the pan toward the cell, in the mode it is in.
                                this.panTarget = null;
                                this.panCell = result;
                                this.panStep = 0;
                                this.panStartX = this.animX;
                                this.panStartY = this.animY;
                                this.panning = true;
                            }
                        }
                    }
                    break;
                case 8: // Sliding on the screen.
                    // Moves within 4 pixels of the press are ignored until the first larger move
                    // clears isPaused. After that, small moves are handled too.
                    if (this.isPaused && Math.abs(this.messageIndex - event.x) < 4
                            && Math.abs(this.messageCount - event.y) < 4) {
                        break;
                    }

                    this.isPaused = false;
                    if (this.hasFocus) {
                        // This is the squared distance, so the threshold is 25 world units.
                        // dragStarted makes the next update run a single tick.
                        float length = xScrollW * xScrollW + yScrollH * yScrollH;
                        if (length > 625.0F) {
                            this.dragStarted = true;
                        }

                        this.actionPoints = 0;
                        if (this.mode != 6 && this.mode != 1 && this.mode != 2 && this.mode != 3
                                && this.mode != 7 && this.mode != 4) {
                            // In modes without a cursor the view scrolls directly. In placement
                            // modes the stored centre moves instead and is clamped by
                            // centerViewOn.
                            centerOn(this.scrollX - (int) xScrollW, this.scrollY
                                    - (int) yScrollH);
                        } else {
                            centerViewOn(this.game.vars.ints[4] - (int) xScrollW,
                                    this.game.vars.ints[5] - (int) yScrollH);
                        }
                    }

                    // While a placement press is active, the cursor follows the finger's world
                    // position.
                    if (this.enabled) {
                        this.game.vars.ints[4] = w;
                        this.game.vars.ints[5] = h;
                    }

                    if (this.mode == 1 || this.mode == 2 || this.mode == 3 || this.mode == 7
                            || this.mode == 4) {
                        this.actionPoints = 40;
                    }

                    // Keep the last five drag deltas, newest first.
                    int[] data;
                    // The history holds at most five deltas. Once full, the oldest array is reused
                    // as the new head instead of allocating.
                    if (this.dragDeltas.size < 5) {
                        data = new int[]{(int) xScrollW, (int) yScrollH};
                    } else {
                        data = (int[]) this.dragDeltas.lastElement();
                        data[0] = (int) xScrollW;
                        data[1] = (int) yScrollH;
                        this.dragDeltas.setSize(this.dragDeltas.size - 1);
                    }
                    this.dragDeltas.insert(data, 0);
                    break;
                case 12: // Zoom.
                    this.enabled = false;

                    // frameCount is the raw zoom position, kept within getFrameInterval() to 240.
                    // Above 100 it is shifted down by 40 and floored at 100, so positions 100 to
                    // 140 all give scale 100. For example, 180 gives scale 140, 120 gives 100, and
                    // 90 stays 90.
                    this.frameCount = GameState.clamp(this.frameCount + event.zoomDelta,
                        this.getFrameInterval(), 240);
                    int k = this.frameCount;
                    if (k > 100) {
                        k -= 40;
                        k = GameState.max(k, 100);
                    }
                    this.setScale(k);

                    this.hasFocus = false;
                    break;
                default:
                    break;
            }

        } else {
            // Events from other sources are not handled here and return true.
            showStatus = true;
        }

        return showStatus;
    }

    public final void setFloor(int layer) {
        this.game.vars.ints[37] = layer;

        // flashTimer -1 starts a fresh flash at 0. At 45 or more it becomes 45 minus itself (50
        // gives -5). Below 5 it restarts at 0, and anywhere else it jumps to 5.
        if (flashTimer == -1) {
            flashTimer = 0;
        } else if (flashTimer >= 45) {
            flashTimer = 45 - flashTimer;
        } else if (flashTimer < 5) {
            flashTimer = 0;
        } else {
            flashTimer = 5;
        }

        // Changing floor invalidates both the stage drawing and the cached scroll origin.
        this.game.stages[0].needsRedraw = true;
        this.clearCache();
    }

    @Override
    public final void onResize(int dw, int dh) {
        super.onResize(dw, dh);
    }

    public final void startMoveTo(Tile from1) {
        if (from1 != null) {
            if (this.game.vars.ints[37] != from1.floor) {
                setFloor(from1.floor);
            }
            this.currentTarget2 = null;
            this.selectedUnit = null;
            this.anchorSprite = from1;
            this.animStep = 0;
            this.animX = this.game.vars.ints[4];
            this.animY = this.game.vars.ints[5];
            this.setState(5);
            this.dragging = false;
            // Under tick's names: the pan toward the cell (mode 5).
            this.panTarget = null;
            this.panCell = from1;
            this.panStep = 0;
            this.panStartX = this.animX;
            this.panStartY = this.animY;
        }
    }

    public final void selectObject(Unit unit) {
        this.selectRoom(unit, false);
    }

    @Override
    public final boolean update() throws IOException, InterruptedException {
        super.update();

        // The message in front while it is the view the board waits on: the lite version's last
        // message (marked 100) sends the player to the store page as it comes to the front, once.
        this.dialog = this.config.frontMessage() == this.pendingView ? this.pendingView : null;
        if (this.dialog != null && this.dialog.focusIndex == 100) {
            sceneManager.save();

            String packageName = IApplication.getActivity().getPackageName();
            InputManager.openUrl("market://details?id=" + packageName.substring(0, packageName.length() - 1));
            this.pendingView = null;
        } else {
            if (this.renderer.isKeyTriggered(4) && this.game.config.values[11] == 1) {
                this.game.vars.ints[11] = (this.game.vars.ints[11] + 1) % 2;
            }

            // Two ticks per frame only when vars.ints[11] is 1 and the mode is 0 or 6. A
            // drag in progress forces one tick.
            int phaseCount = this.game.vars.ints[11] == 1 ? 2 : 1;
            if (this.mode != 0 && this.mode != 6) {
                phaseCount = 1;
            }

            // loadState is 1 while ticks run and -1 afterwards, which toString reports.
            this.loadState = 1;
            this.animFrame = 0;

            if (this.dragStarted) {
                this.dragStarted = false;
                phaseCount = 1;
            }

            // These signals return before ticking, so the simulation does not advance on those
            // frames.
            if (this.game.checkSignal(8)) {
                return this.onTouch(this.boardMenu);
            }

            if (this.game.checkSignal(7)) {
                return onTouch(new BusRouteView(8));
            }

            if (this.game.checkSignal(19)) {
                this.setState(6);
            }

            if (this.mode == 9) {
                int lowestFloor = this.game.stages[0].getLowestFloor();

                if (this.renderer.isKeyRepeated(131072)) {
                    this.currentFloor++;
                }

                if (this.renderer.isKeyRepeated(524288)) {
                    this.currentFloor--;
                }

                // Floor browsing wraps around. Going below the lowest floor jumps to the top
                // floor, and going past the top returns to the lowest.
                if (this.currentFloor < lowestFloor) {
                    this.currentFloor = this.game.stages[0].floors.length - 1;
                }

                if (this.currentFloor >= this.game.stages[0].floors.length) {
                    this.currentFloor = lowestFloor;
                }

                // Mode 9 returns without ticking on every frame until signal 3 arrives.
                if (!this.game.checkSignal(3)) {
                    return true;
                }

                this.setState(0);
            }

            if (this.renderer.isKeyTriggered(8388608)) {
                DebugFlags.enabled = !DebugFlags.enabled;
            }

            // Event 222 starts once, as soon as building 143 reaches status 1.
            if (!this.game.isEventStarted(222) && this.game.buildings[143].status == 1) {
                this.game.startEvent(222, null, null);
            }

            long tm = System.currentTimeMillis();
            for (int i = 0; i < phaseCount
                    && GameState.canContinue(this); ++i) {
                this.tick(i);
            }

            // The hour update runs after all ticks, so it happens at most once per frame even with
            // two ticks.
            if (this.hourPassed) {
                this.game.updateHour(true);
                this.hourPassed = false;
            }

            this.elapsedTime =
                    System.currentTimeMillis() - tm;
            this.loadState = -1;

            // This wraps to 0 instead of overflowing. At Integer.MAX_VALUE - 1 the sum equals
            // MAX_VALUE, and the modulo gives 0.
            this.demand =
                    (this.demand + 1) % Integer.MAX_VALUE;

            return true;
        }
        return true;
    }

    @Override
    public final boolean exit() {
        super.exit();

        if (this.game.backCanvas != null) {
            this.game.backCanvas.dispose();
        }
        // Both are nulled together because rebuildBackground checks only backFrame before
        // disposing backCanvas as well.
        this.game.backCanvas = null;

        if (this.game.backFrame != null) {
            this.game.backFrame.dispose();
        }

        this.game.backFrame = null;
        SoundPlayer.stop();

        return true;
    }

    public final int getViewWidth() {
        // Visible world width at the current scale. For example, 480 pixels at scale 200 shows 240
        // world units.
        return (Display.getWidth() + 0) * 100
                / this.scale;
    }

    public final int getViewHeight() {
        // The 24-pixel header strip is excluded from the visible height.
        return (Display.getHeight() - 24)
                * 100 / this.scale;
    }

    public final int getMinScrollX() {
        return 0 - this.scrollX;
    }

    public final int getMinScrollY() {
        return 24 - this.scrollY;
    }

    public final void centerViewOn(int newCenterCellX, int newCenterCellY) {
        Stage stage = this.game.stages[0];
        int right = stage.left + stage.width;
        int bottom = stage.top + stage.height;
        // The stored centre is kept inside the stage, with margins of 6 on the right and 28 at the
        // bottom.
        this.game.vars.ints[4] = GameState.clamp(newCenterCellX, stage.left, right
                - 6);
        this.game.vars.ints[5] = GameState.clamp(newCenterCellY, stage.top, bottom
                - 6 - 22);
        this.scrollX = GameState.clamp(this.game.vars.ints[4]
                - this.getViewWidth() / 2, stage.left, right
                - this.getViewWidth());
        // min is applied last, so when the view is taller than the stage the bottom edge wins over
        // the top.
        this.scrollY = GameState.max(this.game.vars.ints[5]
                - this.getViewHeight() / 2, stage.top);
        this.scrollY = GameState.min(this.scrollY, bottom
                - this.getViewHeight());
    }

    public final void clearCache() {
        // MAX_VALUE and -1 act as never-computed markers, which forces a recompute.
        this.cachedMinX = Integer.MAX_VALUE;
        this.cachedMinY = Integer.MAX_VALUE;
        this.lastProgress = -1;
    }

    public final void rebuildBackground() {
        if (this.game.backFrame != null) {
            this.game.backCanvas.dispose();
            this.game.backFrame.dispose();
        }

        this.game.backFrame = Frame.create(
                Display.getWidth(),
                Display.getHeight());
        this.game.backCanvas = game.backFrame.getCanvas();
        // The header image and its canvas are what the top and bottom bars draw on.
        this.game.headerImage = this.game.backFrame;
        this.game.overlayLayer = this.game.backCanvas;
        // -1 in every cache field forces the next draw to repaint from scratch.
        this.cacheX = -1;
        this.cacheY = -1;
        this.cacheLayer = -1;
        this.cacheKey = -1L;
        this.cacheIndex = -1;
        this.lastProgress = -1;

        Canvas g = this.game.backCanvas;
        g.setColor(this.game.getBackgroundColor());

        g.fillRect(0.0F, 0.0F, this.game.backFrame.getWidth(),
                this.game.backFrame.getHeight());

        int[] cellInfo = this.game.images.layouts[5].getPart(0, 0);
        Frame body = this.game.images.frames[cellInfo[1]];

        g.drawRegion(
                body,
                0.0F, 0.0F,
                0, 0,
                26, cellInfo[5]);

        // Repeat the middle of the header image across the screen width.
        int w;
        for (int x = 26; x < Display.getWidth(); x += w) {
            w = GameState.clamp(cellInfo[4] - 2 - 26, 1, Display.getWidth() - x);
            g.drawRegion(
                    body,
                    x, 0.0F,
                    26, 0,
                    w, cellInfo[5]);
        }

        g.drawRegion(
                body,
                Display.getWidth() - 2,
                0.0F,
                cellInfo[4] - 2, 0,
                2, cellInfo[5]);

        clearCache();
    }

    public final boolean refreshReachable() {
        Stage stage = this.game.stages[0];

        this.setState(3);

        // -1 means no route start has been chosen yet. The release handler relies on this to limit
        // picks to the route's floor.
        this.routeStart = -1;
        this.cellY = -1;
        this.anchorX = this.anchorY = -1;
        this.syncAnchor();

        int width = stage.getColumns();
        int height = stage.getRows();

        if (this.tileFlags == null || this.tileFlags.length != height
                || this.tileFlags[0].length != width) {
            this.tileFlags = new boolean[height][width];
        }

        if (this.cellCodes == null || this.cellCodes.length != height
                || this.cellCodes[0].length != width) {
            this.cellCodes = new int[height][width];
        }

        if (this.cellBuildingIds == null || this.cellBuildingIds.length != height
                || this.cellBuildingIds[0].length != width) {
            this.cellBuildingIds = new int[height][width];
        }

        int layerLimit = stage.getLowestFloor();

        for (int y = 0; y < this.tileFlags.length; ++y) {
            for (int x = 0; x < this.tileFlags[y].length; ++x) {
                this.tileFlags[y][x] = false;
                this.cellBuildingIds[y][x] = this.game.vars.ints[37];

                // Topmost occupied layer at or below the current floor.
                for (int i = this.game.vars.ints[37]; i >= layerLimit; --i) {
                    Tile object = stage.floors[i].cells[y][x];
                    if (object == null || object.getType() == 109) {
                        continue;
                    }

                    this.cellBuildingIds[y][x] = i;
                    // Here a cell is reachable when flag 8 is set and, if the object lists
                    // requirements, those requirements are met.
                    this.tileFlags[y][x] = object.hasFlag(8);
                    if (this.tileFlags[y][x] && object.getInfo().requirements.length > 0) {
                        this.tileFlags[y][x] = this.game.meetsRequirements(object.getInfo().requirements);
                    }

                    break;
                }
            }
        }

        if (this.blocked == null || this.blocked.length != height
                || this.blocked[0].length != width) {
            this.blocked = new boolean[height][width];
        }
        for (int i = 0; i < this.blocked.length; ++i) {
            for (int j = 0; j < this.blocked[i].length; ++j) {
                this.blocked[i][j] = this.tileFlags[i][j];
            }
        }

        this.currentTarget2 = null;
        this.dragging = false;
        this.selectedUnit = null;
        this.paused = false;
        this.placeable = this.tileFlags;
        this.cellFloors = this.cellBuildingIds;

        return true;
    }

    /**
     * The range's first corner (anchorX, anchorY on anchorFloor, of type anchorTypeId; -1 none)
     * under the other names the board reads it by: getDirtyRegion, onTouch and drawBuildPanel.
     */
    private void syncAnchor() {
        this.bonusPoints = this.routeStart = this.rangeStart = this.anchorX;
        this.cellY = this.anchorY;
        this.floor = this.anchorFloor;
        this.rangeEnd = this.anchorTypeId;
    }

    @Override
    public final String toString() {
        return "GameForm:" + this.mode + "," + this.loadState + "," + this.animFrame;
    }


    // ---- build panel
  private static int vwidth = 240;
  private static int vheight = 216;
  private int buildingIndex;
  private int rangeEnd;
  private boolean guideSuppressed;
  private int guideTimer;
  private int rangeStart;
  private int moveSource;
  private int drawPhase;
  private int confirmError;
  private int floorBannerTimer;
  public Unit focusUnit;
  public boolean hideOverlay;
  public int bonusTime;
  private GameState puzzle = GameState.getInstance();

  /** The demand (card) bar shows in the footer strip, so it shows whenever the footer does. */
  private boolean isDemandVisible() {
    return isFooterVisible();
  }

  private void drawBuildPanel(Canvas canvas) {
    boolean isChoice = !hideOverlay;
    // The view's size, as tick sets it under the names viewWidth and viewHeight.
    vwidth = Display.getWidth();
    vheight = Display.getHeight() - 24;

    canvas.setClip(0.0F, 24.0F, vwidth, vheight);
    // The guide shows only while key 17 is held in these modes; guideTimer counts held frames and
    // is not reset in this method.
    if ((mode == 1 || mode == 4 || mode == 2 || mode == 3 || mode == 7)
            && display.isKeyDown(17) && !guideSuppressed && active) {
      guideTimer++;
      int alpha = 255;

      // Alpha stays at 255 for the first 20 held frames, then fades to 0 over the next 20.
      if (guideTimer > 20)
        alpha = MathUtil.interpolate(255, 0, 20, guideTimer - 20, 0);

      if (alpha > 0) {
        Tile cell = this.currentCell();
        if (cell != null) {
          canvas.setBlend(1, alpha);
          // Cell position is scrolled, scaled as a percentage and pushed 24 px down below the
          // header; e.g. screenX 100, scrollX 40, scale 150 gives (100+22-40)*150/100 = 123, with
          // integer division truncating.
          int offx = (cell.screenX + 22 - scrollX) * scale / 100 + 0;
          int offy = (cell.screenY + 11 - scrollY) * scale / 100 + 24;
          puzzle.sprites.draw(canvas, offx + 60, offy - 30, 135, 0);
          puzzle.sprites.draw(canvas, offx + 60, offy + 30, 135, 1);
          puzzle.sprites.draw(canvas, offx - 60, offy + 30, 135, 2);
          puzzle.sprites.draw(canvas, offx - 60 - 2, offy - 30 - 7, 135, 3);
          canvas.resetBlend();
        }
      }

      int tx = display.x;
      int ty = display.y;
      int mw = vwidth;
      int mh = vheight - 22;
// scroll edge indicators
      if (ty < 48) {
        GameState.drawFrame(canvas, 0, 24, puzzle.sprites.frames[133], 0, mw, -1);
        puzzle.sprites.draw(canvas, mw / 2 + 0, 24.0F, 134, 0);
      }
      if (tx > mw + 0 - 24) {
        GameState.drawFrame(canvas, mw + 0, 24, puzzle.sprites.frames[133], 1, -1, mh);
        puzzle.sprites.draw(canvas, mw + 0, mh / 2 + 24, 134, 1);
      }

      if (ty > mh + 24 - 24) {
        GameState.drawFrame(canvas, 0, mh + 24, puzzle.sprites.frames[133], 2, mw, -1);
        puzzle.sprites.draw(canvas, mw / 2 + 0, mh + 24, 134, 2);
      }
      if (tx < 24) {
        GameState.drawFrame(canvas, 0, 24, puzzle.sprites.frames[133], 3, -1, mh);
        puzzle.sprites.draw(canvas, 0.0F, mh / 2 + 24, 134, 3);
      }
    }
    canvas.clearClip();

    drawPhase = 33;
    int vx = display.getMarginX();
    int vw = GameState.fitWidth(display.getWidth(), vx * 2 + 240);
    // Horizontal stretch of the 240 px layout; e.g. vw 300 with margin vx 30 gives (300-60)/240 =
    // 1.0.
    float scaleX = (vw - vx * 2) / 240.0F;
    Canvas c0 = puzzle.beginLayer(canvas);
    if (mode != 0 && mode != 5) {
//床選択表示
      if (mode == 6) {
        GameState.drawFrame(c0, vx, vheight + 24 - 22, puzzle.sprites.frames[65], 0, vw - vx * 2, -1);

        float ofs = 10.0F * scaleX + vx;
        float oy = vheight + 24 - 1;
        // Sprite frame and y offset follow the visible row count; e.g. 5 rows with 1 hidden gives
        // hide 2, frame 100 and y = oy + 5.
        int hide = puzzle.layers[0].rows.length - puzzle.layers[0].getHiddenRows() - 2;

        float y = hide * 2 + 1 + oy;
        int frame = hide + 98;
        for (int i = 0; i < puzzle.layers[0].rows.length - puzzle.layers[0].getHiddenRows(); i++) {
          int[] rects = puzzle.sprites.frames[frame].getRect(i, 0);
          c0.setColor(Canvas.rgb(150, 180, 208));
          c0.drawRegion((rects[6] - 5) * scaleX + ofs, rects[7] + y, (rects[4] + 10) * scaleX, rects[5]);
        }

        c0.setClip(0.0F, vheight + 24 - 20, 240.0F * scaleX, 18.0F);
        // The sub-frame is the selected row counted from the first visible row, so vals[37] is
        // assumed to be at least the hidden row count.
        puzzle.sprites.draw(c0, ofs, y, frame, puzzle.vars.ints[37] - puzzle.layers[0].getHiddenRows());
        c0.clearClip();

        int[] rects = puzzle.sprites.frames[frame].getRect(puzzle.vars.ints[37] - puzzle.layers[0].getHiddenRows(), 0);
        c0.setTint(1, 128, 128);
        c0.setColor(Canvas.rgb(0, 0, 255));
        c0.fillRect((rects[6] - 5 + 1) * scaleX + ofs, rects[7] + y + 1.0F, (rects[4] + 10 - 1) * scaleX, rects[5] - 1);
        c0.setTint(0, 255, 0);
//数値表示
        Painter painter = puzzle.painter;
        float ix = ofs + (rects[4] + 10) * scaleX;
        float iy = rects[7] + y;
        painter.draw(c0, ix, rects[5] / 2 + iy - 1.0F, 22, 0);
        // The floor number shown is 1-based.
        String s = String.valueOf(puzzle.vars.ints[37] - puzzle.layers[0].getHiddenRows() + 1);
        c0.setColor(Canvas.rgb(30, 30, 30));
        c0.drawTextAligned(s + "F", 94.0F * scaleX, GameState.clampMax(y - 15.0F, display.getHeight() - 14), 4);
//建設表示
      } else if (mode == 1 || mode == 8) {
        Building b = puzzle.buildings[buildingIndex];
        String label = b.label;
        int t = b.time;
        GameState.drawFrame(c0, vx, vheight + 24 - 22, puzzle.painter.frames[39], 0, vw - vx * 2, -1);
        if (constructing > 0) {
          String s = formatText("<0>\u3092\u5efa\u7bc9\u4e2d\u3067\u3059", label);
          c0.setColor(Canvas.rgb(255, 255, 255));
          c0.drawText(s, vx + 8, vheight + 24 - 17 + 1);
        } else {

          int message;
          if (mode == 8) {
            if (confirmError == 0) {
              c0.setColor(Canvas.rgb(0, 255, 255));
              c0.drawText("\u6c7a\u5b9a\u30ad\u30fc\u3067\u5efa\u7bc9\u3057\u307e\u3059", vx + 8, vheight + 24 - 17 + 1);
              message = -1;
            } else {
              message = confirmError;
              t = -1;
            }
          } else {
            Tile cell = currentCell();
            if (cell != null) {
              // The address is shown only when the cell's stage matches the stored building id and
              // the tile flag is set. Otherwise the stored code picks the error message.
              if (cell.floor == cellBuildingIds[cell.row][cell.column] && tileFlags[cell.row][cell.column]) {
                c0.setColor(Canvas.rgb(255, 255, 255));
                c0.drawText(formatText("\u4f4f\u6240(<0>F <1>,<2>)",
                    cell.floor - cell.sheet.getRowStart() + 1 + "\t" + (int) cell.column + "\t" + (int) cell.row), vx + 8,
                    vheight + 24 - 17 + 1);
                message = -1;
              } else {
                message = cellCodes[cell.row][cell.column];
                t = -1;
              }

            } else {
              // With no cell under the cursor, message 1 is shown and the cost is hidden.
              message = 1;
              t = -1;
            }

          }

          if (t != -1) {
            String s1 = formatNumber((long) t);
            // A cost equal to the funds counts as affordable. Only a larger cost turns red.
            if (t > puzzle.state.funds[0])
              c0.setColor(Canvas.rgb(200, 0, 0));
            else
              c0.setColor(Canvas.rgb(0, 200, 200));

            c0.drawTextAligned(s1, vw - vx - 8, vheight + 24 - 17 + 1, 4);
          }
//種類
          if (message != -1) {
            String s = placementMessage(message);
            c0.setColor(Canvas.rgb(255, 255, 255));
            c0.drawText(s, vx + 8, vheight + 24 - 17 + 1);
          }
        }

      }
    } else if (this.isDemandVisible()) {
      int stage = puzzle.vars.ints[45];
      // The narrow bar, with blink nonzero, is used for every stage except 0, and except stage 1
      // once vals[43] reaches 100.
      int blink = (stage != 0 && (stage != 1 || puzzle.vars.ints[43] < 100)) ? 1 : 0;
      int need = puzzle.vars.ints[42];
      if (stage == 0)
        need = puzzle.getNextPort();
      int full = (need == puzzle.playerCardIndex()) ? 1 : 0;
      float ox = vx + 1.0F * scaleX;
      float oy = vheight + 24 - 22 + 1;
      float w = 116.0F * scaleX;
      if (blink != 0)
        w = 36.0F * scaleX;
      c0.setClip(ox, oy, w, 20.0F);
      float bw = 20.0F * scaleX;
      float cw = bw * scaleX + ox;
      float barW = w - bw + 15.0F * scaleX;
      float y = 20.0F + oy + 4.0F;
      int t;
      if (stage == 0) {
        // In stage 0 the card moves from barW toward 30 as progress runs over 0..1000.
        cw += MathUtil.interpolate(barW, 30.0F, 1000.0F, puzzle.getProgress(), 0.0F) * scaleX;
        t = need;
      } else {
        if (stage == 6) {
          int vv = Math.abs(puzzle.vars.ints[43]);
          cw -= MathUtil.interpolate(0.0F, bw + 15.0F, Math.abs(770), vv, 0.0F) * scaleX;
        } else if (stage == 1) {
          int vv = Math.abs(puzzle.vars.ints[43]);
          cw = MathUtil.interpolate(0, 30, Math.abs(880), vv, 0) * scaleX + cw;
        }
        t = puzzle.vars.ints[42];
      }
      // A value of -1 means there is no card, so cards is never indexed with -1.
      if (t != -1)
        puzzle.sprites.draw(c0, cw, y, 102, puzzle.cards[t].frameIndex);
      int a = puzzle.layers[0].rows.length - puzzle.layers[0].getHiddenRows() - 2;

      int wave = GameState.oscillate(frameCount * 8, 2);
      // Upward swings are halved and downward ones are kept whole, so the bob is uneven. It stays
      // still while vals[56], vals[44] and vals[43] are all zero.
      int half = wave > 0 ? wave / 2 : wave;
      int anim = puzzle.vars.ints[56] == 0 && puzzle.vars.ints[44] == 0 && puzzle.vars.ints[43] == 0 ? 0 : half;
      puzzle.sprites.draw(c0, 20.0F * scaleX + ox, anim + (20.0F + oy + 6.0F), 104, a);
      c0.clearClip();
//残り表示
      if (blink != 0) {
        float ty = vheight + 24 - 22;
        if (full == 0) {
          Card c = puzzle.cards[need];
          float bx = vx + 170.0F * scaleX;
          float barY = ty + 15.0F;
          float barLen = puzzle.sprites.frames[130].getRect(1, 0)[4] * scaleX;
          c0.setClip(bx - 1.0F, barY, 1.0F + barLen, 4.0F);
          // The fill is needed/total of the bar plus one scaled pixel, rounded by +0.5. E.g.
          // needed 3, total 10, barLen 50, scaleX 1 gives 51*3/10 + 0.5 = 15.8, truncated to 15.
          GameState.drawFrame(c0, (int) (bx - 1.0F * scaleX), (int) barY, puzzle.sprites.frames[130], 1,
              (int) (c.progress * (1.0F * scaleX + barLen) / c.goal + 0.5F), -1);
          // tick marks on the progress bar
          for (int ii = 0; ii < c.costs.length; ii++) {
            // A tick sits at pct percent of the bar, shifted one pixel left and clamped to [-1,
            // barLen]. Ticks before maxPlays are gold, and all are gold when maxPlays is -1.
            float eff = GameState.clamp(puzzle.tiers[c.costs[ii]].pct * barLen / 100.0F - 1.0F, -1.0F, barLen) + bx;
            c0.setColor(Canvas.rgb(255, 255, 255));
            if (c.level == -1 || ii < c.level)
              c0.setColor(Canvas.rgb(255, 205, 79));
            c0.fillRect(eff, barY, 1.0F, 4.0F);
          }
          c0.clearClip();
          Unit unit = puzzle.selectedUnit();

          if (unit != null) {
            puzzle.sprites.draw(c0, bx - 29.0F * scaleX, 19.0F + oy, 127, 1);

            // Child 0 is skipped. Only children up to vals[61] get icons, spaced 14 scaled pixels
            // apart.
            for (int i = 1; i < unit.children.size(); i++) {
              Unit u = (Unit) unit.children.elementAt(i);
              if (i <= puzzle.vars.ints[61]) {
                int bonus = 0;
                if (u.bonusStats != null) {
                  // bonusStats[1] other than -1 takes priority over bonusStats[0] == 1.
                  if (u.bonusStats[1] != -1)
                    bonus = 2;
                  else if (u.bonusStats[0] == 1)
                    bonus = 1;
                }
                float ix = bx + ((i - 1) * 14 + 3) * scaleX;
                float iy = barY - 1.0F;
                puzzle.drawCardIcon(c0, (int) ix, (int) iy, 65, bonus, 1, u.character());
                // Only the newest counted child gets the effect. Type 1 shows for 16 frames and
                // type 2 for 30 frames, bobbing 1 px every 6 frames. bonusTime only grows here.
                if (bonus != 0 && i == puzzle.vars.ints[61]) {
                  if (bonus == 1 && this.bonusTime < 16) {
                    puzzle.sprites.draw(c0, ix + 2.0F * scaleX, iy - 15.0F, 110, 3);
                  }
                  if (bonus == 2 && this.bonusTime < 30) {
                    puzzle.painter.draw(c0, 2.0F * scaleX + ix, iy - 15.0F - this.bonusTime / 6 % 2, 97);
                  }
                }
              }
            }
            this.bonusTime++;
          } else {
            puzzle.sprites.draw(c0, bx - 29.0F * scaleX, 19.0F + oy, 127, 0);
          }
        }

      }
    }
//撤去表示
    if (mode == 3) {
      GameState.drawFrame(c0, vx, vheight + 24 - 22, puzzle.painter.frames[39], 0, vw - vx * 2, -1);
      Tile cell = this.currentCell();
      int cost;
      // With no range started, the single cell's building value is the cost. Once a range is
      // started, the cost is summed up to rangeEnd.
      if (rangeStart == -1) {
        String text;
        if (cell != null && cell.getBuilding() != null && cellBuildingIds[cell.row][cell.column] == cell.floor && tileFlags[cell.row][cell.column]) {
          Building building = cell.getBuilding();
          text = building.label;
          cost = building.value;
        } else {
          text = null;
          cost = -1;
        }
        if (text != null) {
          c0.setColor(Canvas.rgb(255, 255, 255));
          c0.drawText(formatText("\u300e<0>\u300f\u3092\u64a4\u53bb", text), vx + 8, vheight + 24 - 17 + 1);
        }
      } else {
        c0.setColor(Canvas.rgb(255, 255, 255));
        c0.drawText("\u3069\u3053\u307e\u3067\u64a4\u53bb\u3057\u307e\u3059\u304b\uff1f", vx + 8, vheight + 24 - 17 + 1);
        cost = sumSizeOfType(rangeEnd);
      }

      // A cost of zero or -1 is not shown.
      if (cost > 0) {
        String s = formatNumber((long) cost);
        if (cost > puzzle.state.funds[0])
          c0.setColor(Canvas.rgb(200, 0, 0));
        else
          c0.setColor(Canvas.rgb(0, 200, 200));
        c0.drawTextAligned(s, vw - vx - 8, vheight + 24 - 17 + 1, 4);

      }

    }

    if (mode == 2) {
      String elementName = puzzle.buildings[buildingIndex].label;
      int cost = sumCapacity(buildingIndex);
      GameState.drawFrame(c0, vx, vheight + 24 - 22, puzzle.painter.frames[39], 0, vw - vx * 2, -1);
      if (rangeStart == -1) {
        c0.setColor(Canvas.rgb(255, 255, 255));
        c0.drawText(formatText("\u3069\u3053\u304b\u3089<0>\u3092\u6577\u304d\u307e\u3059\u304b\uff1f", elementName), vx + 8,
            vheight + 24 - 17 + 1);
      } else {
        c0.setColor(Canvas.rgb(255, 255, 255));
        c0.drawText("\u3069\u3053\u307e\u3067\u6577\u304d\u307e\u3059\u304b\uff1f", vx + 8, vheight + 24 - 17 + 1);
        // Cost appears only after the start point is chosen and only when sumCapacity does not
        // return -1.
        if (cost != -1) {
          String s = formatNumber((long) cost);
          if (cost > puzzle.state.funds[0])
            c0.setColor(Canvas.rgb(200, 0, 0));
          else
            c0.setColor(Canvas.rgb(0, 200, 200));
          c0.drawTextAligned(s, vw - vx - 8, vheight + 24 - 17 + 1, 4);
        }
      }
    }

    if (mode == 4) {
      int cost = -1;
      GameState.drawFrame(c0, vx, vheight + 24 - 22, puzzle.painter.frames[39], 0, vw - vx * 2, -1);
      Tile cell = this.currentCell();
      if (moveSource == -1) {
        String text = null;
        if (cell != null && cell.getBuilding() != null && tileFlags[cell.row][cell.column]) {
          text = cell.getBuilding().label;
        }
        if (text != null) {
          c0.setColor(Canvas.rgb(255, 255, 255));
          c0.drawText(formatText("\u300e<0>\u300f\u3092\u914d\u7f6e\u66ff\u3048", text), vx + 8, vheight + 24 - 17 + 1);
          // Relocation has a fixed cost of 20000, both when picking the building and when placing
          // it.
          cost = 20000;
        } else if (cell != null && cell.getTileType() == 16) {
          c0.setColor(Canvas.rgb(255, 255, 255));
          c0.drawText("\u968e\u6bb5\u306f\u914d\u7f6e\u66ff\u3048\u51fa\u6765\u307e\u305b\u3093", vx + 8,
              vheight + 24 - 17 + 1);
        }
      } else {
        c0.setColor(Canvas.rgb(255, 255, 255));
        c0.drawText("\u3069\u3053\u306b\u914d\u7f6e\u3057\u307e\u3059\u304b\uff1f", vx + 8, vheight + 24 - 17 + 1);
        cost = 20000;
      }
      if (cost > 0) {
        String s = formatNumber((long) cost);
        if (cost > puzzle.state.funds[0])
          c0.setColor(Canvas.rgb(200, 0, 0));
        else
          c0.setColor(Canvas.rgb(0, 200, 200));
        c0.drawTextAligned(s, vw - vx - 8, vheight + 24 - 17 + 1, 4);
      }
    }

    Canvas c2 = puzzle.beginLayer(c0, 30);

    drawPhase = 34;
    drawPhase = 35;
    if (GameState.isVisible(this) && isChoice) {
      int h = vheight + 24;
      // Every mode that draws the 22 px bottom bar keeps the overlay above it. The other modes use
      // the full height.
      if (mode != 1 && mode != 2 && mode != 3 && mode != 6 && mode != 8 && mode != 4) {
        if (mode == 0)
          h -= 22;
      } else {
        h -= 22;
      }
      c2.setClip(0.0F, 24.0F, vwidth, h - 24);
      puzzle.drawOverlay(c2, h);
      puzzle.drawOverlay(c2, h, true);
      c2.clearClip();
    }

    if (isChoice)
      puzzle.drawOverlay(c2);

//床選択表示
    if (mode == 6) {
      int num = puzzle.layers[0].rows.length - puzzle.layers[0].getHiddenRows();
      int mx = vwidth / 2 + 0 - 30;
      // The buttons are centred vertically with a 26 px pitch (25 px plus a 1 px gap). E.g. 4
      // floors gives hy = 108 + 24 - 50 - 22 = 60.
      int hy = vheight / 2 + 24 - num * 25 / 2 - 22;
      int offset = puzzle.layers[0].getRowOffset();
      for (int ii = 0; ii < num; ii++) {
        // Ids count down, so the top button is the highest floor.
        int id = offset + num - ii - 1;
        c2.setTint(1, 128, 128);
        c2.setColor(0, 0, 0);
        c2.strokeRect(mx - 1, hy - 1, 62.0F, 27.0F);

        if (id == puzzle.vars.ints[37]) {
          c2.setColor(GameState.highlightColor);
          c2.fillRect(mx, hy, 60.0F, 25.0F);
        } else {
          c2.setColor(255, 255, 255);
          c2.fillRect(mx, hy, 60.0F, 25.0F);
        }
        // The id is ORed into the low bits of the tag, so it must stay below 0x10000 to leave the
        // 0xd0000 part intact.
        ButtonPanel.drawButton(c2, 3, mx, hy, 60, 25, 0xd0000 | id);
        puzzle.drawLabel(c2, 90, "", id - offset + 1, ":", mx + 30 - 10, hy + 12 - 6);
        c2.resetBlend();
        hy += 26;
      }
      c2.setTint(0, 0, 0);

    }

    // floor number banner sliding in and out
    if (floorBannerTimer != -1) {
      // The banner slides in over 5 frames and holds. From tick 40 it slides back out, and at 45
      // the timer returns to -1, so it lasts 45 draws.
      int dx = MathUtil.interpolate(40, 0, 5, floorBannerTimer, 100);
      if (floorBannerTimer >= 40)
        dx = MathUtil.interpolate(0, 40, 5, floorBannerTimer - 40, -100);

      c2.pushClip(0.0F, 24.0F, display.getWidth(), vheight);
      puzzle.sprites.draw(c2, display.getWidth() - 39 + dx, 26.0F, 66);
      puzzle.drawLabel(c2, 90, "", puzzle.vars.ints[37] - puzzle.layers[0].getHiddenRows() + 1, ":", display.getWidth() - 9 + dx, 32, 2, 4);
      c2.popClip();

      floorBannerTimer++;
      if (floorBannerTimer >= 45)
        floorBannerTimer = -1;
    }

    drawPhase = 36;
    if (puzzle.vars.ints[45] == 7) {
      // In state 7 the screen darkens over 20 ticks once vals[57] passes 30. In state 8 it
      // lightens as vals[57] runs 0..20. The tint is reset after each fill.
      int rate = MathUtil.interpolate(0, 255, 20, puzzle.vars.ints[57] - 30, 0);
      if (rate > 0) {
        c2.setTint(1, rate, 255 - rate);
        c2.setColor(0, 0, 0);
        c2.fillRect(0.0F, 0.0F, display.getWidth(), display.getHeight());
        c2.setTint(0, 255, 0);
      }
    }
    if (puzzle.vars.ints[45] == 8) {
      int rate = MathUtil.interpolate(255, 0, 20, puzzle.vars.ints[57], 0);
      if (rate > 0) {
        c2.setTint(1, rate, 255 - rate);
        c2.setColor(0, 0, 0);
        c2.fillRect(0.0F, 0.0F, display.getWidth(), display.getHeight());
        c2.setTint(0, 255, 0);
      }
    }
  }

}
