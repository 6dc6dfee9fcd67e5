/*
 * Drives the updater end to end from JUnit. Each test builds a zip in a temporary folder and
 * starts Main on a daemon thread with a file: URL or a local HTTP URL, then answers its Swing
 * dialogs by polling Window.getWindows() for titles and clicking buttons on the event thread.
 * Before each test, setUp points Main.location at a fresh install folder holding MotelMate/a.txt
 * with "old", so each test starts from the same tree. Tests then check the product folder, the
 * archive folder and its log for what was installed, skipped or rolled back.
 */
package gardarex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the updater as main() does, answering its real dialogs; every run ends in a dialog
 * that is left open, since System.exit(0) follows it.
 */
public class MainTest
{

    /**
     * Gives each test its own folders, which are deleted after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File root, product;
    /**
     * Static because window() is static; it holds the windows that existed before this test, since
     * dialogs left open by earlier runs stay in Window.getWindows().
     */
    static List<Window> earlier;

    @Before
    public void setUp() throws Exception
    {
        // Taken before Main starts, so window() matches only this test's windows even when titles
        // repeat across tests.
        earlier = Arrays.asList(Window.getWindows());
        root = tmp.newFolder("install");
        product = new File(root, "MotelMate");
        product.mkdir();
        write(new File(product, "a.txt"), "old");
        // Ends with the separator set on the next line; the archive folder MotelMateUpdateArchive
        // is expected here, beside the product folder.
        Main.location = root.getPath() + "/";
        Main.separator = "/";
        // Anything the updater resolves against user.home then lands inside the temporary folder.
        System.setProperty("user.home", tmp.newFolder("home").getPath());
    }

    @Test
    public void declineCreatesNothing() throws Exception
    {
        // A file: URI needs no server.
        start("Decline", zipFile("a.txt", "new").toURI().toString());
        press(dialog("MotelMate: Update System"), "Do Not Update");

        assertEquals("Update will now close", message(dialog("MotelMate: Update Cancelled")));
        // Declining leaves no archive folder beside the product.
        assertArrayEquals(new String[]{"MotelMate"}, root.list());
        assertEquals("old", read(new File(product, "a.txt")));
    }

    @Test
    public void updateInstallsAndArchives() throws Exception
    {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        // Name/content pairs: the __MACOSX entry, the "._" file and .DS_Store are expected to be
        // skipped; the _Pictures entries are not installed, but the valid PNG's size and the bad
        // GIF's name show up in the log.
        File zip = zipFile("a.txt", "new", "Extensions/e.txt", "ext", "__MACOSX/m.txt", "m", "sub/._m.txt", "m",
                "sub/.DS_Store", "m", "Contents/MacOS/run", "#!", "_Pictures/a.png", png.toByteArray(),
                "_Pictures/bad.gif", "not an image");
        start("Update", zip.toURI().toString());
        press(dialog("MotelMate: Update System"), "Start Update");

        JDialog complete = dialog("MotelMate Updater");
        assertEquals("Update Complete", message(complete));
        assertEquals("new", read(new File(product, "a.txt")));
        assertEquals("ext", read(new File(product, "Extensions/e.txt")));
        assertFalse(new File(product, "__MACOSX").exists());
        // Both entries under sub are skipped, so the folder itself is never made.
        assertFalse(new File(product, "sub").exists());
        assertTrue(new File(product, "Contents/MacOS/run").canExecute());
        assertFalse(new File(product, "_Pictures").exists());

        // One archive subfolder per run, holding the replaced file, the downloaded zip and
        // log.txt.
        File[] archives = new File(root, "MotelMateUpdateArchive").listFiles();
        assertEquals(1, archives.length);
        assertEquals("old", read(new File(archives[0], "a.txt")));
        // Equal length shows the download was kept whole in the archive.
        assertEquals(zip.length(), new File(archives[0], "MotelMateDownload.zip").length());
        String log = read(new File(archives[0], "log.txt"));
        assertTrue(log, log.contains("Image Dimensions: 4x3"));
        assertTrue(log, log.contains("Incompatible Image File: _Pictures/bad.gif"));
        // Passing false accepts the progress frame whether or not it is still shown.
        JFrame progress = (JFrame) window("Update", false);
        // The 4x3 picture is laid out as the frame's NORTH component, and its preferred size
        // matches the image.
        assertEquals(new Dimension(4, 3), ((BorderLayout) progress.getContentPane().getLayout())
                .getLayoutComponent(BorderLayout.NORTH).getPreferredSize());

        // After "Update Complete" the updated program is opened; there is no "open" command here
        press(complete, "OK");
        assertTrue(message(dialog("MotelMate: Alert")).startsWith("Could not open MotelMate"));
    }

    @Test
    public void failureRollsBackEveryStep() throws Exception
    {
        // a.txt replaces the old file and newdir and Extensions are new before ../x.txt fails, so
        // the rollback has several earlier steps to undo.
        start("Failure", zipFile("a.txt", "new", "newdir/", "", "newdir/b.txt", "b", "Extensions/e.txt", "e",
                "../x.txt", "x").toURI().toString());
        press(dialog("MotelMate: Update System"), "Start Update");

        String failed = message(dialog("MotelMate: Update Failed"));
        assertTrue(failed, failed.contains("Entry outside target folder: ../x.txt"));
        // The folders the install created are gone, and a.txt is back in place rather than left in
        // the archive.
        assertArrayEquals(new String[]{"a.txt"}, product.list());
        assertEquals("old", read(new File(product, "a.txt")));
        assertFalse(new File(root, "x.txt").exists());
        File archive = new File(root, "MotelMateUpdateArchive").listFiles()[0];
        assertFalse(new File(archive, "a.txt").exists());
        assertFalse(new File(archive, "Extensions").exists());
    }

    @Test
    public void closingTheWindowAbortsTheDownload() throws Exception
    {
        // 50000 zero bytes; the handler sends only the first 100, so the download is midway when
        // the window closes.
        final byte[] zip = Files.readAllBytes(zipFile("a.txt", new byte[50000]).toPath());
        // sent signals that the first bytes are out; release lets the handler finish once the test
        // is done.
        final CountDownLatch sent = new CountDownLatch(1), release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            exchange.sendResponseHeaders(200, zip.length);
            OutputStream out = exchange.getResponseBody();
            out.write(zip, 0, 100);
            out.flush();
            sent.countDown();
            try
            {
                // Holds the connection open for up to 60 s, so the download cannot finish on its
                // own.
                release.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e)
            {
            }
            exchange.close();
        });
        server.start();
        try
        {
            start("Cancel", "http://127.0.0.1:" + server.getAddress().getPort() + "/u.zip");
            press(dialog("MotelMate: Update System"), "Start Update");
            assertTrue(sent.await(30, TimeUnit.SECONDS));
            // Gives the updater time to read the 100 bytes and block on the next read.
            Thread.sleep(500);
            JFrame progress = closeProgressWindow("Cancel");

            assertFalse(progress.isVisible());
            assertArrayEquals(new String[]{"a.txt"}, product.list());
            assertEquals("old", read(new File(product, "a.txt")));
        } finally
        {
            // In finally, so the handler thread and the server end even when an assertion fails.
            release.countDown();
            server.stop(0);
        }
    }

    @Test
    public void closingTheWindowWhileInstallingClosesTheFile() throws Exception
    {
        // 100 MB of zeros compresses to little but takes a while to write, which leaves time to
        // close the window mid-install.
        Thread main = start("Install", zipFile("a.txt", new byte[100000000]).toURI().toString());
        press(dialog("MotelMate: Update System"), "Start Update");
        File installing = new File(product, "a.txt");
        // Waits until at least 100000 bytes of the new a.txt are on disk, polling about every
        // millisecond up to 30000 times.
        for (int i = 0; i < 30000 && installing.length() < 100000; i++)
        {
            Thread.sleep(1);
        }
        closeProgressWindow("Install");

        // Gives the rollback up to 30 s to finish before the file is checked.
        main.join(30000);
        assertEquals("old", read(installing));
        // The file that was being written is deleted by the rollback; no handle of this JVM may still hold it
        for (File fd : new File("/proc/self/fd").listFiles())
        {
            // On Linux, /proc/self/fd lists this JVM's open descriptors as links to their targets.
            if (Files.isSymbolicLink(fd.toPath()))
            {
                assertFalse(Files.readSymbolicLink(fd.toPath()).startsWith(product.getCanonicalPath()));
            }
        }
    }

    /**
     * Daemon, so the JVM can exit at the end while a run still waits on the last dialog it leaves
     * open.
     */
    private Thread start(final String jarName, final String url)
    {
        Thread thread = new Thread(() -> new Main(jarName, product.getPath(), new File(product, "Extensions").getPath(), url, false));
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * Builds a zip of name/content pairs; a name ending in "/" is a folder
     */
    private File zipFile(Object... entries) throws Exception
    {
        File zip = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath())))
        {
            // The zip's end lies well past what is read ahead for its last entry
            out.setComment("c".repeat(10000));
            // Entries are read in pairs, so the argument count must be even.
            for (int i = 0; i < entries.length; i += 2)
            {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                Object content = entries[i + 1];
                // Text goes in as UTF-8; any other content must be a byte[], or the cast throws.
                out.write(content instanceof String ? ((String) content).getBytes(StandardCharsets.UTF_8) : (byte[]) content);
                out.closeEntry();
            }
        }
        return zip;
    }

    /**
     * Waits for a window of this test with that title; a dialog must be showing
     */
    private static Window window(String title, boolean showing) throws Exception
    {
        // 300 polls at 100 ms give a window about 30 s to appear.
        for (int i = 0; i < 300; i++)
        {
            for (Window w : Window.getWindows())
            {
                // Only Dialog and Frame carry titles; other windows never match.
                String t = w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : null;
                // showing=false also accepts hidden windows, such as a progress frame closed
                // already.
                if ((w.isShowing() || !showing) && title.equals(t) && !earlier.contains(w))
                {
                    return w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No window: " + title);
    }

    /**
     * Closes the progress window as its close button does, and checks the abort that follows
     */
    private static JFrame closeProgressWindow(String title) throws Exception
    {
        JFrame progress = (JFrame) window(title, false);
        // Dispatched directly: the dialogs that earlier tests leave open would block it in the event queue
        SwingUtilities.invokeLater(() -> progress.dispatchEvent(new WindowEvent(progress, WindowEvent.WINDOW_CLOSING)));
        // The abort dialog confirms the close reached the updater and was not just ignored.
        assertTrue(message(dialog("MotelMate: Update Aborted")).startsWith("User cancelled during update"));
        return progress;
    }

    private static JDialog dialog(String title) throws Exception
    {
        return (JDialog) window(title, true);
    }

    private static String message(JDialog d)
    {
        // A JOptionPane dialog holds the pane as its content pane's first component.
        return String.valueOf(((JOptionPane) d.getContentPane().getComponent(0)).getMessage());
    }

    private static void press(JDialog d, String text) throws Exception
    {
        // Showing a dialog holds the tree lock until it has queued its "shown" event, on which a JOptionPane
        // resets its value; the click is queued after that event
        synchronized (d.getTreeLock())
        {
        }
        // Searches nested panels, because option buttons sit inside the pane's own containers.
        for (AbstractButton b : buttons(d.getContentPane()))
        {
            if (text.equals(b.getText()))
            {
                // Clicked on the event thread, as Swing requires.
                SwingUtilities.invokeLater(b::doClick);
                return;
            }
        }
        throw new AssertionError("No button " + text + " in " + d.getTitle());
    }

    private static List<AbstractButton> buttons(java.awt.Container c)
    {
        // Depth-first, so buttons come back in layout order.
        List<AbstractButton> found = new ArrayList<>();
        for (java.awt.Component child : c.getComponents())
        {
            if (child instanceof AbstractButton)
            {
                found.add((AbstractButton) child);
            } else if (child instanceof java.awt.Container)
            {
                found.addAll(buttons((java.awt.Container) child));
            }
        }
        return found;
    }

    private static void write(File f, String s) throws Exception
    {
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws Exception
    {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
