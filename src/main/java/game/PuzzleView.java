package game;

import battle.Cell2;
import battle.Unit;
import core.GameOfFebruary;
import data.Building;
import data.Card;
import kairo.android.ui.Canvas;
import kairo.android.ui.SpriteSheet;
import kairo.android.util.MathUtil;
import app.widget.ButtonPanel;

public final class PuzzleView extends BasePanel {
  private static int vwidth = 240;
  private static int vheight = 216;
  public int scale;
  private int buildingIndex;
  private int[][] cellBuildingIds;
  private boolean[][] tileFlags;
  private int[][] cellCodes;
  private int scrollY;
  private int rangeEnd;
  private boolean guideSuppressed;
  private int guideTimer;
  private int rangeStart;
  private int moveSource;
  private int drawPhase;
  private int confirmError;
  private int floorBannerTimer;
  private boolean active;
  public int mode;
  public int constructing;
  public int scrollX;
  public int frameCount;
  public Unit focusUnit;
  public boolean hideOverlay;
  public int bonusTime;
  private GameOfFebruary puzzle = GameOfFebruary.getInstance();

  private void drawMap(Canvas canvas) {
    boolean isChoice = !hideOverlay;

    canvas.setClip(0.0F, 24.0F, vwidth, vheight);
    // The guide shows only while key 17 is held in these modes; guideTimer counts held frames and
    // is not reset in this method.
    if ((mode == 1 || mode == 4 || mode == 2 || mode == 3 || mode == 7)
            && display.isKeyHeld(17) && !guideSuppressed && active) {
      guideTimer++;
      int alpha = 255;

      // Alpha stays at 255 for the first 20 held frames, then fades to 0 over the next 20.
      if (guideTimer > 20)
        alpha = MathUtil.interpolate(255, 0, 20, guideTimer - 20, 0);

      if (alpha > 0) {
        Cell2 cell = this.currentCell();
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

      int tx = display.viewX;
      int ty = display.viewY;
      int mw = vwidth;
      int mh = vheight - 22;
// scroll edge indicators
      if (ty < 48) {
        GameOfFebruary.drawFrame(canvas, 0, 24, puzzle.sprites.frames[133], 0, mw, -1);
        puzzle.sprites.draw(canvas, mw / 2 + 0, 24.0F, 134, 0);
      }
      if (tx > mw + 0 - 24) {
        GameOfFebruary.drawFrame(canvas, mw + 0, 24, puzzle.sprites.frames[133], 1, -1, mh);
        puzzle.sprites.draw(canvas, mw + 0, mh / 2 + 24, 134, 1);
      }

      if (ty > mh + 24 - 24) {
        GameOfFebruary.drawFrame(canvas, 0, mh + 24, puzzle.sprites.frames[133], 2, mw, -1);
        puzzle.sprites.draw(canvas, mw / 2 + 0, mh + 24, 134, 2);
      }
      if (tx < 24) {
        GameOfFebruary.drawFrame(canvas, 0, 24, puzzle.sprites.frames[133], 3, -1, mh);
        puzzle.sprites.draw(canvas, 0.0F, mh / 2 + 24, 134, 3);
      }
    }
    canvas.clearClip();

    drawPhase = 33;
    int vx = display.getMarginLeft();
    int vw = GameOfFebruary.fitWidth(display.getWidth(), vx * 2 + 240);
    // Horizontal stretch of the 240 px layout; e.g. vw 300 with margin vx 30 gives (300-60)/240 =
    // 1.0.
    float scaleX = (vw - vx * 2) / 240.0F;
    Canvas c0 = puzzle.beginLayer(canvas);
    if (mode != 0 && mode != 5) {
//床選択表示
      if (mode == 6) {
        GameOfFebruary.drawFrame(c0, vx, vheight + 24 - 22, puzzle.sprites.frames[65], 0, vw - vx * 2, -1);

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
        puzzle.sprites.draw(c0, ofs, y, frame, puzzle.state.vals[37] - puzzle.layers[0].getHiddenRows());
        c0.clearClip();

        int[] rects = puzzle.sprites.frames[frame].getRect(puzzle.state.vals[37] - puzzle.layers[0].getHiddenRows(), 0);
        c0.setTint(1, 128, 128);
        c0.setColor(Canvas.rgb(0, 0, 255));
        c0.fillRect((rects[6] - 5 + 1) * scaleX + ofs, rects[7] + y + 1.0F, (rects[4] + 10 - 1) * scaleX, rects[5] - 1);
        c0.setTint(0, 255, 0);
//数値表示
        SpriteSheet painter = puzzle.painter;
        float ix = ofs + (rects[4] + 10) * scaleX;
        float iy = rects[7] + y;
        painter.draw(c0, ix, rects[5] / 2 + iy - 1.0F, 22, 0);
        // The floor number shown is 1-based.
        String s = String.valueOf(puzzle.state.vals[37] - puzzle.layers[0].getHiddenRows() + 1);
        c0.setColor(Canvas.rgb(30, 30, 30));
        c0.drawTextAligned(s + "F", 94.0F * scaleX, GameOfFebruary.clampMax(y - 15.0F, display.getHeight() - 14), 4);
//建設表示
      } else if (mode == 1 || mode == 8) {
        Building b = puzzle.buildings[buildingIndex];
        String label = b.label;
        int t = b.time;
        GameOfFebruary.drawFrame(c0, vx, vheight + 24 - 22, puzzle.painter.frames[39], 0, vw - vx * 2, -1);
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
            Cell2 cell = currentCell();
            if (cell != null) {
              // The address is shown only when the cell's stage matches the stored building id and
              // the tile flag is set. Otherwise the stored code picks the error message.
              if (cell.stage == cellBuildingIds[cell.row][cell.column] && tileFlags[cell.row][cell.column]) {
                c0.setColor(Canvas.rgb(255, 255, 255));
                c0.drawText(formatText("\u4f4f\u6240(<0>F <1>,<2>)",
                    cell.stage - cell.sheet.getRowStart() + 1 + "\t" + (int) cell.column + "\t" + (int) cell.row), vx + 8,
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
            String s = placementErrorMessage(message);
            c0.setColor(Canvas.rgb(255, 255, 255));
            c0.drawText(s, vx + 8, vheight + 24 - 17 + 1);
          }
        }

      }
    } else if (this.isDemandVisible()) {
      int stage = puzzle.state.vals[45];
      // The narrow bar, with blink nonzero, is used for every stage except 0, and except stage 1
      // once vals[43] reaches 100.
      int blink = (stage != 0 && (stage != 1 || puzzle.state.vals[43] < 100)) ? 1 : 0;
      int need = puzzle.state.vals[42];
      if (stage == 0)
        need = puzzle.getHandIndex();
      int full = (need == puzzle.getCurrentHand()) ? 1 : 0;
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
          int vv = Math.abs(puzzle.state.vals[43]);
          cw -= MathUtil.interpolate(0.0F, bw + 15.0F, Math.abs(770), vv, 0.0F) * scaleX;
        } else if (stage == 1) {
          int vv = Math.abs(puzzle.state.vals[43]);
          cw = MathUtil.interpolate(0, 30, Math.abs(880), vv, 0) * scaleX + cw;
        }
        t = puzzle.state.vals[42];
      }
      // A value of -1 means there is no card, so cards is never indexed with -1.
      if (t != -1)
        puzzle.sprites.draw(c0, cw, y, 102, puzzle.cards[t].frameIndex);
      int a = puzzle.layers[0].rows.length - puzzle.layers[0].getHiddenRows() - 2;

      int wave = GameOfFebruary.oscillate(frameCount * 8, 2);
      // Upward swings are halved and downward ones are kept whole, so the bob is uneven. It stays
      // still while vals[56], vals[44] and vals[43] are all zero.
      int half = wave > 0 ? wave / 2 : wave;
      int anim = puzzle.state.vals[56] == 0 && puzzle.state.vals[44] == 0 && puzzle.state.vals[43] == 0 ? 0 : half;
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
          GameOfFebruary.drawFrame(c0, (int) (bx - 1.0F * scaleX), (int) barY, puzzle.sprites.frames[130], 1,
              (int) (c.needed * (1.0F * scaleX + barLen) / c.total + 0.5F), -1);
          // tick marks on the progress bar
          for (int ii = 0; ii < c.costs.length; ii++) {
            // A tick sits at pct percent of the bar, shifted one pixel left and clamped to [-1,
            // barLen]. Ticks before maxPlays are gold, and all are gold when maxPlays is -1.
            float eff = GameOfFebruary.clamp(puzzle.tiers[c.costs[ii]].pct * barLen / 100.0F - 1.0F, -1.0F, barLen) + bx;
            c0.setColor(Canvas.rgb(255, 255, 255));
            if (c.maxPlays == -1 || ii < c.maxPlays)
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
              if (i <= puzzle.state.vals[61]) {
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
                puzzle.drawCardIcon(c0, (int) ix, (int) iy, 65, bonus, 1, u.getAdjacentTiles());
                // Only the newest counted child gets the effect. Type 1 shows for 16 frames and
                // type 2 for 30 frames, bobbing 1 px every 6 frames. bonusTime only grows here.
                if (bonus != 0 && i == puzzle.state.vals[61]) {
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
      GameOfFebruary.drawFrame(c0, vx, vheight + 24 - 22, puzzle.painter.frames[39], 0, vw - vx * 2, -1);
      Cell2 cell = this.currentCell();
      int cost;
      // With no range started, the single cell's building value is the cost. Once a range is
      // started, the cost is summed up to rangeEnd.
      if (rangeStart == -1) {
        String text;
        if (cell != null && cell.getBuilding() != null && cellBuildingIds[cell.row][cell.column] == cell.stage && tileFlags[cell.row][cell.column]) {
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
      GameOfFebruary.drawFrame(c0, vx, vheight + 24 - 22, puzzle.painter.frames[39], 0, vw - vx * 2, -1);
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
      GameOfFebruary.drawFrame(c0, vx, vheight + 24 - 22, puzzle.painter.frames[39], 0, vw - vx * 2, -1);
      Cell2 cell = this.currentCell();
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
    if (GameOfFebruary.isVisible(this) && isChoice) {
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

        if (id == puzzle.state.vals[37]) {
          c2.setColor(GameOfFebruary.highlightColor);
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
      puzzle.drawLabel(c2, 90, "", puzzle.state.vals[37] - puzzle.layers[0].getHiddenRows() + 1, ":", display.getWidth() - 9 + dx, 32, 2, 4);
      c2.popClip();

      floorBannerTimer++;
      if (floorBannerTimer >= 45)
        floorBannerTimer = -1;
    }

    drawPhase = 36;
    if (puzzle.state.vals[45] == 7) {
      // In state 7 the screen darkens over 20 ticks once vals[57] passes 30. In state 8 it
      // lightens as vals[57] runs 0..20. The tint is reset after each fill.
      int rate = MathUtil.interpolate(0, 255, 20, puzzle.state.vals[57] - 30, 0);
      if (rate > 0) {
        c2.setTint(1, rate, 255 - rate);
        c2.setColor(0, 0, 0);
        c2.fillRect(0.0F, 0.0F, display.getWidth(), display.getHeight());
        c2.setTint(0, 255, 0);
      }
    }
    if (puzzle.state.vals[45] == 8) {
      int rate = MathUtil.interpolate(255, 0, 20, puzzle.state.vals[57], 0);
      if (rate > 0) {
        c2.setTint(1, rate, 255 - rate);
        c2.setColor(0, 0, 0);
        c2.fillRect(0.0F, 0.0F, display.getWidth(), display.getHeight());
        c2.setTint(0, 255, 0);
      }
    }
  }

}
