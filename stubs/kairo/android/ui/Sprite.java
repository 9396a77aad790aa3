/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.ui;

import java.util.Vector;

/**
 * A sprite of a sheet: frames[f] holds the rows of frame f's parts, each row {.., image, source x,
 * source y, width, height, x, y}. Sprites are drawn inside the clip rectangle last pushed.
 */
public class Sprite {

    private static final Vector<int[]> clips = new Vector<int[]>();

    public int[][][] frames;

    public Sprite(int[][][] frames) {
        this.frames = frames;
    }

    /**
     * The row of part part in frame frame ([1] its image, [4] and [5] its width and height, [6] and
     * [7] its x and y offset). getFrame, getRect, frameRect and getPart give the same row.
     */
    public int[] a(int frame, int part) {
        return frames[frame][part];
    }

    public int[] getFrame(int frame, int part) {
        return a(frame, part);
    }

    public int[] getRect(int frame, int part) {
        return a(frame, part);
    }

    public int[] frameRect(int frame, int part) {
        return a(frame, part);
    }

    public int[] getPart(int frame, int part) {
        return a(frame, part);
    }

    public int frameCount() {
        return frames.length;
    }

    /**
     * Draws every part of frame frame, cut from images, placed from (x, y), inside the clip last
     * pushed.
     */
    public void draw(Canvas canvas, int x, int y, Frame[] images, int frame) {
        boolean clipped = !clips.isEmpty();
        if (clipped) {
            int[] c = clips.lastElement();
            canvas.clip(c[0], c[1], c[2], c[3]);
        }
        for (int[] p : frames[frame]) {
            if (p[1] >= 0 && p[1] < images.length) {
                canvas.drawRegion(images[p[1]], x + p[6], y + p[7], p[2], p[3], p[4], p[5]);
            }
        }
        if (clipped) {
            canvas.unclip();
        }
    }

    /** The same as draw. */
    public void render(Canvas canvas, int x, int y, Frame[] images, int frame) {
        draw(canvas, x, y, images, frame);
    }

    /** Sprites draw only inside (x, y, w, h) until popClip. */
    public static void pushClip(int x, int y, int w, int h) {
        clips.addElement(new int[] {x, y, w, h});
    }

    public static void popClip() {
        if (!clips.isEmpty()) {
            clips.removeElementAt(clips.size() - 1);
        }
    }
}
