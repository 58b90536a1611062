/*
 * Exercises Downloader.download against a local server that serves a fixed 10000-byte payload at
 * /pkg.zip and a 404 at /missing.zip, saving into a temporary folder. One Recorder serves as both
 * the progress listener and the stream listener. The tests cover a full save with a progress
 * dialog and streamed bytes, and a failure that deletes the file and gives exactly one start and
 * one end. They also cover refusing the same URL while it downloads, and a file locked by another
 * process, which is left alone until freed and then replaced.
 */
package cn.uc.paysdk.upgrade.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;

import cn.uc.paysdk.upgrade.TestServer;
import cn.uc.paysdk.upgrade.download.DownloadProgressDialog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final byte[] payload = new byte[10000];
    private TestServer server;
    private String dir;
    private String file;

    @Before
    public void setUp() throws Exception {
        // A fixed seed gives the same payload on every run.
        new Random(7).nextBytes(payload);
        server = TestServer.http()
                .on("/pkg.zip", exchange -> TestServer.reply(exchange, 200, "application/zip", payload))
                .on("/missing.zip", exchange -> TestServer.reply(exchange, 404, "text/plain", "no".getBytes()));
        dir = new File(tmp.getRoot(), "temp").getPath();
        file = dir + "/resource.zip";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Records the calls a download makes. */
    private static class Recorder implements Downloader.ProgressListener, Downloader.StreamListener {
        /**
         * Only onStart and onEnd are recorded; onProgress is ignored, so the list is the same
         * however the bytes are chunked.
         */
        final List<String> progress = new ArrayList<String>();
        final ByteArrayOutputStream streamed = new ByteArrayOutputStream();
        /**
         * Counts onFinish calls: a success must give 1 and a failure 0.
         */
        int finished;

        @Override
        public void onStart() {
            progress.add("start");
        }

        @Override
        public void onProgress(int totalRead) {
        }

        @Override
        public void onEnd() {
            progress.add("end");
        }

        @Override
        public void onData(byte[] buffer, int offset, int length) {
            streamed.write(buffer, offset, length);
        }

        @Override
        public void onFinish() {
            finished++;
        }
    }

    @Test
    public void savesTheFileAndReportsProgressAndStream() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder recorder = new Recorder();

        // The dialog is sized to the payload, so full progress equals payload.length.
        assertTrue(Downloader.download(server.url("/pkg.zip"), dir, file,
                new DownloadProgressDialog(activity, payload.length), recorder));

        assertArrayEquals(payload, Files.readAllBytes(new File(file).toPath()));
        assertArrayEquals(payload, recorder.streamed.toByteArray());
        assertEquals(1, recorder.finished);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The dialog was dismissed at the end, and its progress reached all 10000 bytes.
        assertTrue(shadowOf(dialog).hasBeenDismissed());
        assertEquals(payload.length, dialog.getProgress());
    }

    @Test
    public void failedDownloadsDeleteTheFileAndEndTheProgressOnce() throws Exception {
        for (String url : new String[] {server.url("/missing.zip"), TestServer.refusedUrl()}) {
            Recorder recorder = new Recorder();
            // The same Recorder is passed as both listeners, so the progress list and the finish
            // count come from one object.
            assertFalse(url, Downloader.download(url, dir, file, recorder, recorder));
            assertFalse(url, new File(file).exists());
            assertEquals(url, "[start, end]", recorder.progress.toString());
            assertEquals(url, 0, recorder.finished);
        }
    }

    @Test
    public void theSameUrlCannotStartAgainWhileItDownloads() throws Exception {
        final String url = server.url("/pkg.zip");
        final List<Boolean> nested = new ArrayList<Boolean>();
        // onData starts a second download of the same URL while the first is still streaming. Only
        // the first chunk does this, since nested is not empty after that.
        Recorder recorder = new Recorder() {
            @Override
            public void onData(byte[] buffer, int offset, int length) {
                if (nested.isEmpty()) {
                    nested.add(Downloader.download(url, dir, dir + "/other.zip"));
                }
            }
        };

        assertTrue(Downloader.download(url, dir, file, null, recorder));
        assertEquals("[false]", nested.toString());
        // Once the first call has returned, the same URL is accepted again, so the running mark is
        // cleared at completion.
        assertTrue("the URL is free again", Downloader.download(url, dir, dir + "/other.zip"));
    }

    /** Run in its own JVM: locks the file given and holds it until its input closes. */
    public static class LockHolder {
        /**
         * Takes an exclusive lock on the whole file, prints locked to signal the test, then blocks
         * on standard input; the lock lasts until the process ends.
         */
        public static void main(String[] args) throws Exception {
            new RandomAccessFile(args[0], "rw").getChannel().lock();
            System.out.println("locked");
            System.in.read();
        }
    }

    @Test
    public void aFileLockedByAnotherProcessIsLeftUntilItIsFree() throws Exception {
        new File(dir).mkdirs();
        Files.write(new File(file).toPath(), "partial".getBytes());
        // The lock is taken in another JVM, so it is an OS-level lock held by a different process.
        // The classpath is relative, so the test must run from the project directory.
        Process holder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", "target/test-classes", LockHolder.class.getName(), file).start();
        try {
            // Reading this line waits until the lock is actually held.
            assertEquals("locked", new BufferedReader(new InputStreamReader(holder.getInputStream())).readLine());
            assertFalse(Downloader.download(server.url("/pkg.zip"), dir, file));
            // The locked file keeps its old content, and download returned false without writing
            // to it.
            assertEquals("partial", new String(Files.readAllBytes(new File(file).toPath())));
        } finally {
            holder.destroy();
            // destroy ends the holder, and waitFor makes sure the OS lock is gone before the
            // retry.
            holder.waitFor();
        }
        assertTrue(Downloader.download(server.url("/pkg.zip"), dir, file));
        assertArrayEquals("replaced, not appended", payload, Files.readAllBytes(new File(file).toPath()));
    }
}
