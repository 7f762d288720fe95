package cn.sybedor.android.kss;

import static cn.sybedor.android.Start.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Process;
import cn.sybedor.android.Start;
import cn.sybedor.android.Start.Done;
import cn.sybedor.standin.StandInServer;
import com.sybedor.client.SybedorApi;
import com.sybedor.client.error.SybedorException;
import com.sybedor.client.model.FileMetadata;
import com.sybedor.transfer.core.TransferResult;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The jobs of KssService's sub-services, bound through the host as the app binds them, against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KssServiceJobsTest {
    /**
     * Shared by all tests; the token test changes its token lifetime and must put it back.
     */
    private static StandInServer server;

    private Context context;
    private IAccountService accountService;
    /**
     * A new name per test from Start.newAccount, registered in setUp, so files made by one test
     * never show up in another.
     */
    private String account;

    @BeforeClass
    public static void serve() throws IOException {
        server = Start.startServer(Files.createTempDirectory("standin").toFile());
    }

    @AfterClass
    public static void stop() {
        Start.stopServer();
    }

    /** Binds the action as the activities do and returns the binder the connection gets. */
    private IBinder bind(String action) {
        // A one-element array, because the anonymous connection can only capture a final local;
        // the callback fills the slot.
        final IBinder[] got = new IBinder[1];
        context.bindService(new Intent(action), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                got[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The assertion below expects that, once idle returns, the connection has been delivered;
        // the action string is the failure message, so it names the binding that failed.
        Start.idle(0);
        assertNotNull(action, got[0]);
        return got[0];
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The binder comes from the in-process service, so asInterface returns the service's own
        // object; onServer and two tests rely on this when they cast it to KssAccountService.
        accountService = IAccountService.Stub.asInterface(bind(KssActions.ACTION_SERV_ACCOUNT));
        account = Start.newAccount();
        Start.register(account);
    }

    @Test
    public void logInMakesTheAccountCurrentAndBringsTheQuota() throws Exception {
        Done wrong = new Done();
        // A wrong password must come back as an error in the callback and leave the account logged
        // out.
        accountService.login(account, "wrong", true, wrong);
        assertNotNull(wrong.await().getError());
        assertTrue(!accountService.isLogined(account));

        Start.logIn(account);
        assertEquals(account, accountService.getCurrentAccount());
        assertTrue(accountService.isLogined(account));
        Done info = new Done();
        accountService.updateUserInfo(account, info);
        UserInfo user = (UserInfo) info.await().getResult();
        assertEquals(account, user.getAccount());
        assertEquals(2L << 30, user.getTotalSpace());
    }

    /** The server's answer for a path, through the logged-in account's api; null when it is gone. */
    private FileMetadata onServer(String path) throws Exception {
        try {
            // Any SybedorException reads as gone, so other server errors also yield null here, not
            // only a missing path.
            return ((KssAccountService) accountService).getApi(account).getMetadataAllPages(path);
        } catch (SybedorException e) {
            return null;
        }
    }

    /** The names the provider lists in a folder. */
    private TreeSet<String> listed(String path) {
        Uri uri = KssFileQuery.buildUri(path, 1, 1, QueryType.ALL, -1, null, NotifyMode.NOT_DO, false);
        // A TreeSet makes the comparison ignore the provider's order and collapses duplicate
        // names.
        TreeSet<String> names = new TreeSet<String>();
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        while (c.moveToNext()) {
            names.add(c.getString(c.getColumnIndexOrThrow("name")));
        }
        c.close();
        return names;
    }

    /** Collects the broadcasts the filter matches. */
    private List<Intent> receive(IntentFilter filter) {
        // Copy-on-write lets waitFor iterate over the list while the receiver keeps adding, with
        // no ConcurrentModificationException.
        final List<Intent> got = new CopyOnWriteArrayList<Intent>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }

    private static boolean has(List<Intent> got, String extra, Object value) {
        for (Intent i : got) {
            // The value must be non-null; a missing extra simply doesn't match. Boxed types must
            // agree: Integer 1406 does not equal a Long extra.
            if (value.equals(i.getExtras().get(extra))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void mkdirsMoveAndDeleteChangeServerAndProvider() throws Exception {
        Start.logIn(account);
        IActionService actions = IActionService.Stub.asInterface(bind(KssActions.ACTION_SERV_ACTION));
        Done made = new Done();
        // mkdirs on "/docs/old" also creates "/docs", which is why "/docs" can be listed next.
        actions.mkdirs(account, "/docs/old", made);
        assertNull(made.await().getError());
        assertTrue(onServer("/docs/old").isFolder());
        assertEquals(new TreeSet<String>(Arrays.asList("old")), listed("/docs"));

        Done moved = new Done();
        actions.move(account, "/docs/old", "/docs/new", moved);
        assertNull(moved.await().getError());
        assertNull(onServer("/docs/old"));
        assertTrue(onServer("/docs/new").isFolder());
        // The provider must show the new name and drop the old one, not hold both.
        assertEquals(new TreeSet<String>(Arrays.asList("new")), listed("/docs"));

        Done deleted = new Done();
        actions.delete(account, "/docs/new", deleted);
        assertNull(deleted.await().getError());
        assertNull(onServer("/docs/new"));
        assertEquals(0, listed("/docs").size());
    }

    @Test
    public void anActionWithAnExpiredTokenRefreshesItAndAnswersOnce() throws Exception {
        // On the mobile network Robolectric reports, no push thread refreshes the token on its own.
        IPushService.Stub.asInterface(bind(KssActions.ACTION_SERV_PUSH)).setOnlyUseWifi(true);
        Start.logIn(account);
        IActionService actions = IActionService.Stub.asInterface(bind(KssActions.ACTION_SERV_ACTION));
        Done made = new Done();
        Done next = new Done();
        // With a 500 ms token lifetime, the 600 ms sleep makes the login's token stale before the
        // first mkdirs runs.
        server.setTokenTtl(500);
        try {
            Thread.sleep(600);
            actions.mkdirs(account, "/later", made);
            made.await();
            // Actions run one at a time, so a second answer to the first would come before this one.
            actions.mkdirs(account, "/next", next);
            next.await();
        } finally {
            // Restored in finally to 30 days (2,592,000,000 ms), so later tests get lasting tokens
            // even if this one fails.
            server.setTokenTtl(30L * 24 * 3600 * 1000);
        }
        assertNull(made.result.getError());
        // The callback must have fired exactly once, even though the expired token forced a
        // refresh and a second try.
        assertEquals(1, made.calls);
        assertTrue(onServer("/later").isFolder());
    }

    @Test
    public void switchingBackupOnUploadsTheDefaultCameraFolder() throws Exception {
        // The backup needs external storage reported as mounted before it will look at the camera
        // folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The storage root is read once a process; Robolectric gives each test its own.
        Field root = AutoBackupSettings.class.getDeclaredField("storageRoot");
        root.setAccessible(true);
        File camera = new File((String) root.get(null), "DCIM/Camera");
        camera.mkdirs();
        Files.write(new File(camera, "p.jpg").toPath(), "photo".getBytes("UTF-8"));
        Start.logIn(account);
        IBackupService backup = IBackupService.Stub.asInterface(bind(KssActions.ACTION_SERV_BACKUP));
        // Lifts the Wi-Fi limit, since the network Robolectric reports is mobile.
        backup.setOnlyWifi(false);
        backup.setEnable(true);
        // The upload keeps the camera folder's name under the remote backup path.
        String uploaded = backup.getRemoteBackupPath() + "/Camera/p.jpg";
        // Polls until the server knows the file; the test passes with no further assertion.
        waitFor(() -> onServer(uploaded) != null);
    }

    @Test
    public void uploadPutsTheFileOnTheServerAndDownloadBringsItBack() throws Exception {
        Start.logIn(account);
        ITransService trans = ITransService.Stub.asInterface(bind(KssActions.ACTION_SERV_TRANS));
        List<Intent> broadcasts = receive(new IntentFilter(KssTransService.ACTION_TRANS));
        File local = new File(context.getCacheDir(), "notes.txt");
        Files.write(local.toPath(), "some notes".getBytes("UTF-8"));

        trans.addUploadTask(account, "/up", new String[] {local.getPath()}, null);
        // Waits for a broadcast whose status extra equals 1406; the download below waits on the
        // same value.
        waitFor(() -> has(broadcasts, "status", 1406));
        assertEquals("/up/notes.txt", broadcasts.get(broadcasts.size() - 1).getStringExtra("remote_path"));
        // 10 is the length in bytes of "some notes" in UTF-8.
        assertEquals(10, onServer("/up/notes.txt").size);
        // Starting the transfer update thread leaves the calling main thread's priority alone.
        assertEquals(Process.THREAD_PRIORITY_DEFAULT, Process.getThreadPriority(Process.myTid()));

        // Cleared so the download's wait cannot be satisfied by the upload's earlier 1406
        // broadcast.
        broadcasts.clear();
        File dir = new File(context.getCacheDir(), "down");
        Done queued = new Done();
        trans.addDownloadTask(false, account, new String[] {"/up/notes.txt"}, dir.getPath(), queued);
        assertNull(queued.await().getError());
        waitFor(() -> has(broadcasts, "status", 1406));
        // task_type 1 on the last broadcast ties it to the download task, not a leftover upload
        // one.
        assertEquals(1, broadcasts.get(broadcasts.size() - 1).getIntExtra("task_type", -1));
        byte[] back = Files.readAllBytes(new File(dir, "notes.txt").toPath());
        assertEquals("some notes", new String(back, "UTF-8"));
    }

    @Test
    public void loadThumbAnswersWithAScaledFileEachTime() throws Exception {
        Start.logIn(account);
        // A 400 x 300 image, 4:3, so the scaled size shows whether the aspect ratio was kept.
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        File local = new File(context.getCacheDir(), "photo.jpg");
        ImageIO.write(image, "jpg", local);
        SybedorApi api = ((KssAccountService) accountService).getApi(account);
        assertEquals(TransferResult.OK, api.uploadFileWithRetry(local, (index, retry) -> true, "/photo.jpg"));
        // The content hash is the key the thumb service loads and answers under.
        String sha1 = onServer("/photo.jpg").sha1;
        IThumbService thumbs = IThumbService.Stub.asInterface(bind(KssActions.ACTION_SERV_THUMB));
        List<Intent> loaded = receive(new IntentFilter(KssService.ACTION_THUMB_LOADED));

        // Without a size the default 240 x 240 is fetched; asking again is answered from the cache.
        thumbs.loadThumb(sha1, "/photo.jpg", -1, -1, null, true);
        // Waiting for the first answer before asking again keeps the two answers apart in the
        // list.
        waitFor(() -> loaded.size() == 1);
        thumbs.loadThumb(sha1, "/photo.jpg", -1, -1, null, true);
        waitFor(() -> loaded.size() == 2);
        for (Intent answer : loaded) {
            assertEquals(sha1, answer.getStringExtra("key"));
            assertNull(answer.getSerializableExtra("error"));
        }
        String dest = loaded.get(0).getStringExtra("dest");
        BufferedImage thumb = ImageIO.read(new File(dest));
        // Fitting 400 x 300 into 240 x 240 scales by 240 / 400 = 0.6, giving 240 x 180.
        assertEquals(240, thumb.getWidth());
        assertEquals(180, thumb.getHeight());
        // Both answers point to the same file: the second request was served from the cache, not
        // fetched again.
        assertEquals(dest, loaded.get(1).getStringExtra("dest"));
        assertEquals(dest, thumbs.getThumb(sha1, -1, -1));
    }

    @Test
    public void refreshSyncsAFolderListingIntoTheProvider() throws Exception {
        Start.logIn(account);
        // The sync that the login starts has settled, so only the refresh below brings /r.
        SybedorApi api = ((KssAccountService) accountService).getApi(account);
        api.createFolder("/r/sub");
        File local = new File(context.getCacheDir(), "x.txt");
        Files.write(local.toPath(), "x".getBytes("UTF-8"));
        assertEquals(TransferResult.OK, api.uploadFileWithRetry(local, (index, retry) -> true, "/r/x.txt"));
        List<Intent> synced = receive(FileProvider.getSyncBroadcastFilter());
        // Before the refresh the provider knows nothing of "/r", even though the server already
        // holds it.
        assertEquals(0, listed("/r").size());

        // Built with NotifyMode.FORCE and a final true, unlike the NOT_DO uri in listed; the sync
        // broadcast is matched against this exact uri.
        Uri uri = KssFileQuery.buildUri("/r", 1, 1, QueryType.ALL, -1, null, NotifyMode.FORCE, true);
        // An explicit component aims the refresh action at KssService, with the folder uri as data
        // and the account as an extra.
        context.startService(new Intent(KssFileInfoService.ACTION_REFRESH, uri, context, KssService.class)
                .putExtra("account", account));
        waitFor(() -> {
            for (Intent i : synced) {
                // Only a broadcast for this uri with state 1 ends the wait; broadcasts for other
                // uris or states are skipped.
                if (uri.equals(i.getData()) && i.getIntExtra("state", -1) == 1) {
                    return true;
                }
            }
            return false;
        });
        // After the sync the provider holds both the subfolder and the uploaded file.
        assertEquals(new TreeSet<String>(Arrays.asList("sub", "x.txt")), listed("/r"));
    }
}
