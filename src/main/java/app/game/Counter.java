package app.game;

/**
 * A count that starts at 0. The screens make one while they load, so the class stands ready.
 */
public final class Counter {

	public int value;

	public Counter() {
	}
}
