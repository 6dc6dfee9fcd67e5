/*
 * Passes bytes from the download to its reader, writes each one to a second output stream and
 * reports the share of the expected length read so far to the progress window. With a length of
 * 2,000,000, reaching 30,000 bytes gives 1 and triggers one setProgress call.
 */
package gardarex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class MyTeeStream extends InputStream
{

    private final InputStream is;
    private final OutputStream os;
    private long totalBytes;
    private int percent;
    private final long length;
    private final CustomProgress progressMonitor;

    public MyTeeStream(InputStream in, OutputStream out, int length, CustomProgress progressMonitor)
    {
        is = in;
        os = out;
        totalBytes = 0;
        percent = 0;
        this.length = length;
        this.progressMonitor = progressMonitor;
    }

    /**
     * BufferedInputStream fills its buffer through the inherited read(byte[], int, int), which
     * calls this method once per byte, so most bytes take this path.
     */
    @Override
    public int read() throws IOException
    {
        int v = is.read();
        if (v != -1)
        {
            totalBytes++;
            os.write(v);
            // Multiplies before dividing, in long arithmetic, so small steps are not rounded away
            // and the product cannot overflow an int.
            final int p = (int) ((totalBytes * 100) / length);
            if (p != percent)
            {
                progressMonitor.setProgress(p);
            }
            percent = p;
        }
        return v;
    }

    @Override
    public int read(byte[] b) throws IOException
    {
        int n = is.read(b);
        if (n != -1)
        {
            totalBytes += n;
            os.write(b, 0, n);
            final int p = (int) ((totalBytes * 100) / length);
            if (p != percent)
            {
                progressMonitor.setProgress(p);
            }
            percent = p;
        }
        return n;
    }

    @Override
    public void close() throws IOException
    {
        // Closes the copy; the download is closed by its reader, as closing it here waits out a stalled read
        os.close();
    }
}
