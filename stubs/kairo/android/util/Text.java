/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/** Text splitting and formatting. */
public class Text {

    /** Puts the argument in place of "<0>". */
    public static String format(String pattern, String arg0) {
        return pattern.replace("<0>", arg0);
    }

    /** s cut at each separator (taken literally); the pieces keep any empty ones. */
    public static String[] split(String s, String separator) {
        Vector<String> parts = new Vector<String>();
        int from = 0;
        int at;
        while ((at = s.indexOf(separator, from)) >= 0) {
            parts.addElement(s.substring(from, at));
            from = at + separator.length();
        }
        parts.addElement(s.substring(from));
        return parts.toArray(new String[0]);
    }

    /**
     * The lines of the named text file (UTF-8) in the archive, line ends dropped; with keepEmpty
     * false, empty lines are left out. A missing file gives no lines.
     */
    public static String[] readLines(Archive archive, String name, boolean keepEmpty) throws IOException {
        InputStream in = archive.open(name);
        if (in == null) {
            return new String[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        String[] lines = split(new String(out.toByteArray(), "UTF-8").replace("\r\n", "\n"), "\n");
        Vector<String> kept = new Vector<String>();
        for (String l : lines) {
            if (keepEmpty || l.length() > 0) {
                kept.addElement(l);
            }
        }
        return kept.toArray(new String[0]);
    }
}
