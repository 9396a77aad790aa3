package app.game;

import battle.Cell2;
import battle.Facility;
import battle.Stage;
import battle.Unit;

import game2.GameState;

import java.io.IOException;
import java.util.Vector;

import kairo.android.gfx.math.Vector3;
import kairo.android.input.TouchEvent;
import kairo.android.math.Geometry;
import kairo.android.ui.Canvas;
import kairo.android.ui.Frame;
import kairo.android.ui.IApplication;
import kairo.android.ui.InputManager;
import kairo.android.util.Bits;
import kairo.android.util.ObjectList;
import kairo.core.debug.DebugFlags;

import model.Building;

public final class BoardPainter extends BasePanel {
    private int animFrame;

    private int actionPoints;

    private boolean hasFocus;

    private boolean enabled;

    private int flashTimer;

    private boolean isPaused;

    public int mode;

    public int constructing;
    public int demand;
    private int currentFloor;
    private int bonusPoints;
    private int movingRow;
    private int lastCellY;
    private int anchorX;
    private int anchorY;
    private int selectedIndex;
    private int coinCount;
    private boolean[][] tileFlags;
    private int[][] cellCodes;

    public int actionType;

    private Cell2 anchorSprite;
    public Unit currentTarget2;
    private int hoverCooldown;

    public boolean dragging;
    private boolean paused;

    private int messageIndex;
    private int messageCount;

    public int scrollX;
    private int scrollY;
    private int dragStartX;
    private int routeStart;
    private int cellY;
    public Unit selectedRoom;
    private int destroyType;
    private BusRouteView effectState;
    private BusRouteView dialog;
    public int animTicks;

    private int floor;

    private int animStep;
    private int animX;
    private int animY;
    private int loadState;
    private int[][] cellBuildingIds;
    private int activeCount;
    private boolean[][] blocked;
    private boolean dragStarted;
    private int fadeTicks;
    private int pathY;

    public int cacheX;
    public int cacheY;
    public int cacheLayer;
    public long cacheKey;

    private ObjectList effectState2 = new ObjectList();
    private Vector3 bitmapA = new Vector3();
    private Vector3 bitmapB = new Vector3();
    private Vector commands;
    public int scale;
    private int[] colorRgb = new int[3];
    private GameState game = GameState.getInstance();
    private InputManager renderer = InputManager.getInstance();
    private Settings assets = Settings.getInstance();
    private boolean hourPassed;
    public int cacheIndex;
    private int cachedMinX;
    private int cachedMinY;
    private int lastProgress;
    private long elapsedTime;
    private int frameCount;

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
        this.renderer.reset();

        // scale must be non-zero before centerViewOn runs, since getViewWidth and getViewHeight
        // divide by it. Its field default is 0.
        this.scale = 100;
        this.frameCount = 120;
        this.rebuildBackground();

        this.effectState = new BusRouteView(2, 5, 25);
        this.centerViewOn(this.game.saveData.values[4], this.game.saveData.values[5]);

        setState(0);

        // commands is only created here, so queueCommand must not be called before enter.
        this.commands = new Vector<>();
        this.activeCount = Integer.MAX_VALUE;
        this.actionType = -1;
        if (this.game.saveData.values[18] == 0) {
            this.game.saveData.values[18] = 1;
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
     * check is ignored, and placement is always computed with the first flag true and no cell.
     */
    public final boolean switchMode(int unitIndex, boolean check) {
        return this.computePlacement(unitIndex, true, null);
    }

    public final boolean selectTile(Cell2 sprite) {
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
                    this.cellBuildingIds[y][x] = this.game.saveData.values[37];

                    // Topmost occupied layer at or below the current floor.
                    for (int i = this.game.saveData.values[37]; i >= layerLimit; --i) {
                        Cell2 objectOnCell = stage.floors[i].cells[y][x];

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

            this.coinCount = -1;
            this.movingRow = -1;
            this.lastCellY = -1;
            this.selectedIndex = -1;
        } else {
            // The root cell is used so that any cell of a multi-cell object selects the same
            // object. coinCount, movingRow, lastCellY and selectedIndex then hold its floor, x, y
            // and type, and all four are -1 when nothing is picked.
            Cell2 current = sprite.getRoot();
            this.coinCount = current.floor;
            this.movingRow = current.x;
            this.lastCellY = current.y;
            this.selectedIndex = current.getType();

            this.computePlacement(this.selectedIndex, false, current);
        }

        this.setState(4);

        this.pathY = 0;
        this.currentTarget2 = null;
        this.dragging = false;
        this.selectedRoom = null;
        this.paused = false;

        return true;
    }

    @Override
    public final boolean onTouch(TouchEvent event) {
        boolean showStatus = false;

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
                    this.effectState2.clear();
                    this.bitmapA.set(0.0F, 0.0F, 0.0F);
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
                            this.game.saveData.values[4] = w;
                            this.game.saveData.values[5] = h;

                            Cell2 current = this.currentCell();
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
                            Cell2 toPlace = this.findTileObject(w, h);
                            if (toPlace != null) {
                                byte toPlaceX = toPlace.x;
                                byte toPlaceY = toPlace.y;
                                Cell2 current = this.currentCell();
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
                                                .checkPlacement(data[2], data[0], data[1],
                                                        w, h))) {
                                    this.enabled = true;
                                    this.hasFocus = false;

                                    // Starting a route seeds the drag history with a zero delta,
                                    // which makes the release count as a drag instead of a tap.
                                    if (this.mode == 2 && this.routeStart == -1) {
                                        this.effectState2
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
                            Cell2 selectedObject = this.findTileObject(w, h);
                            Cell2 current = this.currentCell();
                            if (selectedObject != null && current != null) {
                                byte ox = selectedObject.x;
                                byte oy = selectedObject.y;
                                if ((ox == current.x && oy == current.y)
                                        || this.checkPlacement(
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
                    if (this.effectState2.size > 0 && this.hasFocus) {
                        int[] first = (int[]) this.effectState2.items[0];
                        this.bitmapA.set((int) xScrollW - first[0], 0.0F, (int) yScrollH - first[1]);
                        this.bitmapB.set(0.0F, 0.0F, 0.0F);
                    }
                    this.hasFocus = false;
                    break;
                case 5: // Release tile.
                    // A release only counts as a tap while no drag deltas are recorded. A press in
                    // mode 2 with no route started seeds one entry, so that release skips this
                    // branch.
                    if (this.effectState2.size == 0) {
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
                                    this.game.saveData.values[4] = this.scrollX + this.getViewWidth()
                                            / 2;
                                    this.game.saveData.values[5] = this.scrollY + this.getViewHeight()
                                            / 2;
                                    setTarget(this.currentTarget2);

                                    // Bit 1024 of saveData.values[6] ensures the tracking hint is
                                    // shown only once.
                                    if (!Bits.test(this.game.saveData.values[6], 1024)) {
                                        showView(BusRouteView.createMessage(
                                            0,
                                            "人の追跡を開始します。<br>このあと、もう一回人をタッチすると詳しい情報も見れます。",
                                            ""));

                                        this.game.saveData.values[6] |= 1024;
                                    }
                                }
                            } else {
                                this.renderer.pressKey(1048576);
                            }
                        }

                        if (this.enabled) {
                            this.renderer.pressKey(1048576);
                            Cell2 current = this.currentCell();
                            // Mode 4 only posts when an object was picked first, the current cell
                            // is flagged, and the cell differs from the picked root's floor, x or
                            // y.
                            boolean isDestroyable = this.mode == 4
                                    && this.selectedIndex != -1
                                    && this.coinCount != -1
                                    && current != null
                                    && this.tileFlags[current.y][current.x]
                                    && (current.floor != this.coinCount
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
                                Cell2 selectedObject = this.findTileObject(this.scrollX + event.x
                                        * 100 / this.scale,
                                    this.scrollY + (event.y - 24) * 100 / this.scale);
                                if (selectedObject != null
                                        && selectedObject.floor == this.game.saveData.values[37]) {
                                    byte x = selectedObject.x;
                                    byte y = selectedObject.y;

                                    Building destroyTarget = this.game.buildings[this.destroyType];
                                    // Footprint origin relative to the anchor. For example,
                                    // anchorX 10 and width 3 give ox 7.
                                    int ox = this.anchorX - (destroyTarget.width - 1) - 1;
                                    int oy = this.anchorY - (destroyTarget.height - 1) - 1;
                                    int[][][] cells = Facility.footprint;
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

                        Cell2 result = this.findTileObject(this.scrollX + event.x
                                * 100 / this.scale,
                            this.scrollY + (event.y - 24) * 100 / this.scale);

                        // While a route is started, only tiles on its floor can be picked.
                        if (result != null && this.mode == 2 && this.routeStart != -1
                                && this.bonusPoints != result.floor) {
                            result = null;
                        }

                        if (result != null) {
                            this.game.saveData.values[4] = this.scrollX + this.getViewWidth() / 2;
                            this.game.saveData.values[5] = this.scrollY + this.getViewHeight() / 2;

                            if (result != null) {
                                if (this.game.saveData.values[37] != result.floor) {
                                    setFloor(result.floor);
                                }
                                this.currentTarget2 = null;
                                this.selectedRoom = null;
                                this.anchorSprite = result;
                                this.animStep = 0;
                                this.animX = this.game.saveData.values[4];
                                this.animY = this.game.saveData.values[5];
                                this.dragging = false;
                                this.paused = true;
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
                            centerViewOn(this.game.saveData.values[4] - (int) xScrollW,
                                    this.game.saveData.values[5] - (int) yScrollH);
                        }
                    }

                    // While a placement press is active, the cursor follows the finger's world
                    // position.
                    if (this.enabled) {
                        this.game.saveData.values[4] = w;
                        this.game.saveData.values[5] = h;
                    }

                    if (this.mode == 1 || this.mode == 2 || this.mode == 3 || this.mode == 7
                            || this.mode == 4) {
                        this.actionPoints = 40;
                    }

                    // Keep the last five drag deltas, newest first.
                    int[] data;
                    // The history holds at most five deltas. Once full, the oldest array is reused
                    // as the new head instead of allocating.
                    if (this.effectState2.size < 5) {
                        data = new int[]{(int) xScrollW, (int) yScrollH};
                    } else {
                        data = (int[]) this.effectState2.lastElement();
                        data[0] = (int) xScrollW;
                        data[1] = (int) yScrollH;
                        this.effectState2.setSize(this.effectState2.size - 1);
                    }
                    this.effectState2.insert(data, 0);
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
        this.game.saveData.values[37] = layer;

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

    public final void startMoveTo(Cell2 from1) {
        if (from1 != null) {
            if (this.game.saveData.values[37] != from1.floor) {
                setFloor(from1.floor);
            }
            this.currentTarget2 = null;
            this.selectedRoom = null;
            this.anchorSprite = from1;
            this.animStep = 0;
            this.animX = this.game.saveData.values[4];
            this.animY = this.game.saveData.values[5];
            this.setState(5);
            this.dragging = false;
        }
    }

    public final void selectObject(Unit unit) {
        this.selectRoom(unit, false);
    }

    @Override
    public final boolean update() throws IOException, InterruptedException {
        super.update();

        if (this.dialog != null && this.dialog.focusIndex == 100) {
            assets.save();

            String packageName = IApplication.getActivity().getPackageName();
            InputManager.openUrl("market://details?id=" + packageName.substring(0, packageName.length() - 1));
        } else {
            if (this.renderer.isKeyTriggered(4) && this.game.config.values[11] == 1) {
                this.game.saveData.values[11] = (this.game.saveData.values[11] + 1) % 2;
            }

            // Two ticks per frame only when saveData.values[11] is 1 and the mode is 0 or 6. A
            // drag in progress forces one tick.
            int phaseCount = this.game.saveData.values[11] == 1 ? 2 : 1;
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
                return this.showView(this.effectState);
            }

            if (this.game.checkSignal(7)) {
                return showView(new BusRouteView(8));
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
        this.game.saveData.values[4] = GameState.clamp(newCenterCellX, stage.left, right
                - 6);
        this.game.saveData.values[5] = GameState.clamp(newCenterCellY, stage.top, bottom
                - 6 - 22);
        this.scrollX = GameState.clamp(this.game.saveData.values[4]
                - this.getViewWidth() / 2, stage.left, right
                - this.getViewWidth());
        // min is applied last, so when the view is taller than the stage the bottom edge wins over
        // the top.
        this.scrollY = GameState.max(this.game.saveData.values[5]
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
                this.cellBuildingIds[y][x] = this.game.saveData.values[37];

                // Topmost occupied layer at or below the current floor.
                for (int i = this.game.saveData.values[37]; i >= layerLimit; --i) {
                    Cell2 object = stage.floors[i].cells[y][x];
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
        this.selectedRoom = null;
        this.paused = false;

        return true;
    }

    @Override
    public final String toString() {
        return "GameForm:" + this.mode + "," + this.loadState + "," + this.animFrame;
    }

}
