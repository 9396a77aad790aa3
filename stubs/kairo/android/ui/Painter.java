/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import kairo.android.util.Archive;
import kairo.android.util.Stream;

/**
 * A sprite sheet: sprites[id] holds the rows of a sprite's parts, each row {.., image, source x,
 * source y, width, height, x, y} drawn from images. frames are its animations (each a list of
 * steps whose entries are such rows; animations is the same array) and parts the pieces the game
 * shows or hides by id. load reads the placeholder art (see load).
 */
public class Painter {

    /** An animation: steps of part rows, the current one advanced by update. */
    public static class Clip {
        public int[][][] steps;
        public int step;

        public Clip(int[][][] steps) {
            this.steps = steps;
        }

        public int[][] getEntries(int step) {
            return steps.length == 0 ? new int[0][] : steps[step % steps.length];
        }

        /** The same rows as getEntries. */
        public int[][] getFrames(int step) {
            return getEntries(step);
        }

        public void update() {
            if (steps.length > 0) {
                step = (step + 1) % steps.length;
            }
        }
    }

    /** A piece the game shows in a frame (-1 hides it) and state. */
    public static class Part {
        public int frame;
        public int state;

        public void setFrame(int frame) {
            this.frame = frame;
        }

        public void setState(int state) {
            this.state = state;
        }
    }

    public int[][][] sprites;
    public Frame[] images = new Frame[0];
    public Clip[] frames = new Clip[0];
    /** The same array as frames. */
    public Clip[] animations = frames;
    public Part[] parts = new Part[0];

    public Painter(int[][][] sprites) {
        this.sprites = sprites;
    }

    public Painter() {
        this(new int[0][][]);
    }

    /** How many sprites, animations and parts the placeholder art stands for, and steps each animation has. */
    public static final int SLOTS = 1024, STEPS = 16;

    /**
     * Reads the placeholder art: one image (any format Android decodes), which stands for every
     * sprite, animation and part, SLOTS of each. An image taller than wide is a column of square
     * cells: cell i stands for sprite and animation i, those past its last cell show cell 0. Data
     * that is null or no image leaves the painter empty. The art may also be a zip of such images:
     * its entry "all" is read as above, and an entry named by a number is that sprite's and
     * animation's own image, whole; one taller than wide is a column of square cells, cell k for
     * the animation's step (the sprite's frame) k, those past its last cell showing cell 0. An entry
     * "origin" holds the point "x y" of each cell that stands at the place a sprite is drawn at
     * (without it, the cell's top left).
     */
    public void load(byte[] data) {
        release();
        Archive sheet = null;
        if (data != null && data.length > 1 && data[0] == 'P' && data[1] == 'K') {
            try {
                sheet = new Archive(data);
            } catch (java.io.IOException e) {
                return;
            }
            data = entry(sheet, "all");
        }
        byte[] at = sheet == null ? null : entry(sheet, "origin");
        String[] origin = at == null ? new String[] {"0", "0"} : new String(at).trim().split("\\s+");
        int ox = -Integer.parseInt(origin[0]), oy = -Integer.parseInt(origin[1]);
        Bitmap b = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        if (b == null) {
            return;
        }
        int side = Math.min(b.getWidth(), b.getHeight());
        images = new Frame[] {new Frame(b)};
        sprites = new int[SLOTS][][];
        frames = animations = new Clip[SLOTS];
        parts = new Part[SLOTS];
        for (int i = 0; i < SLOTS; i++) {
            int[][] rows = {{0, 0, 0, i < b.getHeight() / side ? i * side : 0, b.getWidth(), side, ox, oy}};
            int[][][] steps = new int[STEPS][][];
            java.util.Arrays.fill(steps, rows);
            sprites[i] = rows;
            frames[i] = new Clip(steps);
            parts[i] = new Part();
            byte[] own = sheet == null ? null : entry(sheet, String.valueOf(i));
            Bitmap image = own == null ? null : BitmapFactory.decodeByteArray(own, 0, own.length);
            if (image != null) {
                Frame[] more = java.util.Arrays.copyOf(images, images.length + 1);
                more[images.length] = new Frame(image);
                images = more;
                int w = image.getWidth(), cells = Math.max(1, image.getHeight() / w);
                int h = cells > 1 ? w : image.getHeight();
                for (int k = 0; k < STEPS; k++) {
                    steps[k] = new int[][] {{0, images.length - 1, 0, k < cells ? k * h : 0, w, h, ox, oy}};
                }
                sprites[i] = steps[0];
            }
        }
    }

    private static byte[] entry(Archive sheet, String name) {
        java.io.InputStream in = sheet.open(name);
        return in == null ? null : Stream.readAll(in);
    }

    public void release() {
        for (int i = 0; i < images.length; i++) {
            images[i].recycle();
        }
        images = new Frame[0];
        sprites = new int[0][][];
        frames = animations = new Clip[0];
        parts = new Part[0];
    }

    /** Draws sprite id in palette 0. */
    public void draw(Canvas canvas, float x, float y, int id) {
        draw(canvas, x, y, id, 0);
    }

    /** Draws sprite id with its parts placed from (x, y); this stand-in keeps one palette. */
    public void draw(Canvas canvas, float x, float y, int id, int palette) {
        if (id < 0 || id >= sprites.length) {
            return;
        }
        for (int[] p : sprites[id]) {
            if (p[1] >= 0 && p[1] < images.length) {
                canvas.drawRegion(images[p[1]], x + p[6], y + p[7], p[2], p[3], p[4], p[5]);
            }
        }
    }
}
