package app.game;

import battle.Stage;
import data.Building;
import game2.GameState;
import kairo.android.math.geom.Vector3;
import kairo.android.ui.InputManager;
import kairo.android.ui.Sprite;

public final class BoardPainter extends BasePanel {

	private static final float FLOAT_SCROLLSPEED_TOUCH = 1.75F;

	private Vector3 bitmapA = new Vector3();

	private Vector3 bitmapB = new Vector3();

	private static int viewWidth = 240;

	private static int viewHeight = 216;

	private int scrollY;

	private boolean paused;

	private int idleFrames;

	private int actionPoints;

	private GameState game = GameState.getInstance();

	private InputManager renderer = InputManager.getInstance();

	private boolean enabled;

	public int mode;

	public int scrollX;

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
		if (!zUp && !zDown && !zLeft && !zRight && (mode == 6 || mode == 1 || mode == 2 || mode == 3 || mode == 7 || mode == 4) && this.display.isPressed(17) && !paused && enabled) {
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

		int prevX = game.status.values[4];
		int prevY = game.status.values[5];

		if (dx == 0 && dy == 0) {
			// Releasing input restarts the speed ramp.
			idleFrames = 0;
			if (bitmapA.x != 0.0F || bitmapA.z != 0.0F) {
				// Glide on with a decaying speed; the fractional rest is carried over to the next frame.
				bitmapB.add(bitmapA.x, bitmapA.y, bitmapA.z);
				bitmapA.set(bitmapA.x / FLOAT_SCROLLSPEED_TOUCH, bitmapA.y / FLOAT_SCROLLSPEED_TOUCH, bitmapA.z / FLOAT_SCROLLSPEED_TOUCH);

				// Each frame divides the glide speed by 1.75, e.g. 7, 4, 2.29, 1.31, 0.75, 0.43;
				// under 0.5 it snaps to zero so the glide ends.
				if (Math.abs(bitmapA.x) < 0.5F) {
					bitmapA.x = 0.0F;
				}

				if (Math.abs(bitmapA.z) < 0.5F) {
					bitmapA.z = 0.0F;
				}

				// The casts take only whole pixels; the fraction stays in bitmapB for later
				// frames.
				int sxxxi = (int) bitmapB.x;
				int syyyi = (int) bitmapB.z;
				bitmapB.add(-sxxxi, 0.0F, -syyyi);
				if (mode == 6 || mode == 1 || mode == 2 || mode == 3 || mode == 7 || mode == 4) {
					centerViewOn(game.status.values[4] + sxxxi, game.status.values[5] + syyyi);
				} else {
					centerOn(scrollX + sxxxi, scrollY + syyyi);
				}

				if (bitmapA.x == 0.0F && bitmapA.z == 0.0F) {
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
				game.status.values[4] = GameState.clamp(game.status.values[4] + dx, stage.x, endX - 6);
				game.status.values[5] = GameState.clamp(game.status.values[5] + dy, stage.y, endY - 6);
				scrollX = GameState.clamp(scrollX + dx, stage.x, endX - getViewWidth());
				scrollY = GameState.max(scrollY + dy, stage.y);
				scrollY = GameState.min(scrollY, endY - getViewHeight());
			} else {
				centerViewOn(game.status.values[4] + dx, game.status.values[5] + dy);
			}

			// Direct scrolling cancels any glide.
			bitmapA.set(0.0F, 0.0F, 0.0F);
		}

		// Only cursor movement counts as moved; the glide path above returns true on its own.
		boolean moved = prevX != game.status.values[4] || prevY != game.status.values[5];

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
}
