/*
 * Stand-in of the cloud server for local runs and tests (not part of the app): what the server
 * keeps. Accounts, tokens, file trees, shares and pending uploads live in <dir>/state.bin (saved
 * after every change); file contents live as 4 MiB blocks named by their sha1 in <dir>/blocks.
 */
package cn.sybedor.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps each account's tree as a TreeMap keyed by normalized path, so subtree and below read one
 * contiguous key range, and removal only sets the deleted and recycled flags, leaving entries
 * where used, recycled and subtree still see them. Every change goes through stamp, which takes
 * the next global seq, stores it as the account's fileVer and credits the transient device to
 * lastDevice; shareHead builds a sharee's cursor head from those seqs. resolve turns a caller's
 * path into a Ref on the owner's tree, mapping the app_folder root and /|id|path share paths with
 * rebase, and back maps owner paths the other way. Only load sets dir and blocks, which are
 * transient, so it must run before save or any block call; save writes a temporary file and moves
 * it over state.bin.
 */
final class Store implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Thrown for every refused call; the server answers it as {"msg": msg} with this status. */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    static final class Account implements Serializable {
        int id;
        String name, passwordHash, thirdParty;
        long quota, bonus;
        String signDay;
        long fileVer;
        TreeMap<String, Entry> files = new TreeMap<>();
    }

    static final class Entry implements Serializable {
        String path, fileId, sha1;
        boolean folder, deleted, recycled;
        long size, ctime, mtime, seq;
        List<String> blocks = new ArrayList<>();

        String name() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    static final class Token implements Serializable {
        String key, secret, device;
        int account;
        boolean access, revoked;
        long issued;
    }

    static final class Share implements Serializable {
        int owner, to;
        String path, right;
        long seq;
    }

    static final class Pending implements Serializable {
        int account, owner;
        String path, sha1;
        long mtime, size;
        List<String> blocks = new ArrayList<>();
    }

    static final class Link implements Serializable {
        int owner;
        String path, code, name;
    }

    long seq, idSeq;
    /** The device whose call made the last change; the push answer names it. */
    String lastDevice = "";
    int nextUser = 1;
    final Map<Integer, Account> users = new HashMap<>();
    final Map<String, Token> tokens = new HashMap<>();
    final Map<String, Pending> pending = new HashMap<>();
    final Map<String, Link> links = new HashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();
    final List<Share> shares = new ArrayList<>();

    transient File dir, blocks;
    /** The device of the token the current call came with; changes are credited to it. */
    transient String device = "";

    static Store load(File dir) throws IOException {
        Store s = new Store();
        File f = new File(dir, "state.bin");
        if (f.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
                s = (Store) in.readObject();
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
        }
        s.dir = dir;
        s.device = "";
        s.blocks = new File(dir, "blocks");
        s.blocks.mkdirs();
        return s;
    }

    void save() throws IOException {
        File tmp = new File(dir, "state.bin.tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(tmp.toPath()))) {
            out.writeObject(this);
        }
        Files.move(tmp.toPath(), new File(dir, "state.bin").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    // ---- accounts and tokens

    Account byName(String name) {
        for (Account a : users.values()) {
            if (name != null && name.equalsIgnoreCase(a.name)) return a;
        }
        return null;
    }

    Account create(String name, String password, long quota) {
        Account a = new Account();
        a.id = nextUser++;
        a.name = name;
        a.passwordHash = hash(password);
        a.quota = quota;
        Entry root = new Entry();
        root.path = "/";
        root.folder = true;
        root.fileId = "f" + (++idSeq);
        root.ctime = root.mtime = System.currentTimeMillis();
        a.files.put("/", root);
        users.put(a.id, a);
        return a;
    }

    static String hash(String password) {
        return password == null ? null : hex("SHA-256", password.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    static boolean passwordMatches(Account a, String password) {
        return a.passwordHash != null && password != null && a.passwordHash.equals(hash(password));
    }

    Token issue(int account, boolean access, String device) {
        Token t = new Token();
        t.key = random(32);
        t.secret = random(32);
        t.account = account;
        t.access = access;
        t.device = device != null ? device : random(12);
        t.issued = System.currentTimeMillis();
        tokens.put(t.key, t);
        return t;
    }

    static String random(int n) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        java.security.SecureRandom r = new java.security.SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(chars.charAt(r.nextInt(chars.length())));
        return sb.toString();
    }

    long used(Account a) {
        long n = 0;
        for (Entry e : a.files.values()) if (!e.folder && !e.deleted) n += e.size;
        return n;
    }

    long recycled(Account a) {
        long n = 0;
        for (Entry e : a.files.values()) if (!e.folder && e.deleted && e.recycled) n += e.size;
        return n;
    }

    // ---- paths: a Ref is a path the caller named, resolved to its owner's tree

    static final String SHARE_ROOT = "/|";

    final class Ref {
        final Account owner;
        final String path, ownerBase, clientBase;

        Ref(Account owner, String path, String ownerBase, String clientBase) {
            this.owner = owner;
            this.path = path;
            this.ownerBase = ownerBase;
            this.clientBase = clientBase;
        }

        /** The caller's name for a path of the owner's tree. */
        String back(String ownerPath) {
            return rebase(ownerPath, ownerBase, clientBase);
        }

        Entry entry() {
            Entry e = owner.files.get(path);
            return e == null || e.deleted ? null : e;
        }
    }

    /**
     * root "app_folder" is the folder /app_folder of the account; paths under /|<user id>|/
     * name another user's folder shared to the caller (403 "forbidden" when it isn't).
     */
    Ref resolve(Account caller, String root, String path) {
        if (path == null) throw new Fail(400, "bad parameters");
        String p = norm(path);
        if ("app_folder".equals(root)) {
            mkdirs(caller, "/app_folder");
            return new Ref(caller, rebase(p, "/", "/app_folder"), "/app_folder", "/");
        }
        if (p.startsWith(SHARE_ROOT)) {
            String rest = p.substring(SHARE_ROOT.length());
            int bar = rest.indexOf('|');
            String id = bar < 0 ? rest : rest.substring(0, bar);
            String ownerPath = bar < 0 ? "/" : norm(rest.substring(bar + 1));
            Account owner = null;
            try {
                owner = users.get(Integer.valueOf(id));
            } catch (NumberFormatException e) {
                // not a user id
            }
            if (owner != null) {
                for (Share s : shares) {
                    if (s.owner == owner.id && s.to == caller.id && under(ownerPath, s.path)) {
                        return new Ref(owner, ownerPath, s.path, norm(SHARE_ROOT + owner.id + "|" + s.path));
                    }
                }
            }
            throw new Fail(403, "forbidden");
        }
        return new Ref(caller, p, "/", "/");
    }

    static String norm(String p) {
        p = ("/" + p).replaceAll("/+", "/");
        if (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    static boolean under(String p, String base) {
        return p.equals(base) || base.equals("/") || p.startsWith(base + "/");
    }

    static String rebase(String p, String from, String to) {
        String rest = p.equals(from) ? "" : from.equals("/") ? p : p.substring(from.length());
        return rest.isEmpty() ? to : to.equals("/") ? rest : to + rest;
    }

    static String parent(String p) {
        int i = p.lastIndexOf('/');
        return i <= 0 ? "/" : p.substring(0, i);
    }

    /** Every entry, removed ones too, at and below path. */
    static List<Entry> subtree(Account a, String path) {
        String prefix = path.equals("/") ? "/" : path + "/";
        List<Entry> out = new ArrayList<>();
        if (!path.equals("/") && a.files.containsKey(path)) out.add(a.files.get(path));
        for (Entry e : a.files.tailMap(prefix, true).values()) {
            if (!e.path.startsWith(prefix)) break;
            out.add(e);
        }
        return out;
    }

    /** Live entries directly below (children) or anywhere below (descendants) path. */
    static List<Entry> below(Account a, String path, boolean children) {
        String prefix = path.equals("/") ? "/" : path + "/";
        List<Entry> out = new ArrayList<>();
        for (Entry e : subtree(a, path)) {
            if (e.deleted || !e.path.startsWith(prefix) || e.path.equals("/")) continue;
            if (!children || e.path.indexOf('/', prefix.length()) < 0) out.add(e);
        }
        return out;
    }

    // ---- changes: every change takes the next sequence number, which the cursors follow

    void stamp(Account a, Entry e) {
        e.seq = ++seq;
        a.fileVer = seq;
        lastDevice = device;
    }

    Entry mkdirs(Account a, String path) {
        Entry e = a.files.get(path);
        if (e != null && !e.deleted) {
            if (!e.folder) throw new Fail(403, "file exist");
            return e;
        }
        mkdirs(a, parent(path));
        e = new Entry();
        e.path = path;
        e.folder = true;
        e.fileId = "f" + (++idSeq);
        e.ctime = e.mtime = System.currentTimeMillis();
        a.files.put(path, e);
        stamp(a, e);
        return e;
    }

    /** Places a file at path (replacing a live file there, keeping its file id). */
    Entry putFile(Account a, String path, String sha1, List<String> blockList, long size, long mtime) {
        Entry old = a.files.get(path);
        if (old != null && !old.deleted && old.folder) throw new Fail(403, "file exist");
        mkdirs(a, parent(path));
        Entry e = new Entry();
        e.path = path;
        e.fileId = old != null && !old.deleted ? old.fileId : "f" + (++idSeq);
        e.sha1 = sha1;
        e.blocks = new ArrayList<>(blockList);
        e.size = size;
        e.ctime = old != null && !old.deleted ? old.ctime : System.currentTimeMillis();
        e.mtime = mtime;
        a.files.put(path, e);
        stamp(a, e);
        return e;
    }

    void delete(Account a, String path, boolean toRecycle) {
        Entry e = a.files.get(path);
        if (e == null || e.deleted) throw new Fail(404, "file not exist");
        if (path.equals("/")) throw new Fail(403, "forbidden");
        List<Entry> all = below(a, path, false);
        all.add(e);
        for (Entry x : all) {
            x.deleted = true;
            x.recycled = toRecycle;
            stamp(a, x);
        }
    }

    /** Copies (or moves) a live entry and everything below it to another place. */
    Entry transfer(Ref from, Ref to, boolean move) {
        Entry src = from.entry();
        if (src == null) throw new Fail(404, "file not exist");
        if (from.path.equals("/")) throw new Fail(403, "forbidden");
        if (to.entry() != null) throw new Fail(403, "file exist");
        if (from.owner == to.owner && under(to.path, from.path)) throw new Fail(403, "forbidden");
        List<Entry> all = below(from.owner, from.path, false);
        all.add(0, src);
        long size = 0;
        for (Entry x : all) size += x.folder ? 0 : x.size;
        if (!(move && from.owner == to.owner)
                && used(to.owner) + size > to.owner.quota + to.owner.bonus) {
            throw new Fail(507, "over space");
        }
        mkdirs(to.owner, parent(to.path));
        Entry top = null;
        for (Entry x : all) {
            Entry y = new Entry();
            y.path = rebase(x.path, from.path, to.path);
            y.folder = x.folder;
            y.fileId = move ? x.fileId : "f" + (++idSeq);
            y.sha1 = x.sha1;
            y.blocks = new ArrayList<>(x.blocks);
            y.size = x.size;
            y.ctime = move ? x.ctime : System.currentTimeMillis();
            y.mtime = x.mtime;
            to.owner.files.put(y.path, y);
            stamp(to.owner, y);
            if (top == null) top = y;
        }
        if (move) {
            for (Entry x : all) {
                x.deleted = true;
                stamp(from.owner, x);
            }
        }
        return top;
    }

    // ---- shares: the share cursor is "<head>-<sequence>", head = last change seen by the sharee

    long shareHead(Account a) {
        long head = 0;
        for (Share s : shares) {
            if (s.to != a.id) continue;
            head = Math.max(head, s.seq);
            for (Entry e : subtree(users.get(s.owner), s.path)) head = Math.max(head, e.seq);
        }
        return head;
    }

    // ---- blocks

    File block(String sha1) {
        return new File(blocks, sha1.matches("[0-9a-f]{40}") ? sha1 : "invalid");
    }

    InputStream content(Entry e) throws IOException {
        List<InputStream> parts = new ArrayList<>();
        for (String b : e.blocks) parts.add(new FileInputStream(block(b)));
        return new java.io.SequenceInputStream(java.util.Collections.enumeration(parts));
    }

    static String hex(String algorithm, byte[] data) {
        try {
            return hex(MessageDigest.getInstance(algorithm).digest(data));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }
}
