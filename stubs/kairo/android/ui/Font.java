/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.ui;

import java.util.HashMap;

/**
 * A text face from a spec "size,baseline,spacing": "10,,+1" is 10 px with the default baseline and
 * one more pixel between letters; "10,-7,+1" also raises the baseline by 7.
 */
public class Font {

    private static final HashMap<String, Font> fonts = new HashMap<String, Font>();

    public final int size;
    public final int baseline;
    public final int spacing;

    private Font(int size, int baseline, int spacing) {
        this.size = size;
        this.baseline = baseline;
        this.spacing = spacing;
    }

    private static int part(String[] parts, int i, int def) {
        if (i >= parts.length || parts[i].length() == 0) {
            return def;
        }
        String p = parts[i].startsWith("+") ? parts[i].substring(1) : parts[i];
        return Integer.parseInt(p);
    }

    public static synchronized Font get(String spec) {
        Font f = fonts.get(spec);
        if (f == null) {
            String[] parts = spec.split(",", -1);
            f = new Font(part(parts, 0, 12), part(parts, 1, 0), part(parts, 2, 0));
            fonts.put(spec, f);
        }
        return f;
    }
}
