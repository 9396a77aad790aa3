package game2;

/**
 * An animation: frames[f] holds the parts of frame f, each row {.., kind (0 body, 1 head), .., ..,
 * width, height, x, y}. It is a sprite of a sheet under the units' names.
 */
public class Animation extends kairo.android.ui.Sprite {

    public Animation(int[][][] frames) {
        super(frames);
    }

    public int[][] frameParts(int frame) {
        return frames[frame];
    }
}
