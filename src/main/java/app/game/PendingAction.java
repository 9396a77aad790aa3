package app.game;

/**
 * The action waiting to run once the game's data is loaded; reset drops it.
 */
public final class PendingAction {

	private static Runnable pending;

	private PendingAction() {
	}

	public static void reset() {
		pending = null;
	}
}
