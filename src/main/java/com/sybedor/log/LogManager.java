/*
 * Keeps a local log file of WARN-and-above records, sends JSON reports over UDP, and uploads the
 * log file, all on one low-priority daemon handler thread. Callers enqueue messages and LogHandler
 * calls back into writeRecord, sendInfo or uploadLogFile, so queued work reaches file and writer
 * state in order on that thread. init must supply a context first; until then each action returns
 * early or reports an empty success. The file is trimmed to about its last 512 KiB once it passes
 * 1 MiB.
 */
package com.sybedor.log;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import cn.sybedor.android.utils.FileUploader;
import cn.sybedor.android.utils.FormatUtils;
import cn.sybedor.android.utils.NetworkUtils;
import com.sybedor.client.ServerSetting;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 本地日志管理
 */
public class LogManager {

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HHmmss");

    private static LogManager instance;

    private Context context;
    private String account;

    private File logFile;
    private Writer writer;

    private Handler handler;

    /**
     * The thread is started before getLooper so its looper exists; as a daemon it does not keep
     * the JVM alive.
     */
    private LogManager() {
        HandlerThread thread = new HandlerThread("log_thread", Process.THREAD_PRIORITY_LOWEST);
        thread.setDaemon(true);
        thread.start();
        handler = new LogHandler(this, thread.getLooper());
    }

    /**
     * VERBOSE and any unrecognized level map to 'V'.
     */
    private char levelToChar(int level) {
        char ch;
        switch (level) {
            case Log.DEBUG:
                ch = 'D';
                break;
            case Log.INFO:
                ch = 'I';
                break;
            case Log.ERROR:
                ch = 'E';
                break;
            case Log.WARN:
                ch = 'W';
                break;
            default:
                ch = 'V';
                break;
        }
        return ch;
    }

    public static LogManager getInstance() {
        if (instance == null) {
            instance = new LogManager();
        }
        return instance;
    }

    /**
     * Deletes every occurrence of ch, searching from the start on each pass; e.g. removing
     * backslashes turns a\b\c into abc.
     */
    private String stripChar(String base, char ch) {
        StringBuffer sb = new StringBuffer(base);
        int index;
        String temp;
        for (;;) {
            temp = sb.toString();
            index = temp.indexOf(ch);
            if (index != -1) {
                sb.deleteCharAt(index);
            } else {
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Repeated calls replace context and account; an opening failure is ignored and writeRecord
     * tries again later.
     */
    public static void init(Context context, String account) {
        if (instance == null) {
            instance = new LogManager();
        }
        instance.context = context;
        instance.account = account;
        try {
            instance.openWriter();
        } catch (Exception ex) {
            /* do nothing */
        }
    }

    private void closeWriter() throws IOException {
        if (writer != null) {
            writer.close();
        }
        writer = null;
    }

    /**
     * Without a context or a non-empty log file it reports success with an empty name; otherwise
     * the writer is closed and the file trimmed so the uploaded copy is complete and bounded.
     */
    void uploadLogFile(UploadCallback callback) throws IOException {
        if (context == null
                || logFile == null || !logFile.exists()
                || logFile.length() == 0) {
            callback.onUploaded(true, "");
            return;
        }
        closeWriter();
        trimLogFile();

        // A null account yields the text null in the name.
        String fileName = account + "_"
                + dateFormat.format(new Date()) + ".log";
        File uploadFile = new File(logFile.getParent(), fileName);
        // Moving the live file aside means the next write recreates it through openWriter's
        // missing-file branch.
        logFile.renameTo(uploadFile);
        try {
            FileUploader.upload(ServerSetting.url("http://loginfo.example:8080/klive/checkup.do?type=android"), "Filedata", uploadFile.getAbsolutePath());
            callback.onUploaded(true, uploadFile.getName());
            uploadFile.delete();
        } catch (Exception ex) {
            callback.onUploaded(false, "");
            // On failure the copy is renamed back so its lines stay for a later upload.
            uploadFile.renameTo(logFile);
        }
    }

    /**
     * Records below WARN never reach the file, so they appear only in logcat.
     */
    void writeRecord(LogRecord record) throws IOException {
        if (context == null) return;
        if (!FormatUtils.isStorageWritable()) return;

        if (record.level >= Log.WARN) {
            // Called per record so the size check and file recreation happen before each write.
            openWriter();
            String message = formatRecord(record);
            if (writer != null) {
                writer.write(message);
                writer.append("\r\n");
                writer.flush();
            }
        }
    }

    void sendInfo(LogInfo info) throws IOException {
        if (context == null) return;

        // Without a network nothing is sent, and any stored line has an empty message.
        String infoJson = "";
        if (NetworkUtils.isNetworkAvailable(context)) {
            String deviceId = FormatUtils.getDeviceId(context);
            deviceId = "lsa-kp" + deviceId;
            info.put(LogKey.deviceId, deviceId);
            info.put(LogKey.account, account);
            info.put(LogKey.network, getNetworkType());
            // Every backslash is stripped from the JSON text before it is sent.
            infoJson = stripChar(info.toJson(), '\\');
            // One UDP datagram per report, addressed by host and port from ServerSetting's URL;
            // the socket closes even if send fails.
            DatagramSocket ds = new DatagramSocket();
            try {
                URI target = URI.create(ServerSetting.url("udp://info.analysis.example:8080"));
                InetAddress server = InetAddress.getByName(target.getHost());
                byte[] buffer = infoJson.getBytes("UTF-8");
                DatagramPacket data = new DatagramPacket(
                        buffer,
                        buffer.length,
                        server,
                        target.getPort());
                ds.send(data);
            } finally {
                ds.close();
            }
        }
        // Other report types also go to the file as a WARN line tagged LogCtrl, which
        // writeRecord's level filter keeps.
        if (info.type != FailureType.transSpeed) {
            writeRecord(new LogRecord(Log.WARN, "LogCtrl", infoJson, null));
        }
    }

    /**
     * Fields are timestamp, level letter, tag and optional message, each followed by a tab; e.g. a
     * WARN from tag Net saying timeout gives the time, W, Net, timeout. A throwable adds its stack
     * trace on the following lines.
     */
    private String formatRecord(LogRecord record) {
        StringBuffer buff = new StringBuffer();
        buff.append(dateFormat.format(new Date())).append("\t");
        buff.append(levelToChar(record.level)).append("\t");
        buff.append(record.tag).append("\t");
        if (record.message != null) {
            buff.append(record.message).append("\t");
        }
        if (record.throwable != null) {
            buff.append("\r\n").append(Log.getStackTraceString(record.throwable));
        }
        return buff.toString();
    }

    /**
     * A file over 1048576 bytes (1 MiB) is trimmed; a missing or never-set file is recreated after
     * closing any stale writer, so the writer appends to the current logFile.
     */
    private void openWriter() throws IOException {
        if (logFile != null && logFile.exists()) {
            if (logFile.length() > 1048576L) {
                closeWriter();
                trimLogFile();
            }
        } else {
            closeWriter();
            createLogFile();
        }
        if (writer == null) {
            writer = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(logFile, true)));
        }
    }

    /**
     * Keeps about the last 512 KiB: the log is copied to a temp file and rewritten from the skip
     * point. For 1,200,000 bytes, skip is 1,200,000 - 524,288 = 675,712, and the partial line
     * there is dropped so the log starts on a whole line.
     */
    private void trimLogFile() throws IOException {
        final long SAVED_LENGTH = 524288L;
        String tempPath = FormatUtils.copyToTempFile(logFile.getAbsolutePath(), logFile.getParent());
        File tempFile = new File(tempPath);

        // Length is read before the writer below truncates logFile.
        long skip = logFile.length() - SAVED_LENGTH;
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(tempFile)));
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(logFile, false)));

        String line;
        // A file already within the limit is copied back whole.
        if (skip > 0) {
            reader.skip(skip);

            reader.readLine();
        }

        while ((line = reader.readLine()) != null) {
            writer.write(line);
            writer.write("\r\n");
        }

        writer.close();
        reader.close();

        tempFile.delete();
    }

    /**
     * An existing file is reused rather than cleared.
     */
    private void createLogFile() throws IOException {
        File dir = new File(FormatUtils.getStorageDir(context), "log");
        dir.mkdirs();
        logFile = new File(dir, ".log");
        if (!logFile.exists()) {
            logFile.createNewFile();
        }
    }

    private String getNetworkType() {
        String type;
        if (NetworkUtils.isNetworkAvailable(context)) {
            type = NetworkUtils.isWifi(context, false, true) ? "wifi" : "mobile";
        } else {
            type = "no_network";
        }
        return type;
    }

    /**
     * Enqueue methods only post to the handler, so callers return at once and work runs in arrival
     * order on the log thread.
     */
    void enqueueUpload(UploadCallback callback) {
        Message msg = handler.obtainMessage(1002, callback);
        msg.sendToTarget();
    }

    void enqueueRecord(LogRecord record) {
        Message msg = handler.obtainMessage(1000, record);
        msg.sendToTarget();
    }

    public void enqueueInfo(LogInfo info) {
        Message msg = handler.obtainMessage(1001, info);
        msg.sendToTarget();
    }

    @Override
    protected void finalize() throws Throwable {
        closeWriter();

        super.finalize();
    }
}
