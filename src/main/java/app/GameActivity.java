package app;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import app.game.BasePanel;
import app.game.BoardPainter;
import app.game.BootForm;
import app.game.Config;
import app.game.Display;
import kairo.android.ui.Canvas;
import kairo.android.ui.Frame;
import kairo.android.ui.IApplication;
import kairo.android.ui.InputManager;

/**
 * The start: makes the screens (the boot form, then the board it changes to), hands the engine its
 * screen, touches and keys, and runs a frame of the screen in front every 33 ms.
 */
public final class GameActivity extends Activity implements Runnable {

	/** Android's keys and the engine's key bits: left, up, right, down, select, then the digits. */
	private static final int[][] KEYS = {
		{ KeyEvent.KEYCODE_DPAD_LEFT, 65536 }, { KeyEvent.KEYCODE_DPAD_UP, 131072 },
		{ KeyEvent.KEYCODE_DPAD_RIGHT, 262144 }, { KeyEvent.KEYCODE_DPAD_DOWN, 524288 },
		{ KeyEvent.KEYCODE_DPAD_CENTER, 1048576 }, { KeyEvent.KEYCODE_ENTER, 1048576 },
	};

	private Frame screen;
	private Canvas canvas;
	private InputManager input;
	private ImageView view;
	private Thread loop;
	/** Distance between two fingers at the last touch event, in game pixels. */
	private int pinchSpread;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		IApplication.setContext(this);
		input = new InputManager();
		screen = Frame.create(Display.getWidth(), Display.getHeight());
		canvas = new Canvas(screen);
		view = new ImageView(this);
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		view.setImageBitmap(screen.getBitmap());
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				int x = (int) (e.getX() * screen.getWidth() / Math.max(1, v.getWidth()));
				int y = (int) (e.getY() * screen.getHeight() / Math.max(1, v.getHeight()));
				int action = e.getActionMasked();
				if (e.getPointerCount() >= 2) {
					// Two fingers zoom by the change of their distance, in game pixels.
					float gx = (e.getX(1) - e.getX(0)) * screen.getWidth() / Math.max(1, v.getWidth());
					float gy = (e.getY(1) - e.getY(0)) * screen.getHeight() / Math.max(1, v.getHeight());
					int spread = (int) Math.sqrt(gx * gx + gy * gy);
					if (action == MotionEvent.ACTION_MOVE) {
						input.pinch(spread - pinchSpread);
					}
					pinchSpread = spread;
					return true;
				}
				input.touch(x, y, action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL);
				return true;
			}
		});
		setContentView(view);
		new BootForm();
		new BoardPainter();
		Config.getInstance().changeScene(0);
		Config.getInstance().advance();
	}

	/**
	 * Runs one frame of the screen in front, makes the scene change it asked for, and shows the
	 * screen with its guide buttons; false once the game has ended.
	 */
	public boolean frame() throws Exception {
		Config scenes = Config.getInstance();
		boolean going = scenes.currentScreen().update() && scenes.advance();
		Display.endFrame();
		BasePanel panel = scenes.currentScreen();
		panel.draw(canvas);
		panel.drawGuides(canvas);
		view.postInvalidate();
		return going;
	}

	/** What the screen shows now. */
	public Frame getScreen() {
		return screen;
	}

	public void run() {
		try {
			while (loop == Thread.currentThread() && frame()) {
				IApplication.waitFrames(1);
			}
		} catch (Exception e) {
			android.util.Log.e("GameActivity", "the game stopped", e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		loop = new Thread(this);
		loop.start();
	}

	@Override
	protected void onPause() {
		loop = null;
		super.onPause();
	}

	private boolean key(int code, boolean down) {
		int digit = code - KeyEvent.KEYCODE_0;
		for (int[] k : KEYS) {
			if (k[0] == code) {
				input.key(k[1], down);
				return true;
			}
		}
		if (digit >= 0 && digit <= 9) {
			input.key(1 << digit, down);
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int code, KeyEvent event) {
		return key(code, true) || super.onKeyDown(code, event);
	}

	@Override
	public boolean onKeyUp(int code, KeyEvent event) {
		return key(code, false) || super.onKeyUp(code, event);
	}
}
