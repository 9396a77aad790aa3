/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kairo.android.ui.IApplication;

/** Data files shipped with the app (its assets), read whole by name. */
public class Resources2 {

    /** The asset name read whole, or null where it cannot be read; kind and flag are not used here. */
    public static byte[] load(int kind, boolean flag, String name) {
        if (IApplication.getContext() == null) {
            return null;
        }
        try (InputStream in = IApplication.getContext().getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
