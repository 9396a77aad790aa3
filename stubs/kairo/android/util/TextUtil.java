/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.util;

/** Text helpers. */
public class TextUtil {

    /** s with spaces in front up to the length. */
    public static String pad(String s, int length) {
        StringBuilder b = new StringBuilder();
        for (int i = s.length(); i < length; i++) {
            b.append(' ');
        }
        return b.append(s).toString();
    }
}
