package game2;

/**
 * An animation: frames[f] holds the parts of frame f, each row {.., kind (0 body, 1 head), .., ..,
 * width, height, x, y}.
 */
public class Animation {

    public int[][][] frames;

    public Animation(int[][][] frames) {
        this.frames = frames;
    }

    public int frameCount() {
        return frames.length;
    }

    public int[][] frameParts(int frame) {
        return frames[frame];
    }

    /** Row part of frame f. */
    public int[] getFrame(int f, int part) {
        return frames[f][part];
    }
}
