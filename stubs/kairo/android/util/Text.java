/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.util;

/** Text splitting and formatting. */
public class Text {

    /** Puts the argument in place of "<0>". */
    public static String format(String pattern, String arg0) {
        return pattern.replace("<0>", arg0);
    }
}
