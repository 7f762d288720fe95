/*
 * Downloads a file block by block into a ChunkSource, resuming from the bytes the source already
 * holds. download works out the starting block and the in-block offset from source.available(),
 * then calls downloadBlock for each block. downloadBlock streams each block from byte 0, passes
 * every byte through a Digester keyed from the list's path value, and writes only the bytes past
 * offset. The shared offset field carries the resume point between the two methods and across
 * timeout retries. init must run before download, because it sets the block list, the progress
 * listener and the retry count.
 */
package com.sybedor.kss;

import com.sybedor.client.error.SybedorException;
import com.sybedor.transfer.core.ChunkList;
import com.sybedor.transfer.core.ChunkSource;
import com.sybedor.transfer.core.ChunkValidator;
import com.sybedor.transfer.core.IndexedNames;
import com.sybedor.transfer.core.NetworkType;
import com.sybedor.transfer.core.Token;
import com.sybedor.transfer.core.TransferResult;
import com.sybedor.transfer.core.TransferStatus;
import com.sybedor.transfer.core.UploadConfig;
import com.sybedor.kss.transfer.util.Codec;
import com.sybedor.kss.transfer.util.Digester;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;

public class BlockDownloader implements Token {

    private static final int segmentSize = 65536 / UploadConfig.BUFFER_SIZE;
    private HttpClient httpClient = null;
    private byte buffer[] = null;

    private HttpRequestFactory requestFactory = null;
    private ChunkList info = null;
    private ProgressTracker progress = null;
    /**
     * Position inside the current block up to which data is already stored; downloadBlock advances
     * it by each written count, and download sets it back to 0 after each finished block.
     */
    private int offset = 0;

    private NetworkType networkType = NetworkType.Wifi;

    /**
     * Stays 0 until init runs, and with 0 the attempt loop never runs, so downloadBlock returns
     * Error.
     */
    private int maxRetries = 0;
    
    public BlockDownloader(HttpClient httpClient,
            HttpRequestFactory requestFactory) {
        this.httpClient = httpClient;
        this.requestFactory = requestFactory;
        progress = new ProgressTracker();
        buffer = new byte[UploadConfig.BUFFER_SIZE];
    }


    /**
     * Repeats the block only after a connect or socket timeout, up to maxRetries times; other
     * failures are thrown as SybedorException, and a listener cancel ends with Cancel.
     */
    private TransferResult downloadBlock(ChunkSource source, IndexedNames block) {
        int readLen = 0;
        Digester digester = null;
        InputStream dataStream = null;
        TransferResult result = TransferResult.Error;
        byte[] storedSha1 = null;

        digester = new Digester();
        storedSha1 = Codec.decode(info.getPath());

        for (int i = 1; i <= maxRetries; i++) {
            HttpGet request = null;
            try {
                if (requestFactory == null) {
                    request = new HttpGet(block.nameAt(0));
                } else {
                    request = requestFactory.newGet(block.nameAt(0));
                }
                // The Range starts at the beginning of the block, so the digest sees every byte.
                // Bytes before the current offset are already stored and are not written again.
                request.addHeader("Range", "bytes=0-"); 
                
                // Restarted on every attempt because each attempt reads the block again from byte
                // 0.
                digester.init(storedSha1);
                int blockPos = 0;
                HttpResponse response = httpClient.execute(request);
                dataStream = response.getEntity().getContent();
                while (true) {
                    readLen = dataStream.read(buffer, 0, UploadConfig.BUFFER_SIZE);
                    if (readLen < 0) {
                        break;
                    }

                    // Write to source
                    digester.update(buffer, 0, readLen, buffer, 0);
                    // Drops the part of this read that lies before offset. With 4096-byte reads
                    // and offset 100000, reads starting below 98304 skip all 4096 bytes and write
                    // nothing. The read at 98304 skips 1696 bytes, moves the last 2400 to the
                    // front, writes them and leaves offset at 102400; from then on skip is 0. The
                    // digest is updated before the skip, so it still covers the whole block.
                    int skip = Math.min(Math.max(offset - blockPos, 0), readLen);
                    blockPos += readLen;
                    if (skip > 0) {
                        System.arraycopy(buffer, skip, buffer, 0, readLen - skip);
                        readLen -= skip;
                    }
                    source.read(buffer, readLen);
                    
                    // Report download progress down
                    offset += readLen;                    
                    // Counts only newly written bytes, because resetFrom already counted the
                    // stored ones.
                    progress.addProgress(readLen);
                    
                    if (progress.isCancelled()) {
                        request.abort();
                        result = TransferResult.Cancel;
                        break;
                    }
                }
                // A cancel leaves result as Cancel; otherwise reaching end of stream means OK.
                if (!progress.isCancelled()) {
                    result = TransferResult.OK;
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException, its superclass; FileSink.read throws it when no
                // output stream is open.
                throw rethrow(new SybedorException(23,
                        " download local file not found!", e));
            } catch (IOException e) {
                if (request != null) {
                    request.abort();
                }

                // Only timeouts are retried; the request was aborted above so this attempt's
                // stream is dropped first.
                if (e instanceof ConnectTimeoutException
                        || e instanceof SocketTimeoutException) {
                    result = TransferResult.NetTimeout;
                } else {
                    throw rethrow(new SybedorException(31,
                            "download block ioexception", e));
                }
            } catch (Exception e) {
                if (request != null) {
                    request.abort();
                }
                throw rethrow(new SybedorException(33,
                        "download block exception", e));
            }

            if (result != TransferResult.NetTimeout) {
                break;
            }
        }

        return result;
    }


    /**
     * Returns OK only when every remaining block ends OK. The source is marked Completed on OK and
     * Interrupt otherwise, including when no blocks remain and result stays Error.
     */
    public TransferResult download(ChunkSource source) {

        progress.resetFrom(source);
        // With available() equal to 2 * BLOCK_SIZE + 500, download starts at block 2 and skips its
        // first 500 bytes; this needs every earlier block to be exactly BLOCK_SIZE long.
        int i = source.available() / UploadConfig.BLOCK_SIZE;
        offset = source.available() % UploadConfig.BLOCK_SIZE;
        int retry = 0;
        TransferResult result = TransferResult.Error;
        for (; i < info.getCount(); i++) {
            IndexedNames block = info.getChunkInfo(i);
            for (retry = 1; retry != 0;) {
                result = downloadBlock(source, block);
                // Once downloadBlock has used its own retries, the block is tried again through
                // the next proxy until nextProxy reports none left.
                if (result == TransferResult.NetTimeout) {
                    retry = requestFactory != null && 
                            requestFactory.nextProxy() ? 1 : 0;
                } else {
                    retry = 0;
                }
            }
            if (result != TransferResult.OK) {
                break;
            }
            offset = 0;
        }

        if (result == TransferResult.OK) {
            source.setStatus(TransferStatus.Completed);
        } else {
            source.setStatus(TransferStatus.Interrupt);
        }

        return result;
    }
    
    
    /**
     * Always returns true; non-Wifi networks get twice UploadConfig.MAX_RETRIES attempts per
     * block.
     */
    public boolean init(ChunkList info, ChunkValidator validator,
            NetworkType networkType) {
        this.info = info;
        progress.init(info, validator);
        this.networkType = networkType;
        
        maxRetries = UploadConfig.MAX_RETRIES;
        if (this.networkType != NetworkType.Wifi) {
            maxRetries = UploadConfig.MAX_RETRIES * 2;
        }
        return true;
    }

    // Lets the checked SybedorException leave methods that do not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so the checked exception is thrown unchanged; the RuntimeException
        // return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }

}
