package app.game;

/**
 * A UI event of a kind, posted by the screens (Display.postEvent, BasePanel.postEvent) and taken by
 * the game by its kind; data carries what the kind needs (a unit, a cell position).
 */
public class GameEvent {

	public final int kind;
	public int x;
	public int y;
	public int source;
	public Object data;

	public GameEvent(int kind) {
		this.kind = kind;
		this.source = -1;
	}

	public static GameEvent ofKind(int kind) {
		return new GameEvent(kind);
	}
}
