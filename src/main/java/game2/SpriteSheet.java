package game2;

/** Sprites as animations, each a list of frames. */
public class SpriteSheet {

    public Animation[] animations;
    /** The images the frames' rows cut from (row [1] is the index). */
    public kairo.android.ui.Frame[] images = new kairo.android.ui.Frame[0];

    public SpriteSheet(Animation[] animations) {
        this.animations = animations;
    }
}
