/*
 * Writes downloaded bytes to a local file, and through available() reports how many bytes it held
 * when opened, which BlockDownloader takes as its resume point. open must be called before read,
 * or read throws FileNotFoundException.
 */
package com.sybedor.kss;

import com.sybedor.transfer.core.ChunkSource;
import com.sybedor.transfer.core.TransferStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileSink implements ChunkSource {
    
    private int written = 0;
    /**
     * Set only by setOffset, never by read, so available() keeps the opening length during a
     * download.
     */
    private int length = 0;
    private TransferStatus state = TransferStatus.Transing;
    private OutputStream stream = null;
    
    private void reset() {
        written = 0;
        length = 0;
        state = TransferStatus.Transing;
        stream = null;
    }


    @Override
    public int available() {
        return this.length;
    }


    /**
     * Returns the previous written count; a negative offset changes nothing and is returned as
     * given.
     */
    public int setOffset(int offset) {
        int pos = offset;
        if (offset >= 0) {
            pos = this.written;
            this.length = offset;
            this.written = offset;
        }
        return pos;
    }


    @Override
    public int read(byte[] buffer, int size) throws IOException {
        if (stream == null) {
            throw new FileNotFoundException();
        }
        stream.write(buffer, 0, size);
        written += size;
        return size;
    }


    @Override
    public void setStatus(TransferStatus status) {
        this.state = status;
    }
    
    
    public void open(File file, boolean append) throws FileNotFoundException {
        this.reset();
        // Without append an existing file is deleted so writing starts empty; with append the
        // existing length becomes the offset.
        if (!append && file.exists()) {
            file.delete();
        }
        stream = new FileOutputStream(file, append);
        if (append) {
            this.setOffset((int)file.length());
        }
    }
    
    public void close() {
        if (stream != null) {
            // Failures from flush or close are ignored.
            try {
                stream.flush();
                stream.close();
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

}
