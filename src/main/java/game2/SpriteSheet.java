package game2;

/**
 * Sprites as animations, each a list of frames: a sheet under the units' names, its animations the
 * same array as its sprites (GameState.unitSprites is the actor sheet, effectSprites the effect
 * sheet and iconSprites the icon sheet).
 */
public class SpriteSheet extends Sheet {

    public Animation[] animations;

    public SpriteSheet(kairo.android.ui.Painter painter) {
        super(painter);
        animations = (Animation[]) sprites;
    }
}
