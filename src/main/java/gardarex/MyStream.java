/*
 * Wraps an input stream and counts the bytes it delivers, giving the installer's progress figure.
 */
package gardarex;

import java.io.IOException;
import java.io.InputStream;

class MyStream extends InputStream
{

    private long totalBytes;
    private InputStream is;

    public MyStream(InputStream is){
        this.is = is;
        totalBytes = 0;
    }

    public long getTotalBytes(){
        return totalBytes;
    }

    /**
     * The inherited read(byte[], int, int) calls this method once per byte, so bytes read that way
     * are counted too.
     */
    @Override
    public int read() throws IOException{
        int v = is.read();
        if (v != -1){
            totalBytes++;
        }
        return v;
    }

    @Override
    public int read(byte[] b) throws IOException{
        int n = is.read(b);
        if (n != -1){
            totalBytes += n;
        }
        return n;
    }

    @Override
    public void close() throws IOException{
        is.close();
    }
}
