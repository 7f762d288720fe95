/*
 * Wraps a remote file service behind one client object: each public method builds a parameter map,
 * hands it with the session's consumer key and credentials to OauthParams, runs the ApiRequest
 * through ApiRequests and turns the map from KssApi.parseResponse into a model object. The only
 * shared state is the ClientSession; the token methods store new tokens in it, and almost every
 * other call first runs session.checkAuthorized(). When a parsed map is Releasable it is released
 * only after the model has been built from it. Uploads and downloads run through KssApi,
 * BlockDownloader and FileSink, with nested retry loops. A few calls use plain HttpClient requests
 * with their own redirect handling instead of ApiRequests.
 */
package com.sybedor.client;

import android.net.Uri;
import android.text.TextUtils;

import com.sybedor.client.error.SybedorException;
import com.sybedor.client.model.AccountInfo;
import com.sybedor.client.model.DeviceInfo;
import com.sybedor.client.model.FileMetadata;
import com.sybedor.client.model.FileMetadata2;
import com.sybedor.client.model.ObjectInfo;
import com.sybedor.client.model.ShareLink;
import com.sybedor.client.model.SharerList;
import com.sybedor.client.model.SignInfo;
import com.sybedor.client.model.VersionInfo;
import com.sybedor.client.session.ClientSession;
import com.sybedor.transfer.core.ChunkList;
import com.sybedor.transfer.core.ChunkValidator;
import com.sybedor.transfer.core.NetworkType;
import com.sybedor.transfer.core.TransferResult;
import com.sybedor.transfer.core.UploadCheckResult;
import com.sybedor.net.http.CommitResult;
import com.sybedor.net.http.DeviceInfoParser;
import com.sybedor.net.http.HttpEngine;
import com.sybedor.net.http.KssApi;
import com.sybedor.net.http.UploadResponse;
import com.sybedor.net.http.UploadResult;
import com.sybedor.kss.BlockDownloader;
import com.sybedor.kss.FileSink;
import com.sybedor.kss.transfer.util.IoUtils;
import com.sybedor.kss.transfer.util.Releasable;
import com.sybedor.kss.transfer.util.StreamUtils;
import com.sybedor.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONException;
import org.json.JSONObject;

public class SybedorApi {
    public static final String APP_KEY = "YOUR_APP_KEY";
    public static final String APP_SECRET = "YOUR_APP_SECRET";

    /**
     * Page size that getMetadataAllPages sends for every page. It is also the step in that
     * method's stop test, so changing it changes both the request size and the number of pages
     * fetched.
     */
    static int PAGE_SIZE = 200;

    /**
     * Every request reads the access root name, consumer key and credentials from this session.
     * The login and token methods write new tokens back into it, so later calls sign with whatever
     * the last token call stored.
     */
    private ClientSession session;

    public SybedorApi(ClientSession session) {
        this.session = session;
    }

    /**
     * Shared helper for the conversion calls, getThumbnail and getDocumentView. It sends a signed
     * GET to the given host and path, streams the reply into destPath while reporting to the
     * listener, and then parses and releases the response. The caller gets the ApiRequest itself
     * back, not the parsed map.
     */
    private ApiRequest requestWithParams(String path,
                                           String host,
                                           String url,
                                           String destPath,
                                           ProgressListener listener,
                                           Map params) throws SybedorException {
        // A null map is replaced so the root and path entries below always have somewhere to go.
        if (null == params) {
            params = new TreeMap();
        }
        // These two puts overwrite any "root" or "path" entry the caller already placed in the
        // map.
        params.put("root", session.accessTypeName);
        params.put("path", path);
        OauthParams oParams = new OauthParams(host,
                                              url,
                                              params,
                                              session.consumerKey,
                                              session.credentials,
                                              false, null, HttpMethod.GET);
        ApiRequest request = new ApiRequest(oParams);

        // The download runs before the response is parsed. Whatever parseResponse does with an
        // error reply therefore happens only after the body has been written to destPath.
        ApiRequests.downloadFile(request, destPath, listener);

        // The parsed map is not returned. It is only released, so the only result of this helper
        // is the file on disk plus the request object.
        Map result = KssApi.parseResponse(request, null);
        if (null != result && result instanceof Releasable) {
            ((Releasable) result).release();
        }
        return request;
    }

    /**
     * Follows at most one 301, 302 or 307 hop, always with a GET, and returns the redirected
     * response without checking its status. Any other status outside 200–299 throws a
     * RuntimeException whose message is just the status number, for example "404".
     */
    private static HttpResponse followRedirect(HttpResponse response, HttpClient client) throws IOException {
        int status = response.getStatusLine().getStatusCode();
        if (status == HttpStatus.SC_MOVED_PERMANENTLY ||
            status == HttpStatus.SC_MOVED_TEMPORARILY ||
            status == HttpStatus.SC_TEMPORARY_REDIRECT) {
            Header locationHeader = response.getFirstHeader("Location");
            String location = locationHeader.getValue();
            //deal with the space char in path
            location = location.replaceAll("\\s", "%20");
            // The redirected request is a new GET without the original body or headers. postStream
            // therefore handles 307 itself and sends only 301 and 302 here.
            HttpGet get = new HttpGet(location);
            response = client.execute(get);
        }
        else if (status < 200 || status >= 300) {
            // The status is turned into text through string concatenation. Callers that catch only
            // IOException will not catch this exception.
            throw new RuntimeException("" + status);
        }

        return response;
    }

    /**
     * Upload in three stages. First ask the server to start an upload, then transfer the chunks
     * with KssApi.upload, then commit. The commit carries the status from the first stage and the
     * info from the transfer, so the stages must run in this order.
     */
    private TransferResult uploadFile(File lfile,
                                      ChunkValidator validator,
                                      String destPath) throws SybedorException {
        UploadResponse ucResponse = null;

        // The start request is tried up to three times (tryCount 0, 1 and 2). The third failure
        // rethrows the exception. A successful call breaks out of the loop with ucResponse set.
        int tryCount = 0;
        while (2 >= tryCount) {
            try {
                ucResponse = KssApi.requestUpload(lfile, session, false, destPath);
                break;
            } catch (SybedorException e) {
                if (tryCount >= 2) {
                    throw e;
                }
                tryCount++;
            }
        }

        // The start response is mapped in order. A null response is Error. An "overSpace" error
        // code becomes SpaceOver before kss is looked at. A missing kss block is Error. Only after
        // these checks does the chunk upload start.
        TransferResult result = TransferResult.Error;
        if (null == ucResponse) {
            result = TransferResult.Error;
        }
        else if ("overSpace".equals(ucResponse.errorCode)) {
            result = TransferResult.SpaceOver;
        }
        else if (ucResponse.kss == null) {
            result = TransferResult.Error;
        }
        else if (ucResponse.kss.getCheckResult() == UploadCheckResult.FileExisted) {
            // When the server already holds the file, the result is OK with no chunk transfer and
            // no commit.
            result = TransferResult.OK;
        }
        else {
            // Every chunk transfer uses the shared HttpEngine singleton, and the caller's
            // validator is passed straight through to KssApi.upload.
            UploadResult ur = KssApi.upload(HttpEngine.getInstance(),
                                            lfile,
                                            ucResponse.kss,
                                            validator);
            if (ur.status == TransferResult.OK) {
                // The counter is reset so the commit gets its own three attempts, separate from
                // the start request.
                tryCount = 0;
                CommitResult cr = null;
                while (2 >= tryCount) {
                    try {
                        cr = KssApi.commitUpload(lfile,
                                                 session,
                                                 ucResponse.status,
                                                 ur.info);
                        break;
                    } catch (SybedorException e) {
                        if (tryCount >= 2) {
                            throw e;
                        }
                        tryCount++;
                    }
                }

                // Only CommitResult.OK counts as success. Any other commit result, including a
                // null one, gives Error even though every chunk was sent.
                result = cr == CommitResult.OK ? TransferResult.OK
                                               : TransferResult.Error;
            }
            else if (ur.status == TransferResult.Cancel) {
                result = TransferResult.Cancel;
            }
            else if (ur.status == TransferResult.NeedRequest) {
                result = TransferResult.NeedRequest;
            }
            else {
                result = TransferResult.Error;
            }
        }
        return result;
    }

    /**
     * Opens the local sink, possibly in continue mode, then fetches the chunk list for the remote
     * path and lets a BlockDownloader fill the sink. The finally block always closes the sink. It
     * then copies the server's modify time onto the local file, but only when the result is OK.
     */
    private TransferResult downloadFile(File destFile,
                                        String path,
                                        boolean continues,
                                        ChunkValidator validator) throws SybedorException {
        session.checkAuthorized();

        TransferResult result = TransferResult.Error;
        FileSink fs = new FileSink();
        try {
            try {
                // With continues set, FileSink.open is given the existing local file to carry on
                // from. The chunk list and downloader are set up only after this open succeeds.
                fs.open(destFile, continues);
                ChunkList cl = KssApi.requestDownload(session, path);
                HttpEngine engine = HttpEngine.getInstance();
                BlockDownloader downloader = new BlockDownloader(engine, null);
                // The downloader is always set up with NetworkType.MN3G, whatever network the
                // device is actually on.
                downloader.init(cl, validator, NetworkType.MN3G);
                result = downloader.download(fs);
            } catch (FileNotFoundException e) {
                // A missing local file becomes SybedorException code 31, so downloadFileWithRetry,
                // which retries only on code 27, does not retry it.
                throw new SybedorException(31,
                                           "download local file not found",
                                           e);
            } catch (SybedorException e) {
                throw e;
            }
        } finally {
            // The sink is closed before the timestamp is set, so the timestamp change cannot be
            // undone by a later write through the sink.
            fs.close();
            try {
                // The metadata request runs in every case, including failures and exceptions. A
                // SybedorException from it is only logged, so it never replaces the download
                // result or the exception already in flight.
                FileMetadata meta = this.getMetadata(path, false);
                if (result == TransferResult.OK && null != meta) {
                    destFile.setLastModified(meta.modifyTime.getTime());
                }
            } catch (SybedorException e) {
                Logger.error("SybedorAPI _downloadKSS",
                             "set downloaded file last modified time failed", e);
            }
        }
        return result;
    }

    /**
     * Builds a copy request. When copyRef is not null it is sent as from_copy_ref and `from` is
     * ignored; otherwise `from` is sent as from_path. Exactly one of the two is sent.
     */
    private FileMetadata copyFile(String from, String to, String copyRef) throws SybedorException {
        session.checkAuthorized();

        Map params = new TreeMap();
        params.put("root", session.accessTypeName);
        params.put("to_path", to);

        if (copyRef != null) {
            params.put("from_copy_ref", copyRef);
        }
        else {
            params.put("from_path", from);
        }

        OauthParams oParams = new OauthParams(ApiRequests.HOST,
                                              "/1/fileops/copy",
                                              params,
                                              session.consumerKey,
                                              session.credentials, false, null,
                                              HttpMethod.GET);
        ApiRequest request = new ApiRequest(oParams);
        ApiRequests.performRequest(request);
        Map result = KssApi.parseResponse(request, null);
        FileMetadata meta = new FileMetadata(result);
        if (null != result && result instanceof Releasable) {
            ((Releasable) result).release();
        }
        return meta;
    }

    /**
     * Sends a share request and turns the reply's msg into a number: "ok" gives 1, "ignore" gives
     * 0, "shared" gives -1. Any other msg throws code 28, and the message includes the parsed map.
     */
    private int shareTo(String path,
                        String username,
                        String right) throws SybedorException {
        session.checkAuthorized();

        Map params = new TreeMap();
        params.put("root", session.accessTypeName);
        params.put("path", path);
        params.put("username", username);
        params.put("right", right);
        OauthParams oParams = new OauthParams(ApiRequests.HOST,
                                              "/open/shareTo",
                                              params,
                                              session.consumerKey,
                                              session.credentials, false, null,
                                              HttpMethod.GET);
        ApiRequest request = new ApiRequest(oParams);
        ApiRequests.performRequest(request);
        Map result = KssApi.parseResponse(request, null);
        int res = -1;
        // msg is read from the map before the map is released, so the branch below never touches a
        // released map.
        String msg = (String) result.get("msg");
        if (null != result && result instanceof Releasable) {
            ((Releasable) result).release();
        }
        // -1 is both the starting value and the "shared" result, so callers cannot tell it apart
        // from anything else that leaves res unchanged.
        if ("ok".equals(msg)) {
            res = 1;
        }
        else if ("ignore".equals(msg)) {
            res = 0;
        }
        else if ("shared".equals(msg)) {
            res = -1;
        }
        else {
            throw new SybedorException(28,
                                       "code is 200, but msg is not right. reponseStr" + result);
        }
        return res;
    }

    /**
     * Calls uploadFile at most twice, and only a SybedorException with code 27 causes the second
     * try. Each try contains uploadFile's own three start attempts and three commit attempts, so
     * one call can reach the server many times.
     */
    public TransferResult uploadFileWithRetry(File file,
                                              ChunkValidator validator,
                                              String destPath) throws SybedorException {
        TransferResult result = TransferResult.Error;
        int tryCount = 1;
        while (2 >= tryCount) {
            try {
                result = uploadFile(file, validator, destPath);
                break;
            } catch (SybedorException e) {
                // With tryCount starting at 1, the first code-27 failure moves on to attempt 2. A
                // second failure, or any other code, is rethrown to the caller.
                if (e.getErrorCode() != 27 ||
                    tryCount >= 2) {
                    throw e;
                }
                tryCount++;
            }
        }
        return result;
    }

    /**
     * Same two-attempt rule as uploadFileWithRetry: only error code 27 leads to one more
     * downloadFile call, which again honours the continues flag.
     */
    public TransferResult downloadFileWithRetry(File destFile,
                                                String path,
                                                boolean continues,
                                                ChunkValidator validator) throws SybedorException {
        TransferResult result = TransferResult.Error;
        int tryCount = 1;
        while (2 >= tryCount) {
            try {
                result = downloadFile(destFile, path, continues, validator);
                break;
            } catch (SybedorException e) {
                if (e.getErrorCode() != 27 ||
                    tryCount >= 2) {
                    throw e;
                }
                tryCount++;
            }
        }
        return result;
    }

    public ClientSession getSession() {
        return session;
    }

    /**
     * Sends the user and password as a POST. The reply's msg string is turned into a BindResult
     * through valueOf, so the msg must match a BindResult name exactly.
     */
    public BindResult bindAccount(String username,
                                  final String password) throws
                                                         SybedorException {
        session.checkAuthorized();

        final Map params = new TreeMap();
        params.put("user", username);
        params.put("password", password);

        OauthParams oParams = new OauthParams(ApiRequests.HOST,
                                              "/open/bindAccount",
                                              params,
                                              session.consumerKey,
                                              session.credentials, true, null,
                                              HttpMethod.POST);
        ApiRequest request = new ApiRequest(oParams);

        ApiRequests.performRequest(request);

        Map result = KssApi.parseResponse(request, null);
        String msg = (String) result.get("msg");

        // The parsed map is not released here, unlike the other calls.
        return BindResult.valueOf(msg);
    }

    /**
     * Asks the conversion host for a thumbnail of the remote file at the given size and writes it
     * to destPath. For example, 120 and 90 are sent as the strings "120" and "90".
     */
    public ApiRequest getThumbnail(int width,
                                     int height,
                                     String path,
                                     String destPath,
                                     ProgressListener listener) throws SybedorException {
        TreeMap params = new TreeMap();
        // The "__conv_k_inget" flag with value "1" is sent with every conversion request, both
        // here and in getDocumentView.
        params.put("__conv_k_inget", "1");
        params.put("width", Integer.toString(width));
        params.put("height", Integer.toString(height));
        return requestWithParams(path,
                                 "conv.sybedor.cn",
                                 "/1/fileops/thumbnail",
                                 destPath,
                                 listener,
                                 params);
    }

    /**
     * Requests a converted view of a remote document. The type and view enums are sent through
     * toString(), and the zip flag "1" is always set.
     */
    public ApiRequest getDocumentView(DocType type,
                                        ClientType view,
                                        String path,
                                        String destPath,
                                        ProgressListener listener) throws SybedorException {
        TreeMap params = new TreeMap();
        params.put("type", type.toString());
        params.put("view", view.toString());
        params.put("zip", "1");
        params.put("__conv_k_inget", "1");
        return requestWithParams(path, "conv.sybedor.cn",
                                 "/1/fileops/documentView", destPath, listener,
                                 params);
    }

    /**
     * Builds update-check query parameters from the fields of a FileMetadata2, adding each one
     * only when it is non-null. It posts them and reads a JSON reply. The download URL,
     * description and version are filled in only when "result" is "ok" in any letter case.
     */
    public VersionInfo checkUpdate(FileMetadata2 deviceInfo) {
        String url = ServerSetting.url("http://www.sybedor.cn/kpkmg/androidupdate");
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon();
        // Field-to-parameter pairs as the code has them: modifiedTime→channel, hash→imei,
        // revision→resolution, path→kpver, name→osver, size→userid.
        if (null != deviceInfo.modifiedTime) {
            builder.appendQueryParameter("channel", deviceInfo.modifiedTime);
        }
        if (null != deviceInfo.hash) {
            builder.appendQueryParameter("imei", deviceInfo.hash);
        }
        if (null != deviceInfo.revision) {
            builder.appendQueryParameter("resolution", deviceInfo.revision);
        }
        if (null != deviceInfo.path) {
            builder.appendQueryParameter("kpver", deviceInfo.path);
        }
        if (null != deviceInfo.name) {
            builder.appendQueryParameter("osver", deviceInfo.name);
        }
        if (null != deviceInfo.size) {
            builder.appendQueryParameter("userid", deviceInfo.size);
        }
        uri = builder.build();
        // The request goes to the unmodified url. The built query string is sent as the POST body,
        // not appended to the address.
        InputStream in = postStream(url, uri.getQuery(), null);
        VersionInfo info = null;
        try {
            // The VersionInfo is created before any parsing, so a JSON failure still returns an
            // object, with only the fields set before the failure.
            info = new VersionInfo();
            String info_response = StreamUtils.readString(in);
            Logger.info("UpdateInfo", info_response);
            JSONObject jo = new JSONObject(info_response);
            info.status = (String) jo.get("result");
            if ("ok".equals(info.status.toLowerCase())) {
                info.description = jo.getString("upgradeinfo");
                info.url = jo.getString("url");
                info.version = jo.getString("upversion");
            }
        } catch (JSONException e) {
            // JSON errors are printed and swallowed, so callers must check info.status or info.url
            // rather than expect an exception.
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Fetches a folder listing page by page until childCount is covered and merges every page's
     * children into the first page's metadata. For example, with childCount 450 and PAGE_SIZE 200:
     * after page 1, 450 > 200; after page 2, 450 > 400; after page 3, 450 > 600 is false, so three
     * requests are made.
     */
    public FileMetadata getMetadataAllPages(String path) throws SybedorException {
        FileMetadata meta = null;
        // A null path skips the loop and returns null without any request.
        if (null != path) {
            int page = 1;
            while (true) {
                FileMetadata meta2 = getMetadataPage(path, true, page, PAGE_SIZE);
                if (page == 1) {
                    meta = meta2;
                }
                else {
                    // Later pages only add children. Every other field of the result, including
                    // childCount, comes from page 1.
                    meta.children.addAll(meta2.children);
                }
                // The stop test uses page 1's childCount. A page shorter than expected does not
                // end the loop early.
                if (meta.childCount > PAGE_SIZE * page) {
                    page++;
                } else {
                    break;
                }
            }
        }
        return meta;
    }

    /**
     * Passing -1 for page and size means no paging parameters are sent, so the server decides how
     * many children to return.
     */
    public FileMetadata getMetadata(String path,
                                    Boolean list) throws SybedorException {
        return getMetadataPage(path, list, -1, -1);
    }

    /**
     * Builds the path "/1/metadata/<root><path>", adding a slash when path has none at the start.
     * "list" is sent only when list is non-null. The reply must have a path, or code 23 is thrown.
     */
    public FileMetadata getMetadataPage(String path,
                                        Boolean list,
                                        int page,
                                        int pageSize) throws SybedorException {
        session.checkAuthorized();
        FileMetadata meta = null;
        StringBuffer url = new StringBuffer("/1/metadata/");
        url.append(session.accessTypeName);
        // For example, root "app" with path "docs" gives "/1/metadata/app/docs", and with path
        // "/docs" gives the same result.
        if (!path.startsWith("/")) {
            url.append("/");
        }
        url.append(path);
        Map params = new TreeMap();
        if (null != list) {
            params.put("list", list.toString());
            if (list && page > 0) { // 分页只针对在列的时候有效
                params.put("page", String.valueOf(page));
                // page_size is optional even when paging, so a page number with a size of 0 or
                // less uses the server's default page length.
                if (pageSize > 0) {
                    params.put("page_size", String.valueOf(pageSize));
                }
            }
        }
        OauthParams oParams = new OauthParams(ApiRequests.HOST,
                                              url.toString(),
                                              params,
                                              session.consumerKey,
                                              session.credentials, false, null,
                                              HttpMethod.GET);
        ApiRequest request = new ApiRequest(oParams);

        ApiRequests.performRequest(request);

        Map result = KssApi.parseResponse(request, null);
        if (null != result) {
            meta = new FileMetadata(result);
            if (result instanceof Releasable) {
                ((Releasable) result).release();
            }
        }
        // A null map and a map without a path are both treated as a missing file (code 23), and
        // the message includes the raw map.
        if (null == meta || meta.path == null) {
            throw new SybedorException(23,
                                       "metadata file is not exist. reponseStr:" +
                                       result);
        }
        else if (null != meta && null != meta.children) {
            // The server's children are given full paths from the parent. For example, parent
            // "/docs" and child name "a.txt" give "/docs/a.txt".
            for (FileMetadata fm : (List<FileMetadata>) meta.children) {
                fm.path = meta.path + "/" + fm.name;
            }
        }
        return meta;
    }

    /**
     * Deletes the remote path. The boolean is sent as the text "true" or "false" in to_recycle,
     * and the reply is returned as FileMetadata.
     */
    public FileMetadata deleteFile(String path,
                                   boolean toRecycle) throws SybedorException {
        session.checkAuthorized();
        Map params = new TreeMap();
        params.put("root", session.accessTypeName);
        params.put("path", path);
        params.put("to_recycle", "" + toRecycle);
        OauthParams oParams = new OauthParams(ApiRequests.HOST,
                                              "/1/fileops/delete",
                                              params,
                                              session.consumerKey,
                                              session.credentials, false, null,
                                              HttpMethod.GET);
        ApiRequest request = new ApiRequest(oParams);
        ApiRequests.performRequest(request);
        Map result = KssApi.parseResponse(request, null);
        FileMetadata meta = new FileMetadata(result);
        if (null != result && result instanceof Releasable) {
            ((Releasable) result).release();
        }
        return meta;
    }

    /**
     * Builds "/1/shares/<root><path>" the same way getMetadataPage builds its path. The name and
     * password are added only when non-null, and the password goes out under the key access_code.
     */
    public ShareLink getShare(String path,
                              String name,
                              String password) throws SybedorException {
        session.checkAuthorized();
        StringBuffer url = new StringBuffer("/1/shares/");
        url.append(session.accessTypeName);
        if (!path.startsWith("/")) {
            url.append("/");
        }
        url.append(path);

        Map params = new TreeMap();
        if (null != name) {
            params.put("name", name);
        }
        if (null != password) {
            params.put("access_code", password);
        }

        OauthParams oParams = new OauthParams(ApiRequests.HOST,
                                              url.toString(),
                                              params,
                                              session.consumerKey,
                                              session.credentials, false, null,
                                              HttpMethod.GET);
        ApiRequest request = new ApiRequest(oParams);
        ApiRequests.performRequest(request);
        Map result = KssApi.parseResponse(request, null);
        ShareLink info = new ShareLink(result);
        if (null != result && result instanceof Releasable) {
            ((Releasable) result).release();
        }
        return info;
    }

    /**
     * Single GET with a per-request socket timeout, for long-held requests. A timeout is reported
     * as code 30, other I/O failures as 31, a bad URL as 33 and a non-200 status as 28. The body
     * is parsed with DeviceInfoParser.
     */
    public ObjectInfo getLongRequest(String url,
                                     final int sockimeout) throws SybedorException {
        session.checkAuthorized();

        HttpClient client = HttpEngine.createClient(true);
        URI uri = null;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            throw new SybedorException(33,
                                       "Create URI-Object Exception", e);
        }

        HttpGet get = new HttpGet(uri);
        // CoreConnectionPNames.SO_TIMEOUT is in milliseconds and applies only to this GET, not to
        // the whole client.
        get.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT,
                                        sockimeout);
        HttpResponse response = null;
        try {
            response = client.execute(get);
        } catch (SocketTimeoutException e) {
            // A timeout gets its own code, 30, so callers can tell it apart from real I/O failures
            // (31) and keep polling.
            throw new SybedorException(30,
                                       "longhttp request socket time out, but it not error",
                                       e);
        } catch (IOException e) {
            throw new SybedorException(31,
                                       "longhttp request ioexception", e);
        }

        int status = response.getStatusLine().getStatusCode();
        // The body is read before the status check, so a non-200 error message contains the
        // server's reply text.
        String rsponseStr = IoUtils.readString(response);
        if (status != 200) {
            throw new SybedorException(28,
                                       "longhttp request is not 200. httpResponse:" +
                                               rsponseStr);
        }

        ObjectInfo psi = DeviceInfoParser.parseDeviceInfo(rsponseStr);
        if (psi == null) {
            return null;
        } else {
            return psi;
        }
    }

    /**
     * POSTs the string as a UTF-8 body with optional headers and returns the response body stream
     * without closing it. The caller owns the stream. Any exception, including a RuntimeException
     * from followRedirect, is logged and gives null.
     */
    public InputStream postStream(String url,
                                  String post,
                                  Map headers) {
        InputStream in = null;
        HttpClient client = HttpEngine.createClient(false);
        HttpPost method = new HttpPost(url);
        if (null != headers) {
            for (String key : (Set<String>) headers.keySet()) {
                method.addHeader(key, (String) headers.get(key));
            }
        }
        try {
            method.setEntity(new StringEntity(post, "UTF-8"));
            HttpResponse response = client.execute(method);
            HttpEntity entity = null;
            int status = response.getStatusLine().getStatusCode();
            // A 307 re-POSTs the same body and headers to the new location by calling this method
            // again. There is no hop limit, so each further 307 adds another call.
            if (status == HttpStatus.SC_TEMPORARY_REDIRECT) {
                Header locationHeader = response.getFirstHeader("Location");
                String location = locationHeader.getValue();
                location = location.replaceAll("\\s", "%20");
                return postStream(location, post, headers);
            } else if (status == HttpStatus.SC_MOVED_PERMANENTLY ||
                       status == HttpStatus.SC_MOVED_TEMPORARILY) {
                // A 301 or 302 goes through followRedirect, which repeats the request as a
                // bodiless GET and follows one hop only.
                response = followRedirect(response, client);
            }
            entity = response.getEntity();
            in = entity.getContent();
        }
        catch (Exception e) {
            // A failure anywhere, even after a redirect, leaves `in` null. Callers must handle a
            // null stream.
            Logger.error("SybedorAPI", "post", e);
        }
        return in;
    }


    /**
     * Asks the server for files matching an extension filter and returns only their "path"
     * strings. The result is an empty list when the reply has no "files" entry.
     */
    public List listFilteredFiles(final String fileExt,
                                  long currentStreamVersion) throws SybedorException {
        session.checkAuthorized();

        Map params = new TreeMap();
        params.put("filter_ext", fileExt);
        OauthParams oParams = new OauthParams(ApiRequests.HOST,
                                              "/open/folderFilter",
                                              params,
                                              session.consumerKey,
                                              session.credentials, false, null,
                                              HttpMethod.GET);
        ApiRequest request = new ApiRequest(oParams);
        ApiRequests.performRequest(request);
        Map result = KssApi.parseResponse(request, null);
        List files = (List) result.get("files");
        List<String> res = new ArrayList<String>();
        // Each entry in "files" is cast to a Map. A non-map entry would throw ClassCastException.
        if (null != files) {
            for (Object obj : files) {
                Map fileMap = (Map) obj;
                String path = (String) fileMap.get("path");
                res.add(path);
            }
            if (null != files && files instanceof Releasable) {
                ((Releasable) files).release();
            }
        }
        return res;
    }

    /**
     * 创建目录
     */
    public FileMetadata createFolder(String path) throws SybedorException {
        // Creates a remote folder and returns its metadata.
        session.checkAuthorized();
        Map params = new TreeMap();
        params.put("root", session.accessTypeName);
        params.put("path", path);
        OauthParams oParams = new OauthParams(ApiRequests.HOST,
                                              "/1/fileops/create_folder",
                                              params,
                                              session.consumerKey,
                                              session.credentials, false, null,
                                              HttpMethod.GET);
        ApiRequest request = new ApiRequest(oParams);
        ApiRequests.performRequest(request);
        Map result = KssApi.parseResponse(request, null);
        // "type" is forced to "folder" in the reply before FileMetadata is built. This puts it
        // into the map FileMetadata is built from, whatever the server sent under that key.
        result.put("type", "folder");
        FileMetadata meta = new FileMetadata(result);
        if (null != result && result instanceof Releasable) {
            ((Releasable) result).release();
        }
        return meta;
    }

    /**
     * Moves from_path to to_path under the session root and returns the moved item's metadata.
     */
    public FileMetadata moveFile(String from, String to) throws
                                                         SybedorException {
        Map params = new TreeMap();
        params.put("root", session.accessTypeName);
        params.put("from_path", from);
        params.put("to_path", to);

        OauthParams oParams = new OauthParams(ApiRequests.HOST,
                                              "/1/fileops/move",
                                              params,
                                              session.consumerKey,
                                              session.credentials, false, null,
                                              HttpMethod.GET);
        ApiRequest request = new ApiRequest(oParams);
        ApiRequests.performRequest(request);
        Map result = KssApi.parseResponse(request, null);
        FileMetadata meta = new FileMetadata(result);
        if (null != result && result instanceof Releasable) {
            ((Releasable) result).release();
        }
        return meta;
    }

    /**
     * Fetches sync changes since a cursor. An empty or null clientVersion sends no cursor. isReset
     * is sent as the text "true" or "false" in include_deleted.
     */
    public DeviceInfo getSyncFiles(String clientVersion,
                                   boolean isReset) throws SybedorException {
        session.checkAuthorized();
        Map params = new TreeMap();
        params.put("include_deleted", "" + isReset);
        if (null != clientVersion && !"".equals(clientVersion)) {
            params.put("cursor", clientVersion);
        }

        OauthParams oParams = new OauthParams(ApiRequests.HOST,
                                              "/open/syncFiles",
                                              params,
                                              session.consumerKey,
                                              session.credentials, false, null,
                                              HttpMethod.GET);
        ApiRequest request = new ApiRequest(oParams);
        ApiRequests.performRequest(request);
        Map result = KssApi.parseResponse(request, null);
        DeviceInfo info = new DeviceInfo(result);
        // The server's "cursor" is stored as clientVersion, so the caller can pass it back on the
        // next call to continue from there.
        info.clientVersion = (String) result.get("cursor");
        // The same reply map is parsed twice: once as DeviceInfo and once as FileMetadata stored
        // in accessType.
        info.accessType = new FileMetadata(result);
        if (null != result && result instanceof Releasable) {
            ((Releasable) result).release();
        }
        return info;
    }

    /**
     * First step of the token flow. It clears the session's credentials, requests a request token
     * signed only with the consumer key, stores it with setRequestToken and returns the authorise
     * page URL with the token appended. fetchAccessToken is the step that follows.
     */
    public String getAuthorizeUrl() throws SybedorException {
        // The credentials are cleared before the request, so a failure here leaves the session
        // without any user token.
        session.clearCredentials();
        // Get a fresh request token
        OauthParams oParams = new OauthParams(ApiRequests.HOST,
                                              "/open/requestToken",
                                              null,
                                              session.consumerKey,
                                              null, true, null,
                                              HttpMethod.GET);
        ApiRequest request = new ApiRequest(oParams);

        ApiRequests.performRequest(request);

        Map result = KssApi.parseResponse(request, null);
        String token = (String) result.get("oauth_token");
        String secret = (String) result.get("oauth_token_secret");
        if (null != result && result instanceof Releasable) {
            ((Releasable) result).release();
        }

        // A 200 reply without both token and secret is treated as failure (code 28), so an empty
        // token is never stored in the session.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(secret)) {
            throw new SybedorException(28,
                                       "httpCode is 200,but key or secret is null。 " +
                                               "respseStr:" + request.toString());
        }

        session.setRequestToken(token, secret);
        return ServerSetting.url("https://www.sybedor.cn/api.php?ac=open&op=authorise&oauth_token=") +
                token;
    }

    /**
     * Completes a mobile registration with the code the server sent. Any msg other than "ok"
     * throws code 28, and in that case the map is not released.
     */
    public void registerMobile(String mobile,
                               String veriCode,
                               String password) throws SybedorException {
        Map params = new TreeMap();
        params.put("mobile", mobile);
        params.put("password", password);
        params.put("code", veriCode);
        OauthParams oParams = new OauthParams(ApiRequests.HOST,
                                              "/open/mRegister", params,
                                              session.consumerKey,
                                              session.credentials, true, null,
                                              HttpMethod.POST);
        ApiRequest request = new ApiRequest(oParams);
        ApiRequests.performRequest(request);
        Map result = KssApi.parseResponse(request, null);

        String msg = (String) result.get("msg");
        if (!"ok".equals(msg)) {
            throw new SybedorException(28,
                                       "code is 200, but msg is not right. reponseStr" +
                                               result);
        }
        if (null != result && result instanceof Releasable) {
            ((Releasable) result).release();
        }
    }

    /**
     * Copies by path only. It passes a null copy ref so the private copyFile sends from_path.
     */
    public FileMetadata copyFile(String from, String to) throws
                                                          SybedorException {
        session.checkAuthorized();
        return this.copyFile(from, to, null);
    }

    /**
     * Exchanges the current token for a new one. The current key is sent as expired_token, and the
     * request is signed only with the consumer key (credentials null). The new pair replaces the
     * session's user token.
     */
    public void refreshToken() throws SybedorException {
        session.checkAuthorized();
        OauthParams oParams = new OauthParams(ApiRequests.HOST,
                                              "/open/refreshToken",
                                              new TreeMap() {{
                                                  // The anonymous TreeMap reads
                                                  // session.credentials.key when it is created, so
                                                  // this line needs non-null credentials before the
                                                  // request is built.
                                                  put("expired_token",
                                                      session.credentials.key);
                                              }},
                                              session.consumerKey,
                                              null, true, null,
                                              HttpMethod.GET);
        ApiRequest request = new ApiRequest(oParams);
        ApiRequests.performRequest(request);
        Map result = KssApi.parseResponse(request, null);
        String token = (String) result.get("oauth_token");
        String secret = (String) result.get("oauth_token_secret");
        if (null != result && result instanceof Releasable) {
            ((Releasable) result).release();
        }
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(secret)) {
            throw new SybedorException(28,
                                       "httpCode is 200,but key or secret is null。 " +
                                               "respseStr:" + request.toString());
        }
        // The session's user token is replaced only after both values pass the empty check.
        session.setUserToken(token, secret);
    }

    /**
     * Asks the server to start a mobile registration. The reply map is only released and its
     * content is not checked.
     */
    public void requestMobileRegister(String mobile) throws SybedorException {
        Map params = new TreeMap();
        params.put("mobile", mobile);
        OauthParams oParams = new OauthParams(ApiRequests.HOST,
                                              "/open/mRequestRegister",
                                              params,
                                              session.consumerKey,
                                              session.credentials, false, null,
                                              HttpMethod.POST);
        ApiRequest request = new ApiRequest(oParams);
        ApiRequests.performRequest(request);
        Map result = KssApi.parseResponse(request, null);

        if (null != result && result instanceof Releasable) {
            ((Releasable) result).release();
        }
    }

    /**
     * Shares with the right "write". The return values are the same as in the private shareTo: 1,
     * 0 or -1.
     */
    public int shareTo(String path, String username) throws SybedorException {
        return shareTo(path, username, "write");
    }

    /**
     * Like getSyncFiles, but for shared content, and deleted entries are always asked for.
     */
    public DeviceInfo getShareDiff(String clientVersion) throws
                                                         SybedorException {
        session.checkAuthorized();
        Map params = new TreeMap();
        if (null != clientVersion && !"".equals(clientVersion)) {
            params.put("cursor", clientVersion);
        }
        // include_deleted is always "true" here, unlike getSyncFiles, where the caller chooses it.
        params.put("include_deleted", Boolean.TRUE.toString());
        OauthParams oParams = new OauthParams(ApiRequests.HOST,
                                              "/open/shareDiff",
                                              params,
                                              session.consumerKey,
                                              session.credentials, false, null,
                                              HttpMethod.GET);
        ApiRequest request = new ApiRequest(oParams);
        ApiRequests.performRequest(request);
        Map result = KssApi.parseResponse(request, null);
        DeviceInfo info = new DeviceInfo(result);
        // This method stores the returned cursor in platform, not in clientVersion as getSyncFiles
        // does.
        info.platform = (String) result.get("cursor");
        info.accessType = new FileMetadata(result);
        if (null != result && result instanceof Releasable) {
            ((Releasable) result).release();
        }
        return info;
    }

    /**
     * Second step of the token flow. It signs with whatever credentials the session holds, which
     * after getAuthorizeUrl is the stored request token. The returned pair becomes the user token.
     */
    public void fetchAccessToken() throws SybedorException {
        OauthParams oParams = new OauthParams(ApiRequests.HOST,
                                              "/open/accessToken",
                                              null,
                                              session.consumerKey,
                                              session.credentials, true, null,
                                              HttpMethod.GET);
        ApiRequest request = new ApiRequest(oParams);

        ApiRequests.performRequest(request);

        Map result = KssApi.parseResponse(request, null);
        String token = (String) result.get("oauth_token");
        String secret = (String) result.get("oauth_token_secret");
        if (null != result && result instanceof Releasable) {
            ((Releasable) result).release();
        }

        // An incomplete pair throws code 28 before setUserToken, so the session keeps its earlier
        // credentials.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(secret)) {
            throw new SybedorException(28,
                                       "httpCode is 200,but key or secret is null。 " +
                                               "respseStr:" + request.toString());
        }
        this.session.setUserToken(token, secret);
    }

    /**
     * Sends a signed GET to a separate points host and builds SignInfo from the reply. The map is
     * not released here.
     */
    public SignInfo signIn() throws SybedorException {
        session.checkAuthorized();
        OauthParams oParams = new OauthParams("point.wps.cn",
                                              "/kpoints/submit/sign",
                                              null,
                                              session.consumerKey,
                                              session.credentials, false, null,
                                              HttpMethod.GET);
        ApiRequest request = new ApiRequest(oParams);
        ApiRequests.performRequest(request);
        Map result = KssApi.parseResponse(request, null);

        SignInfo signInfo = new SignInfo(result);
        return signInfo;
    }

    /**
     * Logs in directly with a username and password through the x_auth fields. On success the
     * returned token pair becomes the session's user token.
     */
    public void loginWithXAuth(String username,
                               String password) throws SybedorException {
        // The credentials are cleared before the request, so the request is sent with
        // session.credentials in its cleared state, and a failed login leaves the session logged
        // out.
        session.clearCredentials();
        Map params = new TreeMap();
        params.put("x_auth_mode", "client_auth");
        params.put("x_auth_username", username);
        params.put("x_auth_password", password);
        OauthParams oParams = new OauthParams(ApiRequests.HOST,
                                              "/open/xAccessToken",
                                              params,
                                              session.consumerKey,
                                              session.credentials, true, null,
                                              HttpMethod.POST);
        ApiRequest request = new ApiRequest(oParams);

        ApiRequests.performRequest(request);

        Map result = KssApi.parseResponse(request, null);
        String token = (String) result.get("oauth_token");
        String secret = (String) result.get("oauth_token_secret");
        if (null != result && result instanceof Releasable) {
            ((Releasable) result).release();
        }
        // A 200 reply without both token parts is reported as code 28, and the message includes
        // the whole parsed map.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(secret)) {
            throw new SybedorException(28,
                                       "code is 200, but msg is not right. reponseStr" +
                                               result);
        }

        session.setUserToken(token, secret);
    }

    /**
     * Reads the account details for the current user token.
     */
    public AccountInfo getAccountInfo() throws SybedorException {
        session.checkAuthorized();
        OauthParams oParams = new OauthParams(ApiRequests.HOST,
                                              "/1/account_info",
                                              null,
                                              session.consumerKey,
                                              session.credentials, false, null,
                                              HttpMethod.GET);
        ApiRequest request = new ApiRequest(oParams);
        ApiRequests.performRequest(request);
        Map result = KssApi.parseResponse(request, null);

        AccountInfo info = new AccountInfo(result);
        if (null != result && result instanceof Releasable) {
            ((Releasable) result).release();
        }
        return info;
    }

    /**
     * Passes the token, the openId and this API object to ThirdPartyBinder.bindQq, which does all
     * of the work.
     */
    public void completeRegister(final String token,
                                 final String openId) throws
                                                     SybedorException {
        ThirdPartyBinder.bindQq(token, openId, this);
    }

    /**
     * Lists who has shared with the current user, built as a SharerList from the reply.
     */
    public SharerList getShareFrom() throws SybedorException {
        session.checkAuthorized();
        OauthParams oParams = new OauthParams(ApiRequests.HOST,
                                              "/open/shareFrom",
                                              null,
                                              session.consumerKey,
                                              session.credentials, false, null,
                                              HttpMethod.GET);
        ApiRequest request = new ApiRequest(oParams);
        ApiRequests.performRequest(request);
        Map result = KssApi.parseResponse(request, null);
        SharerList list = new SharerList(result);
        if (null != result && result instanceof Releasable) {
            ((Releasable) result).release();
        }
        return list;
    }

    /**
     * Passes the token, the uid and this API object to ThirdPartyBinder.bindSina.
     */
    public void completeLogin(final String token,
                              final String uid) throws
                                                  SybedorException {
        ThirdPartyBinder.bindSina(token, uid, this);
    }

    /**
     * Fetches push-server details as a DeviceInfo. An empty map is sent, not null, so the request
     * carries no extra parameters.
     */
    public DeviceInfo getPushServer() throws SybedorException {
        session.checkAuthorized();
        TreeMap params = new TreeMap();
        OauthParams oParams = new OauthParams(ApiRequests.HOST,
                                              "/open/getPushServer",
                                              params,
                                              session.consumerKey,
                                              session.credentials, false, null,
                                              HttpMethod.GET);
        ApiRequest request = new ApiRequest(oParams);
        ApiRequests.performRequest(request);
        Map result = KssApi.parseResponse(request, null);
        DeviceInfo info = new DeviceInfo(result);
        if (null != result && result instanceof Releasable) {
            ((Releasable) result).release();
        }
        return info;
    }

    /**
     * Registers an account directly with a username and password after clearing the session's
     * credentials. It does not store any token. A msg other than "ok" throws code 28.
     */
    public void registerWithoutVerification(String username,
                                            String password) throws
                                                             SybedorException {
        session.clearCredentials();
        Map params = new TreeMap();
        params.put("username", username);
        params.put("password", password);
        OauthParams oParams = new OauthParams(ApiRequests.HOST,
                                              "/open/registerWithoutVerification",
                                              params,
                                              session.consumerKey,
                                              session.credentials, true, null,
                                              HttpMethod.POST);
        ApiRequest request = new ApiRequest(oParams);

        ApiRequests.performRequest(request);

        Map result = KssApi.parseResponse(request, null);
        String msg = (String) result.get("msg");
        // The check runs before the release, so on failure the parsed map is left unreleased.
        if (!"ok".equals(msg)) {
            throw new SybedorException(28,
                                       "code is 200, but msg is not right. reponseStr" +
                                               result);
        }
        if (null != result && result instanceof Releasable) {
            ((Releasable) result).release();
        }
    }
}
