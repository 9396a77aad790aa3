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

    public int stringWidth(String s) {
        return (int) Math.ceil(paint.measureText(s));
    }
}
