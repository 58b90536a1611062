/*
 * Checks FileUtil and IoUtils against files in a JUnit temporary folder. It covers unzipping with
 * and without folder entries, refusing an entry that escapes the target, the overwrite flag of
 * copyFile, writeBytes and saveStream, sizing, creating and deleting folders, and copying whole
 * streams. zip builds archives in memory from name and content pairs. read and write handle UTF-8
 * text files, and write creates parent folders first.
 */
package cn.uc.paysdk.upgrade.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A zip of the given names and contents; a name ending in "/" is a folder. */
    private static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // Arguments come as name and content pairs, so the loop steps by two; an odd count
            // would index past the end of the array.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                // Folder entries are given empty content, so no bytes are written for them.
                out.write(namesAndContents[i + 1].getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void unzipWritesEntriesAndRejectsOnesThatClimbOut() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File zipFile = tmp.newFile("res.zip");
        // This archive lists the folders sub/ and sub/deep/ as their own entries, before the file
        // inside them.
        Files.write(zipFile.toPath(), zip("a.txt", "A", "sub/", "", "sub/deep/", "", "sub/deep/b.txt", "B"));
        File out = new File(tmp.getRoot(), "out");

        assertTrue(FileUtil.unzip(activity, zipFile.getPath(), out.getPath()));
        assertEquals("A", read(new File(out, "a.txt")));
        assertEquals("B", read(new File(out, "sub/deep/b.txt")));
        // This archive lists lib/c.txt with no lib/ entry, so unzipStream must create the parent
        // folder itself; the third argument is passed as null.
        assertTrue("no folder entries", FileUtil.unzipStream(new ByteArrayInputStream(zip("lib/c.txt", "C")), out.getPath(), null));
        assertEquals("C", read(new File(out, "lib/c.txt")));

        File jail = new File(tmp.getRoot(), "jail");
        // An entry named ../x would land beside jail; unzipStream returns false and writes nothing
        // outside.
        assertFalse(FileUtil.unzipStream(new ByteArrayInputStream(zip("../x", "X")), jail.getPath(), null));
        assertFalse(new File(tmp.getRoot(), "x").exists());
    }

    @Test
    public void copiesKeepOrReplaceAnExistingTarget() throws Exception {
        File src = write(new File(tmp.getRoot(), "src"), "new");
        File dst = write(new File(tmp.getRoot(), "dst"), "old");

        // With overwrite set to false, each call refuses an existing target: copyFile and
        // writeBytes return false, saveStream returns null, and the old text stays.
        assertFalse(FileUtil.copyFile(src.getPath(), dst.getPath(), false));
        assertFalse(FileUtil.writeBytes("new".getBytes(), dst.getPath(), false));
        assertNull(FileUtil.saveStream(new ByteArrayInputStream("new".getBytes()), dst.getPath(), false));
        assertEquals("old", read(dst));

        assertTrue(FileUtil.copyFile(src.getPath(), dst.getPath(), true));
        assertEquals("new", read(dst));
        assertTrue(FileUtil.writeBytes("bytes".getBytes(), dst.getPath(), true));
        assertEquals("bytes", read(dst));
        // saveStream returns the File it wrote, which equals dst.
        assertEquals(dst, FileUtil.saveStream(new ByteArrayInputStream("stream".getBytes()), dst.getPath(), true));
        assertEquals("stream", read(dst));
    }

    @Test
    public void foldersAreSizedCreatedAndDeleted() throws Exception {
        File root = new File(tmp.getRoot(), "root");
        write(new File(root, "a"), "123");
        write(new File(root, "sub/b"), "4567");
        // getSize sums the two file lengths, 3 and 4 bytes, plus the length the file system
        // reports for the sub folder itself, but not the root's own length.
        assertEquals(3 + new File(root, "sub").length() + 4, FileUtil.getSize(root.getPath()));
        assertFalse("an existing folder", FileUtil.createDir(root.getPath()));

        // deleteChildren empties the folder but keeps it; deleteRecursively then removes the root
        // too, along with its nested file.
        FileUtil.deleteChildren(root.getPath());
        assertTrue(root.isDirectory());
        assertEquals(0, root.list().length);

        write(new File(root, "sub/c"), "c");
        FileUtil.deleteRecursively(root.getPath());
        assertFalse(root.exists());
    }

    @Test
    public void ioUtilsCarryTheWholeStream() throws Exception {
        // 20000 letters cycling from a to z; they are ASCII, so the UTF-8 string decodes to one
        // character per byte.
        byte[] data = new byte[20000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ('a' + i % 26);
        }
        assertEquals(new String(data, "UTF-8"), IoUtils.readString(new ByteArrayInputStream(data)));
        assertArrayEquals(data, IoUtils.readBytes(new ByteArrayInputStream(data)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IoUtils.copy(new ByteArrayInputStream(data), out);
        assertArrayEquals(data, out.toByteArray());
    }
}
