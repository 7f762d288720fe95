/*
 * Client calls for a chunked file service. requestUpload sends the file's metadata and returns an
 * UploadFile. upload feeds the file bytes through a KssUploadTask and returns a RemoteFile.
 * commitUpload sends that RemoteFile's metas with a key. requestDownload fetches a chunk list. The
 * types connect the steps: the output of each upload step is the input of the next. Each server
 * call is an OAuth-signed POST to ApiRequests.HOST, and its JSON reply goes through parseResponse,
 * which throws SybedorException for any status other than 200.
 */
package com.sybedor.net.http;

import android.text.TextUtils;

import com.sybedor.transfer.core.ChunkList;
import com.sybedor.transfer.core.ChunkValidator;
import com.sybedor.transfer.core.NetworkType;
import com.sybedor.transfer.core.RemoteFile;
import com.sybedor.transfer.core.TransferResult;
import com.sybedor.transfer.core.UploadFile;
import com.sybedor.transfer.core.Uploader;
import com.sybedor.kss.transfer.util.Codec;
import com.sybedor.kss.transfer.util.IoUtils;
import com.sybedor.kss.transfer.util.JsonParser;
import com.sybedor.client.ApiRequests;
import com.sybedor.client.HttpMethod;
import com.sybedor.client.ApiRequest;
import com.sybedor.client.HttpResult;
import com.sybedor.client.OauthParams;
import com.sybedor.client.error.SybedorException;
import com.sybedor.client.session.ClientSession;
import com.sybedor.kss.KssUploadTask;
import com.sybedor.log.LogInfo;
import com.sybedor.log.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.client.HttpClient;
import org.json.JSONObject;

public class KssApi {

    /**
     * The format, buffer and position are shared static state used only by requestUpload to render
     * the file's modify time.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    private static final StringBuffer dateBuffer = new StringBuffer();

    private static final FieldPosition datePosition = new FieldPosition(0);

    public static CommitResult commitUpload(File file, ClientSession s,
            String key, RemoteFile kss) throws SybedorException {
        // TreeMap keeps the request parameters ordered by key.
        Map<String, String> params = new TreeMap<String, String>();
        JSONObject metas = null;
        try{
            metas = KssJson.metas(kss);
        } catch(Exception e){
            // Failures from building the metas become error code 31; such a failure stops the
            // method before any request is sent.
            throw new SybedorException(31, "generate request commit upload params IOException", e);
        }
        params.put("metas", metas.toString());
        params.put("stub", key);

        ApiRequest request = new ApiRequest(
                new OauthParams(ApiRequests.HOST, "/open/commitKss", params,
                        s.consumerKey, s.credentials, false, null, HttpMethod.POST));

        ApiRequests.performRequest(request);
        Map<String, Object> ret = parseResponse(request, null);

        // Only the exact strings "ok" and "overSpace" are recognised; any other msg, or a missing
        // one, gives Error.
        String status = (String) ret.get("msg");
        if ("ok".equals(status))
            return CommitResult.OK;
        else if ("overSpace".equals(status))
            return CommitResult.SpaceError;
        else
            return CommitResult.Error;
    }

    public static UploadResponse requestUpload(File file, ClientSession s,
            boolean isOverWrite, String to) throws SybedorException {
        Map<String, String> params = new TreeMap<String, String>();

        params.put("path", to);
        params.put("root", s.accessTypeName);
        params.put("overwrite", Boolean.toString(true));
        // The shared buffer is emptied first; otherwise format() would append each new date after
        // the previous one.
        dateBuffer.delete(0, dateBuffer.length());
        params.put("modify_time",
                dateFormat.format(new Date(file.lastModified()), dateBuffer,
                        datePosition).toString());
        BufferedInputStream fin = null;
        // A missing file gives code 23. Any other failure while hashing or building the block
        // infos gives code 31. The stream opened for the block infos is closed in every case.
        try {
            params.put("sha1", Codec.sha1(file));
            fin = new BufferedInputStream(new FileInputStream(file));
            params.put("block_infos", KssJson.blockInfos(fin).toString());
        } catch(FileNotFoundException e){
            throw new SybedorException(23, "upload file is not exist", e);
        } catch(Exception e){
            throw new SybedorException(31, "generate request upload params IOException", e);
        } finally {
            IoUtils.closeQuietly(fin);
        }

        ApiRequest request = new ApiRequest(
                new OauthParams(ApiRequests.HOST, "/open/requestUploadKss",
                        params, s.consumerKey, s.credentials, false, null, HttpMethod.POST));
        ApiRequests.performRequest(request);
        Map<String, Object> ret = parseResponse(request, null);

        UploadResponse response = parseUploadResult(ret);
        // A usable response is told the file length through markChunk. A null response or one
        // without kss, such as the over-space case, skips this step.
        if(response != null && response.kss != null)
            response.kss.markChunk((int)file.length());
        return response;
    }

    private static UploadResponse parseUploadResult(Map<String, Object> ret)
                throws SybedorException{
        // Maps the parsed reply by its "msg" value. "autoCommit" gives an empty UploadFile. "over
        // space" sets errorCode to "overSpace" and leaves kss null. Otherwise status comes from
        // "s" and the "kss" string is parsed, and the whole response becomes null if that parse
        // fails.
        UploadResponse response = new UploadResponse();
        String msg = (String) ret.get("msg");
        if ("autoCommit".equals(msg)) {
            response.kss = UploadFileResponse.getEmptyInfo();
        } else if ("over space".equals(msg)) {
            response.errorCode = "overSpace";
        } else {
            response.status = (String) ret.get("s");
            UploadFileResponse kss = new UploadFileResponse();
            if (kss.parseRequest((String)ret.get("kss"))) {
                response.kss = kss;
            } else{
                response = null;
            }
        }
        
        return response;
    }

    /**
     * Runs the upload on the caller's thread with the given client and the MN3G network type.
     */
    public static UploadResult upload(HttpClient client, File file,
            UploadFile kss, ChunkValidator validator) throws SybedorException {
        // Cancelling in finally closes the task even after a successful upload or an exception.
        Uploader up = new KssUploadTask(client, null);
        up.start(kss, validator, NetworkType.MN3G);
        UploadResult result = new UploadResult();
        BufferedInputStream fin = null;
        try {
            fin = new BufferedInputStream(new FileInputStream(file));
            result.status = up.upload(fin);
            // info is read only on OK. For any other status the caller gets that status with info
            // null.
            if (result.status == TransferResult.OK) {
                result.info = up.getInfo();
            }
        } catch (FileNotFoundException e) {
            throw new SybedorException(31, "upload file not found", e);
        } catch (SybedorException e) {
            throw e;
        } finally {
            up.cancel();
            IoUtils.closeQuietly(fin);
        }

        return result;
    }

    public static ChunkList requestDownload(ClientSession s, String path)
            throws SybedorException {
        Map<String, String> params = new TreeMap<String, String>();

        params.put("path", path);
        params.put("root", s.accessTypeName);

        ApiRequest request = new ApiRequest(
                new OauthParams(ApiRequests.HOST, "/open/requestDownloadKss",
                        params, s.consumerKey, s.credentials, false, null, HttpMethod.POST));
        ApiRequests.performRequest(request);
        Map<String, Object> ret = parseResponse(request, null);

        // DownloadResponse fills itself from the parsed map and is returned as the ChunkList.
        DownloadResponse response = new DownloadResponse();
        response.parseResponse(ret);
        return response;
    }

    /**
     * Parses the body as JSON and returns it as a Map. An empty body returns defaultValue. JSON
     * that fails to parse, or that is not an object and so fails the cast, throws with the HTTP
     * code. Example: code 500 with body {"msg":"busy"} logs the request and throws
     * SybedorException(500, "busy", ...).
     */
    public static Map parseResponse(ApiRequest request, Map defaultValue) throws SybedorException{
        Map ret = defaultValue;
        try{
            if (!TextUtils.isEmpty(request.result.body)) {
                StringReader r = new StringReader(request.result.body);
                ret = (Map) JsonParser.parse(r);
            }
        } catch(Exception e){
            throw new SybedorException(request.result.code, "parse json error", e);
        }
        // Checked after parsing so the error message can come from the body. The failed request is
        // also queued to Logger.
        if (request.result.code != 200) {
            Logger.enqueueInfo(
                new LogInfo(request));
            if(ret != null){
                String msg = (String) ret.get("msg");
                throw new SybedorException(request.result.code, msg, "httpcode is not 200,but it have msg.Respstr is" + request.toString());
            }else{
                throw new SybedorException(request.result.code, "httpcode is not 200,and it have not msg. Respstr is" + request.toString());
            }
        }
        return ret;
    }
    
    /**
     * Same rules as the ApiRequest variant, but no log entry is queued.
     */
    public static Map parseResponse(HttpResult result, Map defaultValue) throws SybedorException{
        Map ret = defaultValue;
        try{
            if (!TextUtils.isEmpty(result.body)) {
                StringReader r = new StringReader(result.body);
                ret = (Map) JsonParser.parse(r);
            }
        } catch(Exception e){
            throw new SybedorException(result.code, "parse json error", e);
        }
        // A non-200 reply with an empty body throws the second form, because ret is then still
        // defaultValue, which is null for callers that pass null.
        if (result.code != 200) {
            if(ret != null){
                String msg = (String) ret.get("msg");
                throw new SybedorException(result.code, msg, "httpcode is not 200,but it have msg.Respstr is" + result.toString());
            }else{
                throw new SybedorException(result.code, "httpcode is not 200,and it have not msg. Respstr is" + result.toString());
            }
        }
        return ret;
    }
}
