/*
 * Browses a folder under the share root through cursor loaders backed by KssProvider. onCreate
 * reads an optional path from the intent and falls back to the share root. It then attaches a
 * cursor adapter and starts loader 0 with a query URI and the current sort order. Sort buttons and
 * a changed result from a child browser both call loadSortedData, which restarts that loader, and
 * onLoadFinished swaps the new cursor into the adapter. Tapping a row either opens a nested
 * instance of this activity for a subfolder, shows an image, opens a cached copy or offers a
 * download. A delayed handler message closes the sort menu after it opens.
 */
package cn.sybedor.android.filebrowser.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import android.content.CursorLoader;
import android.content.Loader;
import cn.sybedor.android.filebrowser.SlideAnimation;
import cn.sybedor.android.filebrowser.adapter.FileListAdapter;
import cn.sybedor.android.gallery.ImageViewActivity;
import cn.sybedor.android.kss.FileTypeRegistry;
import cn.sybedor.android.kss.KssFile;
import cn.sybedor.android.kss.KssFileQuery;
import cn.sybedor.android.kss.KssFolder;
import cn.sybedor.android.kss.KssProvider;
import cn.sybedor.android.kss.NotifyMode;
import android.app.LoaderManager;
import cn.sybedor.android.transport.TransportActivity;
import cn.sybedor.android.utils.FormatUtils;
import cn.sybedor.android.utils.NetworkUtils;
import cn.sybedor.cache.CacheDirs;
import cn.sybedor.skyworth.R;
import cn.sybedor.widget.ActionBar;
import cn.sybedor.widget.ActionBarIcon;
import cn.sybedor.widget.ActionBarDrawable;
import cn.sybedor.widget.ActionBarItem;
import cn.sybedor.widget.RefreshAction;
import cn.sybedor.widget.SearchAction;

import java.io.File;

import org.apache.http.util.LangUtils;

public class SharedInFileBrowserActivity extends FileBrowserBasicActivity
        implements View.OnClickListener {
    
    /**
     * Static, so the chosen order is shared by every instance, including nested browsers opened
     * for subfolders, and lasts as long as the process. Each order begins with type, so rows group
     * by type before the chosen key.
     */
    private static String sortOrder = "type,name COLLATE LOCALIZED";
    private LinearLayout sortMenu;
    private Button sortByNameButton;
    private Button sortByTimeButton;
    private Button sortByTypeButton;
    private Button sortBySizeButton;
    private Animation sortMenuAnimation;
    /**
     * Set by any reload through loadSortedData; onBackPressed then returns RESULT_OK, so a parent
     * instance waiting on request 1000 reloads as well.
     */
    private boolean dataChanged;
    private View emptyView;
    private SearchAction searchItem;
    private RefreshAction refreshItem;
    private Handler hideMenuHandler;
    private ActionBar actionBar;
    
    /**
     * Stops the refresh spinner; the empty-folder message shows only when the adapter has no rows.
     */
    @Override
    protected void onSyncFailed(){
        refreshItem.setRefreshing(false);
        setRowVisibleAndText(emptyView, R.id.empty_message,
                adapter.getCount() == 0, R.string.empty_folder);
    }
    
    /**
     * Shows the loading text only while the list is empty, so an existing listing stays on screen
     * during a sync.
     */
    @Override
    protected void onSyncStarted(){
        refreshItem.setRefreshing(true);
        setRowVisibleAndText(emptyView, R.id.empty_message,
                adapter.getCount() == 0, R.string.file_loading);
    }

    @Override
    public boolean handleActionBarItem(ActionBarItem item, int position) {
        // 2000: refresh, 2001: search
        switch (item.getItemId()) {
        // These ids are the ones given to insertActionBarItem in initActionBarItems.
        case 2000:
            // The refresh URI uses NotifyMode.FORCE, unlike the AUTO URIs used for loading, and is
            // passed as a string to the provider's refresh_path call. Without a network only a
            // message is shown.
            if(NetworkUtils.isNetworkAvailable(this)){
                Uri uri = KssFileQuery.buildUri(getCurrentPath(), 1, 1,
                        null, -1, null, NotifyMode.FORCE, true);
                KssProvider.callProvider(getContentResolver(), KssProvider.getCallUri(),
                        "refresh_path", uri.toString(), null);
            }else{
                showNetworkUnavailable();
            }
            break;
        case 2001:
            onSearchRequested();
            break;
        default:
            break;
        }
        // Returns true for every item, unknown ids included.
        return true;
    }

    @Override
    public int getInnerLayoutId() {
        return R.layout.shared_in_file_browser_content_view;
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
        switch(action){
        // Only -2 is handled, and it goes through onBackPressed so the result code gets set before
        // finishing.
        case -2:
            onBackPressed();
            break;
        default: 
            break;
        }
        return true;

    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1000 is a subfolder browser started from openFile. When it reports a change,
        // this folder reloads with the shared sort order, which the child may have changed.
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
            case 1000:
                Uri uri = KssFileQuery.buildPartUri(getCurrentPath(),
                        1, 1, null, -1, null, NotifyMode.AUTO, true);
                loadSortedData(uri, sortOrder);
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The flag may come from a sort change here or from a child's reported change, so
        // RESULT_OK passes back up the chain of nested browsers.
        if (dataChanged) {
            setResult(RESULT_OK, new Intent());
        }
        finish();
    }

    @Override
    public void onClick(View view) {
        // Built on every click, though only the sort buttons use it.
        Uri uri = KssFileQuery.buildPartUri(getCurrentPath(),
                1, 1, null, -1, null, NotifyMode.AUTO, true);
        switch (view.getId()) {
        case R.id.sort_operation:
            toggleSortMenu();
            break;
        case R.id.transmit_operation:
            startActivity(new Intent(this, TransportActivity.class));
            break;
        // Each sort button marks itself and reloads only when the order really changes, then
        // closes the menu either way. For example, tapping name twice reloads once.
        case R.id.btn_sort_by_name:
            clearSortButtons();
            sortByNameButton.setSelected(true);
            if (!LangUtils.equals("type,name COLLATE LOCALIZED", sortOrder)) {
                sortOrder = "type,name COLLATE LOCALIZED";
                loadSortedData(uri, "type,name COLLATE LOCALIZED");
            }
            hideSortMenu();
            break;
        case R.id.btn_sort_by_time:
            clearSortButtons();
            sortByTimeButton.setSelected(true);
            if (!LangUtils.equals("type,modify_time DESC", sortOrder)) {
                sortOrder = "type,modify_time DESC";
                loadSortedData(uri, "type,modify_time DESC");
            }
            hideSortMenu();
            break;
        case R.id.btn_sort_by_type:
            clearSortButtons();
            sortByTypeButton.setSelected(true);
            if (!LangUtils.equals("type,extension", sortOrder)) {
                sortOrder = "type,extension";
                loadSortedData(uri, "type,extension");
            }
            hideSortMenu();
            break;
        case R.id.btn_sort_by_size:
            clearSortButtons();
            sortBySizeButton.setSelected(true);
            if (!LangUtils.equals("type,size", sortOrder)) {
                sortOrder = "type,size";
                loadSortedData(uri, "type,size");
            }
            hideSortMenu();
            break;
        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBrowser();
        createHideSortMenuHandler();
        registerTransReceiver();
        initActionBarItems();
    }

    @Override
    public void onDestroy() {
        // Unregisters both receivers, the transfer one from onCreate and the sync one from
        // initBrowser, before the base teardown.
        unregisterTransReceiver();
        unregisterSyncReceiver();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // Only a Cursor item with at least one row is opened; any other item is ignored.
        if (item != null && item instanceof Cursor) {
            Cursor cursor = (Cursor) item;
            if (cursor.getCount() > 0) {
                KssFile kssFile = new KssFile(cursor);
                openFile(kssFile);
            }
        }
    }

    @Override
    public boolean onSearchRequested() {
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("is_share", true);
        startActivity(intent);
        return true;
    }

    private void initBrowser() {
        Uri contentUri;
        Intent intent = getIntent();
        String path = intent.getStringExtra("current_path");
        // No path in the intent means the top level, shown with the shared title. Otherwise the
        // title is the last path segment, so "/a/b" gives "b".
        if (TextUtils.isEmpty(path)) {
            contentUri = KssFileQuery.buildPartUri(KssFolder.getShareRoot(),
                    1, 1, null, -1, null, NotifyMode.AUTO, true);
            setTitle(R.string.shared_in_livespace);
            setCurrentPath(KssFolder.getShareRoot());
        } else {
            contentUri = KssFileQuery.buildPartUri(path,
                    1, 1, null, -1, null, NotifyMode.AUTO, true);
            setTitle((new File(path)).getName());
            setCurrentPath(path);
        }
        
        emptyView = findViewById(android.R.id.empty);
        listView = (ListView) findViewById(R.id.file_path_list);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        registerSyncReceiver();
        // The adapter starts with no cursor until the loader supplies one. The last argument is
        // true only at the share root.
        adapter = new FileListAdapter(this, null, TextUtils.isEmpty(path));

        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
        // Long press is enabled only below the share root.
        if(!TextUtils.isEmpty(path)){
            listView.setOnItemLongClickListener(this);
        }
        // Loader 0 takes its URI and order from the args; loadSortedData restarts the same id with
        // new ones.
        LoaderManager manager = getDataLoaderManager();
        Bundle args = new Bundle();
        args.putParcelable("load_data_uri", contentUri);
        args.putString("load_data_order", sortOrder);
        manager.initLoader(0, args, this);

        sortMenu = (LinearLayout) findViewById(R.id.sort_menu);
        sortByNameButton = (Button) findViewById(R.id.btn_sort_by_name);
        sortByTimeButton = (Button) findViewById(R.id.btn_sort_by_time);
        sortByTypeButton = (Button) findViewById(R.id.btn_sort_by_type);
        sortBySizeButton = (Button) findViewById(R.id.btn_sort_by_size);

        sortByNameButton.setOnClickListener(this);
        sortByTimeButton.setOnClickListener(this);
        sortByTypeButton.setOnClickListener(this);
        sortBySizeButton.setOnClickListener(this);
    }

    private void createHideSortMenuHandler() {
        hideMenuHandler = new SharedFileHandler(this);
    }
    
    public void initActionBarItems() {
        actionBar = getAppActionBar();
        refreshItem = (RefreshAction) actionBar.newActionBarItem(RefreshAction.class);
        refreshItem.setDrawable(new ActionBarDrawable(this, R.drawable.gd_action_bar_refresh));
        searchItem = (SearchAction) actionBar.newActionBarItem(SearchAction.class);
        searchItem.setDrawable(new ActionBarDrawable(this, R.drawable.gd_action_bar_search));
        
        insertActionBarItem(searchItem, 2001);
        insertActionBarItem(refreshItem, 2000);
    }

    /**
     * GONE counts as closed; any other visibility, including INVISIBLE, closes the menu.
     */
    private void toggleSortMenu() {
        if (sortMenu.getVisibility() == View.GONE) {
            showSortMenu();
        } 
        else {
            hideSortMenu();
        }
    }

    /**
     * Starts a slide animation sized to the sort menu height and posts what 0 with a 5000 ms
     * delay. The menu then closes by itself unless hideSortMenu runs first.
     */
    private void showSortMenu() {
        if (sortMenu.getVisibility() == View.GONE) {
            int height = getResources().getDimensionPixelSize(
                    R.dimen.height_sort_menu);
            sortMenuAnimation = new SlideAnimation(sortMenu, 300, true, height,
                    false);
            sortMenu.startAnimation(sortMenuAnimation);
            hideMenuHandler.sendEmptyMessageDelayed(0, 5000);
        }
    }

    final void hideSortMenu() {
        // Cancels any pending auto-hide first, so a manual close leaves no stale message. The
        // closing animation runs only if the menu is visible.
        hideMenuHandler.removeMessages(0);
        if (sortMenu.getVisibility() == View.VISIBLE) {
            int height = getResources().getDimensionPixelSize(
                    R.dimen.height_sort_menu);
            sortMenuAnimation = new SlideAnimation(sortMenu, 300, false,
                    height, false);
            sortMenu.startAnimation(sortMenuAnimation);
        }
    }

    public void clearSortButtons() {
        sortByNameButton.setSelected(false);
        sortByTimeButton.setSelected(false);
        sortByTypeButton.setSelected(false);
        sortBySizeButton.setSelected(false);
    }
    
    /**
     * restartLoader drops the old loader's data and queries again. dataChanged is set even if the
     * new result matches the old one.
     */
    private void loadSortedData(Uri uri, String sort) {
        LoaderManager manager = getDataLoaderManager();
        Bundle args = new Bundle();
        args.putParcelable("load_data_uri", uri);
        args.putString("load_data_order", sort);
        manager.restartLoader(0, args, this);
        dataChanged = true;
    }

    private void openFile(KssFile kssFile) {
        String path = kssFile.getPath();
        // Type 0 opens the path in a nested instance of this browser for result 1000, type 1 takes
        // the file branch, and any other value is ignored.
        switch (kssFile.getInt("type")) {
        case 0:
            Intent intent = new Intent(this, SharedInFileBrowserActivity.class);
            intent.putExtra("current_path", path);
            startActivityForResult(intent, 1000);
            break;
        case 1:
            // Storage availability is checked before anything else in the file branch, even for
            // images.
            if (!FormatUtils.isStorageAvailable()) {
                showStorageUnavailable();
                return;
            }
            FileTypeRegistry typeRegistry = FileTypeRegistry.getInstance();
            // When the first registered type column holds 1, the path goes to ImageViewActivity,
            // and none of the selection or cache steps below run.
            if (kssFile.getInt(typeRegistry.getTypeNames()[0]) == 1) {
                intent = new Intent(this, ImageViewActivity.class);
                intent.setAction("ACTION_SHARE_FOLDER_BROWSER");
                intent.putExtra("path", path);
                startActivity(intent);
                break;
            }
            // The selection is reset to just this path, so code that reads the first selected path
            // acts on this file.
            clearSelectedPaths();
            File file = CacheDirs.getInstance().getCacheFile(path, getCurrentAccount());
            addSelectedPath(path);
        
            // A cached copy for the current account opens directly. Otherwise dialog 4 is shown
            // only when a network is available.
            if (file.isFile()) {
                openFileWithIntent(file, this);
            } else {
                if (NetworkUtils.isNetworkAvailable(this)) {
                    showDialog(4);
                } else {
                    showNetworkUnavailable();
                }
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Same end state as onSyncFailed: spinner off, empty text only when there are no rows.
     */
    @Override
    protected void onSyncFinished() {
        refreshItem.setRefreshing(false);
        setRowVisibleAndText(emptyView, R.id.empty_message,
                adapter.getCount() == 0, R.string.empty_folder);
    }
    
    @Override
    public CursorLoader onCreateLoader(int id, Bundle args) {
        // Shows the loading text only while the list is empty, before delegating to the base
        // loader creation. On a restart with rows present, the old rows stay without a message.
        setRowVisibleAndText(emptyView, R.id.empty_message,
                adapter.getCount() == 0, R.string.file_loading);
        return super.onCreateLoader(id, args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        // The new cursor goes in first, so the empty-folder check below counts the fresh rows.
        adapter.setCursor(data);
        setRowVisibleAndText(emptyView, R.id.empty_message,
                adapter.getCount() == 0, R.string.empty_folder);
    }
}
