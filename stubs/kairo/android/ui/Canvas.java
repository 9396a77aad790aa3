/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Draws onto a Frame (a Bitmap) with a colour, a blend (alpha), a tint, a clip and a transform.
 * Blend mode 0 draws opaque; mode 1 draws with the given alpha. Tint mode 1 darkens images by the
 * given grey; mode 0 draws them as they are.
 */
public class Canvas {

    private final Frame frame;
    private final android.graphics.Canvas canvas;
    private final Paint paint = new Paint();
    private final Paint imagePaint = new Paint();
    private final Brush brush;
    private boolean drawHidden;
    private int originX, originY;

    public Canvas(Frame frame) {
        this.frame = frame;
        this.canvas = new android.graphics.Canvas(frame.getBitmap());
        paint.setAntiAlias(false);
        paint.setTextSize(10);
        imagePaint.setFilterBitmap(false);
        brush = new Brush(paint);
    }

    public Frame getFrame() {
        return frame;
    }

    /** A colour from red, green and blue (opaque). */
    public static int rgb(int r, int g, int b) {
        return Color.rgb(r, g, b);
    }

    public void setColor(int color) {
        paint.setColor((color & 0xff000000) == 0 ? color | 0xff000000 : color);
    }

    public void setColor(int r, int g, int b) {
        paint.setColor(Color.rgb(r, g, b));
    }

    public void setColorRgb(int r, int g, int b) {
        setColor(r, g, b);
    }

    public Brush getBrush() {
        return brush;
    }

    // ---- blend and tint

    /** Mode 0: opaque; mode 1: the alpha given. */
    public void setBlend(int mode, int alpha) {
        int a = mode == 0 ? 255 : Math.max(0, Math.min(255, alpha));
        paint.setAlpha(a);
        imagePaint.setAlpha(a);
    }

    /** As setBlend(mode, src); dst (255 - src by the callers) is what shows through. */
    public void setBlend(int mode, int src, int dst) {
        setBlend(mode, src);
    }

    public void setBlendAlpha(int mode, int alpha) {
        setBlend(mode, alpha);
    }

    public void resetBlend() {
        setBlend(0, 255);
    }

    public void clearBlend() {
        resetBlend();
    }

    /** Mode 1 darkens images by the grey level (0 to 255); mode 0 clears the tint. */
    public void setTint(int mode, int level, int unused) {
        if (mode == 0) {
            imagePaint.setColorFilter(null);
        } else {
            int l = Math.max(0, Math.min(255, level));
            imagePaint.setColorFilter(new LightingColorFilter(Color.rgb(l, l, l), 0));
        }
    }

    public boolean isDrawHidden() {
        return drawHidden;
    }

    /** While set, the game draws also the parts it marks hidden; the canvas only keeps the flag. */
    public void setDrawHidden(boolean hidden) {
        drawHidden = hidden;
    }

    // ---- clip and transform

    /** Replaces the clip with the rectangle. */
    public void setClip(float x, float y, float w, float h) {
        canvas.restoreToCount(1);
        canvas.save();
        canvas.clipRect(x, y, x + w, y + h);
    }

    /** Clips to the rectangle until unclip. */
    public void clip(float x, float y, float w, float h) {
        canvas.save();
        canvas.clipRect(x, y, x + w, y + h);
    }

    public void unclip() {
        if (canvas.getSaveCount() > 1) {
            canvas.restore();
        }
    }

    public void pushClip(float x, float y, float w, float h) {
        clip(x, y, w, h);
    }

    public void popClip() {
        unclip();
    }

    /** Drops every clip (and the translation). */
    public void clearClip() {
        canvas.restoreToCount(1);
    }

    public void resetClip() {
        clearClip();
    }

    /** Puts the drawing origin at (x, y); translate(0, 0) puts it back. */
    public void translate(int x, int y) {
        canvas.translate(x - originX, y - originY);
        originX = x;
        originY = y;
    }

    public Matrix getMatrix() {
        return canvas.getMatrix();
    }

    public void setMatrix(Matrix m) {
        canvas.setMatrix(m);
    }

    // ---- shapes

    public void fillRect(float x, float y, float w, float h) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x, y, x + w, y + h, paint);
    }

    /** The outline of the rectangle from (x, y) to (x + w, y + h). */
    public void strokeRect(float x, float y, float w, float h) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0);
        canvas.drawRect(x + 0.5F, y + 0.5F, x + w + 0.5F, y + h + 0.5F, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /** Fills the rectangle with the colour. */
    public void clearRect(int x, int y, int w, int h) {
        fillRect(x, y, w, h);
    }

    /** Fills the region with the colour. */
    public void drawRegion(float x, float y, float w, float h) {
        fillRect(x, y, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    /** Moves the w x h area at (sx, sy) of this canvas's image by (dx, dy). */
    public void copyArea(int sx, int sy, int w, int h, int dx, int dy) {
        Bitmap src = frame.getBitmap();
        Bitmap part = Bitmap.createBitmap(src, Math.max(0, sx), Math.max(0, sy),
                Math.min(w, src.getWidth() - Math.max(0, sx)), Math.min(h, src.getHeight() - Math.max(0, sy)));
        canvas.drawBitmap(part, Math.max(0, sx) + dx, Math.max(0, sy) + dy, null);
        part.recycle();
    }

    public void dispose() {
        canvas.restoreToCount(1);
    }

    // ---- images

    /** Draws the w x h part at (sx, sy) of the image at (x, y). */
    public void drawRegion(Frame image, float x, float y, int sx, int sy, int w, int h) {
        if (image == null || w <= 0 || h <= 0) {
            return;
        }
        canvas.drawBitmap(image.getBitmap(), new Rect(sx, sy, sx + w, sy + h),
                new RectF(x, y, x + w, y + h), imagePaint);
    }

    /** Draws the sw x sh part at (sx, sy) of the image stretched to w x h at (x, y). */
    public void drawRegion(Frame image, float x, float y, float w, float h, int sx, int sy, int sw, int sh) {
        if (image == null || sw <= 0 || sh <= 0) {
            return;
        }
        canvas.drawBitmap(image.getBitmap(), new Rect(sx, sy, sx + sw, sy + sh),
                new RectF(x, y, x + w, y + h), imagePaint);
    }

    public void drawImage(Frame image, float x, float y, int sx, int sy, int w, int h) {
        drawRegion(image, x, y, sx, sy, w, h);
    }

    public void drawImageScaled(Frame image, float x, float y, int w, int h, int sx, int sy, int sw, int sh) {
        drawRegion(image, x, y, w, h, sx, sy, sw, sh);
    }

    // ---- text

    /**
     * Text with its top left at (x, y), smoothed (small digits lose strokes without); a part marked
     * <co=rrggbb>...</co> is drawn in that colour.
     */
    public void drawText(String s, float x, float y) {
        paint.setAntiAlias(true);
        int color = paint.getColor();
        for (String part : s.split("(?=<co=[0-9a-fA-F]{6}>)|</co>")) {
            if (part.matches("(?s)<co=[0-9a-fA-F]{6}>.*")) {
                paint.setColor(0xff000000 | Integer.parseInt(part.substring(4, 10), 16));
                part = part.substring(11);
            }
            canvas.drawText(part, x, y - paint.ascent(), paint);
            x += paint.measureText(part);
            paint.setColor(color);
        }
        paint.setAntiAlias(false);
    }

    /** The text without its colour marks. */
    static String plain(String s) {
        return s.replaceAll("<co=[0-9a-fA-F]{6}>|</co>", "");
    }

    public void drawText(Font font, String s, float x, float y) {
        float size = paint.getTextSize();
        paint.setTextSize(font.size);
        paint.setLetterSpacing(font.spacing / (float) font.size);
        drawText(s, x, y + font.baseline);
        paint.setLetterSpacing(0);
        paint.setTextSize(size);
    }

    public void drawString(String s, float x, float y) {
        drawText(s, x, y);
    }

    /** Text with its top at y, placed by align: 0 left, 1 centre, 2 and 4 right at x. */
    public void drawTextAligned(String s, float x, float y, int align) {
        float w = paint.measureText(plain(s));
        float left = align == 2 || align == 4 ? x - w : align == 1 ? x - w / 2 : x;
        drawText(s, left, y);
    }

    /**
     * Text placed by an anchor of bits: 1 centred, 4 left and 8 right of x; 2 centred, 16 top,
     * 32 bottom and 64 baseline at y.
     */
    public void drawStringAnchored(String s, int x, int y, int anchor) {
        float w = paint.measureText(plain(s));
        float left = (anchor & 8) != 0 ? x - w : (anchor & 1) != 0 ? x - w / 2 : x;
        float top = y;
        if ((anchor & 64) != 0) {
            top = y + paint.ascent();
        } else if ((anchor & 32) != 0) {
            top = y - (paint.descent() - paint.ascent());
        } else if ((anchor & 2) != 0) {
            top = y - (paint.descent() - paint.ascent()) / 2;
        }
        drawText(s, left, top);
    }

    /** Text in the current colour with an outline of the given colour and width. */
    public void drawOutlinedString(Font font, String s, float x, float y, int outline, int width) {
        int color = paint.getColor();
        paint.setColor(outline);
        for (int dx = -width; dx <= width; dx += width) {
            for (int dy = -width; dy <= width; dy += width) {
                if (dx != 0 || dy != 0) {
                    drawText(font, s, x + dx, y + dy);
                }
            }
        }
        paint.setColor(color);
        drawText(font, s, x, y);
    }
}
