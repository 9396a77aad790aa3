package app.game;

import android.graphics.Bitmap;

import building.Building;
import app.widget.ButtonPanel;
import game2.GameState;
import java.util.Vector;
import kairo.android.core.Flags;
import kairo.android.geom.Rects;
import kairo.android.motion.Easing;
import kairo.android.paint.Blend;
import kairo.android.ui.Canvas;
import kairo.android.ui.Font;
import kairo.android.ui.Frame;
import kairo.android.ui.InputManager;
import kairo.android.ui.Sprite;
import world.Area;
import battle.Cell2;
import world.Floor;
import world.Placement;
import battle.Unit;

public final class BoardPainter extends BasePanel {
    private static int viewWidth = 240;
    private static int viewHeight = 216;
    private GameState game = GameState.getInstance();
    private InputManager renderer = InputManager.getInstance();

    public int scale;
    private long frameMillis;

    private int cacheY;
    private int anchorX;
    private Frame backBuffer;
    private Canvas backCanvas;
    private int scrollY;
    private int lastCellY;
    private int pathY;
    private boolean[][] blocked;
    public int mode;
    private BusRouteView effectState;
    public int scrollX;
    private long elapsedTime;
    public boolean active;
    private Canvas frameCanvas;
    private Frame frameBuffer;
    private int blinkFrame;
    private int pulseFrame;
    private int costTotal;
    private int animStep;
    private int currentFloor;
    private int bonusPoints;
    private int constructing;
    private int actionPoints;
    private int coinCount;
    private int loadState;
    private int animFrame;
    private int anchorY;
    private int decideKey;
    private int destroyType;
    private int[][] cellBuildingIds;
    private int selectedIndex;
    private boolean[][] tileFlags;
    private Cell2 focusCell;
    public Unit currentTarget2;
    public boolean dragging;
    public int demand;
    public Unit selectedRoom;
    private int[][] cellCodes;
    private int funds;
    public int count;
    public int frameCount;
    public int highlightIndex;
    private int animTicks;
    private Vector commands;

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
        int newScale = GameState.fitScale(scale, getScaleLimit(), 240);
        if (newScale != scale) {
            setScale(newScale);
        }

        long startTime = System.currentTimeMillis();
        try {
            boolean paused = (game.status.values[10] == 1);
            if (mode == 9) {
                // The header image must match the display width, because it is copied at full
                // width from x = 0.
                if (Display.getWidth() != game.headerImage.getWidth()) {
                    rebuildBackground();
                }
                drawTopBar();
                drawBottomBar();

                Area stage = game.areas[0];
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
                    Cell2[][] cells = stage.floors[ground].cells;
                    gc.setBlend(0, colors[currentFloor - ground], 0);

                    // Two border rows are skipped at the top and bottom, two columns on the left
                    // and one on the right.
                    for (int y = 2; y < cells.length - 2; y++) {
                        for (int x1 = 2; x1 < cells[y].length - 1; x1++) {
                            int xc = (int) (costTotal * xPitch) + GameState.miniMapX(x1, y, 6);
                            // ground is never below baseFloor, so each higher floor is drawn 7 px
                            // further up. For example, two floors up gives -14.
                            int yc = (baseFloor - ground) * 7
                                    + (GameState.miniMapY(x1, y, 3) + (int) (pathY * yPitch));

                            int state = 4;
                            Cell2 cell2 = cells[y][x1];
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
                for (int i = 0; i < game.areas.length; i++) {
                    Area bArea = game.areas[i];
                    if (bArea != null) {
                        bArea.prepare();
                    }
                }

                int layoutX = 0 - scrollX;
                int layoutY = 24 - scrollY;

                Area bArea;
                for (int i = 0; i < game.areas.length; i++) {
                    bArea = game.areas[i];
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
                        for (int j = 0; j < bArea.units.size(); j++) {
                            Unit unit = (Unit) bArea.units.elementAt(j);
                            // Every unit is reset to disabled each frame. Only units that can act
                            // and fall inside the view, or that carry flag 1 << 9, are enabled and
                            // get action icons. baseX and baseY are set for every unit.
                            unit.enabled = false;
                            unit.baseX = unit.x + offset[0];
                            unit.baseY = unit.y - unit.evaluateMove() - unit.getAdjacentTiles().baseOffset + offset[1];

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

                        Cell2 selectCell = currentCell();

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
                                || mode == 2 && coinCount == -1 || mode == 3 && coinCount == -1) {
                            for (int yi = 0; yi < blocked.length; yi++) {
                                for (int xi = 0; xi < blocked[yi].length; xi++) {
                                    if (blocked[yi][xi]) {
                                        // cellBuildingIds is used here as the floor index of the
                                        // blocked cell, not as a building index.
                                        Cell2 sc = game.areas[0].floors[cellBuildingIds[yi][xi]].cells[yi][xi];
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
                            Floor targetArea = game.areas[0].floors[selectCell.floorIndex];
                            int[] length = Placement.footprint(game.areas[0], game.buildings[selectedIndex],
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
                                        Cell2 tc = targetArea.cells[yc][xc];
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
                                || mode == 3 && coinCount != -1) {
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
                            int alpha = Easing.interpolate(128, 0, 20, iNum, 0);

                            int sw = (int) (bounds[4] * scale);
                            int sh = (int) (scale * bounds[5]);

                            Cell2 target = currentCell();
                            if (mode == 2 || mode == 3 && coinCount != -1) {
                                target = getCurrentCell();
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

                                Sprite.pushClip(0, 24, viewWidth, viewHeight);
                            }

                            Area a1 = game.areas[0];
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
                                int r = Easing.interpolate(220, 0, 15, ti, 50);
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
                            Area stage1 = game.areas[0];
                            Floor areaLayer = stage1.floors[game.status.values[37]];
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
                                    c[1] -= Area.floorHeight(areaLayer.index);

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
                                    Cell2 pp = selectCell.area.floors[selectCell.floorIndex]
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
                                if (Rects.intersects(0, 24, viewWidth, viewHeight, c[0], c[1], c[2], c[3])) {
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

                        if (mode == 2 || mode == 3 && coinCount != -1) {
                            int[] rect = getDirtyRegion();
                            if (rect != null) {
                                final int EXT_SHADOW_RESOURCE_ID = 43;
                                final int EXT_SHADOW_IMAGE_ID = 5;
                                // Shadow tiles are shifted up by the floor height of lastCellY.
                                int oy = renderY - Area.floorHeight(lastCellY);

                                for (int yi = 0; yi < rect[3]; yi++) {
                                    for (int xi = 0; xi < rect[2]; xi++) {
                                        int[] c = game.tileToScreen(rect[0] + xi, rect[1] + yi);
                                        int px = c[0] + game.areas[0].origin[0] + renderX;
                                        int py = c[1] + game.areas[0].origin[1] + oy;
                                        int[] shadowRange = game.frameBounds(
                                                game.effectSheet.sprites[EXT_SHADOW_RESOURCE_ID], px, py,
                                                EXT_SHADOW_IMAGE_ID);
                                        if (!Rects.intersects(0, 24, viewWidth, viewHeight, shadowRange[0],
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

                        if (GameState.isFront(this) && !dragging && pref && selectedRoom != null) {
                            game.iconSheet.draw(offscreen, selectedRoom.hitRects[0][5] - 17,
                                    selectedRoom.baseY + renderY + 8, 1, 0);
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
                                    Placement sPiece = selectCell.placement();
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
                                game.iconSheet.draw(offscreen, game.status.values[4] + renderX,
                                        game.status.values[5] + renderY, 35, cursorFrame);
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
}
