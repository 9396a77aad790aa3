/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kairo.android.ui.IApplication;
import kairo.android.util.Stream;

/**
 * A record store: numbered records of bytes kept as files (store n, record i is the file
 * "rs&lt;n&gt;/&lt;i&gt;" under the app's files, or under the temporary folder without a host).
 * A record that has no file is read from the app's shipped data, the resource "/rs&lt;n&gt;/&lt;i&gt;".
 */
public class Resources {

    private final File dir;

    private Resources(File dir) {
        this.dir = dir;
    }

    private static File root() {
        if (IApplication.getContext() != null) {
            return IApplication.getContext().getFilesDir();
        }
        return new File(System.getProperty("java.io.tmpdir"));
    }

    public static Resources open(int store) {
        File dir = new File(root(), "rs" + store);
        dir.mkdirs();
        return new Resources(dir);
    }

    /** Record record of store, or null where it is absent. */
    public static byte[] load(int store, int record) {
        return open(store).getRecord(record);
    }

    public int getRecordCount() {
        String[] names = dir.list();
        return names == null ? 0 : names.length;
    }

    /** Adds a record of size zero bytes and returns its number. */
    public int addRecord(int size) {
        int index = getRecordCount();
        setRecord(index, new byte[size]);
        return index;
    }

    public byte[] getRecord(int index) {
        File f = new File(dir, String.valueOf(index));
        try (InputStream in = f.isFile() ? new FileInputStream(f)
                : Resources.class.getResourceAsStream("/" + dir.getName() + "/" + index)) {
            return in == null ? null : Stream.readAll(in);
        } catch (IOException e) {
            return null;
        }
    }

    public boolean setRecord(int index, byte[] data) {
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.valueOf(index)))) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
