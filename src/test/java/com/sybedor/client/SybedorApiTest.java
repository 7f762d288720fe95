/*
 * Runs SybedorApi end to end against one StandInServer that is started for the whole class in a
 * temporary folder, with its address placed in the sybedor.server system property until the last
 * test ends. Because the server and its accounts are shared, each test registers and logs in its
 * own user through loggedIn. errorCode turns an expected SybedorException into its numeric code so
 * that a test can assert on it.
 */
package com.sybedor.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.SystemClock;

import cn.sybedor.standin.StandInServer;

import com.sybedor.client.error.SybedorException;
import com.sybedor.client.model.FileMetadata;
import com.sybedor.client.model.ShareLink;
import com.sybedor.client.model.SignInfo;
import com.sybedor.client.session.AccessType;
import com.sybedor.client.session.AppSession;
import com.sybedor.transfer.core.TransferResult;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The API client's jobs against the stand-in server (stubs/server), on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SybedorApiTest {

    /**
     * One folder tree for the class holds both the server's storage and the local files, and it is
     * deleted after the last test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server gets its own subfolder so local files made under the tmp root never mix with
        // its storage.
        server = StandInServer.start(tmp.newFolder("server"), 0);
        System.setProperty("sybedor.server", server.address());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Clearing the property keeps later test classes in the same JVM from picking up the
        // address of a stopped server.
        System.clearProperty("sybedor.server");
    }

    private static SybedorApi newApi() {
        return new SybedorApi(new AppSession("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET", AccessType.SYBEDOR));
    }

    private static SybedorApi loggedIn(String user) throws Exception {
        SybedorApi api = newApi();
        api.registerWithoutVerification(user, "secret");
        api.loginWithXAuth(user, "secret");
        return api;
    }

    /**
     * Returns the code only when a SybedorException is thrown, and fails if the call returns
     * normally; other exceptions propagate. The return after fail is never reached, because fail
     * throws.
     */
    private static int errorCode(Callable<?> call) throws Exception {
        try {
            call.call();
        } catch (SybedorException e) {
            return e.getErrorCode();
        }
        fail("no error");
        return 0;
    }

    private static List<String> names(FileMetadata folder) {
        List<String> names = new ArrayList<>();
        for (Object o : folder.children) names.add(((FileMetadata) o).name);
        return names;
    }

    @Test
    public void registerThenLogIn() throws Exception {
        SybedorApi api = newApi();
        api.registerWithoutVerification("ann@example.org", "secret");
        // Registering a taken name gives 38 even with another password, a wrong password gives 3,
        // and the session stays unauthorized.
        assertEquals(38, errorCode(() -> { api.registerWithoutVerification("ann@example.org", "other"); return null; }));
        assertEquals(3, errorCode(() -> { api.loginWithXAuth("ann@example.org", "wrong"); return null; }));
        assertFalse(api.getSession().isAuthorized());

        api.loginWithXAuth("ann@example.org", "secret");
        assertTrue(api.getSession().isAuthorized());
        assertEquals("ann@example.org", api.getAccountInfo().userName);
    }

    @Test
    public void folderJobs() throws Exception {
        SybedorApi api = loggedIn("folders@example.org");
        // Creating "/a b/inner" also creates its parent, since root then lists only "a b".
        api.createFolder("/");
        api.createFolder("/a b/inner");
        api.createFolder("/a b"); // already there: still fine, uploads rely on it
        FileMetadata root = api.getMetadata("/", true);
        assertEquals(List.of("a b"), names(root));

        api.moveFile("/a b", "/renamed");
        api.copyFile("/renamed", "/copy");
        FileMetadata copy = api.getMetadata("/copy", true);
        assertEquals(List.of("inner"), names(copy));
        // The copy is recursive, and the child's path is rebuilt under the new parent.
        assertEquals("/copy/inner", ((FileMetadata) copy.children.get(0)).path);

        api.deleteFile("/renamed", true);
        assertEquals(List.of("copy"), names(api.getMetadata("/", true)));
        assertEquals(23, errorCode(() -> api.getMetadata("/renamed", true)));
        // A missing path gives 23, and moving onto the existing path /copy gives 21.
        assertEquals(21, errorCode(() -> api.moveFile("/copy/inner", "/copy")));
    }

    @Test
    public void uploadOfSeveralBlocksDownloadsBackTheSame() throws Exception {
        SybedorApi api = loggedIn("files@example.org");
        // 4194304 + 12345 = 4206649 bytes, just over one 4 MiB block; seed 7 makes the data the
        // same on every run.
        byte[] data = new byte[4 * 1024 * 1024 + 12345];
        new Random(7).nextBytes(data);
        File local = tmp.newFile("big.bin");
        Files.write(local.toPath(), data);

        assertEquals(TransferResult.OK, api.uploadFileWithRetry(local, (done, total) -> true, "/up/big.bin"));
        FileMetadata meta = api.getMetadata("/up/big.bin", false);
        assertEquals(data.length, meta.size);
        // The account held nothing else, so quotaUsed equals the file size.
        assertEquals(data.length, api.getAccountInfo().quotaUsed);

        File back = new File(tmp.getRoot(), "back.bin");
        assertEquals(TransferResult.OK, api.downloadFileWithRetry(back, "/up/big.bin", false, (done, total) -> true));
        assertArrayEquals(data, Files.readAllBytes(back.toPath()));
        // The download sets the local file's modification time to the server's modifyTime.
        assertEquals(meta.modifyTime.getTime(), back.lastModified());
    }

    @Test
    public void aThumbnailLoadsWhenTheClockIsAnHourBehind() throws Exception {
        SybedorApi api = loggedIn("clock@example.org");
        File photo = tmp.newFile("photo.jpg");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        assertEquals(TransferResult.OK, api.uploadFileWithRetry(photo, (done, total) -> true, "/photo.jpg"));
        File thumb = new File(tmp.getRoot(), "thumb.jpg");
        // The offset is chosen so that timeOffset plus SystemClock.elapsedRealtime() falls one
        // hour before the wall clock; finally restores -1 so the skew cannot leak into other
        // tests.
        RequestBuilder.timeOffset = System.currentTimeMillis() - 3600 * 1000 - SystemClock.elapsedRealtime();
        try {
            api.getThumbnail(20, 20, "/photo.jpg", thumb.getPath(), null);
        } finally {
            RequestBuilder.timeOffset = -1;
        }
        assertEquals(20, ImageIO.read(thumb).getWidth());
    }

    @Test
    public void shareLinkAndSignIn() throws Exception {
        SybedorApi api = loggedIn("share@example.org");
        api.createFolder("/shared");
        ShareLink link = api.getShare("/shared", "shared", "1234");
        assertTrue(link.url, link.url.startsWith("http://" + server.address() + "/s/"));
        assertEquals("1234", link.accessCode);

        long quota = api.getAccountInfo().quotaTotal;
        SignInfo first = api.signIn();
        assertEquals(1, first.status);
        // space is counted in MiB, so a space of 100 adds 104857600 bytes to quotaTotal; a second
        // sign-in right after gets code -102.
        assertEquals(quota + first.space * 1024L * 1024L, api.getAccountInfo().quotaTotal);
        assertEquals(-102, api.signIn().code);
    }

    @Test
    public void expiredTokenRefreshes() throws Exception {
        SybedorApi api = loggedIn("expiry@example.org");
        String before = api.getSession().credentials.key;
        // A 1 ms lifetime plus a 20 ms sleep makes sure the token has expired, after which the
        // server answers 15; finally restores 24 hours because the server is shared.
        server.setTokenTtl(1);
        try {
            Thread.sleep(20);
            assertEquals(15, errorCode(api::getAccountInfo));
        } finally {
            server.setTokenTtl(24 * 3600 * 1000L);
        }
        // The refresh must issue a new key, and calls then succeed again.
        api.refreshToken();
        assertNotEquals(before, api.getSession().credentials.key);
        assertEquals("expiry@example.org", api.getAccountInfo().userName);
    }
}
