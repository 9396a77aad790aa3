package game2;

import kairo.android.ui.Canvas;
import kairo.android.ui.Frame;
import kairo.android.ui.Sprite;

import java.util.IdentityHashMap;

/**
 * A sheet of sprites with the images their rows cut from (row {.., image, source x, source y,
 * width, height, x, y}). The board names the sprites sprites, parts or frames, and the images
 * images or atlas: the same arrays.
 */
public class Sheet {

    /** The sheet of a painter: sprite i's frames are the steps of the painter's animation i. */
    public Sheet(kairo.android.ui.Painter painter) {
        this(spritesOf(painter), painter.images);
    }

    private static Sprite[] spritesOf(kairo.android.ui.Painter painter) {
        Sprite[] s = new Animation[painter.frames.length];
        for (int i = 0; i < s.length; i++) s[i] = new Animation(painter.frames[i].steps);
        return s;
    }

    /** The images of each sprite of a sheet, for the helpers that are given a sprite alone. */
    private static final IdentityHashMap<Sprite, Frame[]> sheetImages = new IdentityHashMap<Sprite, Frame[]>();

    public Sprite[] sprites, parts, frames;
    public Frame[] images, atlas;

    public Sheet(Sprite[] sprites, Frame[] images) {
        this.sprites = parts = frames = sprites;
        this.images = atlas = images;
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) sheetImages.put(sprites[i], images);
        }
    }

    /** The images the sprite's rows cut from (none when no sheet holds it). */
    public static Frame[] imagesOf(Sprite sprite) {
        Frame[] f = sheetImages.get(sprite);
        return f == null ? new Frame[0] : f;
    }

    /** Frame frame of a sprite with its parts placed from (x, y), each stretched to w x h (-1: its own size). */
    public static void drawFrame(Canvas canvas, float x, float y, Sprite sprite, int frame, int w, int h) {
        Frame[] images = imagesOf(sprite);
        int[][] rows = sprite.frames[frame];
        for (int i = 0; i < rows.length; i++) {
            int[] p = rows[i];
            if (p[1] < 0 || p[1] >= images.length) continue;
            canvas.drawRegion(images[p[1]], x + p[6], y + p[7], w < 0 ? p[4] : w, h < 0 ? p[5] : h, p[2], p[3], p[4], p[5]);
        }
    }

    /** Frame frame of sprite id, placed from (x, y). */
    public void draw(Canvas canvas, float x, float y, int id, int frame) {
        drawFrame(canvas, x, y, sprites[id], frame, -1, -1);
    }

    public void draw(Canvas canvas, float x, float y, int id) {
        draw(canvas, x, y, id, 0);
    }

    public void drawDefault(Canvas canvas, int x, int y, int id) {
        draw(canvas, x, y, id, 0);
    }

    public void drawPart(Canvas canvas, float x, float y, int id, int frame) {
        draw(canvas, x, y, id, frame);
    }
}
