/*
 * Stream and reader helpers that copy bytes or chars through a buffer until end of input, read a
 * whole stream into a String or byte array, close without throwing, and wrap an OutputStream so
 * each call on it runs under a lock. The read helpers build on each other: readString variants
 * wrap an InputStream in an InputStreamReader and copy it into a StringWriter through the Reader
 * copy loop, and readBytes goes through copyCount and copyLong. None of the copy or read methods
 * close the streams they are given, so callers keep ownership and can use closeQuietly.
 */
package cn.uc.paysdk.upgrade.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class IoUtils {

    /** Default buffer size */
    private static final int BUFFER_SIZE = 8 * 1024;

    /**
     * The wrapper locks on the wrapped stream itself, so other code that synchronizes on that same
     * object is excluded during each call.
     */
    public static OutputStream synchronizedOutputStream(OutputStream out) {
        return new SyncOutputStream(out);
    }

    /**
     * Passing one shared mutex to several wrappers, or to other code, serializes their calls
     * against each other.
     */
    public static OutputStream synchronizedOutputStream(OutputStream out, Object mutex) {
        return new SyncOutputStream(out, mutex);
    }

    public static String readString(InputStream in) throws IOException {
        return readStringWithCharsetAndSize(in, null, -1);
    }

    public static String readStringWithCharset(InputStream in, String charsetName) throws IOException {
        return readStringWithCharsetAndSize(in, charsetName, -1);
    }

    public static String readStringWithCharsetAndSize(InputStream in, String charsetName, int bufferSize)
            throws IOException {
        // A null charset means the platform default; an unknown name makes the InputStreamReader
        // constructor throw UnsupportedEncodingException.
        Reader reader = null == charsetName ? new InputStreamReader(in) : new InputStreamReader(in, charsetName);
        return readStringWithSize(reader, bufferSize);
    }

    public static String readString(Reader in) throws IOException {
        return readStringWithSize(in, -1);
    }

    /**
     * A bufferSize of -1 selects the 4096-char default, and any other value is used as the array
     * length as given.
     */
    public static String readStringWithSize(Reader in, int bufferSize) throws IOException {
        StringWriter w = new StringWriter();
        copyWithBufferSize(in, w, bufferSize);
        return w.toString();
    }

    /**
     * A null argument is ignored, and an IOException from close is printed rather than thrown, so
     * a cleanup step can't replace an exception that is already propagating.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        copyWithBufferSize(in, out, -1);
    }

    public static void copyWithBufferSize(InputStream in, OutputStream out, int bufferSize) throws IOException {
        // -1 is the sentinel for the 8192-byte default; a negative value other than -1 throws
        // NegativeArraySizeException on the next line.
        bufferSize = (bufferSize == -1) ? BUFFER_SIZE : bufferSize;
        byte[] buffer = new byte[bufferSize];
        int read = -1;
        // read returns -1 at end of stream, which ends the loop; a read of 0 bytes writes nothing
        // and loops again.
        while (0 <= (read = in.read(buffer))) {
            out.write(buffer, 0, read);
        }
    }

    public static void copy(Reader in, Writer out) throws IOException {
        copyWithBufferSize(in, out, -1);
    }

    public static void copyWithBufferSize(Reader in, Writer out, int bufferSize) throws IOException {
        bufferSize = (bufferSize == -1) ? 4 * 1024 : bufferSize;
        char[] buffer = new char[bufferSize];
        int read = -1;
        while (0 <= (read = in.read(buffer))) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Returns -1 when the count exceeds Integer.MAX_VALUE, but the data has still been copied in
     * full; for example, a 3 GB stream is copied and reports -1.
     */
    public static int copyCount(InputStream in, OutputStream out) throws IOException {
        long size = copyLong(in, out);
        return (size > Integer.MAX_VALUE ? -1 : (int) size);
    }

    /**
     * The whole stream is held in memory, and the count from copyCount is discarded.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyCount(in, out);
        return out.toByteArray();
    }

    /**
     * Same loop as the byte copy with the default buffer, but each chunk length is added to a
     * long, so streams past 2 GB are counted correctly.
     */
    public static long copyLong(InputStream in, OutputStream out) throws IOException {
        int readSize = 0;
        long totalSize = 0;
        byte[] buffer = new byte[BUFFER_SIZE];
        while (true) {
            readSize = in.read(buffer);
            if (-1 == readSize) {
                break;
            }

            out.write(buffer, 0, readSize);
            totalSize += readSize;
        }
        return totalSize;
    }

    /**
     * Holds mMutex around each delegate call, so concurrent writes, flushes and close don't
     * interleave inside one call; a sequence of several calls is not atomic as a whole.
     */
    private static class SyncOutputStream extends OutputStream {
        private OutputStream mDelegate;
        private Object mMutex;

        SyncOutputStream(OutputStream out) {
            this(out, out);
        }

        SyncOutputStream(OutputStream out, Object mutex) {
            mDelegate = out;
            mMutex = mutex;
        }

        @Override
        public void close() throws IOException {
            synchronized (mMutex) {
                mDelegate.close();
            }
        }

        @Override
        public void flush() throws IOException {
            synchronized (mMutex) {
                mDelegate.flush();
            }
        }

        @Override
        public void write(int oneByte) throws IOException {
            synchronized (mMutex) {
                mDelegate.write(oneByte);
            }
        }

        @Override
        public void write(byte[] buffer) throws IOException {
            synchronized (mMutex) {
                mDelegate.write(buffer);
            }
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            synchronized (mMutex) {
                mDelegate.write(buffer, offset, count);
            }
        }
    }
}
