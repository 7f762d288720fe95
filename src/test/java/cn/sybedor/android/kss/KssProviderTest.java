/*
 * Drives KssProvider through a ContentResolver the way the app does. Helpers build listing URIs
 * with KssFileQuery and send call() requests with the destination folder and name in the extras,
 * and each test then lists folder names to see the effect. setUp registers
 * AppContextProvider.Installer and then KssProvider, in that order. The StartRecorder shadow
 * captures startService intents, so refresh requests can be inspected without KssService running.
 * Other tests save rows for transfers, users and sync tasks through their own classes and read
 * them back.
 */
package cn.sybedor.android.kss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import cn.sybedor.android.ServiceHost;
import cn.sybedor.android.utils.AppContextProvider;
import com.sybedor.client.model.AccountInfo;
import com.sybedor.client.model.FileMetadata;
import com.sybedor.client.model.SharerList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/** The data layer through a ContentResolver on the manifest's KssProvider, as the app uses it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = KssProviderTest.StartRecorder.class)
public class KssProviderTest {

    /** Keeps the service intents the provider sends instead of starting KssService. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class StartRecorder extends ServiceHost {
        /**
         * Static because Robolectric creates the shadow, so the test reaches the list through the
         * class. setUp empties it so each test sees only its own intents.
         */
        static final List<Intent> started = new ArrayList<Intent>();

        @Implementation
        @Override
        protected ComponentName startService(Intent intent) {
            started.add(intent);
            // Reports the start as done by returning the intent's component; for an intent
            // addressed only by action, getComponent gives null.
            return intent.getComponent();
        }
    }

    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // The list survives between tests because it is static, so it is cleared before each one.
        StartRecorder.started.clear();
        Robolectric.setupContentProvider(AppContextProvider.Installer.class);
        Robolectric.setupContentProvider(KssProvider.class);
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
    }

    private static FileMetadata meta(String path, String type) {
        FileMetadata m = new FileMetadata();
        m.path = path;
        // The name is everything after the last slash: for "/docs/a.jpg" lastIndexOf gives 5, so
        // the name is "a.jpg". A path with no slash gives -1 + 1 = 0 and keeps the whole string.
        m.name = path.substring(path.lastIndexOf('/') + 1);
        m.type = type;
        m.size = 10;
        return m;
    }

    private TreeSet<String> list(String path) {
        // Uses QueryType.ALL and NotifyMode.NOT_DO. The other tests query with AUTO or FORCE when
        // they need notification or refresh behaviour.
        Uri uri = KssFileQuery.buildQueryUriWithMode(path, 1, 1, QueryType.ALL, 3, NotifyMode.NOT_DO);
        // A TreeSet ignores the cursor's row order and duplicate names, so comparisons depend only
        // on which names appear.
        TreeSet<String> names = new TreeSet<String>();
        Cursor c = resolver.query(uri, null, null, null, null);
        while (c.moveToNext()) {
            // getColumnIndexOrThrow fails the test if the provider's cursor has no name column.
            names.add(c.getString(c.getColumnIndexOrThrow("name")));
        }
        c.close();
        return names;
    }

    private void call(String method, String arg, String desDir, String desName) {
        Bundle b = new Bundle();
        // A null directory or name is still put into the bundle. The move call below passes a null
        // directory together with only a new name.
        b.putString(FileProvider.EXTRA_CALL_DES_DIR, desDir);
        b.putString(FileProvider.EXTRA_CALL_DES_NAME, desName);
        KssProvider.callProvider(resolver, KssProvider.getCallUri(), method, arg, b);
    }

    @Test
    public void syncedChildrenListAtDepthOneWithNotification() {
        FileMetadata docs = meta("/docs", "folder");
        docs.children = new ArrayList(Arrays.asList(meta("/docs/a.jpg", "file"), meta("/docs/pics", "folder")));
        // Writes the folder and its two children as a sync would. The call must report true for
        // the rows to exist before the query.
        assertTrue(new SyncFileHelper(context).saveSybedorFile(docs, new ArrayList()));

        // Unlike the list helper, this query uses AUTO notify mode and a true final flag, and its
        // cursor is expected to carry a notification URI.
        Uri uri = KssFileQuery.buildUri("/docs", 1, 1, null, -1, null, NotifyMode.AUTO, true);
        Cursor c = resolver.query(uri, null, null, null, null);
        // Two rows, a.jpg and pics: the children saved above, seen at depth one.
        assertEquals(2, c.getCount());
        // The list in the UI's process watches the folder the sync writes.
        assertEquals(KssFile.buildVFileUri((long) KssFolder.getMap(resolver).getId("/docs"), null),
                c.getNotificationUri());
        c.close();
        assertEquals(new TreeSet<String>(Arrays.asList("a.jpg", "pics")), list("/docs"));
        // The root lists the saved folder plus sharebox, which this test never saved.
        assertEquals(new TreeSet<String>(Arrays.asList("docs", "sharebox")), list("/"));
    }

    @Test
    public void callMethodsChangeWhatQueriesShow() {
        // mkdir with no extras creates the missing parent too: after one call, /new exists and
        // lists sub.
        KssProvider.callProvider(resolver, KssProvider.getCallUri(), "mkdir", "/new/sub", null);
        assertEquals(new TreeSet<String>(Arrays.asList("sub")), list("/new"));

        // copy takes the source path as arg and the destination folder and new name from the
        // extras. Copying /new into / as "copy" brings its child sub along.
        call("copy", "/new", "/", "copy");
        assertEquals(new TreeSet<String>(Arrays.asList("sub")), list("/copy"));
        assertEquals(new TreeSet<String>(Arrays.asList("copy", "new", "sharebox")), list("/"));

        // With a null destination folder and a new name, the move renames in place: /copy/sub
        // becomes /copy/moved.
        call("move", "/copy/sub", null, "moved");
        assertEquals(new TreeSet<String>(Arrays.asList("moved")), list("/copy"));

        // Deleting /copy removes its children too, so listing the deleted path afterwards finds
        // nothing.
        KssProvider.callProvider(resolver, KssProvider.getCallUri(), "delete", "/copy", null);
        assertEquals(new TreeSet<String>(Arrays.asList("new", "sharebox")), list("/"));
        assertEquals(0, list("/copy").size());

        // refresh_path takes a whole query URI as its string argument. FORCE is the mode the sent
        // intent has to carry back.
        Uri refresh = KssFileQuery.buildUri("/new", 1, 1, null, -1, null, NotifyMode.FORCE, true);
        KssProvider.callProvider(resolver, KssProvider.getCallUri(), "refresh_path", refresh.toString(), null);
        // StartRecorder keeps intents in order, so the last one is the intent the refresh sent.
        Intent sent = StartRecorder.started.get(StartRecorder.started.size() - 1);
        assertEquals(KssFileInfoService.ACTION_REFRESH, sent.getAction());
        assertEquals(refresh, sent.getData());
        // Parsing the intent's data with KssFileQuery gives back the refresh mode, so the mode
        // travels inside the URI itself.
        assertEquals(NotifyMode.FORCE, new KssFileQuery(sent.getData()).refreshMode);
    }

    @Test
    public void sharedPathResolvesToSharersFolder() {
        Map folder = new HashMap();
        // The map is shaped like a sharer-list answer: one sharer with id 42, sharing a folder
        // whose path puts that id between bars before the folder path.
        folder.put("path", "|42|/photos/");
        Map sharer = new HashMap();
        sharer.put("user_name", "bob");
        sharer.put("user_id", 42);
        sharer.put("files", Arrays.asList(folder));
        Map answer = new HashMap();
        answer.put("sharers", Arrays.asList(sharer));
        // rebuild fills the share tables from the answer. The user cache is reloaded afterwards so
        // it sees the new sharer.
        KssShareFolder.rebuild(resolver, new SharerList(answer));
        KssShareUserCache users = KssShareUser.getMap(resolver);
        users.reload();
        // obtainId, given the name and the id as text, finds the row that rebuild made; a positive
        // id means the row exists.
        assertTrue(users.obtainId("bob", "42") > 0);

        // A path under /sharebox/<sharer name>/ maps back to the id-prefixed shared path. Here the
        // folder photos plus x.jpg gives "|42|/photos/x.jpg".
        assertEquals("|42|/photos/x.jpg", KssFile.resolveSharePath(resolver, "/sharebox/bob/photos/x.jpg"));
        // After the sharer's name changes, the renamed folder still leads there.
        ((KssShareUser) users.getUserMap().get("42")).updateName(resolver, "rob", "42");
        // The row is looked up by the sharer's id, so after the rename the new name in the path
        // resolves to the same shared path.
        assertEquals("|42|/photos/x.jpg", KssFile.resolveSharePath(resolver, "/sharebox/rob/photos/x.jpg"));
    }

    @Test
    public void transTableTakesAndUpdatesTaskRow() {
        TransItem item = new TransItem(context, false, "/docs/a.jpg", "/sdcard/dl", "me@x.cn");
        // A new item has no id until its first commitChange inserts the row and assigns one.
        item.commitChange(resolver);
        assertTrue(item.getId() > 0);
        // The second commitChange writes the later status and size into the same row, so exactly
        // one row exists afterwards.
        item.setInt(TransItem.STATUS, TransItem.STATUS_RUNNING);
        item.setLong(TransItem.CURSIZE, 5);
        item.commitChange(resolver);

        Cursor c = resolver.query(TransProvider.getContentUri(), null, null, null, null);
        assertTrue(c.moveToFirst());
        // A TransItem built from a cursor reads its columns from that row, so its getters show
        // what was stored.
        TransItem back = new TransItem(c);
        assertEquals(1, c.getCount());
        c.close();
        assertEquals(item.getId(), back.getId());
        assertEquals("/docs/a.jpg", back.getString(TransItem.REMOTE_PATH));
        assertEquals(TransItem.STATUS_RUNNING, back.getInt(TransItem.STATUS));
        assertEquals(5, back.getLong(TransItem.CURSIZE));
    }

    @Test
    public void userRowRoundTripsThroughKssUser() {
        // The account is given in mixed case. The lower-case lookup below finds this same single
        // row and returns the account in lower case.
        KssUser user = KssUser.findByAccount(resolver, "Me@X.cn");
        user.setToken("tok", "sec");
        Map info = new HashMap();
        info.put("user_id", 7);
        info.put("user_name", "me");
        info.put("quota_total", 1000L);
        info.put("quota_used", 250L);
        // AccountInfo is built from a map holding the user id, the name, and the total and used
        // quota.
        user.setInfo(new AccountInfo(info));
        user.commitChange(resolver);

        KssUser back = KssUser.findByAccount(resolver, "me@x.cn");
        assertEquals("me@x.cn", back.getAccount());
        assertEquals(7, back.getInfo().getUserId());
        assertEquals(1000, back.getInfo().getTotalSpace());
        assertEquals(250, back.getInfo().getUsedSpace());
        // The token set earlier comes back as the key of the session's credentials.
        assertEquals("tok", back.getSession().credentials.key);
        assertEquals(1, KssUser.loadAll(resolver).size());
    }

    @Test
    public void dbTaskRowFoundAgainOnSecondSync() {
        // The same path and type are what let the second task match the first one's row.
        DBTask first = new DBTask("/docs", DBTask.TYPE_METADATA, null);
        first.commitStart(context);
        // Ending the first task with success lets the second start find that no refresh is needed.
        first.commitEnd(context, true);

        DBTask second = new DBTask("/docs", DBTask.TYPE_METADATA, null);
        second.commitStart(context);
        // commitStart on the second task reuses the existing row's id instead of inserting a new
        // row; the count below confirms a single row.
        assertEquals(first.getId(), second.getId());
        assertFalse(second.isNeedRefresh());
        Cursor c = resolver.query(DBTask.getContentUri(), null, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
    }
}
