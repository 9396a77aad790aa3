package app.game;

import battle.Cell2;
import battle.Facility;
import battle.Map;
import battle.Unit;
import core.GameState;
import data.Building;
import data.Item;
import java.util.Vector;
import kairo.android.ui.o;

/**
 * Queues the visible part of a map for drawing: floor tiles, building bodies and per-building
 * overlays, each with a layer number, key and depth.
 */
public final class BoardPainter extends BasePanel {

    private static int viewWidth = 240;
    private static int viewHeight = 216;
    private int scrollY;
    // pieces に集めた数
    private int undoCount;
    public int scrollX;
    public int demand;
    public boolean active;
    // 描画対象として集めたピース
    private Cell2[] pieces = new Cell2[32 * 32];
    private GameState game = GameState.getInstance();

    /**
     * viewcp and viewsp are only passed through to hitTest and the final bounds test. A piece is
     * drawn only where hitTest returns a nonzero grid.
     */
    private void drawBoard(Map map, int[] viewcp, int[][] viewsp) {
        boolean isAlive = game.isInGame() && game.isPlayerActive();
        boolean specR = game.save.values[10] == 1;

        int[] offset = map.getOffset();
        int viewX = scrollX - map.originX - offset[0];
        int viewY = scrollY - map.originY - offset[1];
        // 1セルは 44x36
        int cellMinX = GameState.clamp(viewX / 44, 0, map.cellLists[0].length - 1);
        int cellMinY = GameState.clamp(viewY / 36, 0, map.cellLists.length - 1);
        int cellMaxX = GameState.clamp((viewX + viewWidth) / 44, 0, map.cellLists[0].length - 1);
        int cellMaxY = GameState.clamp((viewHeight + viewY) / 36, 0, map.cellLists.length - 1);
        // Reset every frame. Only the first undoCount entries of pieces are valid afterwards.
        this.undoCount = 0;
        // 画面内のセルにあるピースを重複なく集める
        for (int cy = cellMinY; cy <= cellMaxY; cy++) {
            for (int cx = cellMinX; cx <= cellMaxX; cx++) {
                Vector piecesVec = map.cellLists[cy][cx];
                for (int i = 0; i < piecesVec.size(); i++) {
                    Cell2 piece = (Cell2) piecesVec.elementAt(i);
                    // A piece can sit in several cell lists, for example a multi-cell building.
                    // The marked flag keeps it from being collected twice. Null entries are
                    // skipped.
                    if (piece != null && !piece.marked) {
                        this.pieces[this.undoCount] = piece;
                        this.undoCount++;
                        piece.marked = true;
                    }
                }
            }
        }
        // Marks are cleared straight after gathering, before any drawing, so the next frame's
        // duplicate check starts from unmarked pieces. The drawing loop below has no early return,
        // so nothing can leave a mark set.
        for (int i = 0; i < this.undoCount; i++) {
            this.pieces[i].marked = false;
        }
        int oX = 0 - scrollX;
        // Pieces are drawn 24 pixels below the top of the view.
        int oY = 24 - scrollY;
        int objsLv = game.save.values[45];
        Cell2[] pieces = this.pieces;
        int undoCount = this.undoCount;
        for (int pi = 0; pi < undoCount; pi++) {
            Cell2 piece = pieces[pi];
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
                    if (kairo.android.a.b_2.a(bits, 8)) {
                        shadow = 8;
                    } else if (game.save.values[56] == 0) {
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
                int shadow = kairo.android.a.b_2.a(bits, 4) ? kairo.android.a.b_2.c(bits, 4) | 2 : bits;
                for (int xi = 0; xi < b.height; xi++) {
                    for (int yi = 0; yi < b.width; yi++) {
                        // The anchor piece is the last row and column of the footprint. Rows run
                        // from row - (height - 1) to row, and columns from col - (width - 1) to
                        // col. For example, height 2 and width 3 at row 5, col 7 cover rows 4..5
                        // and cols 5..7, all of which must exist in the layer. The xi loop runs
                        // over b.height and picks the row.
                        Cell2 otherPiece = piece.area.layers[piece.layer].cells[piece.row - (b.height - 1) + xi][piece.col - (b.width - 1) + yi];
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
                    pnd = kairo.android.a.b_2.c(pnd, 1);
                }
                // The highlight is forced on for a kind 0 facility whose first unit is in state 5.
                // This reads f.units, so kind 0 buildings need a facility.
                if (b.kind == 0 && game.isPlayerActive() && f.units.size() > 0 && ((Unit) f.units.firstElement()).state == 5) {
                    pnd |= 1;
                }
                o spr = resolveSprite(b);
                int z = piece.depth;
                // Flag 2 drops the building to its layer's base depth, the same formula as the
                // tile without the -1, so it sits one step above its floor tile. Building 121 does
                // this only with specR, and 123 and 124 never do.
                if (piece.hasFlag(2) && (b.id != 121 || specR) && b.id != 124 && b.id != 123) {
                    z = piece.area.index * 1000000000 + piece.layer * 50000000;
                }
                int frame = piece.getFrame();
                // An open frame on a covered cell is never highlighted.
                if (b.isOpenFrame(frame) && piece.area.layers[piece.layer].isCovered(piece.col, piece.row)) {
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
                            if (piece.area.layers[piece.layer].cells[piece.row][piece.col - b.width].getBuildingId() != 115) {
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
                            if (b.id == 108 && game.isInGame() && game.save.values[68] == 1) {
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
                                Cell2 o1 = piece.area.layers[piece.layer].cells[piece.row - 1][piece.col + 1];
                                if (piece.depth < o1.depth) {
                                    drawOnLayersWith(grid, 3, b.id * 10000 + by * 100 + bx, o1.depth + 1, b.imageId, showF, paintX, paintY, pnd, 1);
                                }
                            }
                            drawOnLayersAt(grid, 3, b.id * 10000 + by * 100 + bx, z, b.imageId, showF, paintX, paintY, pnd);
                        }
                    }
                }

                // 設備ごとの装飾
                int grid3 = hitTest(viewcp, viewsp, kairo.android.a.b_2.a(piece.flags, (short) 4) | 2, bounds);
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

                if (b.id == 1 && grid != 0 && piece.getFrame() % 2 == 0 && (specR || piece.layer == game.save.values[37])) {
                    int grid4 = hitTest(viewcp, viewsp, 2, bounds);
                    if ((piece.flags & 8) == 0 && grid4 != 0) {
                        Cell2 otherPiece = piece.area.layers[piece.layer].cells[piece.row][piece.col + 1];
                        int paintX2 = otherPiece.screenX + offset[0] + oX;
                        int paintY2 = otherPiece.screenY + offset[1] + oY;
                        // Reads the layer below and the next column, so this needs layer >= 1 and
                        // col + 1 inside the layer.
                        if (piece.area.layers[piece.layer - 1].cells[piece.row][piece.col + 1].getBuildingId() == 117) {
                            drawStatusIcons(otherPiece, grid4, paintX2, paintY2, 48, 2, pnd);
                        } else {
                            drawStatusIcons(otherPiece, grid4, paintX2, paintY2, 48, 1, pnd);
                        }
                    }
                }

                if (b.id == 110 && grid3 != 0) {
                    // このマスに同じ階のユニットがいるか
                    boolean soNear = false;
                    for (int ci = 0; ci < piece.area.units.size(); ci++) {
                        Unit u = (Unit) piece.area.units.elementAt(ci);
                        if (u.layer != piece.layer)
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
                    if (game.isInGame() && game.save.values[68] == 1) {
                        lace = 4;
                        pnd = 0;
                    }
                    if (soNear) {
                        drawOnLayersAt(grid3, 4, by * 100 + bx, game.depthOf(piece, game.partSprites.sprites[powerObj], 1, 0), powerObj, lace + 1, paintX, paintY, pnd);
                        drawOnLayersAt(grid3, 4, by * 100 + bx, game.depthOf(piece, game.partSprites.sprites[powerObj], 2, 0), powerObj, lace + 2, paintX, paintY, pnd);
                        // The third part appears only on layers below save value 37.
                        if (piece.layer < game.save.values[37]) {
                            drawOnLayersAt(grid3, 4, by * 100 + bx, game.depthOf(piece, game.partSprites.sprites[powerObj], 3, 0), powerObj, lace + 3, paintX, paintY, pnd);
                        }
                    } else {
                        drawOnLayersAt(grid3, 4, by * 100 + bx, game.depthOf(piece, game.partSprites.sprites[powerObj], 0, 0), powerObj, lace + 0, paintX, paintY, pnd);
                    }
                }

                if (b.id == 115 && grid != 0 && piece.getFrame() == 0 && piece.layer < game.save.values[37]) {
                    int x2 = paintX + 4;
                    int y2 = paintY + 2;
                    int lace = 0;
                    if (game.isInGame() && game.save.values[68] == 1) {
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
                    if (isCompactLayout()) {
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
                            float dx = kairo.android.e.a.a_2.d(task[3]);
                            float dy = kairo.android.e.a.a_2.b(task[3]);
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
                        int dropY = kairo.android.g.a_2.a(y, y - 15, game.partSprites.sprites[40].d() - 10, dispPoint, 50);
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
                if (b.id == 45 && grid != 0 && !piece.area.layers[piece.layer].isBlocked(piece.col, piece.row) && !game.isInGame()) {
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
                                anime = (task[0] - 25) / values2[0][0] % game.partSprites.sprites[73].d();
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
                    drawOnLayersAt(grid, 12, by * 100 + bx, game.depthOf(piece, spr, 0, 0), 0, game.save.values[41], spr.a(0, 0)[6] + paintX - 7,
                            paintY + spr.a(0, 0)[7], pnd);
                }

                if (piece.tileType == 126 && specR && game.save.values[40] != -1) {
                    // Switches between tileFrame and tileFrame + 7 every 100 units of save value
                    // 40. For example, 150 gives +7 and 250 gives +0.
                    int anime = piece.tileFrame + game.save.values[40] / 100 % 2 * 7;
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
}
