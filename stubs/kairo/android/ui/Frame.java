/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.ui;

import android.graphics.Bitmap;

/** An image: a Bitmap the game draws into through its Canvas. */
public class Frame {

    private Bitmap bitmap;
    private Canvas canvas;

    public Frame(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static Frame create(int width, int height) {
        return create(width, height, true);
    }

    /** An image of the size, with an alpha channel or opaque. */
    public static Frame create(int width, int height, boolean alpha) {
        return createWithConfig(width, height, alpha, Bitmap.Config.ARGB_8888);
    }

    public static Frame createWithConfig(int width, int height, boolean alpha, Bitmap.Config config) {
        Bitmap b = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), config);
        b.setHasAlpha(alpha);
        return new Frame(b);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The canvas that draws into this image (one per image). */
    public Canvas getCanvas() {
        if (canvas == null) {
            canvas = new Canvas(this);
        }
        return canvas;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    /** Fills the whole image with the colour (red, green, blue, alpha). */
    public void fill(int r, int g, int b, int a) {
        bitmap.eraseColor(android.graphics.Color.argb(a, r, g, b));
    }

    public void recycle() {
        bitmap.recycle();
        canvas = null;
    }

    /** The same as recycle. */
    public void dispose() {
        recycle();
    }
}
