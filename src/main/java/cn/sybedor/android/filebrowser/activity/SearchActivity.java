/*
 * Searches the remote file list by name and lets the user open a result. Pressing done in the
 * input, a search request or a click on activity_search_clear each run runSearch. runSearch builds
 * a query URI rooted at the share root or at "/", depending on the "is_share" extra, adds a name
 * LIKE selection and restarts loader 0. onLoadFinished then gives the cursor to the adapter. A
 * clicked row becomes a KssFile: folders open in FileBrowserActivity, images open in
 * ImageViewActivity, and other files open from the local cache or go through dialog 4.
 */
package cn.sybedor.android.filebrowser.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.sybedor.android.filebrowser.adapter.FileListAdapter;
import cn.sybedor.android.gallery.ImageViewActivity;
import cn.sybedor.android.kss.FileTypeRegistry;
import cn.sybedor.android.kss.KssFile;
import cn.sybedor.android.kss.KssFileQuery;
import cn.sybedor.android.kss.KssFolder;
import cn.sybedor.android.kss.NotifyMode;
import android.content.Loader;
import cn.sybedor.android.utils.FormatUtils;
import cn.sybedor.android.utils.NetworkUtils;
import cn.sybedor.cache.CacheDirs;
import cn.sybedor.skyworth.R;
import cn.sybedor.widget.ActionBarIcon;
import cn.sybedor.widget.ActionBarItem;

import java.io.File;

@SuppressWarnings("deprecation")
public class SearchActivity extends FileBrowserBasicActivity implements
        TextView.OnEditorActionListener {

    private EditText searchInput;
    private View	emptyView;
    /**
     * Read from the "is_share" extra. It picks the query root in runSearch and the root and
     * adapter in createAdapter.
     */
    private boolean	shareOnly;

    public void inflateSearchBar() {
        LayoutInflater.from(this).inflate(R.layout.view_search_container,
                getAppActionBar());
    }

    private void initBrowser() {
        emptyView = findViewById(android.R.id.empty);
        createAdapter();
        listView = (ListView) findViewById(R.id.activity_search_listview);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(this);
        searchInput = (EditText) findViewById(R.id.activity_search_edittext);
        searchInput.setOnEditorActionListener(this);

        // Before any search the adapter is empty, so the empty view prompts for search text.
        setRowVisibleAndText(emptyView, R.id.empty_message,
                adapter.getCount() == 0, R.string.please_input_search_info);
    }

    private void runSearch() {
        String key = searchInput.getText().toString();

        // An empty key only shows a prompt and never starts a loader.
        if (TextUtils.isEmpty(key)) {
            showToast(getString(R.string.please_input_search_info));
        } else {
            hideSoftInput();
            Uri uri;
            if (shareOnly) {
                uri = KssFileQuery.buildPartUri(KssFolder.getShareRoot(),
                        1, 127,
                        null, -1, null, NotifyMode.NOT_DO, true);
            } else {
                uri = KssFileQuery.buildUri("/",
                        0,
                        127, null, -1, null, NotifyMode.NOT_DO,
                        true);
            }

            // quotes are doubled so the search text stays inside the SQL literal
            String selection = "name LIKE '%" + key.replace("'", "''")
                    + "%'";
            // For example, the key a'b gives name LIKE '%a''b%'. The URI, selection and sort order
            // (type first, then localized name) reach the loader through this bundle.
            Bundle data = new Bundle();
            data.putParcelable("load_data_uri", uri);
            data.putString("load_data_selection", selection);
            data.putString("load_data_order", "type,name COLLATE LOCALIZED");
            // The adapter is detached while the query runs, so the empty view shows the searching
            // message instead of old results.
            listView.setAdapter(null);
            setRowVisibleAndText(emptyView, R.id.empty_message, true,
                    R.string.searching);

            // Every search reuses loader id 0 with this activity as the callback, so results
            // arrive in onLoadFinished.
            getDataLoaderManager().restartLoader(0, data, this);
        }
    }

    @Override
    protected void onSyncFailed() {
    }

    @Override
    protected void onSyncFinished() {
        // Do nothing.
    }

    @Override
    protected void onSyncStarted() {
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        // Reattaches the adapter that runSearch detached; if the cursor has no rows, the empty
        // view now reports that nothing was found.
        adapter.setCursor(data);
        listView.setAdapter(adapter);
        setRowVisibleAndText(emptyView, R.id.empty_message,
                adapter.getCount() == 0, R.string.no_search_data);
    }

    @Override
    public boolean handleActionBarItem(ActionBarItem item, int itemId) {
        return false;
    }

    @Override
    public int getInnerLayoutId() {
        return R.layout.activity_search;
    }

    @Override
    public int getServiceFlags() {
        return 11;
    }

    @Override
    public ActionBarIcon getActionBarType() {
        return ActionBarIcon.Back;
    }

    @Override
    public boolean onActionBarAction(int action) {
        // Only the home button acts, by closing the screen, and every action returns false.
        switch (action) {
            // home button of the action bar
            case -2:
                finish();
                break;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                // Moves the selected paths into the folder picked in the dialog that onPostInit
                // starts, then clears the selection so it doesn't carry over.
                case 1001:
                    moveFiles(data.getStringExtra("path_move_to"),
                            (String[]) getSelectedPaths().toArray(new String[1]));
                    clearSelectedPaths();
                    break;
            }
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            // A click on this view runs the search with the current text.
            case R.id.activity_search_clear:
                runSearch();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be read before initBrowser, because createAdapter picks
        // the root and adapter from it.
        shareOnly = getIntent().getBooleanExtra("is_share", false);
        inflateSearchBar();
        initBrowser();
        registerTransReceiver();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registerTransReceiver call in onCreate.
        unregisterTransReceiver();
        super.onDestroy();
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId,
            KeyEvent event) {
        boolean handler = false;
        // Only the done action starts a search and counts as handled; other editor actions are
        // reported as unhandled.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            handler = true;
            runSearch();
        }

        return handler;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Object object = parent.getItemAtPosition(position);

        // The adapter's item is its cursor moved to the clicked row, and a cursor with no rows is
        // ignored.
        if (object != null && object instanceof Cursor) {
            Cursor c = (Cursor) object;
            if (c.getCount() > 0) {
                openFile(new KssFile(c));
            }
        }

    }

    @Override
    public boolean onSearchRequested() {
        runSearch();
        return true;
    }

    @Override
    public void onPostInit() {
        // Starts the target picker with the "move" action; its answer comes back as request 1001
        // in onActivityResult.
        Intent intent = new Intent(this, FileBrowserDialogActivity.class);
        intent.setAction("move");
        startActivityForResult(intent, 1001);
    }

    /**
     * Sets the current path to the same root that runSearch queries and builds the adapter without
     * a cursor; onLoadFinished supplies one later.
     */
    public void createAdapter() {
        if (shareOnly) {
            setCurrentPath(KssFolder.getShareRoot());
            adapter = new FileListAdapter(this, null);
        } else {
            setCurrentPath("/");
            adapter = new FileListAdapter(this, null, false);
        }
    }

    private void openFile(KssFile kssfile) {
        String path = kssfile.getPath();
        // Rows of any type other than these two are ignored.
        switch (kssfile.getInt("type")) {
            // folder
            case 0:
            {
                Intent intent = new Intent(this,
                        FileBrowserActivity.class);
                intent.putExtra("current_path", path);
                // Request 1000 reaches onActivityResult, which passes it to super and acts itself
                // only on 1001.
                startActivityForResult(intent,
                        1000);
                break;
            }
            // file
            case 1:
                if (!FormatUtils.isStorageMounted()) {
                    showStorageUnavailable();
                } else {
                    // Reads the column named by the first registered type name, and a positive
                    // value sends the file to the image viewer with its path.
                    if (kssfile.getInt(FileTypeRegistry.getInstance().getTypeNames()[0]) > 0) {
                        Intent intent = new Intent(this,
                                ImageViewActivity.class);
                        intent.setAction("ACTION_FOLDER_BROWSER");
                        intent.putExtra("path", path);
                        startActivity(intent);
                    } else {
                        // The selection is reset to this one path before the cache check, so only
                        // this file is selected while it is opened or fetched.
                        clearSelectedPaths();

                        CacheDirs cacheFolder = CacheDirs.getInstance();
                        File cacheFile = cacheFolder.getCacheFile(path,
                                queryCurrentAccount());
                        addSelectedPath(path);
                        // The download and its opening go by the file's own folder, as in the browser.
                        setCurrentPath(kssfile.getParent());
                        // A cached copy opens without a download. With a network, dialog 4 is shown
                        // before fetching.
                        if (cacheFile.isFile()) {
                            openFileWithIntent(cacheFile, this);
                        } else if (NetworkUtils.isNetworkAvailable(this)) {
                            showDialog(4);
                        } else {
                            showNetworkUnavailable();
                        }
                    }
                }
                break;
        }
    }
}
