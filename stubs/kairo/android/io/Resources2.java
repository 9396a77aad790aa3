/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.io;

import java.io.IOException;
import java.io.InputStream;

import kairo.android.util.Stream;

/** Data files shipped with the app (its assets, the resources "/assets/&lt;name&gt;"), read whole by name. */
public class Resources2 {

    /** The asset name read whole, or null where it cannot be read; kind and flag are not used here. */
    public static byte[] load(int kind, boolean flag, String name) {
        try (InputStream in = Resources2.class.getResourceAsStream("/assets/" + name)) {
            return in == null ? null : Stream.readAll(in);
        } catch (IOException e) {
            return null;
        }
    }
}
