/*
 * Updates an installed application: after a confirm dialog it downloads an update zip, keeps a
 * copy in a timestamped archive folder, and installs the entries into the install folder, sending
 * entries under Extensions to the extensions folder. The zip is read twice. The first read is live
 * from the download through MyTeeStream, which saves the copy and drives the progress bar while
 * picture entries feed the progress window's slideshow. The second read is from the saved copy
 * through MyStream, and it does the install. Changes made on disk are recorded in undoList, and
 * rollBack replays them backwards on failure or when the progress window is closed. On success the
 * code creates a desktop shortcut, starts the installed program and exits.
 */
package gardarex;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

public class Main extends WindowAdapter
{

    final static String macDownload = "http://dl.updates.example/product/downloads/MMUpdateMac12.zip";
    final static String winDownload = "http://dl.updates.example/product/downloads/MMUpdateWin12.zip";
    final static String productName = "MotelMate";
    final static boolean isUpdate = true;
    /**
     * Set once this run's archive folder exists; log cannot write before then, so code that may
     * run earlier checks it for null.
     */
    static File logFile;
    /**
     * Used both for log timestamps and for the archive folder name; it uses dots instead of
     * colons, so its output is a valid Windows folder name.
     */
    final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ss");
    /**
     * Set on the Swing event thread by windowClosing and read by the install loop on the main
     * thread; volatile makes the write visible there.
     */
    volatile boolean userCancel = false;
    List<Undo> undoList;
    /**
     * Held as a field so windowClosing can close it, which makes a read in the install loop fail.
     */
    ZipInputStream zipStream;
    /**
     * Install root and file separator, set by main and reused when building the launch and
     * shortcut commands.
     */
    static String location, separator;

    /**
     * Shows the message and then ends the JVM, so it never returns; callers rely on that to stop
     * work after a failed step.
     */
    protected static void errorDialog(String title, String message)
    {
        JOptionPane.showMessageDialog(null, message, productName + ": " + title, JOptionPane.ERROR_MESSAGE);
        System.exit(0);
    }

    /**
     * Opens the log file in append mode for each message and closes it again, so every line is on
     * disk as soon as it is written; I/O errors are ignored, so a logging problem does not stop
     * the update.
     */
    static final void log(String msg)
    {
        FileWriter output = null;
        try
        {

            output = new FileWriter(logFile, true);
            output.write(dateFormat.format(new Date()) + ": " + msg + "\r\n");
        } catch (IOException e)
        {
        } finally
        {
            try
            {
                if (output != null)
                {
                    output.close();
                }
            } catch (IOException e)
            {
            }
        }
    }

    public static void main(String args[]) throws URISyntaxException
    {
        // Takes the name of the jar the class was loaded from and trims it to a window title: for
        // Updater-1.2.jar, dropping the last four characters gives Updater-1.2, and the pattern
        // splits off the trailing non-letter run starting at the dash, leaving Updater.
        String jarFile = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getName();
        jarFile = jarFile.substring(0, jarFile.length() - 4);
        jarFile = Pattern.compile("\\W?[^A-Za-z]*$").split(jarFile)[0];
        String updateURI;
        String[] execute;
        String[] shortcut;

        separator = System.getProperty("file.separator");
        // A forward-slash separator is treated as macOS and anything else as Windows; the same
        // test sets the windows flag passed to the constructor.
        if (separator.equals("/"))
        {//MAC
            location = "/";
            updateURI = macDownload;
            String exeName = location + productName + separator + productName + " For Mac OS X.app";
            shortcut = new String[]{"ln", "-s", exeName, System.getProperty("user.home") + "/Desktop/"};
            execute = new String[]{"open", exeName};
        } else
        {
            location = "C:\\";

            updateURI = winDownload;
            String exeName = location + productName + separator + productName + " For Windows.exe";
            String script
                    = "Set sh = CreateObject(\"WScript.Shell\")\n"
                    + "Set shortcut = sh.CreateShortcut(\"" + System.getProperty("user.home") + "\\Desktop\\" + productName + " For Windows.lnk\")\n"
                    + "shortcut.TargetPath = \"" + exeName + "\"\n"
                    + "shortcut.Save";

            try
            {
                FileOutputStream fo = new FileOutputStream(new File(location + productName + "MakeShortcut.vbs"));
                fo.write(script.getBytes());
                fo.close();
            } catch (Exception e)
            {
                // OK, Shortcut is missing, nice to have
            }

            shortcut = new String[]{"wscript.exe", location + productName + "MakeShortcut.vbs"};
            execute = new String[]{exeName};
        }
        // The constructor runs the whole update itself; its normal paths end the JVM with
        // System.exit.
        new Main(jarFile, location + productName, location + productName + separator + "Extensions", updateURI, !separator.equals("/"));

    }

    public Main(final String jarName, String motelMateFolderLocation, String extensionFolderLocation, String updateZipURL, boolean windows)
    {
        try
        {
            // Sleep 5 seconds after the java file responsible for calling this has just started

            Thread.sleep(5000);

            //need to make sure that the other MotelMate has quit before continuing
        } catch (InterruptedException ex)
        {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        }

        Object[] options =
        {
            "Start Update", "Do Not Update"
        };
        int n = JOptionPane.showOptionDialog(null,
                "Please Wait For " + productName + " To Quit before clicking the buttons below",
                productName + ": Update System",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                options,
                options[0]);

        // Index 1 is the Do Not Update button and closing the dialog gives CLOSED_OPTION; both end
        // the program through errorDialog before anything is changed.
        if (n == JOptionPane.NO_OPTION || n == JOptionPane.CLOSED_OPTION)
        {
            errorDialog("Update Cancelled", "Update will now close");
        }

        CustomProgress progressMonitor = new CustomProgress(jarName, "Connecting", this);
        // Synchronized because windowClosing, on the event thread, can run rollBack while this
        // thread is still adding entries.
        undoList = Collections.synchronizedList(new ArrayList<>());

        try
        {
            //Set up variables
            final File motelMateFolder = new File(motelMateFolderLocation);
            // The archive root sits beside the install folder under the same parent, named after
            // the product with UpdateArchive appended.
            File updateFolder = new File(motelMateFolder.getParent(), productName + "UpdateArchive");
            final File extensionFolder = new File(extensionFolderLocation);

            // Create MotelMate Backup Folder
            if (!updateFolder.exists())
            {
                updateFolder.mkdir();
            }

            // Each run gets its own subfolder, named by the current time to the second.
            updateFolder = new File(updateFolder, dateFormat.format(new Date()));

            // mkdirs also returns false when the folder already exists, so a second run within the
            // same second stops here.
            if (!updateFolder.mkdirs())
            {
                errorDialog("Folder Creation Error", "Could not create " + productName + "UpdateArchive Folder");
            }

            // From here on log can write; the log lives inside this run's archive folder.
            logFile = new File(updateFolder, "log.txt");

            final File zipFile = new File(updateFolder, productName + "Download.zip");
            final BufferedOutputStream zipFileStream = new BufferedOutputStream(new FileOutputStream(zipFile));

            final URLConnection connection = new URL(updateZipURL).openConnection();
            // Content length reported by the server, used as the denominator for progress in both
            // passes.
            final int downloadSize = connection.getContentLength();

            final MyTeeStream teeStream;

            progressMonitor.setNote("Downloading");
            // Every byte the zip reader pulls from the connection is also written to zipFile and
            // counted toward the download percentage.
            teeStream = new MyTeeStream(connection.getInputStream(), zipFileStream, downloadSize, progressMonitor);

            final BufferedInputStream in = new BufferedInputStream(teeStream);
            zipStream = new ZipInputStream(in);
            ZipEntry entry;
            // In the first pass only picture entries are used; getNextEntry skips the others by
            // reading through their bytes, so the whole download still passes through the tee.
            while ((entry = zipStream.getNextEntry()) != null)
            {
                if (entry.isDirectory())
                {
                    continue;
                }

                String eName = entry.getName();

                if (eName.startsWith("_Pictures") && (eName.endsWith(".jpg") || eName.endsWith(".png") || eName.endsWith(".gif")))
                {
                    try
                    {
                        log("Adding Image For Display: " + eName);
                        // ImageIO.read returns null for a format it cannot decode; requireNonNull
                        // turns that into an exception, so such entries are logged and skipped
                        // instead of reaching addImage.
                        progressMonitor.addImage(Objects.requireNonNull(ImageIO.read(zipStream)));
                    } catch (Exception e)
                    {
                        log("Incompatible Image File: " + eName);
                    }

                }
            } // Image Extraction End
            // The zip's directory at its end is read too, so that the kept copy is whole
            in.transferTo(OutputStream.nullOutputStream());
            // Closing flushes the buffered copy, so the second pass reads the complete file;
            // MyTeeStream.close closes only this copy, so the connection is closed separately.
            zipFileStream.close();
            connection.getInputStream().close();

            progressMonitor.setNote("Installing");

            progressMonitor.setProgress(0);
            // The second pass reads the saved copy; MyStream counts the bytes consumed, so
            // progress is measured against the same downloadSize.
            final MyStream myStream = new MyStream(new BufferedInputStream(new FileInputStream(zipFile)));
            zipStream = new ZipInputStream(myStream);

            final File parent;
            // The install folder is created if missing; it is not added to undoList, so a rollback
            // leaves it in place.
            if (!motelMateFolder.exists())
            {
                log(productName + " folder does not exist: Creating");
                if (motelMateFolder.mkdirs())
                {
                    parent = motelMateFolder;
                } else
                {
                    errorDialog("Folder Creation Error", "Could not create " + productName + " Folder");
                    return;
                }

            } else
            {
                parent = motelMateFolder;
            }

            log("Downloading " + updateZipURL + " and installing into " + motelMateFolderLocation);
            while ((entry = zipStream.getNextEntry()) != null)
            {
                File folder, uFolder;
                String eName = entry.getName();
                // Skips macOS archive metadata: the __MACOSX tree, names containing ._ and
                // .DS_Store files.
                if (eName.startsWith("__MACOSX") || eName.contains("._") || eName.endsWith(".DS_Store"))
                {
                    continue;
                }
                // Archived copies of replaced extension files go under an Extensions folder inside
                // this run's archive folder.
                File extensionsUpdateFolder = new File(updateFolder, "Extensions");
                if (eName.startsWith("Extensions"))
                {
                    if (!extensionsUpdateFolder.exists())
                    {
                        log("Creating Extensions Folder inside MotelMateUpdateArchive Folder");
                        extensionsUpdateFolder.mkdir();
                        undoList.add(new Delete(extensionsUpdateFolder));
                    }

                    if (!extensionFolder.exists())
                    {
                        log("Creating Extensions Folder inside MotelMate Folder");
                        extensionFolder.mkdir();
                        undoList.add(new Delete(extensionFolder));
                    }
                    folder = extensionFolder;
                    uFolder = extensionsUpdateFolder;
                    // Strips the ten-character Extensions prefix and the separator after it:
                    // Extensions/a/b.jar becomes a/b.jar, relative to the extensions folder.
                    eName = eName.substring(11);
                } else
                {
                    folder = parent;
                    uFolder = updateFolder;
                }

                if (!entry.isDirectory())
                {
                    // Pictures were already used in the first pass and are not installed.
                    if (eName.startsWith("_Pictures") && (eName.endsWith(".jpg") || eName.endsWith(".png") || eName.endsWith(".gif")))
                    {
                        continue;
                    }
                    log("Found compressed file: " + eName);
                    File f = new File(folder, eName);
                    // Rejects entries whose path, such as ../x, would resolve outside the install
                    // or archive folder; the exception leads to a rollback of everything done so
                    // far.
                    if (!isInside(folder, f) || !isInside(uFolder, new File(uFolder, eName)))
                    {
                        throw new Exception("Entry outside target folder: " + entry.getName());
                    }
                    // The existing-file branch runs only when the parent is already present;
                    // parent folders made here are not recorded in undoList.
                    if (!f.getParentFile().exists())
                    {
                        log("Parent folder(s) doesn't exist - creating");
                        f.getParentFile().mkdirs();
                    } else if (f.exists())
                    {
                        log("File already exists - Preparing to move old file into updateFolder");
                        File b = new File(uFolder, eName);
                        if (!b.getParentFile().exists())
                        {
                            log("Respective updateFolder path doesn't exist - creating");
                            b.getParentFile().mkdirs();
                            undoList.add(new Delete(b.getParentFile()));
                        }
                        log("Moving file: " + f.getAbsolutePath() + " to: " + b.getAbsolutePath());
                        // renameTo reports failure by returning false rather than throwing; the
                        // exception turns that into a rollback.
                        if (!f.renameTo(b))
                        {
                            throw new Exception("Could not move File: " + f.getAbsolutePath() + " to " + b.getAbsolutePath());
                        }
                        f = new File(folder, eName);
                        // Recorded before the new file's Delete, so rollBack, working backwards,
                        // runs that Delete before this entry.
                        undoList.add(new Move(new File(uFolder, eName), new File(folder, eName)));
                    }

                    log("Saving compressed file: " + f.getAbsolutePath());
                    int len;
                    try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(f)))
                    {
                        byte buffer[] = new byte[1024 * 40];
                        // Registered before any bytes are written, so a file left half-written by
                        // a failure or a cancel is removed on rollback.
                        undoList.add(new Delete(f));
                        int percent = 0;
                        // read delivers only the current entry's data and returns -1 at its end; a
                        // cancel closes zipStream and makes read throw, which the outer catch
                        // handles.
                        while ((len = zipStream.read(buffer)) > 0)
                        {
                            //Try and allow the Main Loop to stop the program
                            if (userCancel)
                            {
                                // windowClosing rolls back and exits by itself, so this only stops
                                // the writing.
                                return;
                            }

                            output.write(buffer, 0, len);
                            // Progress counts compressed bytes read from the saved zip: 5,000,000
                            // of 20,000,000 bytes gives 25, and setProgress is called only when
                            // the whole percent changes.
                            final int p = (int) ((myStream.getTotalBytes() * 100) / downloadSize);
                            if (p != percent)
                            {
                                progressMonitor.setProgress(p);
                                percent = p;
                            }
                        }
                    }

                    //Item Was empty
                    if (f.length() == 0)
                    {
                        // An empty entry leaves a zero-length file, which is removed together with
                        // the Delete entry just added for it, the last one in undoList.
                        f.delete();
                        undoList.remove(undoList.size() - 1);
                    } else if (f.getAbsolutePath().contains("Contents/MacOS/"))
                    {
                        // Files inside an app bundle's Contents/MacOS folder are made executable
                        // for all users, because ZipInputStream does not restore file permissions.
                        f.setExecutable(true, false);
                    }
                } else
                {
                    // The _Pictures folder itself is not created.
                    if (eName.startsWith("_Pictures"))
                    {
                        continue;
                    }
                    File dir = new File(folder, eName);
                    if (!isInside(folder, dir))
                    {
                        throw new Exception("Entry outside target folder: " + entry.getName());
                    }
                    // Only folders created here go into undoList; rollBack runs their Delete after
                    // the Deletes of any files added inside them later.
                    if (!dir.exists())
                    {
                        dir.mkdir();
                        undoList.add(new Delete(dir));
                    }
                }
            }
            // Hiding the window on success also ends the image rotation thread.
            progressMonitor.close();
            log("Update finished");

        } catch (Exception ex)
        {
            // A cancel closes zipStream, which makes the install throw; windowClosing does the
            // rollback itself, so nothing more is done here.
            if (userCancel)
            {
                return;
            }

            ex.printStackTrace();

            try
            {

                // An exception before the archive folder exists leaves logFile null, and log would
                // throw on it.
                if (logFile != null)
                {
                    log("ERROR: " + ex.getMessage());
                }
                progressMonitor.setProgress(0);
                progressMonitor.setNote("Rolling Back");
                // Undoes the recorded changes, newest first; errorDialog then exits, so the code
                // after the catch is not reached.
                rollBack();
                progressMonitor.close();

                errorDialog("Update Failed", "An error occurred during update, your " + productName + " has been left unchanged.\nPlease contact " + productName + " Support on 0800 555 0100.\nThe error was:\n" + ex.getMessage());
            } catch (Exception e)
            {
                // Reached if the rollback itself throws; the message reports both the update error
                // and the rollback error.
                if (logFile != null)
                {
                    log("Critical Error");
                }
                errorDialog("Critical Error", "Please contact " + productName + " Support on 0800 555 0100.  Update Failed: " + ex.getMessage() + "  Rollback Failed: " + e.getMessage());
            }

        }

        String[] execute;
        String[] shortcut;
        // Rebuilds the launch and shortcut commands for the installed program from the location
        // and separator set in main.
        if (windows)
        {
            String exeName = location + productName + separator + productName + " For Windows.exe";
            execute = new String[]{exeName};
            // A VBScript that uses WScript.Shell to create a .lnk on the user's desktop pointing
            // at the installed exe; it is saved into the install folder and run with wscript.exe.
            String script
                    = "Set sh = CreateObject(\"WScript.Shell\")\n"
                    + "Set shortcut = sh.CreateShortcut(\"" + System.getProperty("user.home") + "\\Desktop\\" + productName + " For Windows.lnk\")\n"
                    + "shortcut.TargetPath = \"" + exeName + "\"\n"
                    + "shortcut.Save";

            try
            {
                FileOutputStream fo = new FileOutputStream(new File(location + productName + separator + "MakeShortcut.vbs"));
                fo.write(script.getBytes());
                fo.close();
            } catch (Exception e)
            {
                // OK, Shortcut is missing, nice to have
            }
            shortcut = new String[]{"wscript.exe", location + productName + separator + "MakeShortcut.vbs"};
        } else
        {
            String exeName = location + productName + separator + productName + " For Mac OS X.app";

            // On macOS the shortcut is a symbolic link to the app bundle placed on the desktop,
            // and the app is started with open.
            shortcut = new String[]{"ln", "-s", exeName, System.getProperty("user.home") + "/Desktop/"};
            execute = new String[]{"open", exeName};

        }

        try
        {
            //create desktop shortcut and finalise update
            Runtime.getRuntime().exec(shortcut);
        } catch (Exception ex)
        {
            // exec only starts the command and does not wait for it; errorDialog ends the run here
            // if the command cannot be started at all.
            errorDialog("Alert", "Could not create Desktop Shortcut: " + ex.getMessage());
        }

        JOptionPane.showMessageDialog(null, "Update Complete",
                productName + " Updater", JOptionPane.INFORMATION_MESSAGE);

        //Open the Newly Updated Program
        try
        {
            // The program starts as a separate process, and the updater exits right after.
            Runtime.getRuntime().exec(execute);
        } catch (Exception ex)
        {
            errorDialog("Alert", "Could not open " + productName + ": " + ex.getMessage());
        }

        System.exit(0);
    }

    /**
     * Compares canonical paths, so .. segments and links are resolved first. Appending the
     * separator stops a sibling with the same prefix from matching: a base of C:\A accepts C:\A\x
     * but not C:\AB\x. A base that already ends in a separator, such as the root /, is used as it
     * is.
     */
    private static boolean isInside(File base, File f) throws IOException
    {
        String b = base.getCanonicalPath();
        String p = f.getCanonicalPath();
        return p.equals(b) || p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
    }

    /**
     * Runs the recorded undo actions from newest to oldest, so files are undone before the folders
     * created to hold them, and a new file's Delete runs before the Move recorded just ahead of
     * it.
     */
    protected void rollBack()
    {
        int size = undoList.size();

        for (int x = size - 1; x > -1; x--)
        {
            undoList.get(x).execute();
        }
    }

    /**
     * Called on the event thread when the progress window is closed. The flag is set first and the
     * stream closed next, so the install loop stops or fails on its next read; then the changes
     * are rolled back and the program exits through errorDialog.
     */
    @Override
    public void windowClosing(WindowEvent e)
    {

        userCancel = true;
        try
        {
            if (zipStream != null)
            {
                zipStream.close();
            }
        } catch (IOException e1)
        {
            //No worries
        }

        if (logFile != null)
        {
            log("User Cancelled Install");
        }

        rollBack();
        e.getWindow().setVisible(false);
        errorDialog("Update Aborted", "User cancelled during update, your " + productName + " has been left unchanged.\n");

    }
}
