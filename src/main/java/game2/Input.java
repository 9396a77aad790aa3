package game2;

/** Key state by key code (non-zero: held). */
public class Input {

    public int[] keys = new int[128];
}
