package game2;

/** The frame counter of the play screen. */
public class Timer {

    public int frame;
}
