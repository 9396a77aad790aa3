package app.game;

import battle.Cell2;
import battle.Stage;
import battle.Unit;
import game2.GameState;
import java.util.Vector;
import kairo.android.math.MathUtil;
import kairo.android.ui.Brush;
import kairo.android.ui.Canvas;
import kairo.android.ui.Font;
import kairo.android.ui.Frame;
import kairo.android.ui.InputManager;
import kairo.android.util.Bits;
import kairo.android.util.Device;
import kairo.android.util.TextUtil;
import model.Building2;

// Board screen: draws the top and bottom status bars, checks building placement on the
// board and keeps the view inside the stage.
public final class BoardPainter extends BasePanel {

	private Vector commands;

	private int floor;

	public int scale;

	public int scrollX;

	private int scrollY;

	public Unit currentTarget2;

	public boolean active;
	private boolean canUndo;
	private boolean canBuild;

	public Unit selectedRoom;
	public int demand;

	public int cacheX;
	public int cacheY;
	public int cacheLayer;
	public long cacheKey;
	public int cacheIndex;

	private String lastLabel;
	private int lastProgress;

	private int activeCount;

	private int[] cellPos = new int[2];

	private GameState game = GameState.getInstance();
	private InputManager renderer = InputManager.getInstance();

	/**
	 * Walks from the current floor (ints[37]) down to the lowest floor and returns the first
	 * non-null cell whose type is not 109. The y is shifted by each floor's offset before the
	 * lookup. Returns null when no floor has a match.
	 */
	private Cell2 findTileObject(int x, int y) {
		int index = game.vars.ints[37];
		while (index >= game.stages[0].getMinFloor()) {
			Stage stage = game.stages[0];

			int[] horizontalTileOffset = game.stages[0].toCell(x, y + Stage.floorOffset(index));

			if (stage.contains(index, horizontalTileOffset[0], horizontalTileOffset[1])) {
				Cell2 result = stage.floors[index].cells[horizontalTileOffset[1]][horizontalTileOffset[0]];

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

					if (canPlace(game.buildingTypes[i].shape, floor, tx, ty)) {
						total += game.buildingTypes[i].capacity;
					}
				}
			}
		}
		return total;
	}

	private int sumSizeOfType(int type) {
		Cell2[][] cells = game.stages[0].getCells(floor);

		int total = 0;

		int[] region = getDirtyRegion();

		if (region != null) {
			for (int y = 0; y < region[3]; y++) {
				for (int x = 0; x < region[2]; x++) {
					int tx = region[0] + x;

					// Cells are indexed [row][column].
					Cell2 cell = cells[region[1] + y][tx];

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

				onTouch(touchEvent);
			}
			else if (type == 0) {
				game.triggerEvent(event[1], game.vars.refs[0], null);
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
					Building2 b = game.rooms[event[2]];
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

			String text = formatMoney(game.vars.longs[0]);
			canvas.drawString(text, Display.getWidth() - 8 - brush.stringWidth(text), 6);

			cacheKey = game.vars.longs[0];
		}

		renderer.unlock(canvas);
	}

	private void drawBottomBar() {
		Canvas canvas = renderer.lock(game.overlayLayer);

		int over = Display.getInset();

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
							if (unit.targetId != -1) {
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

}
