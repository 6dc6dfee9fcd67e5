/*
 * Shows a small centred window with a note label and a progress bar, which the installer updates
 * as it downloads and installs. The installer is registered as the frame's window listener, so
 * closing the window reaches its cancel handling. Images passed to addImage are collected in a
 * shared synchronized list. The first image adds an image panel above the note and starts a
 * background thread that shows the collected images in turn, every four seconds, until the window
 * is hidden.
 */
package gardarex;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Displays a progress window for the Download and Install
 */
class CustomProgress

{

    JFrame frame;
    JPanel panel;
    JPanel imagePanel;
    JProgressBar progressBar;
    JLabel noteLabel;
    Dimension screenSize;
    /**
     * Shared between addImage, which appends from the installer's thread, and the rotation thread,
     * which reads by index; the synchronized wrapper makes each single call atomic.
     */
    final List<Image> imageList = Collections.synchronizedList(new ArrayList<>());

    public CustomProgress(String frameName, String note, Main main)
    {
        frame = new JFrame(frameName);

        frame.addWindowListener(main);

        frame.setLayout(new BorderLayout());
        progressBar = new JProgressBar(0, 100);
        progressBar.setValue(0);
        // Paints the value as percentage text inside the bar; with the 0 to 100 range set above,
        // the values the installer passes read directly as percent.
        progressBar.setStringPainted(true);
        noteLabel = new JLabel(note);
        imagePanel = new JPanel();

        frame.add(noteLabel, BorderLayout.CENTER);
        frame.add(progressBar, BorderLayout.SOUTH);

        frame.pack();
        screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the packed window: a 1920x1080 screen and a 300x80 frame give location (810,
        // 500).
        frame.setLocation((screenSize.width - frame.getWidth()) / 2, (screenSize.height - frame.getHeight()) / 2);

        frame.setVisible(true);
    }

    public void setNote(String msg)
    {
        noteLabel.setText(msg);
    }

    public void setProgress(int val)
    {
        progressBar.setValue(val);
    }

    public void close()
    {
        frame.setVisible(false);
    }

    public void addImage(final BufferedImage image)
    {
        imageList.add(image);
        // Only the first image sets up the panel and starts the rotation; later images are just
        // appended, and the running thread picks them up on its next pass.
        if (imageList.size() == 1)
        {
            // The panel is sized to the first image; later images are drawn at the same origin at
            // their own size, without scaling.
            Dimension size = new Dimension(image.getWidth(), image.getHeight());
            imagePanel.setMinimumSize(size);
            imagePanel.setPreferredSize(size);

            Main.log("Image Dimensions: " + image.getWidth() + "x" + image.getHeight());

            frame.add(imagePanel, BorderLayout.NORTH);
            // Repacks so the frame grows to fit the new panel, then re-centres it for the new
            // size.
            frame.pack();
            frame.setLocation((screenSize.width - frame.getWidth()) / 2, (screenSize.height - frame.getHeight()) / 2);

            // The Graphics is taken once, while the frame is shown, and the thread reuses it for
            // every draw.
            final Graphics g = imagePanel.getGraphics();

            image.getRaster();

            // Rotates through the collected images while the window is visible
            new Thread()
            {
                int count = 0;

                public void run()
                {
                    try
                    {
                        // Waits 100 ms before the first draw; an interrupt here only makes drawing
                        // start early.
                        Thread.sleep(100);
                    } catch (InterruptedException e)
                    {
                    }
                    // Runs until close hides the frame, so the thread ends within about four
                    // seconds of the window closing.
                    while (frame.isVisible())
                    {
                        try
                        {
                            // Wraps the index: with three images the order is 0, 1, 2, 0, and a
                            // newly added image joins the cycle once count reaches it.
                            if (count >= imageList.size())
                            {
                                count = 0;
                            }
                            g.drawImage(imageList.get(count++), 0, 0, null); 
                            Thread.sleep(4000);
                        } catch (InterruptedException ex)
                        {
                            Main.log("Strange Error: Sleep thread awoken for Image rotation");
                        }

                    }
                }

            }.start();

        }
    }
}
