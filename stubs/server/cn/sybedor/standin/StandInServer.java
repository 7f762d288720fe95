/*
 * Stand-in of the cloud server for local runs and tests (not part of the app). One plain-http
 * port on the loopback address answers every call the client makes:
 * OAuth accounts and tokens with HMAC-SHA1 signature checks, files and folders, KSS block
 * upload/download, shares, sync cursors and push long-poll, thumbnails, document view, sign-in,
 * version info, QQ/Sina bind, and the feedback, log, analytics and UDP report posts (kept on disk).
 * Everything is kept in the folder given at start.
 *
 * Start: java cn.sybedor.standin.StandInServer DIR [PORT [TOKEN_TTL_SECONDS]]
 */
package cn.sybedor.standin;

import cn.sybedor.standin.Store.Account;
import cn.sybedor.standin.Store.Entry;
import cn.sybedor.standin.Store.Fail;
import cn.sybedor.standin.Store.Link;
import cn.sybedor.standin.Store.Pending;
import cn.sybedor.standin.Store.Ref;
import cn.sybedor.standin.Store.Share;
import cn.sybedor.standin.Store.Token;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class StandInServer {
    static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
    static final int BLOCK_SIZE = 4 * 1024 * 1024;
    static final long QUOTA = 2L << 30, MAX_FILE_SIZE = 300L << 20, SIGN_IN_MB = 10;

    private final File dir;
    private final Store store;
    private final HttpServer http;
    private final ExecutorService pool;
    private DatagramSocket udp;
    private volatile long tokenTtl = 30L * 24 * 3600 * 1000;

    private StandInServer(File dir, int port) throws IOException {
        this.dir = dir;
        dir.mkdirs();
        store = Store.load(dir);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        try {
            udp = new DatagramSocket(port(), InetAddress.getLoopbackAddress());
            pool.execute(this::receiveReports);
        } catch (IOException e) {
            udp = null; // the UDP reports are then lost, as on a real network
        }
    }

    /** Starts in-process on the loopback address; port 0 takes a free port. */
    public static StandInServer start(File dir, int port) throws IOException {
        return new StandInServer(dir, port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "HOST:PORT" for the app's sybedor.server setting. */
    public String address() {
        return http.getAddress().getAddress().getHostAddress() + ":" + port();
    }

    /** How long an access token stays valid after it was issued (refreshing gives a new one). */
    public void setTokenTtl(long millis) {
        tokenTtl = millis;
    }

    public void stop() {
        http.stop(0);
        if (udp != null) udp.close();
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: StandInServer DIR [PORT [TOKEN_TTL_SECONDS]]");
            System.exit(2);
        }
        StandInServer s = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        if (args.length > 2) s.setTokenTtl(Long.parseLong(args[2]) * 1000);
        System.out.println("stand-in server on " + s.address() + " (run the app with -Dsybedor.server="
                + s.address() + "), data in " + new File(args[0]).getAbsolutePath());
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // ---- one request

    private static final class Req {
        HttpExchange ex;
        String method, rawPath, path, host, contentType;
        byte[] body;
        final Map<String, String> params = new TreeMap<>();
        Token token;
        Account account;
    }

    private void handle(HttpExchange ex) {
        try {
            Req r = new Req();
            r.ex = ex;
            r.method = ex.getRequestMethod();
            r.rawPath = ex.getRequestURI().getRawPath();
            r.path = ex.getRequestURI().getPath();
            r.host = ex.getRequestHeaders().getFirst("Host");
            if (r.host == null) r.host = address();
            r.contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            r.body = ex.getRequestBody().readAllBytes();
            // Parameters are read only from the query and the body. The OAuth rules also let them
            // travel in an Authorization header, which is never read here, so a request signed
            // that way fails as a bad signature.
            form(r.params, ex.getRequestURI().getRawQuery());
            // Every body that is not multipart is parsed as form fields, whatever its content
            // type, and so enters the signature. The OAuth rules take body parameters only from
            // application/x-www-form-urlencoded bodies.
            if (!r.path.startsWith("/kss/") && !r.contentType.startsWith("multipart/")
                    && !r.path.equals("/android/collect")) {
                form(r.params, new String(r.body, StandardCharsets.UTF_8));
            }
            route(r);
        } catch (Fail f) {
            json(ex, f.status, map("msg", f.getMessage()));
        } catch (Throwable t) {
            t.printStackTrace();
            json(ex, 500, map("msg", "server error"));
        } finally {
            ex.close();
        }
    }

    private static void form(Map<String, String> into, String q) {
        if (q == null || q.isEmpty()) return;
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private void route(Req r) throws IOException {
        String p = r.path;
        if (p.startsWith("/kss/")) {
            kss(r);
        } else if (p.startsWith("/push/")) {
            push(r);
        } else if (p.equals("/api.php")) {
            bindThirdParty(r);
        } else if (p.equals("/kpkmg/androidupdate")) {
            version(r);
        } else if (p.startsWith("/kpkmg/apk/")) {
            File apk = new File(dir, new File(p).getName());
            if (!apk.isFile()) throw new Fail(404, "file not exist");
            send(r.ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
        } else if (p.equals("/feedback")) {
            StringBuilder sb = new StringBuilder();
            r.params.forEach((k, v) -> sb.append(k).append('=').append(v).append('\n'));
            keep("feedback", System.currentTimeMillis() + ".txt", sb.toString().getBytes(StandardCharsets.UTF_8));
            json(r.ex, 200, map("msg", "ok"));
        } else if (p.startsWith("/klive/")) {
            logUpload(r);
        } else if (p.equals("/android/cp")) {
            File cp = new File(dir, "cp.json");
            send(r.ex, 200, "application/json", cp.isFile() ? Files.readAllBytes(cp.toPath()) : "{}".getBytes());
        } else if (p.equals("/android/collect")) {
            String data = new String(r.body, StandardCharsets.UTF_8);
            byte[] kept = data.getBytes(StandardCharsets.UTF_8);
            if (data.startsWith("data=")) {
                try {
                    kept = Base64.getMimeDecoder().decode(data.substring(5).trim());
                } catch (IllegalArgumentException e) {
                    // kept as sent
                }
            }
            keep("analytics", System.currentTimeMillis() + ".json", kept);
            json(r.ex, 200, map("msg", "ok"));
        } else if (p.startsWith("/android")) {
            send(r.ex, 200, "text/html; charset=UTF-8",
                    "<html><body><h1>Recommended apps</h1><p>None at the moment.</p></body></html>".getBytes());
        } else if (p.startsWith("/s/")) {
            sharedLink(r);
        } else {
            synchronized (store) {
                oauth(r);
            }
        }
    }

    // ---- OAuth: signature, timestamp and token checks

    private static final int CONSUMER = 0, REQUEST = 1, ACCESS = 2;

    private void verify(Req r, int need) {
        // Names are kept decoded in a TreeMap, so a name sent twice is signed once, with its last
        // value and the body's winning over the query's. The OAuth rules sort the encoded names
        // and sign every pair, repeats included.
        Map<String, String> signed = new TreeMap<>(r.params);
        String signature = signed.remove("oauth_signature");
        if (signature == null || !CONSUMER_KEY.equals(signed.get("oauth_consumer_key"))) {
            throw new Fail(401, "bad signature");
        }
        String tokenKey = signed.get("oauth_token");
        Token t = tokenKey == null ? null : store.tokens.get(tokenKey);
        if (tokenKey != null && t == null) throw new Fail(401, "bad signature");
        StringBuilder ps = new StringBuilder();
        for (Map.Entry<String, String> e : signed.entrySet()) {
            if (ps.length() > 0) ps.append('&');
            ps.append(e.getKey()).append('=').append(enc(e.getValue()));
        }
        String base = r.method + "&" + enc("http://" + r.host + r.rawPath) + "&" + enc(ps.toString());
        String key = CONSUMER_SECRET + "&" + (t == null ? "" : t.secret);
        try {
            // Only HMAC-SHA1 is computed and oauth_signature_method is never read. A request
            // signed with PLAINTEXT or RSA-SHA1, which the OAuth rules also define, therefore
            // fails as a bad signature.
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
            if (!expected.equals(signature)) throw new Fail(401, "bad signature");
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        long ts;
        try {
            ts = Long.parseLong(signed.get("oauth_timestamp"));
        } catch (NumberFormatException e) {
            throw new Fail(401, "request expired");
        }
        if (Math.abs(ts - System.currentTimeMillis() / 1000) > 15 * 60) throw new Fail(401, "request expired");
        if (need == REQUEST && (t == null || t.access || t.revoked)) throw new Fail(401, "authorization expired");
        if (need == ACCESS && (t == null || !t.access || t.revoked
                || System.currentTimeMillis() - t.issued > tokenTtl)) {
            throw new Fail(401, "authorization expired");
        }
        r.token = t;
        store.device = t == null ? "" : t.device;
        r.account = t == null ? null : store.users.get(t.account);
        if (need == ACCESS && r.account == null) throw new Fail(401, "authorization expired");
    }

    private static String enc(String v) {
        return URLEncoder.encode(v, StandardCharsets.UTF_8).replace("*", "%2A").replace("%7E", "~").replace("+", "%20");
    }

    private void oauth(Req r) throws IOException {
        String p = r.path;
        Map<String, String> q = r.params;
        switch (p) {
            case "/open/xAccessToken": {
                verify(r, CONSUMER);
                Account a = store.byName(q.get("x_auth_username"));
                if (a == null || !Store.passwordMatches(a, q.get("x_auth_password"))) throw new Fail(202, "login fail");
                tokenAnswer(r, store.issue(a.id, true, null));
                return;
            }
            case "/open/requestToken":
                verify(r, CONSUMER);
                tokenAnswer(r, store.issue(0, false, null));
                return;
            case "/open/accessToken": {
                verify(r, REQUEST);
                if (r.token.account == 0) throw new Fail(403, "forbidden");
                r.token.revoked = true;
                tokenAnswer(r, store.issue(r.token.account, true, null));
                return;
            }
            case "/open/refreshToken": {
                verify(r, CONSUMER);
                Token old = q.get("expired_token") == null ? null : store.tokens.get(q.get("expired_token"));
                if (old == null || !old.access || old.revoked) throw new Fail(401, "authorization expired");
                old.revoked = true;
                tokenAnswer(r, store.issue(old.account, true, old.device));
                return;
            }
            case "/open/registerWithoutVerification": {
                verify(r, CONSUMER);
                String name = lower(q.get("username"));
                if (name == null || name.isEmpty() || empty(q.get("password"))) throw new Fail(400, "bad parameters");
                if (store.byName(name) != null) throw new Fail(202, "sameEmailRegisteredBefore");
                store.create(name, q.get("password"), QUOTA);
                ok(r);
                return;
            }
            case "/open/mRequestRegister": {
                verify(r, CONSUMER);
                String mobile = q.get("mobile");
                if (empty(mobile) || !mobile.matches("\\+?\\d{5,15}")) throw new Fail(400, "bad parameters");
                if (store.byName(mobile) != null) throw new Fail(400, "mobileExists");
                String code = String.format("%06d", new java.security.SecureRandom().nextInt(1000000));
                store.smsCodes.put(mobile, code);
                keep("sms", mobile + ".txt", code.getBytes()); // the text message the phone would get
                ok(r);
                return;
            }
            case "/open/mRegister": {
                verify(r, CONSUMER);
                String mobile = q.get("mobile");
                if (empty(mobile) || empty(q.get("password"))) throw new Fail(400, "bad parameters");
                if (store.byName(mobile) != null) throw new Fail(400, "mobileExists");
                if (q.get("code") == null || !q.get("code").equals(store.smsCodes.get(mobile))) throw new Fail(400, "invalidCode");
                store.smsCodes.remove(mobile);
                store.create(mobile, q.get("password"), QUOTA);
                ok(r);
                return;
            }
            default:
                break;
        }
        verify(r, ACCESS);
        Account a = r.account;
        String root = q.get("root");
        if (p.startsWith("/1/metadata/") || p.startsWith("/1/shares/")) {
            String rest = p.substring(p.indexOf('/', 3) + 1);
            int slash = rest.indexOf('/');
            root = slash < 0 ? rest : rest.substring(0, slash);
            q.put("path", slash < 0 ? "/" : rest.substring(slash));
            p = p.startsWith("/1/metadata/") ? "/1/metadata" : "/1/shares";
        }
        switch (p) {
            case "/1/account_info": {
                Map<String, Object> m = map("user_id", (long) a.id, "user_name", a.name == null ? "" : a.name,
                        "max_file_size", MAX_FILE_SIZE, "quota_total", a.quota + a.bonus,
                        "quota_used", store.used(a));
                m.put("quota_recycled", store.recycled(a));
                json(r.ex, 200, m);
                return;
            }
            case "/1/metadata": {
                Ref ref = store.resolve(a, root, q.get("path"));
                Entry e = ref.entry();
                if (e == null) throw new Fail(404, "file not exist");
                Map<String, Object> m = meta(ref, e);
                if (e.folder && !"false".equals(q.get("list"))) {
                    List<Entry> kids = Store.below(ref.owner, e.path, true);
                    kids.sort((x, y) -> x.folder != y.folder ? (x.folder ? -1 : 1) : x.path.compareTo(y.path));
                    int page = parseInt(q.get("page"), 0), size = parseInt(q.get("page_size"), 200);
                    List<Object> files = new ArrayList<>();
                    for (int i = page > 0 ? (page - 1) * size : 0; i < kids.size() && (page <= 0 || i < page * size); i++) {
                        files.add(meta(ref, kids.get(i)));
                    }
                    m.put("files", files);
                    m.put("total", (long) kids.size());
                }
                json(r.ex, 200, m);
                return;
            }
            case "/1/fileops/create_folder": {
                Ref ref = store.resolve(a, root, q.get("path"));
                Entry e = store.mkdirs(ref.owner, ref.path);
                changed();
                json(r.ex, 200, meta(ref, e));
                return;
            }
            case "/1/fileops/delete": {
                Ref ref = store.resolve(a, root, q.get("path"));
                Entry e = ref.entry();
                if (e == null) throw new Fail(404, "file not exist");
                store.delete(ref.owner, ref.path, !"false".equals(q.get("to_recycle")));
                changed();
                json(r.ex, 200, meta(ref, e));
                return;
            }
            case "/1/fileops/move":
            case "/1/fileops/copy": {
                if (q.get("from_path") == null || q.get("to_path") == null) throw new Fail(400, "bad parameters");
                Ref from = store.resolve(a, root, q.get("from_path"));
                Ref to = store.resolve(a, root, q.get("to_path"));
                Entry e = store.transfer(from, to, p.endsWith("move"));
                changed();
                json(r.ex, 200, meta(to, e));
                return;
            }
            case "/1/shares": {
                Ref ref = store.resolve(a, root, q.get("path"));
                if (ref.entry() == null) throw new Fail(404, "file not exist");
                Link l = new Link();
                l.owner = ref.owner.id;
                l.path = ref.path;
                l.code = q.get("access_code");
                l.name = q.get("name");
                String id = Store.random(10);
                store.links.put(id, l);
                store.save();
                Map<String, Object> m = map("url", "http://" + r.host + "/s/" + id);
                if (l.code != null) m.put("access_code", l.code);
                json(r.ex, 200, m);
                return;
            }
            case "/open/shareTo": {
                Ref ref = store.resolve(a, root, q.get("path"));
                Entry e = ref.entry();
                Account to = store.byName(q.get("username"));
                if (e == null) throw new Fail(404, "file not exist");
                if (to == null || !e.folder) throw new Fail(400, "bad parameters");
                String msg = "ok";
                if (to == ref.owner) {
                    msg = "ignore";
                } else {
                    for (Share s : store.shares) {
                        if (s.owner == ref.owner.id && s.to == to.id && s.path.equals(ref.path)) msg = "shared";
                    }
                }
                if (msg.equals("ok")) {
                    Share s = new Share();
                    s.owner = ref.owner.id;
                    s.to = to.id;
                    s.path = ref.path;
                    s.right = q.get("right");
                    s.seq = ++store.seq;
                    store.shares.add(s);
                    changed();
                }
                json(r.ex, 200, map("msg", msg));
                return;
            }
            case "/open/folderFilter": {
                List<String> exts = new ArrayList<>();
                for (String x : String.valueOf(q.get("filter_ext")).toLowerCase().split(",")) {
                    if (!x.trim().isEmpty()) exts.add("." + x.trim());
                }
                java.util.Set<String> folders = new java.util.TreeSet<>();
                for (Entry e : a.files.values()) {
                    if (e.folder || e.deleted) continue;
                    for (String x : exts) if (e.path.toLowerCase().endsWith(x)) folders.add(Store.parent(e.path));
                }
                List<Object> files = new ArrayList<>();
                for (String f : folders) files.add(map("path", f));
                json(r.ex, 200, map("files", files));
                return;
            }
            case "/open/shareFrom": {
                Map<Integer, Map<String, Object>> byOwner = new LinkedHashMap<>();
                for (Share s : store.shares) {
                    if (s.to != a.id) continue;
                    Account owner = store.users.get(s.owner);
                    Entry e = owner.files.get(s.path);
                    if (e == null || e.deleted) continue;
                    Map<String, Object> sharer = byOwner.computeIfAbsent(owner.id, k -> map("user_name",
                            owner.name == null ? "" : owner.name, "user_id", (long) owner.id, "files", new ArrayList<>()));
                    Ref ref = store.resolve(a, "sybedor", Store.SHARE_ROOT + owner.id + "|" + s.path);
                    ((List<Object>) sharer.get("files")).add(meta(ref, e));
                }
                json(r.ex, 200, map("cursor", store.shareHead(a) + "-" + store.seq,
                        "sharers", new ArrayList<>(byOwner.values())));
                return;
            }
            case "/open/syncFiles": {
                long since = cursor(q.get("cursor"));
                boolean deleted = "true".equals(q.get("include_deleted")) && since > 0;
                Ref ref = store.resolve(a, "sybedor", "/");
                List<Object> entries = new ArrayList<>();
                for (Entry e : a.files.values()) {
                    if (e.seq > since && !e.path.equals("/") && (deleted || !e.deleted)) entries.add(meta(ref, e));
                }
                Map<String, Object> m = meta(ref, a.files.get("/"));
                m.put("cursor", String.valueOf(a.fileVer));
                m.put("entries", entries);
                json(r.ex, 200, m);
                return;
            }
            case "/open/shareDiff": {
                String c = q.get("cursor");
                long since = c == null || c.indexOf('-') < 0 ? 0 : cursor(c.substring(c.indexOf('-') + 1));
                List<Object> entries = new ArrayList<>();
                for (Share s : store.shares) {
                    if (s.to != a.id) continue;
                    Account owner = store.users.get(s.owner);
                    Ref ref = store.resolve(a, "sybedor", Store.SHARE_ROOT + owner.id + "|" + s.path);
                    for (Entry e : Store.subtree(owner, s.path)) {
                        if (e.seq > since || s.seq > since) {
                            if (since > 0 || !e.deleted) entries.add(meta(ref, e));
                        }
                    }
                }
                json(r.ex, 200, map("cursor", store.shareHead(a) + "-" + store.seq, "path", "/", "entries", entries));
                return;
            }
            case "/open/getPushServer":
                json(r.ex, 200, map("url", "http://" + r.host + "/push/" + a.id, "device", r.token.device));
                return;
            case "/open/bindAccount": {
                String name = lower(q.get("user"));
                if (empty(name) || empty(q.get("password"))) throw new Fail(400, "bad parameters");
                Account other = store.byName(name);
                String msg = "ok";
                if (other != null && other != a) {
                    msg = "sameEmailRegisteredBefore";
                } else if (a.passwordHash != null || a.thirdParty == null) {
                    msg = "cannotBind";
                } else {
                    a.name = name;
                    a.passwordHash = Store.hash(q.get("password"));
                    store.save();
                }
                json(r.ex, 200, map("msg", msg));
                return;
            }
            case "/kpoints/submit/sign": {
                String today = LocalDate.now().toString();
                if (today.equals(a.signDay)) {
                    json(r.ex, 200, map("status", 0L, "code", -102L, "space", 0L));
                    return;
                }
                a.signDay = today;
                a.bonus += SIGN_IN_MB << 20;
                store.save();
                json(r.ex, 200, map("status", 1L, "code", 0L, "space", SIGN_IN_MB));
                return;
            }
            case "/1/fileops/thumbnail":
                thumbnail(r, store.resolve(a, root, q.get("path")));
                return;
            case "/1/fileops/documentView":
                documentView(r, store.resolve(a, root, q.get("path")));
                return;
            case "/open/requestUploadKss":
                requestUpload(r, store.resolve(a, root, q.get("path")));
                return;
            case "/open/commitKss":
                commit(r);
                return;
            case "/open/requestDownloadKss": {
                Ref ref = store.resolve(a, root, q.get("path"));
                Entry e = ref.entry();
                if (e == null || e.folder) throw new Fail(404, "file not exist");
                List<Object> blocks = new ArrayList<>();
                for (String b : e.blocks) {
                    List<Object> urls = new ArrayList<>();
                    urls.add("http://" + r.host + "/kss/block/" + b);
                    blocks.add(map("sha1", b, "size", store.block(b).length(), "urls", urls));
                }
                String inner = Json.write(map("stat", "OK", "secure_key", "", "blocks", blocks));
                json(r.ex, 200, map("kss", inner));
                return;
            }
            default:
                throw new Fail(404, "file not exist");
        }
    }

    private void tokenAnswer(Req r, Token t) throws IOException {
        store.save();
        json(r.ex, 200, map("oauth_token", t.key, "oauth_token_secret", t.secret, "user_id", (long) t.account));
    }

    private void ok(Req r) throws IOException {
        store.save();
        json(r.ex, 200, map("msg", "ok"));
    }

    /** Saves and wakes the long-polls after a change to the files an account sees. */
    private void changed() throws IOException {
        store.save();
        store.notifyAll();
    }

    private Map<String, Object> meta(Ref ref, Entry e) {
        Map<String, Object> m = map("path", ref.back(e.path), "name", ref.back(e.path).equals("/") ? "" : e.name(),
                "type", e.folder ? "folder" : "file", "file_id", e.fileId, "size", e.size,
                "create_time", e.ctime, "modify_time", e.mtime, "rev", String.valueOf(e.seq), "is_deleted", e.deleted);
        // preview: the key of the file's thumbnail, which folders list as their previews
        if (!e.folder) { m.put("sha1", e.sha1); m.put("preview", e.sha1); }
        return m;
    }

    // ---- KSS upload and download

    private void requestUpload(Req r, Ref ref) throws IOException {
        Map<String, String> q = r.params;
        List<Object> infos;
        try {
            infos = (List<Object>) Json.parse(q.get("block_infos"));
        } catch (RuntimeException e) {
            throw new Fail(400, "bad parameters");
        }
        String sha1 = q.get("sha1");
        if (sha1 == null) throw new Fail(400, "bad parameters");
        Entry old = ref.owner.files.get(ref.path);
        if (old != null && !old.deleted && old.folder) throw new Fail(403, "file exist");
        long size = 0;
        List<String> blocks = new ArrayList<>();
        for (Object o : infos) {
            Map<String, Object> b = (Map<String, Object>) o;
            size += ((Number) b.get("size")).longValue();
            blocks.add(String.valueOf(b.get("sha1")));
        }
        if (size > MAX_FILE_SIZE) throw new Fail(413, "file too large");
        long replaced = old != null && !old.deleted ? old.size : 0;
        if (store.used(ref.owner) - replaced + size > ref.owner.quota + ref.owner.bonus) {
            json(r.ex, 200, map("msg", "over space"));
            return;
        }
        long mtime = System.currentTimeMillis();
        try {
            mtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(q.get("modify_time")).getTime();
        } catch (Exception e) {
            // keeps the time of the upload
        }
        for (Entry e : ref.owner.files.values()) {
            if (!e.folder && !e.deleted && sha1.equals(e.sha1)) {
                store.putFile(ref.owner, ref.path, sha1, e.blocks, e.size, mtime);
                changed();
                json(r.ex, 200, map("msg", "autoCommit"));
                return;
            }
        }
        Pending pd = new Pending();
        pd.account = r.account.id;
        pd.owner = ref.owner.id;
        pd.path = ref.path;
        pd.sha1 = sha1;
        pd.mtime = mtime;
        pd.size = size;
        pd.blocks = blocks;
        String stub = Store.random(16);
        store.pending.put(stub, pd);
        store.save();
        List<Object> metas = new ArrayList<>();
        for (int i = 0; i < blocks.size(); i++) {
            metas.add(store.block(blocks.get(i)).isFile() ? map("is_existed", 1L, "commit_meta", blocks.get(i))
                    : map("is_existed", 0L, "block_meta", stub + "." + i));
        }
        List<Object> nodes = new ArrayList<>();
        nodes.add("http://" + r.host + "/kss");
        String inner = Json.write(map("stat", "OK", "node_urls", nodes, "secure_key", "", "file_meta", stub,
                "block_metas", metas));
        json(r.ex, 200, map("s", stub, "kss", inner));
    }

    private void commit(Req r) throws IOException {
        String stub = r.params.get("stub");
        Pending pd = stub == null ? null : store.pending.get(stub);
        if (pd == null || pd.account != r.account.id) throw new Fail(400, "bad parameters");
        List<Object> metas;
        try {
            metas = (List<Object>) ((Map<String, Object>) Json.parse(r.params.get("metas"))).get("block_metas");
        } catch (RuntimeException e) {
            throw new Fail(400, "bad parameters");
        }
        if (metas == null || !pd.blocks.equals(new ArrayList<>(metas.stream().map(String::valueOf).toList()))) {
            throw new Fail(400, "bad parameters");
        }
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        long size = 0;
        for (String b : pd.blocks) {
            File f = store.block(b);
            if (!f.isFile()) throw new Fail(400, "bad parameters");
            md.update(Files.readAllBytes(f.toPath()));
            size += f.length();
        }
        if (!Store.hex(md.digest()).equals(pd.sha1)) throw new Fail(400, "bad parameters");
        Account owner = store.users.get(pd.owner);
        Entry old = owner.files.get(pd.path);
        long replaced = old != null && !old.deleted ? old.size : 0;
        if (store.used(owner) - replaced + size > owner.quota + owner.bonus) {
            json(r.ex, 200, map("msg", "overSpace"));
            return;
        }
        store.putFile(owner, pd.path, pd.sha1, pd.blocks, size, pd.mtime);
        store.pending.remove(stub);
        changed();
        json(r.ex, 200, map("msg", "ok"));
    }

    private void kss(Req r) throws IOException {
        if (r.path.equals("/kss/upload_block")) {
            String meta = String.valueOf(r.params.get("block_meta"));
            int dot = meta.lastIndexOf('.');
            String expected = null;
            synchronized (store) {
                Pending pd = dot < 0 ? null : store.pending.get(meta.substring(0, dot));
                int i = pd == null ? -1 : parseInt(meta.substring(dot + 1), -1);
                if (pd != null && i >= 0 && i < pd.blocks.size()) expected = pd.blocks.get(i);
            }
            String sha1 = Store.hex("SHA-1", r.body);
            if (expected == null || !expected.equals(sha1) || r.body.length > BLOCK_SIZE) throw new Fail(400, "bad parameters");
            File f = store.block(sha1);
            if (!f.isFile()) {
                File tmp = File.createTempFile("block", ".tmp", f.getParentFile());
                Files.write(tmp.toPath(), r.body);
                Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            json(r.ex, 200, map("commit_meta", sha1));
        } else if (r.path.startsWith("/kss/block/")) {
            File f = store.block(r.path.substring("/kss/block/".length()));
            if (!f.isFile()) throw new Fail(404, "file not exist");
            String range = r.ex.getRequestHeaders().getFirst("Range");
            long off = 0;
            // Only the first byte position is read, so a last position is ignored and a suffix
            // range such as bytes=-500 starts at 0. The answer always runs to the end of the
            // block, while HTTP ranges stop at the last position or give the last 500 bytes.
            if (range != null && range.startsWith("bytes=")) {
                off = Math.min(f.length(), parseLong(range.substring(6, range.indexOf('-') < 0 ? range.length() : range.indexOf('-'))));
                r.ex.getResponseHeaders().set("Content-Range", "bytes " + off + "-" + (f.length() - 1) + "/" + f.length());
            }
            byte[] data = new byte[(int) (f.length() - off)];
            try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
                in.seek(off);
                in.readFully(data);
            }
            send(r.ex, range != null ? 206 : 200, "application/octet-stream", data);
        } else {
            throw new Fail(404, "file not exist");
        }
    }

    // ---- push long-poll

    private void push(Req r) throws IOException {
        Account a;
        String file, share, device;
        synchronized (store) {
            a = store.users.get(parseInt(r.path.substring("/push/".length()), -1));
            if (a == null) throw new Fail(404, "file not exist");
            long f0 = a.fileVer, s0 = store.shareHead(a), end = System.currentTimeMillis() + 60_000;
            while (a.fileVer == f0 && store.shareHead(a) == s0 && System.currentTimeMillis() < end) {
                try {
                    store.wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    return;
                }
            }
            file = String.valueOf(a.fileVer);
            share = String.valueOf(store.shareHead(a));
            device = store.lastDevice;
        }
        send(r.ex, 200, "text/xml; charset=UTF-8", ("<x><deviceId>" + device + "</deviceId><shareVer>" + share
                + "</shareVer><opVer>" + file + "</opVer></x>").getBytes(StandardCharsets.UTF_8));
    }

    // ---- conversions: thumbnails and document view

    private void thumbnail(Req r, Ref ref) throws IOException {
        Entry e = ref.entry();
        if (e == null || e.folder) throw new Fail(404, "file not exist");
        BufferedImage img;
        try (InputStream in = store.content(e)) {
            img = ImageIO.read(in);
        }
        if (img == null) throw new Fail(404, "file not exist");
        int w = Math.max(1, parseInt(r.params.get("width"), 128)), h = Math.max(1, parseInt(r.params.get("height"), 128));
        double scale = Math.min(1.0, Math.min((double) w / img.getWidth(), (double) h / img.getHeight()));
        int tw = Math.max(1, (int) Math.round(img.getWidth() * scale)), th = Math.max(1, (int) Math.round(img.getHeight() * scale));
        BufferedImage out = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, tw, th, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", bytes);
        send(r.ex, 200, "image/jpeg", bytes.toByteArray());
    }

    private void documentView(Req r, Ref ref) throws IOException {
        Entry e = ref.entry();
        if (e == null || e.folder) throw new Fail(404, "file not exist");
        String text;
        try (InputStream in = store.content(e)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String html = "<html><head><meta charset=\"UTF-8\"><title>" + escape(e.name()) + "</title></head><body><pre>"
                + escape(text) + "</pre></body></html>";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write(html.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        send(r.ex, 200, "application/zip", bytes.toByteArray());
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- calls outside OAuth

    /** ThirdPartyBinder: binds a request token to the account of a QQ openid (Sina: uid). */
    private void bindThirdParty(Req r) throws IOException {
        String ac = r.params.get("ac"), id = "qq".equals(ac) ? r.params.get("openid") : r.params.get("uid");
        synchronized (store) {
            Token t = r.params.get("ot") == null ? null : store.tokens.get(r.params.get("ot"));
            if (!"bind".equals(r.params.get("op")) || empty(id) || empty(r.params.get("at"))
                    || t == null || t.access || t.revoked) {
                json(r.ex, 200, map("_r_", "denied"));
                return;
            }
            String who = ac + ":" + id;
            Account a = null;
            for (Account x : store.users.values()) if (who.equals(x.thirdParty)) a = x;
            if (a == null) {
                a = store.create(null, null, QUOTA);
                a.thirdParty = who;
            }
            t.account = a.id;
            store.save();
        }
        json(r.ex, 200, map("_r_", "ok"));
    }

    /** Offers the version in <dir>/version.json ({upversion, upgradeinfo, apk}) when it is newer. */
    private void version(Req r) throws IOException {
        File f = new File(dir, "version.json");
        if (f.isFile()) {
            Map<String, Object> v = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            String up = String.valueOf(v.get("upversion"));
            if (parseLong(up) > parseLong(r.params.get("kpver"))) {
                json(r.ex, 200, map("result", "ok", "upgradeinfo", String.valueOf(v.get("upgradeinfo")),
                        "url", "http://" + r.host + "/kpkmg/apk/" + new File(String.valueOf(v.get("apk"))).getName(),
                        "upversion", up));
                return;
            }
        }
        json(r.ex, 200, map("result", "none"));
    }

    /** The log upload: a multipart form whose field Filedata carries the log file. */
    private void logUpload(Req r) throws IOException {
        int b = r.contentType.indexOf("boundary=");
        if (b < 0) throw new Fail(400, "bad parameters");
        String boundary = "--" + r.contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0 || !part.substring(0, head).contains("name=\"Filedata\"")) continue;
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, head));
            String name = m.find() ? new File(m.group(1)).getName() : System.currentTimeMillis() + ".log";
            String data = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            keep("logs", name.isEmpty() ? System.currentTimeMillis() + ".log" : name, data.getBytes(StandardCharsets.ISO_8859_1));
            json(r.ex, 200, map("msg", "ok"));
            return;
        }
        throw new Fail(400, "bad parameters");
    }

    /** GET /s/<id>[?access_code=..]: the shared file itself, or the names in a shared folder. */
    private void sharedLink(Req r) throws IOException {
        Entry e;
        List<Entry> kids = null;
        synchronized (store) {
            Link l = store.links.get(r.path.substring(3));
            if (l == null) throw new Fail(404, "file not exist");
            if (l.code != null && !l.code.equals(r.params.get("access_code"))) throw new Fail(403, "forbidden");
            Account owner = store.users.get(l.owner);
            e = owner.files.get(l.path);
            if (e == null || e.deleted) throw new Fail(404, "file not exist");
            if (e.folder) kids = Store.below(owner, l.path, true);
        }
        if (kids != null) {
            StringBuilder sb = new StringBuilder();
            for (Entry k : kids) sb.append(k.name()).append(k.folder ? "/" : "").append('\n');
            send(r.ex, 200, "text/plain; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            try (InputStream in = store.content(e)) {
                r.ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + e.name() + "\"");
                send(r.ex, 200, "application/octet-stream", in.readAllBytes());
            }
        }
    }

    /** The UDP reports of com.sybedor.log.LogManager, one line each in <dir>/reports.log. */
    private void receiveReports() {
        byte[] buf = new byte[65536];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                synchronized (this) {
                    Files.write(new File(dir, "reports.log").toPath(),
                            (new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8) + "\n").getBytes(StandardCharsets.UTF_8),
                            java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    // ---- helpers

    private void keep(String folder, String name, byte[] data) throws IOException {
        File d = new File(dir, folder);
        d.mkdirs();
        Files.write(new File(d, name).toPath(), data);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static void json(HttpExchange ex, int status, Map<String, Object> body) {
        try {
            send(ex, status, "application/json; charset=UTF-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // the client went away
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static long cursor(String c) {
        return c == null ? 0 : parseLong(c);
    }

    private static int parseInt(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String lower(String s) {
        return s == null ? null : s.toLowerCase();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
