/*
 * Drives the cloud file browsers as a user would, from the launcher through the home screen's
 * tiles, against a server started once per class. Before each test a second client registers a
 * fresh account and seeds it, and then the app logs in; each test clicks rows, menus, dialogs and
 * action-bar items and checks two sides: the list the browser shows, read from its adapter's
 * cursor, and the server's own listing fetched through the second client. Every wait goes through
 * waitFor, so the main looper's clock advances while the app's threads work.
 */
package cn.sybedor.android.filebrowser.activity;

import static cn.sybedor.android.Start.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.OpenableColumns;
import android.os.Environment;
import android.net.Uri;
import android.content.pm.ResolveInfo;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import cn.sybedor.android.BasicActivity;
import cn.sybedor.android.document.ViewDocumentActivity;
import cn.sybedor.android.transport.TransportActivity;
import cn.sybedor.cache.CacheDirs;
import cn.sybedor.widget.ActionBarItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.sybedor.android.Start;
import cn.sybedor.skyworth.R;

import com.sybedor.client.SybedorApi;
import com.sybedor.client.model.FileMetadata;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.shadows.ShadowToast;

/**
 * The cloud file browsers and their pickers, from the start, logged in, against the stand-in
 * server holding /docs/sub/, /docs/0.txt (long), /docs/a.txt (short) and /b.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserJobsTest {
    /**
     * The second client of the test's account, used to seed files and read the server's side.
     */
    private SybedorApi api;
    /**
     * Fresh for each test, so no earlier test's files are in its account.
     */
    private String account;

    @BeforeClass
    public static void serve() throws IOException {
        // A new temporary directory per class holds the server's data.
        Start.startServer(Files.createTempDirectory("standin").toFile());
    }

    @AfterClass
    public static void stop() {
        Start.stopServer();
    }

    /** A new account on the server holding the files above, logged in through the account service. */
    @Before
    public void logIn() throws Exception {
        // Storage counts as mounted, for local() and for whatever the app writes there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        account = Start.newAccount();
        api = Start.client(account, true);
        // Seeded before the app logs in, so the sync that logIn waits on already sees these
        // entries.
        api.createFolder("/docs/sub");
        // 34 bytes against 10 for a.txt, so sorting by size puts a.txt before 0.txt, while by name
        // 0.txt comes first.
        upload(api, "/docs/0.txt", "a much longer text than alpha text");
        upload(api, "/docs/a.txt", "alpha text");
        upload(api, "/b.txt", "bravo");
        Start.logIn(account);
    }


    private static void upload(SybedorApi api, String path, String text) throws Exception {
        File local = File.createTempFile("upload", ".txt");
        Files.write(local.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // The text is written to a temporary local file first, since the upload takes a file.
        api.uploadFileWithRetry(local, (index, retry) -> true, path);
    }

    /** The names of the entries of a folder on the server. */
    private List<String> onServer(String path) throws Exception {
        List<String> names = new ArrayList<>();
        // true asks for the children; each call is a new request, so it can be polled in waitFor.
        for (Object child : api.getMetadata(path, true).children) {
            names.add(((FileMetadata) child).name);
        }
        return names;
    }

    /** From the start: the home screen, then the browser its tile opens, once it lists something. */
    private static FileBrowserBasicActivity openTile(int tile) throws Exception {
        // launch opens the launcher screen, which must start the home screen by itself for next to
        // pick it up.
        Start.launch();
        Activity home = Start.next();
        home.findViewById(tile).performClick();
        return listing((FileBrowserBasicActivity) Start.next());
    }

    private static FileBrowserBasicActivity listing(FileBrowserBasicActivity browser) throws Exception {
        // Only usable for folders that hold something; an empty list waits until waitFor times
        // out.
        waitFor(() -> !names(browser).isEmpty());
        return browser;
    }

    /** The names the browser's list shows, in order. */
    private static List<String> names(FileBrowserBasicActivity browser) {
        List<String> names = new ArrayList<>();
        Cursor c = browser.adapter.getCursor();
        // Empty until the list has its adapter and the adapter has a cursor, which a waitFor
        // condition can poll.
        if (browser.listView.getAdapter() != null && c != null) {
            for (int i = 0; i < browser.adapter.getCount(); i++) {
                // This moves the adapter's own cursor; rows are read by the column named name.
                c.moveToPosition(i);
                names.add(c.getString(c.getColumnIndexOrThrow("name")));
            }
        }
        return names;
    }

    /** The list row showing the name, laid out in the window. */
    private static View row(FileBrowserBasicActivity browser, String name) {
        ListView list = browser.listView;
        // Lays out the rows so getChildAt finds views; the row must be on screen, because child
        // indexes count from the first visible position.
        shadowOf(list).populateItems();
        int position = names(browser).indexOf(name);
        assertTrue(name + " in " + names(browser), position >= 0);
        // E.g. position 5 with first visible position 2 is child 3.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void click(FileBrowserBasicActivity browser, String name) {
        ListView list = browser.listView;
        int position = names(browser).indexOf(name);
        // The same call a tap on the row makes, with its view, position and id, so the activity's
        // item-click handler runs.
        list.performItemClick(row(browser, name), position, list.getItemIdAtPosition(position));
        Start.idle(0);
    }

    /** Opens the row's file menu and taps the entry with this title. */
    private static void menu(FileBrowserBasicActivity browser, String name, int title) {
        // The row's own button opens a PopupWindow whose first child holds one TextView per entry.
        row(browser, name).findViewById(R.id.file_multi_operation).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup entries = (ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0);
        for (int i = 0; i < entries.getChildCount(); i++) {
            TextView entry = (TextView) entries.getChildAt(i);
            // Compared with the title's string resource, so the match follows the app's own text.
            if (entry.getText().toString().equals(browser.getString(title))) {
                entry.performClick();
                Start.idle(0);
                return;
            }
        }
        // Reached only when no entry carries the title.
        throw new AssertionError("no menu entry " + browser.getString(title));
    }

    /** Types into the latest dialog's edit field and taps its positive button. */
    private static void confirm(int field, String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // 0 means a dialog with no edit field, as for delete confirmations; text is then unused.
        if (field != 0) {
            ((EditText) dialog.findViewById(field)).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.idle(0);
    }


    /** Taps the action-bar item the screen gave this id. */
    private static void tapBarItem(BasicActivity activity, int id) {
        // Scans from index 0 until the id matches, so the screen must have an item with that id.
        for (int i = 0; ; i++) {
            ActionBarItem item = activity.getAppActionBar().getItem(i);
            if (item.getItemId() == id) {
                item.getItemView().performClick();
                Start.idle(0);
                return;
            }
        }
    }

    /** Hands the finished screen's result back to the screen that started it. */
    private static void returnResult(Activity to, Activity from) {
        // Robolectric does not deliver results by itself; the picker must have finished, and
        // receiveResult calls onActivityResult on the starting screen with the request that
        // matches from's intent.
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        Start.idle(0);
    }

    /** The next activity the app started outside itself (a chooser, a viewer...). */
    private static Intent nextOutside() throws Exception {
        Intent[] next = new Intent[1];
        // The one-element array carries the intent out of the lambda, which can capture only
        // effectively final locals; getNextStartedActivity pops, so each call consumes one intent.
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** A file on the device's storage. */
    private static File local(String path, String text) throws IOException {
        // Paths are relative to external storage; parents are created and an existing file is
        // overwritten.
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void listsAFolderOpensASubfolderAndSorts() throws Exception {
        // Folders come first: docs before b.txt at the root.
        FileBrowserBasicActivity root = openTile(R.id.show_net_files_layout);
        assertEquals(List.of("docs", "b.txt"), names(root));
        click(root, "docs");
        FileBrowserBasicActivity docs = listing((FileBrowserBasicActivity) Start.next());
        assertEquals("/docs", docs.getCurrentPath());
        // By name: sub, then 0.txt before a.txt, since 0 sorts before a.
        waitFor(() -> names(docs).equals(List.of("sub", "0.txt", "a.txt")));

        docs.findViewById(R.id.sort_operation).performClick();
        // A second of app time for the sort menu to show before it is checked.
        Start.idle(1000);
        assertTrue(docs.findViewById(R.id.sort_menu).isShown());
        docs.findViewById(R.id.btn_sort_by_size).performClick();
        // By size, a.txt at 10 bytes comes before 0.txt at 34; the folder stays first.
        waitFor(() -> names(docs).equals(List.of("sub", "a.txt", "0.txt")));
        Start.idle(1000);
        // Choosing an order hides the menu again.
        assertEquals(View.GONE, docs.findViewById(R.id.sort_menu).getVisibility());
        docs.findViewById(R.id.btn_sort_by_name).performClick();
        waitFor(() -> names(docs).equals(List.of("sub", "0.txt", "a.txt")));
    }

    @Test
    public void createsAFolderButNotWithAnEmptyName() throws Exception {
        FileBrowserBasicActivity root = openTile(R.id.show_net_files_layout);
        root.findViewById(R.id.create_new_folder_operation).performClick();
        // A name of spaces only is refused with a toast.
        confirm(R.id.new_folder_name, "  ");
        assertEquals(root.getString(R.string.unavailable_new_folder_name), ShadowToast.getTextOfLatestToast());
        root.findViewById(R.id.create_new_folder_operation).performClick();
        confirm(R.id.new_folder_name, "made");
        // Server first, then the list, which picks up the new folder without a manual refresh.
        waitFor(() -> onServer("/").contains("made"));
        waitFor(() -> names(root).contains("made"));
    }

    @Test
    public void renamesFromTheFileMenu() throws Exception {
        FileBrowserBasicActivity root = openTile(R.id.show_net_files_layout);
        menu(root, "b.txt", R.string.rename);
        confirm(R.id.new_name, "c.txt");
        // Both names are checked, so a copy in place of a rename fails.
        waitFor(() -> onServer("/").contains("c.txt") && !onServer("/").contains("b.txt"));
        waitFor(() -> names(root).equals(List.of("docs", "c.txt")));
    }

    @Test
    public void cutMovesIntoTheFolderPickedInThePicker() throws Exception {
        FileBrowserBasicActivity root = openTile(R.id.show_net_files_layout);
        // Cut opens a folder picker rather than acting at once.
        menu(root, "b.txt", R.string.cut);
        FileBrowserBasicActivity picker = listing((FileBrowserBasicActivity) Start.next());
        click(picker, "docs");
        // sub shows only once the picker has entered docs, so the confirm picks docs.
        waitFor(() -> names(picker).contains("sub"));
        picker.findViewById(R.id.button_confirm).performClick();
        // The move runs only after the root screen receives the picker's result.
        returnResult(root, picker);
        waitFor(() -> onServer("/docs").contains("b.txt"));
        // b.txt leaves the root list; only docs remains.
        waitFor(() -> names(root).equals(List.of("docs")));
    }

    @Test
    public void deletesOneFromTheMenuAndSeveralSelected() throws Exception {
        FileBrowserBasicActivity root = openTile(R.id.show_net_files_layout);
        // A folder another client makes shows once the list is refreshed.
        api.createFolder("/more");
        tapBarItem(root, 2000);
        // Three entries: docs, b.txt and more.
        waitFor(() -> names(root).size() == 3);
        menu(root, "b.txt", R.string.delete);
        // Delete asks through a dialog with no edit field.
        confirm(0, null);
        waitFor(() -> names(root).equals(List.of("docs", "more")));

        root.findViewById(R.id.editor).performClick();
        Start.idle(1000);
        // After the editor button these clicks select rows instead of opening them; both remaining
        // entries are then deleted together.
        click(root, "docs");
        click(root, "more");
        root.findViewById(R.id.del_operation).performClick();
        confirm(0, null);
        waitFor(() -> onServer("/").isEmpty());
        // Both must hold: no rows left and the empty message shown.
        waitFor(() -> names(root).isEmpty() && root.findViewById(R.id.empty_message).isShown());
    }

    @Test
    public void uploadsLocalFilesChosenInTheLocalPickerIntoTheCurrentFolder() throws Exception {
        // The count of 2 below expects these two as the only documents the category lists.
        local("notes/n1.txt", "one");
        local("notes/n2.txt", "two");
        FileBrowserBasicActivity root = openTile(R.id.show_net_files_layout);
        click(root, "docs");
        FileBrowserBasicActivity docs = listing((FileBrowserBasicActivity) Start.next());
        docs.findViewById(R.id.upload_operation).performClick();
        LocalFileBrowserActivity picker = (LocalFileBrowserActivity) Start.next();
        picker.findViewById(R.id.category_document).performClick();
        ListView list = (ListView) picker.findViewById(R.id.file_list);
        // Waits until the picker's document category lists exactly two entries.
        waitFor(() -> list.getAdapter().getCount() == 2);
        shadowOf(list).populateItems();
        for (int i = 0; i < 2; i++) {
            // Each row's own button marks it for upload.
            list.getChildAt(i).findViewById(R.id.file_multi_operation).performClick();
        }
        picker.findViewById(R.id.execute_upload).performClick();
        // The picker finishes at once; the upload reaches the server with no result handed back to
        // the browser.
        assertTrue(picker.isFinishing());
        waitFor(() -> onServer("/docs").containsAll(List.of("n1.txt", "n2.txt")));
    }

    @Test
    public void downloadsAndOpensFiles() throws Exception {
        FileBrowserBasicActivity root = openTile(R.id.show_net_files_layout);
        menu(root, "b.txt", R.string.download);
        // The cache file is keyed by server path and account.
        File cached = CacheDirs.getInstance().getCacheFile("/b.txt", account);
        waitFor(cached::isFile);
        // A downloaded file opens straight away in a viewer, from its cache path.
        click(root, "b.txt");
        Intent view = nextOutside();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(cached.getPath(), view.getData().getPath());

        click(root, "docs");
        FileBrowserBasicActivity docs = listing((FileBrowserBasicActivity) Start.next());
        // a.txt is not cached yet, so opening it asks first; confirming downloads it and then
        // opens it.
        click(docs, "a.txt");
        confirm(0, null);
        view = nextOutside();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer's file holds the server's content.
        assertEquals("alpha text", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()),
                StandardCharsets.UTF_8));
    }

    @Test
    public void sharesALinkAndAFolderToAMailAddress() throws Exception {
        String friend = Start.newAccount();
        // The friend needs an account on the server to be shared to.
        SybedorApi friendApi = Start.client(friend, true);
        FileBrowserBasicActivity root = openTile(R.id.show_net_files_layout);
        menu(root, "b.txt", R.string.share_link);
        Intent chooser = nextOutside();
        // Sharing a link starts a chooser that wraps the send intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The link text, which must hold a URL, doubles as the assertion's message.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("http"));

        menu(root, "docs", R.string.file_option_share);
        // The share dialog reuses the new_folder_name field for the friend's account.
        confirm(R.id.new_folder_name, friend);
        // Checked from the friend's side, through its own client.
        waitFor(() -> !friendApi.getShareFrom().sharers.isEmpty());
    }

    @Test
    public void searchesByName() throws Exception {
        FileBrowserBasicActivity root = openTile(R.id.show_net_files_layout);
        tapBarItem(root, 2001);
        SearchActivity search = (SearchActivity) Start.next();
        EditText key = (EditText) search.findViewById(R.id.activity_search_edittext);
        // With the dot, only a.txt matches among the seeded names; the Done action on the keyboard
        // starts the search.
        key.setText("a.");
        key.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> names(search).equals(List.of("a.txt")));
        // A file found in a subfolder downloads into its own folder's cache and opens from there.
        click(search, "a.txt");
        confirm(0, null);
        String cached = CacheDirs.getInstance().getCacheFile("/docs/a.txt", account).getPath();
        assertEquals(cached, nextOutside().getData().getPath());
        // The second open comes from the cache with no dialog, at the same path.
        click(search, "a.txt");
        assertEquals(cached, nextOutside().getData().getPath());
    }

    @Test
    public void theSharedWithMeBrowserListsWhatOthersShare() throws Exception {
        String owner = Start.newAccount();
        SybedorApi ownerApi = Start.client(owner, true);
        ownerApi.createFolder("/team/plans");
        upload(ownerApi, "/team/notes.txt", "notes");
        // Sharing to the test's account makes the owner appear in its shared-with-me list.
        ownerApi.shareTo("/team", account);
        Start.launch();
        // The home screen's shared tile, not the cloud files one.
        Start.next().findViewById(R.id.sharein_layout).performClick();
        FileBrowserBasicActivity shared = (FileBrowserBasicActivity) Start.next();
        tapBarItem(shared, 2000);
        // Shared content is grouped under the owner's account name first.
        waitFor(() -> names(shared).equals(List.of(owner)));
        click(shared, owner);
        FileBrowserBasicActivity fromOwner = listing((FileBrowserBasicActivity) Start.next());
        assertEquals(List.of("team"), names(fromOwner));
        click(fromOwner, "team");
        FileBrowserBasicActivity team = (FileBrowserBasicActivity) Start.next();
        // Folder first, then the file, as in the account's own browser.
        waitFor(() -> names(team).equals(List.of("plans", "notes.txt")));
    }

    @Test
    public void filesSentFromAnotherAppUploadThroughTheFolderPicker() throws Exception {
        File sent = local("Download/sent.txt", "sent text");
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sent));
        // The first activity that accepts a send of plain text; setting its class explicitly lets
        // open build it.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(send, 0).get(0);
        send.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        FileBrowserBasicActivity picker = listing((FileBrowserBasicActivity) Start.open(send));
        click(picker, "docs");
        waitFor(() -> names(picker).contains("sub"));
        // Confirming inside docs uploads the sent file there, with no result handed back anywhere.
        picker.findViewById(R.id.button_confirm).performClick();
        waitFor(() -> onServer("/docs").contains("sent.txt"));
    }

    /** What apps that share through their own provider offer: a name and a size, no _data path. */
    public static class NameOnlyProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row whatever the projection or selection: the uri's last segment as display name
            // and a size of 5.
            MatrixCursor names = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            names.addRow(new Object[] {uri.getLastPathSegment(), 5});
            return names;
        }

        @Override
        public String getType(Uri uri) {
            return "text/plain";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // insert returns null, and delete and update change nothing.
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

    @Test
    public void aSentFileWithoutALocalPathOpensThePickerWithNothingToUpload() throws Exception {
        // Registers the provider under the authority the sent uri names, so the app can query it.
        Robolectric.setupContentProvider(NameOnlyProvider.class, "other.app.files");
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://other.app.files/sent.txt"));
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(send, 0).get(0);
        send.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        FileBrowserDialogActivity picker = (FileBrowserDialogActivity) listing((FileBrowserBasicActivity) Start.open(send));
        // The picker still opens and lists the account's root.
        assertTrue(names(picker).contains("docs"));
        // A name-only provider yields no local path, so there is nothing to upload.
        assertTrue(picker.sendFilePaths.isEmpty());
    }

    @Test
    public void opensADocumentInTheDocumentViewer() throws Exception {
        FileBrowserBasicActivity root = openTile(R.id.show_net_files_layout);
        // The entry that opens the file in the app's own document viewer.
        menu(root, "b.txt", R.string.open_by_sybedor);
        ViewDocumentActivity viewer = (ViewDocumentActivity) Start.next();
        WebView page = (WebView) viewer.findViewById(R.id.document_webview);
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        // The page loaded is a local file whose HTML carries the text of b.txt.
        File html = new File(Uri.parse(shadowOf(page).getLastLoadedUrl()).getPath());
        assertTrue(new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8).contains("bravo"));
    }

    @Test
    public void theTransferListShowsTasksRemovesOneAndClearsAll() throws Exception {
        // An empty local file, whose upload task is described as of zero size.
        File empty = local("empty.txt", "");
        FileBrowserBasicActivity root = openTile(R.id.show_net_files_layout);
        menu(root, "b.txt", R.string.download);
        // The finished download gives the finished tab its one entry.
        waitFor(CacheDirs.getInstance().getCacheFile("/b.txt", account)::isFile);
        // Queued directly through the browser's transfer service, not through a picker.
        root.transService.addUploadTask(account, "/", new String[] {empty.getPath()}, null);
        root.findViewById(R.id.transmit_operation).performClick();
        TransportActivity tasks = (TransportActivity) Start.next();
        ListView list = (ListView) tasks.findViewById(R.id.transport_list);
        // The running tab shows only the upload.
        waitFor(() -> list.getCount() == 1);
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        assertEquals("empty.txt", ((TextView) row.findViewById(R.id.item_transport_name)).getText().toString());
        assertEquals(tasks.getString(R.string.file_size_is_zero),
                ((TextView) row.findViewById(R.id.item_transport_description)).getText().toString());
        // The finished tab's title counts its tasks: one, the download.
        assertEquals(tasks.getString(R.string.finished_task) + "(1)",
                ((TextView) tasks.findViewById(R.id.transport_tab_finished)).getText().toString());

        // Switching tabs swaps what the same list shows.
        tasks.findViewById(R.id.transport_tab_finished).performClick();
        shadowOf(list).populateItems();
        assertEquals("b.txt", ((TextView) list.getChildAt(0).findViewById(R.id.item_transport_name)).getText().toString());
        assertTrue(list.getChildAt(0).findViewById(R.id.item_transport_finished_time).isShown());

        tasks.findViewById(R.id.transport_tab_running).performClick();
        shadowOf(list).populateItems();
        // Closing a running task removes it without moving it to finished, which still counts one.
        list.getChildAt(0).findViewById(R.id.item_transport_close).performClick();
        waitFor(() -> list.getCount() == 0);
        tasks.findViewById(R.id.transport_tab_finished).performClick();
        assertEquals(1, list.getCount());
        // The bar item with id 1, after its confirmation, clears the finished list.
        tapBarItem(tasks, 1);
        confirm(0, null);
        waitFor(() -> list.getCount() == 0);
    }
}
