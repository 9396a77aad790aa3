package game2;

/** Sprites as animations, each a list of frames. */
public class SpriteSheet {

    public Animation[] animations;

    public SpriteSheet(Animation[] animations) {
        this.animations = animations;
    }
}
