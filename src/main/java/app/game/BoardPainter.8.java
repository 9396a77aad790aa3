package app.game;

import battle.Cell2;
import battle.Facility;
import battle.MapLayer;
import battle.Stage;
import battle.Unit;
import building.Building;
import building.Building2;
import game2.GameState;
import java.util.Vector;
import kairo.android.core.EffectState;
import kairo.android.gfx.math.Vector3;
import kairo.android.ui.Canvas;
import kairo.android.ui.Frame;
import kairo.android.ui.InputManager;
import kairo.android.ui.Painter;

public final class BoardPainter extends BaseScreen {
	private static final int[][] ROOM_OFFSETS = {
			{19, 8}, {19, 3}, {0, 3}, {19, 3}, {19, 3},
			{0, 0}, {3, 3}, {19, 0}, {0, 3}, {0, 3}
	};

	private BusRouteView route;
	public int mode;
	public Unit selectedRoom;
	public Unit currentTarget2;
	public int scrollX;
	private int scrollY;
	private int cachedMinX, cachedMinY;
	private int lastBoardHeight;
	public int cacheX;
	public int cacheY;
	private int selectedIndex;
	public boolean dragging;
	public boolean active;
	public int animTicks;
	private int currentFloor;
	private int rating;
	private int reputation;
	private int costTotal;
	private int funds;
	private int animStep;
	private int animX;
	private int animY;
	private Building2 currentRoom;
	private int bonusPoints;
	private int cellY;
	private boolean hasFocus;
	private boolean enabled;
	private boolean paused;
	private boolean isPaused;
	private int fadeTicks;
	private Cell2 anchorSprite;
	public int actionType2;
	private int dragStartX;
	private Frame backBuffer;
	private Canvas backCanvas;
	private Frame frameBuffer;
	private Canvas frameCanvas;
	private int floor;

	private static int viewWidth = 240;
	private static int viewHeight = 216;
	private int[] layerCounts = new int[4];
	private Vector3 bitmapA = new Vector3();
	private EffectState effectState2 = new EffectState();

	private GameState game = GameState.getInstance();
	private InputManager renderer = InputManager.getInstance();

	// Scrolls the board's back buffer and returns the screen rectangles that need redrawing.
	private int[][] scrollView() {
		Canvas canvas = renderer.lock(backCanvas);
		boolean full = game.settings.values[10] == 1;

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
				eff = game.settings.values[38] / 100;
				// This folds the setting down. For example, 300 gives 3, which becomes 1, and 400
				// gives 4, which becomes 0.
				if (eff >= 3) {
					eff = 4 - eff;
				}
				cellInt = game.settings.values[10] == 0 ? 0 : eff;
			} else {
				cellInt = 0;
			}

			if (full) {
				int off = 24;
				int tileW = 44;
				int tileH = 22;
				int baseX = game.settings.values[39];
				int ty = game.settings.values[44] + game.settings.values[56];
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
			renderer.unlock(canvas);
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
			Cell2[][] objects = game.layers[0].getCells(floor);
			int x = bonusPoints;
			int y = cellY;
			int viewX = game.settings.values[4];
			int viewY = game.settings.values[5] + Stage.offsetFor(floor);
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
				if (game.units[selectedIndex].mode) {
					game.units[selectedIndex].mode = false;
				}
			}
		}
	}

	private Cell2 currentCell() {
		return findTileObject(game.settings.values[4], game.settings.values[5]);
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
							Cell2 co = f.cells[row][col];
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
		int baseX = game.settings.values[4];
		int baseY = game.settings.values[5];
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

	private Cell2 getCursorCell() {
		return currentCell();
	}

	@Override
	public final int lookupCell(int index, int floor) {
		return super.lookupCell(index, floor);
	}

	public final Painter selectPalette(Building building) {
		return building.level < 1000 ? game.lowPainter : game.highPainter;
	}

	public final void setState(int mode) {
		if (mode == 6) {
			// The previous mode is saved here because this.mode is overwritten only at the end of
			// the method.
			actionType2 = this.mode;
			currentTarget2 = null;
			dragging = false;
			selectedRoom = null;
			anchorSprite = null;
			game.resetTimer(100);
			game.showMessage(0, "\u4e0a\u4e0b\uff77\uff70\u3067\u968e\u5c64\u5909\u66f4\u3000\u3000\u5de6\u53f3\uff77\uff70\u3067\u623b\u308b",
					100, 10, 1728000, 0);
		}

		if (this.mode == 6) {
			game.resetTimer(100);
		}

		if (mode == 9) {
			currentFloor = game.settings.values[37];
			rating = game.settings.values[4];
			reputation = game.settings.values[5];
			MapLayer layer = game.layers[0].maxCursorX[game.layers[0].currentIndex()];
			int[][] minXY = new int[][]{{2, layer.objects.length - 2 - 1}, {2, 2}, {layer.objects[0].length - 1 - 1, 2}};
			// This moves the first corner's column to the midpoint between column 2 and the
			// last-but-one column.
			minXY[0][0] += (minXY[2][0] - minXY[0][0]) / 2;
			int boundLeft = GameState.textWidth(minXY[0][0], minXY[0][1], 6);
			int boundLeftBottom = GameState.textWidth(minXY[2][0], minXY[2][1], 6) + 11;
			int boundTop = GameState.textHeight(minXY[1][0], minXY[1][1], 3);
			int boundTopCenter = GameState.textHeight(minXY[0][0], minXY[0][1], 3) + 6;
			// These offsets centre the computed extent about x = 120 and place it relative to y =
			// 180.
			costTotal = 120 - (boundLeftBottom - boundLeft) / 2 - boundLeft;
			funds = 180 - (boundTopCenter - boundTop) - boundTop;
		}

		if (mode == 8) {
			effectState2.reset();
			bitmapA.set(0.0F, 0.0F, 0.0F);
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
		selectedRoom = target;
		anchorSprite = null;
		animStep = 0;
		animX = game.settings.values[4];
		animY = game.settings.values[5];
		// dragging is set after setState because setState(6) would clear it.
		setState(5);
		dragging = true;
	}

}
