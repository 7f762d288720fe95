/*
 * Exercises screens and background jobs end to end. A local test server runs from a temporary
 * folder that the tests also write to and read from. Before each test, external storage is
 * reported mounted and a new account is registered and logged in. Helpers open activities from
 * intents, take the next started activity, find settings rows by view tag, fill in and confirm the
 * latest dialog, read the latest toast or notification, and ask the server about the account's
 * paths. MediaStoreHost replaces the media store so that camera and recorder uploads can be
 * observed.
 */
package cn.sybedor.android.setting;

import static cn.sybedor.android.Start.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.sybedor.android.Start;
import cn.sybedor.android.SybedorApplication;
import cn.sybedor.android.autobackup.BackupSettingActivity;
import cn.sybedor.android.collect.FeedbackActivity;
import cn.sybedor.android.filebrowser.activity.LocalFileBrowserActivity;
import cn.sybedor.android.home.HomeActivity;
import cn.sybedor.android.home.LoginSelectActivity;
import cn.sybedor.android.kss.BackupInfo;
import cn.sybedor.android.kss.IAccountService;
import cn.sybedor.android.kss.KssBackupService;
import cn.sybedor.android.kss.KssFileQuery;
import cn.sybedor.android.kss.NotifyMode;
import cn.sybedor.android.kss.QueryType;
import cn.sybedor.android.lock.LockActivity;
import cn.sybedor.android.lock.LockSettingActivity;
import cn.sybedor.android.lock.LockUtil;
import cn.sybedor.android.qrcode.CaptureActivity;
import cn.sybedor.android.signin.SignInResultDialog;
import cn.sybedor.android.soundrecorder.SoundRecorder;
import cn.sybedor.android.update.UpdateActivity;
import cn.sybedor.android.utils.FileUtils;
import cn.sybedor.android.utils.FormatUtils;
import cn.sybedor.skyworth.R;

import com.sybedor.log.Logger;
import com.sybedor.client.error.SybedorException;
import com.sybedor.client.model.FileMetadata;
import com.tencent.tauth.TAuthView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the settings, lock, update, feedback, sign-in, auto backup and device screens and of
 * push, as the app runs them against the stand-in server, each from a freshly logged-in account.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Kept so tests can place files the server serves, such as version.json and new.apk, and read
     * what it stores in per-kind subfolders.
     */
    private static File serverDir;

    private Application app;
    private String account;

    @BeforeClass
    public static void serve() throws IOException {
        serverDir = Files.createTempDirectory("standin").toFile();
        Start.startServer(serverDir);
    }

    @AfterClass
    public static void stop() {
        Start.stopServer();
    }

    private IAccountService accountService() {
        return SybedorApplication.getInstance().getAccountService();
    }

    /** Registers a new account on the server and logs it in, as the login screen does. */
    @Before
    public void logIn() throws Exception {
        // External storage is reported mounted for the whole test, before login runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        account = Start.newAccount();
        Start.register(account);
        Start.logIn(account);
    }

    private <T extends Activity> T open(Class<T> type) {
        // Start.open starts and shows the activity for the intent; the cast fails if another type
        // comes back.
        return type.cast(Start.open(new Intent(app, type)));
    }

    /** The next activity the app started, opened as Android would. */
    private static <T extends Activity> T next(Class<T> type) {
        Activity next = Start.next();
        // The failure message shows the activity actually found, or "null" when none was started.
        assertTrue(String.valueOf(next), type.isInstance(next));
        return type.cast(next);
    }

    private static View row(Activity a, String tag) {
        // Rows are found by tag anywhere in the window, so a tag has to be unique on the screen. A
        // missing tag gives null, and the caller's next step throws.
        return a.getWindow().getDecorView().findViewWithTag(tag);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** Types into the latest dialog's field and taps its OK button. */
    private static void answer(int field, String text) {
        // Uses whichever dialog was shown last, so it has to follow the click that opened the
        // dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        tapOk();
    }

    private static void tapOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper is idled so work posted by the OK click finishes before the test goes on.
        Start.idle(0);
    }

    private static String toast() {
        // Idles first so a toast posted by pending work has been shown before it is read.
        Start.idle(0);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The server's answer for a path of the account; null when it is not there. */
    private FileMetadata onServer(String path) throws Exception {
        try {
            // Asks the server through Start.client; any SybedorException counts as absent.
            return Start.client(account, false).getMetadataAllPages(path);
        } catch (SybedorException e) {
            return null;
        }
    }

    /** What the server kept of a kind of post (feedback, logs...). */
    private static File[] kept(String kind) {
        File[] files = new File(serverDir, kind).listFiles();
        // listFiles gives null when the kind's folder does not exist yet, so an empty array stands
        // for nothing posted.
        return files == null ? new File[0] : files;
    }

    private String notified(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(id);
        // Null when no notification with that id is present; otherwise its content title as a
        // string.
        return n == null ? null : String.valueOf(shadowOf(n).getContentTitle());
    }

    @Test
    public void settingsShowTheQuotaClearTheCacheAndLogOut() throws Exception {
        // A 2048-byte file in the account's thumbnail cache gives the cache row a known size to
        // show and then clear.
        File thumb = new File(FileUtils.getCacheRoot(app), "thumb_cache/" + account + "/t.jpg");
        thumb.getParentFile().mkdirs();
        Files.write(thumb.toPath(), new byte[2048]);
        SettingActivity s = open(SettingActivity.class);
        // The user-info row is filled once the quota arrives, and its text then contains "%(". The
        // wait ends there.
        waitFor(() -> text(row(s, "tag_userinfo"), R.id.item_info_des_bottom).contains("%("));
        assertEquals(account, text(row(s, "tag_userinfo"), R.id.item_info_item_left));
        // The cache row shows the local_cache label followed by the formatted 2048 bytes.
        assertEquals(s.getString(R.string.local_cache) + FormatUtils.formatSize(2048),
                text(row(s, "tag_clear_cache"), R.id.item_info_des_bottom));

        // Clearing asks for confirmation; once confirmed, the row goes to size 0 and the file is
        // deleted.
        row(s, "tag_clear_cache").performClick();
        tapOk();
        waitFor(() -> text(row(s, "tag_clear_cache"), R.id.item_info_des_bottom)
                .equals(s.getString(R.string.local_cache) + FormatUtils.formatSize(0)));
        assertFalse(thumb.exists());

        // Logging out also asks for confirmation. Afterwards the settings screen finishes and the
        // login choice screen opens.
        row(s, "tag_logout").performClick();
        tapOk();
        waitFor(s::isFinishing);
        next(LoginSelectActivity.class);
        assertFalse(accountService().isLogined(account));
    }

    @Test
    public void theUploadFolderNameRefusesAnIllegalNameAndKeepsAValidOne() throws Exception {
        SettingActivity s = open(SettingActivity.class);
        row(s, "tag_cloud_path").performClick();
        // A name containing a slash is refused with a toast, and nothing is saved in the account
        // session.
        answer(R.id.edittext_input, "a/b");
        assertEquals(s.getString(R.string.error_name_illegal), toast());
        assertNull(s.getAccountSession().getString("picture_remote_name", null));
        row(s, "tag_cloud_path").performClick();
        // Surrounding spaces are trimmed: " trip " is stored as "trip" and shown in the row's
        // description.
        answer(R.id.edittext_input, " trip ");
        assertEquals("trip", s.getAccountSession().getString("picture_remote_name", null));
        assertEquals(s.getString(R.string.cloud_path_info, "trip"),
                text(row(s, "tag_cloud_path"), R.id.item_info_des_bottom));
    }

    /** Taps the digits of a pin on the lock screen's pad. */
    private static void pin(LockActivity lock, String digits) {
        // Pad ids are ordered by digit, so c - '0' picks the button: '7' is 55 - 48 = 7, giving
        // R.id.pin7. A non-digit would index outside the array.
        int[] pads = {R.id.pin0, R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4, R.id.pin5, R.id.pin6, R.id.pin7,
                R.id.pin8, R.id.pin9};
        for (char c : digits.toCharArray()) {
            lock.findViewById(pads[c - '0']).performClick();
        }
    }

    /** From the lock settings: taps a row, enters the pins on the lock screen and hands its result back. */
    private static LockActivity lockRow(LockSettingActivity settings, String tag, String... pins) {
        // Opens the lock screen, enters each pin in turn, then hands its result code back to the
        // settings screen, as returning from it would.
        row(settings, tag).performClick();
        LockActivity lock = next(LockActivity.class);
        for (String p : pins) {
            pin(lock, p);
        }
        // The lock screen has to have finished after the last pin; otherwise the pins were not
        // accepted.
        assertTrue(lock.isFinishing());
        shadowOf(settings).receiveResult(lock.getIntent(), shadowOf(lock).getResultCode(), null);
        return lock;
    }

    @Test
    public void theLockPinIsSetAskedWhenTheAppComesBackChangedAndTurnedOff() throws Exception {
        LockSettingActivity settings = open(LockSettingActivity.class);
        // The change-pin row stays hidden while the lock is off.
        assertFalse(row(settings, "tag_reset").isShown());
        // Turning the lock on takes the new pin twice.
        LockActivity lock = lockRow(settings, "tag_onoff", "1234", "1234");
        assertEquals(lock.getString(R.string.lock_code_on), toast());
        assertTrue(LockUtil.isLockEnabled(app));
        assertTrue(row(settings, "tag_reset").isShown());

        // The splash opens home with action_force_lock, which asks for the pin.
        Start.launch();
        // Launching again opens home first and then the lock screen on top of it.
        next(HomeActivity.class);
        lock = next(LockActivity.class);
        // A wrong pin shows an error toast and keeps the lock screen open.
        pin(lock, "9999");
        assertEquals(lock.getString(R.string.password_error_reinput), toast());
        assertFalse(lock.isFinishing());
        pin(lock, "1234");
        assertTrue(lock.isFinishing());

        // Changing the pin takes the old pin, then the new one twice.
        lock = lockRow(settings, "tag_reset", "1234", "5678", "5678");
        assertEquals(lock.getString(R.string.change_password_success), toast());
        // Turning the lock off takes the current pin once, which is now the changed one.
        lock = lockRow(settings, "tag_onoff", "5678");
        assertEquals(lock.getString(R.string.close_secret_success), toast());
        assertFalse(LockUtil.isLockEnabled(app));
        assertFalse(row(settings, "tag_reset").isShown());
    }

    @Test
    public void theVersionCheckOffersTheNewerVersionAndDownloadsIt() throws Exception {
        // The server serves both files from its folder. The version file offers version 99 with a
        // description and names the apk to fetch.
        Files.write(new File(serverDir, "new.apk").toPath(), "a newer apk".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(serverDir, "version.json").toPath(),
                "{\"upversion\":\"99\",\"upgradeinfo\":\"Faster uploads\",\"apk\":\"new.apk\"}".getBytes());
        try {
            SettingActivity s = open(SettingActivity.class);
            row(s, "tag_version").performClick();
            UpdateActivity update = next(UpdateActivity.class);
            // The update screen shows the upgrade description from version.json.
            assertEquals("Faster uploads", text(update, R.id.activity_upgrade_info_description));

            update.findViewById(R.id.activity_upgrade_info_upgrade_btn).performClick();
            assertTrue(update.isFinishing());
            // The download is saved as tempfile/livespace.apk in the app folder, whatever the
            // server calls the file.
            File file = new File(FormatUtils.getAppDir(app), "tempfile/livespace.apk");
            Intent[] install = new Intent[1];
            // Polls until an activity start is recorded. The lambda stores it in an array element
            // because a lambda cannot assign a local variable.
            waitFor(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
            assertEquals(Intent.ACTION_VIEW, install[0].getAction());
            assertEquals(file.getPath(), install[0].getData().getPath());
            // The installer is pointed at the saved file, and its bytes are the server's apk.
            assertEquals("a newer apk", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // After more idling, no second start appears and no notification with id 20002 is
            // left.
            Start.idle(100);
            assertNull("the installer opens once", shadowOf(app).getNextStartedActivity());
            assertNull(notified(20002));
        } finally {
            // Deleted in finally so other tests in the class find no version file.
            new File(serverDir, "version.json").delete();
        }
    }

    @Test
    public void softRecommendLoadsTheRecommendPageFromTheServer() {
        SoftRecommandActivity page = open(SoftRecommandActivity.class);
        WebView web = (WebView) page.findViewById(R.id.activity_soft_recommand_webview);
        // The page URL is built from the sybedor.server system property followed by /android/.
        assertEquals("http://" + System.getProperty("sybedor.server") + "/android/",
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void feedbackReachesTheServerWithTheLogAndWaitsForANetwork() throws Exception {
        FeedbackActivity f = open(FeedbackActivity.class);
        // The contact field is filled in with the logged-in account.
        assertEquals(account, text(f, R.id.feedback_email));
        ((TextView) f.findViewById(R.id.feedback_content)).setText("Uploads stall");

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be put back after the offline attempt.
        NetworkInfo mobile = cm.getActiveNetworkInfo();
        // With no active network, submitting only shows network_unavailable, and the server keeps
        // no feedback.
        shadowOf(cm).setActiveNetworkInfo(null);
        f.findViewById(R.id.feedback_submit).performClick();
        assertEquals(f.getString(R.string.network_unavailable), toast());
        assertEquals(0, kept("feedback").length);

        shadowOf(cm).setActiveNetworkInfo(mobile);
        // Logs a warning with an exception so the attached log contains the text the last
        // assertion looks for.
        Logger.warn("SettingsJobsTest", new IOException("uploads stall"));
        ((CheckBox) f.findViewById(R.id.feedback_log)).setChecked(true);
        f.findViewById(R.id.feedback_submit).performClick();
        // With the log box ticked the submission goes through, and the feedback screen finishes
        // once it succeeds.
        waitFor(f::isFinishing);
        assertEquals(f.getString(R.string.submit_success), toast());
        // The first kept feedback file holds the message and the contact as key=value text.
        String kept = new String(Files.readAllBytes(kept("feedback")[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(kept, kept.contains("message=Uploads stall") && kept.contains("contact=" + account));
        // Keeps only the value after logname= up to the line end; (?s) lets .* span lines, so the
        // whole file reduces to that name.
        String log = kept.replaceAll("(?s).*logname=([^\n]*).*", "$1");
        // The log stored under logs/ with that name contains the logged exception's message.
        assertTrue(new String(Files.readAllBytes(new File(serverDir, "logs/" + log).toPath()), StandardCharsets.UTF_8)
                .contains("uploads stall"));
    }

    @Test
    public void dailySignInFromHomeGivesSpaceOnceADay() throws Exception {
        HomeActivity home = open(HomeActivity.class);
        // Two taps: the first signs in and shows 10M, the second on the same day shows
        // already_signin with an empty size.
        String[][] answers = {{home.getString(R.string.signin_success), "10M"},
                {home.getString(R.string.already_signin), ""}};
        for (String[] answer : answers) {
            // The sign-in control is the first item of the app's action bar.
            home.getAppActionBar().getItem(0).getItemView().performClick();
            // The result dialog appears only after the server answers, so the wait checks both its
            // type and that it is showing.
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof SignInResultDialog
                    && ShadowDialog.getLatestDialog().isShowing());
            Dialog d = ShadowDialog.getLatestDialog();
            assertEquals(answer[0], text(d.getWindow().getDecorView(), R.id.dialog_signin_result_title));
            assertEquals(answer[1], text(d.getWindow().getDecorView(), R.id.dialog_signin_result_size));
            d.findViewById(R.id.dialog_signin_result_button).performClick();
            // The dialog's button dismisses it before the next tap.
            assertFalse(d.isShowing());
        }
    }

    @Test
    public void qqLoginReachesHomeAndBindsAnEmailNobodyHas() throws Exception {
        Start.Done out = new Start.Done();
        // Logs out first so that launching shows the login choice screen.
        accountService().logout(account, out);
        out.await();
        Start.launch();
        LoginSelectActivity select = next(LoginSelectActivity.class);
        // Without a camera the QR screen gives nothing back and the choice stays.
        select.findViewById(R.id.activity_select_login_qrcode).performClick();
        CaptureActivity capture = next(CaptureActivity.class);
        // The capture screen's result code is handed back with no data, and the choice screen
        // stays open.
        shadowOf(select).receiveResult(capture.getIntent(), shadowOf(capture).getResultCode(), null);
        assertFalse(select.isFinishing());
        select.findViewById(R.id.activity_select_login_qqlogin).performClick();
        // The QQ login goes through TAuthView and then opens home.
        next(TAuthView.class);
        next(HomeActivity.class);
        // The new current account ends in [qq], compared in lower case.
        assertTrue(accountService().getCurrentAccount(), accountService().getCurrentAccount().toLowerCase().endsWith("[qq]"));

        SettingActivity s = open(SettingActivity.class);
        // Binding an email that is already registered fails with nameexists; the same email
        // prefixed with "qq" succeeds.
        for (String[] bind : new String[][] {{account, s.getString(R.string.message_bind_account_nameexists)},
                {"qq" + account, s.getString(R.string.message_bind_account_success)}}) {
            row(s, "tag_bindaccount").performClick();
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.textview_email)).setText(bind[0]);
            // Fills in the password and taps OK. The toast may come later, so it is waited for.
            answer(R.id.textview_passowrd, "secret2");
            waitFor(() -> bind[1].equals(toast()));
        }
        // After a successful bind the row is disabled and shows the bound email.
        waitFor(() -> !row(s, "tag_bindaccount").isEnabled());
        assertEquals("qq" + account, text(row(s, "tag_bindaccount"), R.id.item_info_des_bottom));
    }

    /** Android's media store, which Robolectric leaves out: a table per media type that tells observers of inserts. */
    public static class MediaStoreHost extends ContentProvider {
        /**
         * An in-memory database, since create(null) uses no file; its contents last only as long
         * as this provider.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            for (String table : new String[] {"images", "video", "audio"}) {
                // One table per media type, each with the id, path, name, type and date columns
                // the queries use.
                db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                        + " mime_type TEXT, date_added INTEGER, date_modified INTEGER)");
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query(uri.getPathSegments().get(1), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = db.insert(uri.getPathSegments().get(1), null, values);
            // Notifies on the insert URI so observers registered on the media URIs learn of the
            // new item.
            getContext().getContentResolver().notifyChange(uri, null);
            // The returned URI ends with the row id, for example .../images/media/1 after the
            // first insert.
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The file name of the newest item of a media store table. */
    private String newest(Uri table) {
        // The newest item is the one with the highest _id. _data holds the full path, of which
        // only the file name is returned.
        Cursor c = app.getContentResolver().query(table, null, null, null, "_id DESC");
        assertTrue(c.moveToFirst());
        String name = new File(c.getString(c.getColumnIndexOrThrow("_data"))).getName();
        c.close();
        return name;
    }

    @Test
    public void cameraAndAudioTilesUploadNewMediaIntoTheChosenFolder() throws Exception {
        // Registered under the media store authority so the app's queries and observers reach this
        // provider.
        Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        HomeActivity home = open(HomeActivity.class);
        home.findViewById(R.id.cloud_audio_layout).performClick();
        // The audio tile first asks for a folder name; "memo" is entered and the recorder opens.
        answer(R.id.edittext_input, "memo");
        SoundRecorder recorder = next(SoundRecorder.class);
        // Media count as new from the next second of the clock on.
        Thread.sleep(1000);
        // The looper is idled so the recorder's work runs; afterwards the recorder has to have
        // finished.
        Start.idle(1000);
        assertTrue(recorder.isFinishing());
        // The remote path is a fixed audio folder, then the chosen name memo, then the newest
        // audio file's name.
        String audio = "/\u6211\u7684\u97f3\u4e50/memo/" + newest(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        waitFor(() -> onServer(audio) != null);
        // The uploaded recording is 44 + 8000 = 8044 bytes on the server.
        assertEquals(44 + 8000, onServer(audio).size);
        // Handing RESULT_OK back to home reports one upload task in a toast.
        shadowOf(home).receiveResult(recorder.getIntent(), Activity.RESULT_OK, null);
        assertEquals(home.getString(R.string.upload_task_num, 1), toast());

        // The name is chosen now, so the camera starts at once.
        home.findViewById(R.id.cloud_camera_layout).performClick();
        // The camera is started with the still-image action, which carries no output file, so the
        // photo is found through the media store.
        Intent camera = shadowOf(app).getNextStartedActivity();
        assertEquals("android.media.action.STILL_IMAGE_CAMERA", camera.getAction());
        // The camera app takes a photo a second later and adds it to the media store.
        Thread.sleep(1000);
        // The photo is written where a camera app saves it and then inserted into the images
        // table, whose insert notification announces it.
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/p.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[100]);
        ContentValues values = new ContentValues();
        values.put("_data", photo.getPath());
        // Dates are in seconds, so milliseconds are divided by 1000. The earlier sleep puts this
        // second after the tile tap.
        values.put("date_added", System.currentTimeMillis() / 1000);
        values.put("date_modified", System.currentTimeMillis() / 1000);
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Start.idle(0);
        // Handing the camera's OK back to home queues the new photo as one upload task.
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(home.getString(R.string.upload_task_num, 1), toast());
        // The photo goes to a fixed photo folder path followed by the chosen name memo.
        waitFor(() -> onServer("/\u6211\u7684\u7167\u7247/\u79fb\u52a8\u76f8\u518c/memo/p.jpg") != null);
    }

    @Test
    public void thePushLongPollBringsAnotherClientsChangeIntoTheLists() throws Exception {
        // On mobile data the login syncs the tree only in part, and pushes bring changes only into
        // a fully synced tree: log in on Wi-Fi.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the reported mobile network with a connected Wi-Fi one. The account is then
        // logged in again, this time on Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Start.logIn(account);
        // A push asks for a diff from the cursor the login's sync ended at, which the app answers
        // from its cache for 5 s after that sync: the other client changes the account later.
        Thread.sleep(5000);
        // The app itself changes nothing, so the new folder can only reach this listing through a
        // push.
        Uri root = KssFileQuery.buildUri("/", 1, 1, QueryType.ALL, -1, null, NotifyMode.NOT_DO, false);
        // A separate client creates the folder on the server, acting as another device.
        Start.client(account, false).createFolder("/from-tablet");
        waitFor(() -> {
            Cursor c = app.getContentResolver().query(root, null, null, null, null);
            boolean found = false;
            while (c.moveToNext()) {
                // |= keeps any match across the rows, and the cursor is closed on every poll.
                found |= "from-tablet".equals(c.getString(c.getColumnIndexOrThrow("name")));
            }
            c.close();
            return found;
        });
    }

    private static boolean shows(Activity a, int icon, String tag) {
        ImageView v = (ImageView) row(a, tag).findViewById(R.id.item_info_item_extend);
        // Compares the resource id the row's toggle drawable was created from, which tells on from
        // off.
        return shadowOf(v.getDrawable()).getCreatedFromResId() == icon;
    }

    @Test
    public void autoBackupTurnsOnAddsAFolderAndUploadsItOnceMobileDataIsAllowed() throws Exception {
        // A Trip folder holding one file on external storage is the folder to back up.
        File trip = new File(Environment.getExternalStorageDirectory(), "Trip");
        trip.mkdirs();
        Files.write(new File(trip, "a.txt").toPath(), "beach".getBytes(StandardCharsets.UTF_8));
        SettingActivity s = open(SettingActivity.class);
        assertEquals(s.getString(R.string.auto_backup_off), text(row(s, "tag_back_up"), R.id.item_info_des_bottom));
        row(s, "tag_back_up").performClick();
        BackupSettingActivity b = next(BackupSettingActivity.class);
        // Backup starts off, with Wi-Fi only on.
        assertTrue(shows(b, R.drawable.bt_off, "tag_enable") && shows(b, R.drawable.bt_on, "tag_wifi"));
        row(b, "tag_enable").performClick();
        // Tapping the enable row turns the service on and swaps the toggle icon.
        assertTrue(b.backupService.isEnable() && shows(b, R.drawable.bt_on, "tag_enable"));

        // The second time the folder is already there.
        for (int i = 0; i < 2; i++) {
            row(b, "tag_add").performClick();
            LocalFileBrowserActivity browser = next(LocalFileBrowserActivity.class);
            ListView list = (ListView) browser.findViewById(R.id.file_list);
            // Walks the browser's adapter and ticks the row named Trip through its multi-operation
            // control.
            for (int p = 0; p < list.getCount(); p++) {
                View item = list.getAdapter().getView(p, null, list);
                if ("Trip".equals(text(item, R.id.file_name))) {
                    item.findViewById(R.id.file_multi_operation).performClick();
                }
            }
            browser.findViewById(R.id.button_backup_confirm).performClick();
            // The browser's result code and intent are handed back to the backup screen, as
            // returning from it would.
            shadowOf(b).receiveResult(browser.getIntent(), shadowOf(browser).getResultCode(),
                    shadowOf(browser).getResultIntent());
        }
        // The second add of the same folder shows backup_exist, and the backup screen lists the
        // folder's path.
        assertEquals(b.getString(R.string.backup_exist), toast());
        assertTrue(Start.texts(b).contains(trip.getPath()));

        // Wi-Fi only holds the upload back on mobile data until it is turned off.
        waitFor(() -> b.getString(R.string.backup_title_pause).equals(notified(1100)));
        // Turning Wi-Fi only off lets the held upload go ahead on mobile data.
        row(b, "tag_wifi").performClick();
        assertTrue(shows(b, R.drawable.bt_off, "tag_wifi"));
        // The file lands under the server backup root, then the local folder name Trip, then
        // a.txt.
        String remote = KssBackupService.BACKUP_ROOT_PATH_SERVER + "/Trip/a.txt";
        waitFor(() -> onServer(remote) != null);
        // Notification 1100 moves from the pause title to the completed title.
        waitFor(() -> b.getString(R.string.backup_title_completed).equals(notified(1100)));
        // Coming back from backup settings makes the settings row show the server backup root
        // instead of the off text.
        shadowOf(s).receiveResult(new Intent(s, BackupSettingActivity.class), Activity.RESULT_CANCELED, null);
        assertEquals(KssBackupService.BACKUP_ROOT_PATH_SERVER, text(row(s, "tag_back_up"), R.id.item_info_des_bottom));

        // Another account's saved Wi-Fi-only setting holds its own backup back, whatever the last one allowed.
        account = Start.newAccount();
        Start.register(account);
        Start.logIn(account);
        // A folder entry with addFolder set is inserted through the service directly for the new
        // account.
        BackupInfo folder = new BackupInfo();
        folder.path = trip.getPath();
        folder.addFolder = true;
        b.backupService.insertOrUpdate(folder);
        b.backupService.setEnable(true);
        // The new account's saved Wi-Fi-only setting applies, so the pause title returns and the
        // file never reaches this account's server space.
        waitFor(() -> b.getString(R.string.backup_title_pause).equals(notified(1100)));
        assertNull(onServer(remote));
    }
}
