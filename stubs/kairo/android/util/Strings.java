/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.util;

import java.util.HashMap;
import java.util.Map;

/** Display strings looked up by key, and the text-width mode. */
public class Strings {

    private static final Map<String, String> table = new HashMap<String, String>();
    private static boolean halfWidth;

    /** The display text for a key; the key itself where the table has none. */
    public static String get(String key) {
        String s = table.get(key);
        return s != null ? s : key;
    }

    public static void put(String key, String value) {
        table.put(key, value);
    }

    /** True where text is measured in half-width units (a full-width letter counts two). */
    public static boolean isHalfWidth() {
        return halfWidth;
    }

    public static void setHalfWidth(boolean value) {
        halfWidth = value;
    }

    /** True once the string table is there; false leaves callers on their plain fallback. */
    public static boolean isAvailable() {
        return !table.isEmpty();
    }
}
