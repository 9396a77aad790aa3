/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.ui;

import android.graphics.Paint;

/** The pen a canvas writes text with: it measures strings. */
public class Brush {

    final Paint paint;

    Brush(Paint paint) {
        this.paint = paint;
    }

    /** The width of the text as drawn (its colour marks aside). */
    public int stringWidth(String s) {
        return (int) Math.ceil(paint.measureText(Canvas.plain(s)));
    }
}
