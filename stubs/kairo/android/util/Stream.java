/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Big-endian reads and writes of numbers on streams. Errors (and the end of the stream) come out
 * as a RuntimeException, so callers declare no IOException.
 */
public class Stream {

    private static int next(InputStream in) {
        try {
            int b = in.read();
            if (b < 0) throw new RuntimeException("end of stream");
            return b;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte readByte(InputStream in) {
        return (byte) next(in);
    }

    public static short readShort(InputStream in) {
        return (short) ((next(in) << 8) | next(in));
    }

    public static int readInt(InputStream in) {
        return (next(in) << 24) | (next(in) << 16) | (next(in) << 8) | next(in);
    }

    public static float readFloat(InputStream in) {
        return Float.intBitsToFloat(readInt(in));
    }

    public static long readLong(InputStream in) {
        return ((long) readInt(in) << 32) | (readInt(in) & 0xffffffffL);
    }

    /** One byte: 0 is false, anything else true. */
    public static boolean readBoolean(InputStream in) {
        return next(in) != 0;
    }

    /** Everything left on the stream. */
    public static byte[] readAll(InputStream in) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }

    private static void put(OutputStream out, int b) {
        try {
            out.write(b);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void write(OutputStream out, byte v) {
        put(out, v);
    }

    public static void write(OutputStream out, short v) {
        put(out, v >> 8);
        put(out, v);
    }

    public static void write(OutputStream out, int v) {
        put(out, v >> 24);
        put(out, v >> 16);
        put(out, v >> 8);
        put(out, v);
    }

    public static void write(OutputStream out, float v) {
        write(out, Float.floatToIntBits(v));
    }
}
