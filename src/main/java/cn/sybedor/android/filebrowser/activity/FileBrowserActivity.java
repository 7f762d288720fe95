/*
 * Shows one remote folder as a list backed by a cursor loader, and lets the user open, select,
 * move, delete, upload, search and sort its entries. onCreate wires the views, starts loader 0
 * with a URI and the static sort order, then builds the action bar items and the auto-hide
 * handler; every later loader reload goes through reloadWithOrder with the same bundle keys. The
 * select mode decides whether a row tap opens the entry or toggles its path in the selection set,
 * and which bottom bar is shown. Sync callbacks drive the refresh spinner and the empty-folder
 * text. A child browser or the move picker reports back through onActivityResult.
 */
package cn.sybedor.android.filebrowser.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import cn.sybedor.android.filebrowser.SlideAnimation;
import cn.sybedor.android.filebrowser.adapter.FileListAdapter;
import cn.sybedor.android.gallery.ImageViewActivity;
import cn.sybedor.android.kss.FileTypeRegistry;
import cn.sybedor.android.kss.KssFile;
import cn.sybedor.android.kss.KssFileQuery;
import cn.sybedor.android.kss.KssProvider;
import cn.sybedor.android.kss.NotifyMode;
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
import cn.sybedor.widget.TextAction;

import java.io.File;

import org.apache.http.util.LangUtils;

public class FileBrowserActivity extends FileBrowserBasicActivity implements View.OnClickListener 
{

    /**
     * Static, so a sort chosen in one folder carries into folders opened later in the same
     * process. Each choice keeps type as the leading key, then name, modify_time descending,
     * extension or size.
     */
    private static String sortOrder="type,name COLLATE LOCALIZED";//排序方式
    
    private LinearLayout sortMenu;//顶部排序菜单
    
    private Button sortByNameButton;//按名称排序
    
    private Button sortByTimeButton;//按时间排序
    
    private Button sortByTypeButton;//按类型排序
    
    private Button sortBySizeButton;//按大小排序
    
    TranslateAnimation showAnimation;//显示动画
    
    private TranslateAnimation hideAnimation;//隐藏动画

    /**
     * Holds the most recent slide started on sortMenu; each show or hide replaces it.
     */
    private Animation sortMenuAnimation;//排序菜单动画

    private View emptyView;//空文件夹提示
    
    LinearLayout toolBar;//工具tab
    
    LinearLayout bottomActionBar;//编辑tab
    
    private ActionBar actionBar;//Action Bar对象
    
    RefreshAction refreshItem;//刷新按键
    
    private SearchAction searchItem;//搜索按键
    
    private Handler hideSortMenuHandler;//隐藏排序菜单Handler
    
    TextAction selectAllItem;
    
    /**
     * Set once a reload has run; onBackPressed then returns RESULT_OK so the parent browser
     * reloads too.
     */
    private boolean dataChanged;
    

    /**
     * 隐藏排序菜单
     */
    final void hideSortMenu()
    {
        // Cancels a pending auto-hide first, so a timer from an earlier show cannot cut a later
        // show short.
        hideSortMenuHandler.removeMessages(0);
        // Slides out only from VISIBLE; a GONE or INVISIBLE menu is left as it is.
        if (sortMenu.getVisibility() == View.VISIBLE) {
            int height = getResources().getDimensionPixelSize(R.dimen.height_sort_menu);
            sortMenuAnimation = new SlideAnimation(sortMenu,
                    300, false, height, false);
            sortMenu.startAnimation(sortMenuAnimation);
        }
    }
    
    /**
     * 切换排序菜单的显示状态
     */
    private void toggleSortMenu()
    {
        // Only GONE counts as hidden here; any other visibility goes to hideSortMenu.
        if (sortMenu.getVisibility() == View.GONE)
            showSortMenu();
        else
            hideSortMenu();
    }
    
    /**
     * 显示排序菜单，并在一段时间后自动隐藏
     */
    private void showSortMenu()
    {
        if (sortMenu.getVisibility() == View.GONE) {
            int height = getResources().getDimensionPixelSize(R.dimen.height_sort_menu);
            
            sortMenuAnimation = new SlideAnimation(sortMenu,
                    300, true, height, false);
            sortMenu.startAnimation(sortMenuAnimation);
            // Auto-hides after 5000 ms through hideSortMenuHandler, so
            // createHideSortMenuHandler must have run first.
            hideSortMenuHandler.sendEmptyMessageDelayed(0, 5000L);
        }
    }

    /**
     * 初始化界面并开始加载当前目录
     */
    private void initBrowser()
    {
        emptyView = findViewById(android.R.id.empty);
        listView=(ListView) findViewById(R.id.file_path_list);
        toolBar=(LinearLayout) findViewById(R.id.tool_bar);
        bottomActionBar=(LinearLayout) findViewById(R.id.bottom_action_bar);
        // One hide and one show animation are loaded once and shared by both bottom bars.
        hideAnimation = (TranslateAnimation) AnimationUtils.loadAnimation(this,
                R.anim.buttom_bar_hide);
        showAnimation = (TranslateAnimation) AnimationUtils.loadAnimation(this,
                R.anim.buttom_bar_show);
        
        Intent intent=getIntent();
        // current_path is the folder to show; an empty or missing extra opens the root "/" with
        // the backup-files title.
        String app=intent.getStringExtra("current_path");
        // The adapter starts without a cursor and onLoadFinished swaps one in. It must exist
        // before initLoader, since onCreateLoader reads its count.
        adapter = new FileListAdapter(this,null,false);
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
        listView.setOnItemLongClickListener(this);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        //初始化排序菜单按钮
        sortMenu=(LinearLayout) findViewById(R.id.sort_menu);
        sortByNameButton=(Button) findViewById(R.id.btn_sort_by_name);
        sortByTimeButton=(Button) findViewById(R.id.btn_sort_by_time);
        sortByTypeButton=(Button) findViewById(R.id.btn_sort_by_type);
        sortBySizeButton=(Button) findViewById(R.id.btn_sort_by_size);
        sortByNameButton.setOnClickListener(this);
        sortByTimeButton.setOnClickListener(this);
        sortByTypeButton.setOnClickListener(this);
        sortBySizeButton.setOnClickListener(this);
        
        Uri data=null;
        if (TextUtils.isEmpty(app)) {
            data=KssFileQuery.buildUri("/", 1, 1, null, -1, null, NotifyMode.AUTO, true);
            setTitle(R.string.ui_main_menu_show_backup_files);
        } else {
            data=KssFileQuery.buildUri(app, 1, 1, null, -1, null, NotifyMode.AUTO, true);
            File tempFile=new File(app);
            setTitle(tempFile.getName());
            setCurrentPath(app);
        }
        registerSyncReceiver();
        Bundle bundle = new Bundle();
        
        bundle.putParcelable("load_data_uri", data);
        bundle.putString("load_data_order", sortOrder);
        
        // Loader id 0 is reused by reloadWithOrder, which restarts it with a new bundle under the
        // same two keys.
        getDataLoaderManager().initLoader(0, bundle, this);
        // An activity already in multi-select shows the edit bar right away.
        if (getMode() == SelectMode.MULTISELECT) {
            switchBottomBar(true);
        }
    }

    /**
     * 创建隐藏排序菜单的Handler
     */
    private void createHideSortMenuHandler()
    {
        hideSortMenuHandler=new FileBrowserHandler(this);
    }

    /**
     * 初始化Action Bar上的按键
     */
    public void initActionBarItems()
    {
        // Refresh and search are placed under ids 2000 and 2001, which handleActionBarItem
        // dispatches on; selectAllItem's text later doubles as its select-all state.
        actionBar=getAppActionBar();
        refreshItem=(RefreshAction) actionBar.newActionBarItem(RefreshAction.class);
        refreshItem.setDrawable(new ActionBarDrawable(this,R.drawable.gd_action_bar_refresh));
        searchItem=(SearchAction) actionBar.newActionBarItem(SearchAction.class);
        searchItem.setDrawable(new ActionBarDrawable(this,R.drawable.gd_action_bar_search));
        selectAllItem =(TextAction) getAppActionBar().newActionBarItem(TextAction.class);
        selectAllItem.setText(getString(R.string.select_all));
        insertActionBarItem(searchItem,2001);
        insertActionBarItem(refreshItem, 2000);
        
    }

    /**
     * 清除所有排序按钮的选中状态
     */
    public void clearSortButtons()
    {
        sortByNameButton.setSelected(false);
        sortByTimeButton.setSelected(false);
        sortByTypeButton.setSelected(false);
        sortBySizeButton.setSelected(false);
    }
    
    /**
     * Restarts loader 0 so the list reloads with the given URI and order, and marks the data as
     * changed so going back reports RESULT_OK to a parent browser.
     */
    private void reloadWithOrder(Uri uri, String order) {
        LoaderManager manager = getDataLoaderManager();

        Bundle bundle = new Bundle();

        bundle.putParcelable("load_data_uri", uri);
        bundle.putString("load_data_order", order);
        manager.restartLoader(0, bundle, this);
        
        dataChanged = true;
    }

    /**
     * Opens an entry by its type column: 0 pushes another browser for that folder with request
     * code 1000, 1 opens a file, and any other type does nothing.
     */
    private void openFile(KssFile file) {
        String path = file.getPath();
        Intent intent;
        switch (file.getInt("type")) {
        case 0:
            intent = new Intent(this, FileBrowserActivity.class);
            intent.putExtra("current_path", path);
            
            
            startActivityForResult(intent, 1000);
            break;
        case 1:
            // Files need external storage; without it the user is told and nothing opens.
            if (!FormatUtils.isSdCardAvailable()) {
                showStorageUnavailable();
                return;
            }
            
            // A row whose first registered type column is 1 opens in the image viewer with the
            // folder-browser action instead.
            if (file.getInt(FileTypeRegistry.getInstance().getTypeNames()[0]) == 1) {
                intent = new Intent(this, ImageViewActivity.class);
                intent.setAction("ACTION_FOLDER_BROWSER");
                intent.putExtra("path", path);
                
                startActivity(intent);
                
                break;
            }
            
            // The selection is reset to exactly this path, so it is the only selected file while
            // it is opened or while dialog 4 is up.
            clearSelectedPaths();
            File file2= CacheDirs.getInstance().getCacheFile(path, getCurrentAccount());
            addSelectedPath(path);
            // A local cache copy opens directly; without one, dialog 4 is shown only when the
            // network is up.
            if (file2.isFile()) {
                openFileWithIntent(file2, this);
            }else {
                boolean networkAvailable = NetworkUtils.isNetworkAvailable(this);
                
                if (networkAvailable) {
                    showDialog(4);
                } else {
                    showNetworkUnavailable();
                }
            }
            break;
        }

    }

    /**
     * 切换底部Bar效果（显示-隐藏）
     * @param show 是否显示
     */
    private void switchBottomBar(boolean show) {
        // Starts the hide animation on whichever bar is leaving: the tool bar when entering edit
        // mode, the edit bar when leaving it.
        if (show) {
            toolBar.startAnimation(hideAnimation);
        } else {
            bottomActionBar.startAnimation(hideAnimation);
        }

        // Both bars share hideAnimation, so its listener is replaced on every call and carries the
        // show flag of the latest switch.
        hideAnimation.setAnimationListener(new SortModeAnimationListener(this, show));

    }

    @Override
    protected void onSyncFinished()
    {
        // Stops the spinner started in onSyncStarted and swaps the loading text for the
        // empty-folder text when no rows are loaded.
        refreshItem.setRefreshing(false);
        setRowVisibleAndText(emptyView, R.id.empty_message, adapter.getCount() == 0,
                R.string.empty_folder);//显示空文件夹提示
    }

    @Override
    public CursorLoader onCreateLoader(int arg0, Bundle arg1) {
        // Runs before each load, so an empty list reads as loading rather than empty until
        // onLoadFinished.
        setRowVisibleAndText(emptyView, R.id.empty_message, adapter.getCount() == 0,
                R.string.file_loading);//显示"loading"
        return super.onCreateLoader(arg0, arg1);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {
        super.onLoadFinished(arg0, arg1);
        // swapCursor also refreshes the adapter's cached column indices for the new cursor.
        adapter.swapCursor(arg1);
        setRowVisibleAndText(emptyView, R.id.empty_message,
                adapter.getCount() == 0, R.string.empty_folder);//显示空文件夹提示
    }

    @Override
    public void setMode(SelectMode mode) {
        super.setMode(mode);
        // NORMAL restores long-press and the tool bar; MULTISELECT drops long-press and shows the
        // edit bar.
        switch (getMode())
        {
        //正常模式下，可以打开长按事件，底部tab切换到工具tab，列表的Item设置成非选择模式
        case NORMAL:
            listView.setOnItemLongClickListener(this);
            switchBottomBar(false);
            break;
        case MULTISELECT:
            listView.setOnItemLongClickListener(null);
            switchBottomBar(true);
            break;
        default:
            break;
        }
        // Rebinds every row so the operation icons change between the menu button and check boxes.
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean handleActionBarItem(ActionBarItem item, int arg) {
        switch (item.getItemId())
        {
        //刷新功能按键
        case 2000:
            if(NetworkUtils.isNetworkAvailable(this))
            {
                // FORCE is passed only for this manual refresh, where other queries use AUTO; the
                // spinner is driven by the sync callbacks, not here.
                Uri uri = KssFileQuery.buildUri(getCurrentPath(), 1, 1, null, -1, null, NotifyMode.FORCE, true);
                KssProvider
                        .callProvider(getContentResolver(), KssProvider.getCallUri(), 
                                "refresh_path",
                                uri.toString(), null);
            }
            else
            {
                showNetworkUnavailable();
            }
            break;
        //搜索功能按键
        case 2001:
            onSearchRequested();
            break;
        //全选按键
        case 2002:
            // The button text is the state: cancel means everything is selected, so the tap clears
            // the selection; otherwise every path in the cursor is added.
            if (selectAllItem.getText().equals(getString(R.string.cancel))) {
                clearSelectedPaths();
                selectAllItem.setText(R.string.select_all);
            }else {
                Cursor cursor=adapter.getCursor();
                // With no cursor loaded yet, nothing is selected and the text stays unchanged.
                if (null != cursor) {
                    // Walks the whole cursor from the first row, e.g. a folder of 3 rows adds 3
                    // paths and flips the text to cancel.
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String path = cursor.getString(cursor
                                .getColumnIndex("path"));
                        addSelectedPath(path);
                        cursor.moveToNext();
                    }
                    selectAllItem.setText(R.string.cancel);
                }
            }
            adapter.notifyDataSetChanged();
            break;
        default:
            break;
        }
        return true;
    }

    @Override
    public int getInnerLayoutId()
    {
        return R.layout.file_browser_content_view;
    }

    /**
     * 文件是否在选中的文件集合中
     */
    public boolean isFileSelected(String path){
        // Read by the adapter in multi-select mode to pick the checked or unchecked icon.
        return getSelectedPaths().contains(path);
    }

    @Override
    public int getServiceFlags()
    {
        return 11;
    }

    @Override
    public ActionBarIcon getActionBarType()
    {
        return ActionBarIcon.Back;
    }

    @Override
    public boolean onActionBarAction(int action)
    {
        switch (action)
        {
        // -2 is the back action and follows the same path as the system back key.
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
        // Only RESULT_OK with a data intent counts; a child browser returns one after it reloaded,
        // so a change climbs the stack one level per return.
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
            case 1000:
                // Reloads the current folder with the current order; reloadWithOrder then marks
                // this level as changed too.
                Uri uri = KssFileQuery.buildUri(getCurrentPath(), 1, 1, null, -1, null, NotifyMode.AUTO, true);
                reloadWithOrder(uri, sortOrder);
                break;
            case 1001:
                // The move picker returns the destination under path_move_to; all selected paths
                // move there, then the selection is cleared.
                moveFiles(data.getStringExtra(
                        "path_move_to"),
                        getSelectedPaths().toArray(new String[1]));
                clearSelectedPaths();
            default:
                break;
            }
            
        }
    }
    
    @Override
    public void onBackPressed() {
        // Back first leaves multi-select and clears the selection; only a second back closes the
        // screen.
        if (getMode() == SelectMode.MULTISELECT) {
            setMode(SelectMode.NORMAL);
            clearSelectedPaths();
        } else {
            // An empty Intent is passed so the parent's data != null check passes.
            if (dataChanged) {
                setResult(RESULT_OK, new Intent());
            }
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        Uri uri = null;
        String order = FileBrowserActivity.sortOrder;
        
        // Built for every click but used only by the sort buttons.
        uri = KssFileQuery.buildUri(getCurrentPath(), 1, 1, null, -1, null, NotifyMode.AUTO, true);
        switch (v.getId())
        {
        //新建文件夹操作
        case R.id.create_new_folder_operation:
            showDialog(1);
            break;
        //编辑操作
        case R.id.editor:
            clearSelectedPaths();
            setMode(SelectMode.MULTISELECT);
            break;
        //上传操作
        case R.id.upload_operation:
            boolean networkAvailable = NetworkUtils.isNetworkAvailable(this);
            
            if (networkAvailable) {
                Intent intent = new Intent(this, LocalFileBrowserActivity.class);
                intent.setAction(FileAction.ACTION_UPLOAD.toString());
                intent.putExtra("current_path", getCurrentPath());
                startActivity(intent);
            } else {
                showNetworkUnavailable();
            }
            break;
        //传输列表
        case R.id.transmit_operation:
            startActivity(new Intent(this, TransportActivity.class));
            break;
        //移动操作
        case R.id.move_operation:
            // Moving and deleting need at least one selected path; otherwise a toast asks the user
            // to choose.
            if (getSelectedPaths().size() == 0) {
                showToast(getString(R.string.pls_choose_files));
            } else {
                Intent intent = new Intent(this, FileBrowserDialogActivity.class);
                intent.setAction("move");
                // Request 1001 is handled in onActivityResult, which moves the selection to the
                // picked folder.
                startActivityForResult(intent, 1001);
            }
            break;
        //删除操作
        case R.id.del_operation:
            if (getSelectedPaths().size() == 0) {
                showToast(getString(R.string.pls_choose_files));
            } else {
                showDialog(6);
            }
            break;
        //排序状态操作
        case R.id.sort_operation:
            toggleSortMenu();
            break;
        //排序：按名称排序
        case R.id.btn_sort_by_name:
            // Each sort button marks itself selected, reloads only when the order actually changes
            // and always hides the menu; e.g. tapping time twice reloads once.
            clearSortButtons();
            sortByNameButton.setSelected(true);
            if (!LangUtils.equals("type,name COLLATE LOCALIZED", sortOrder)) {
                sortOrder = "type,name COLLATE LOCALIZED";
                reloadWithOrder(uri, sortOrder);
            }
            hideSortMenu();
            break;
        //排序：按时间排序
        case R.id.btn_sort_by_time:
            clearSortButtons();
            sortByTimeButton.setSelected(true);
            if (!LangUtils.equals("type,modify_time DESC", sortOrder)) {
                sortOrder = "type,modify_time DESC";
                reloadWithOrder(uri, sortOrder);
            }
            hideSortMenu();
            break;
        //排序：按类型排序
        case R.id.btn_sort_by_type:
            clearSortButtons();
            sortByTypeButton.setSelected(true);
            if (!LangUtils.equals("type,extension", sortOrder)) {
                sortOrder = "type,extension";
                reloadWithOrder(uri, sortOrder);
            }
            hideSortMenu();
            break;
        //排序：按大小排序
        case R.id.btn_sort_by_size:
            clearSortButtons();
            sortBySizeButton.setSelected(true);
            if (!LangUtils.equals("type,size", sortOrder)) {
                sortOrder = "type,size";
                reloadWithOrder(uri, sortOrder);
            }
            hideSortMenu();
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: initBrowser creates the adapter before starting the loader and registers
        // the sync receiver, then the action bar items, then the hide handler; both receivers are
        // released in onDestroy.
        super.onCreate(savedInstanceState);
        initBrowser();
        initActionBarItems();
        createHideSortMenuHandler();
        
        registerTransReceiver();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onDestroy() {
        // Receivers are dropped before super.onDestroy, pairing with the registrations in onCreate
        // and initBrowser.
        unregisterTransReceiver();
        unregisterSyncReceiver();
        super.onDestroy();
    }
    
    @Override
    public void onItemClick(AdapterView arg0, View arg1, int arg2, long arg3) {
        Object item;
        Cursor cursor;
        KssFile file;
        
        // For a cursor-backed list the item is the cursor moved to the tapped row, so KssFile
        // reads that row.
        item = arg0.getItemAtPosition(arg2);
        if (null != item && (item instanceof Cursor)) {
            cursor = (Cursor) item;
            if (cursor.getCount() > 0) {
                file = new KssFile(cursor);
                switch (getMode())
                {
                case NORMAL:
                    openFile(file);
                    break;
                // The tapped row's icon is flipped in place and its path toggled in the selection,
                // without rebinding the list.
                case MULTISELECT:
                    String path = file.getPath();
                    if (getSelectedPaths().contains(path)) {
                        ((ImageView)arg1.findViewById(R.id.file_multi_operation)).setImageResource(R.drawable.icon_unchecked);
                        removeSelectedPath(path);
                    } else {
                        ((ImageView)arg1.findViewById(R.id.file_multi_operation)).setImageResource(R.drawable.icon_checked);
                        addSelectedPath(path);
                    }
                }
            }
        }
    }

    /**
     * 启动搜索界面
     */
    @Override
    public boolean onSearchRequested() {
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("is_share", false);
        startActivity(intent);
        return true;
    }

    /**
     * 打开选择移动目标目录的界面
     */
    @Override
    public void onPostInit()
    {
        // Opens the same move picker as the move button, with request code 1001, so its result is
        // handled the same way.
        Intent intent = new Intent(this, FileBrowserDialogActivity.class);
        intent.setAction("move");
        startActivityForResult(intent, 1001);
    }
    
    @Override
    protected void onSyncFailed()
    {
        // A failed sync ends like a finished one: the spinner stops and an empty list shows the
        // empty-folder text.
        refreshItem.setRefreshing(false);
        setRowVisibleAndText(emptyView, R.id.empty_message,
                adapter.getCount() == 0, R.string.empty_folder);
    }

    @Override
    protected void onSyncStarted()
    {
        // Shows the loading text on an empty list and turns the refresh spinner on; the end of
        // the sync turns it off again.
        setRowVisibleAndText(emptyView, R.id.empty_message, adapter.getCount() == 0,
                R.string.file_loading);//显示"loading"
        refreshItem.setRefreshing(true);
    }
}
