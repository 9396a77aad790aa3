/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** A zip archive held in memory: its files are opened by name. */
public class Archive {

    private HashMap<String, byte[]> files = new HashMap<String, byte[]>();

    public Archive(byte[] data) throws IOException {
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
        ZipEntry e;
        byte[] buf = new byte[8192];
        while ((e = zip.getNextEntry()) != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int n;
            while ((n = zip.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            files.put(e.getName(), out.toByteArray());
        }
        zip.close();
    }

    /** The named file, or null where the archive has none. */
    public InputStream open(String name) {
        byte[] b = files.get(name);
        return b == null ? null : new ByteArrayInputStream(b);
    }

    public void close() {
        files.clear();
    }
}
