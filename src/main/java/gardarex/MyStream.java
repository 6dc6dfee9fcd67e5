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

    @Override
    public int read() throws IOException{
        totalBytes++;
        return is.read();
    }

    @Override
    public int read(byte[] b) throws IOException{
        int n = is.read(b);
        totalBytes += n;
        return n;
    }
}
