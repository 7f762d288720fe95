/*
 * Shows the files under one folder path in a grid, loaded by a CursorLoader on a KssFileQuery URI,
 * and lets the user view a file or switch into a select mode for deleting several at once. The
 * action bar swaps between browse items (refresh, edit) and select items (select-all, delete) in
 * setSelectMode. The selection is a set of paths that the adapter reads back through isSelected
 * and isSelectMode, and it is compared with the cursor's row count to keep the select-all label
 * right. Deletion runs one path at a time: deleteNextFile pops pendingPaths and calls
 * actionService.delete, whose DeleteCallback calls deleteNextFile again until the stack empties
 * and message 6 is sent.
 */
package cn.sybedor.android.gallery;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sybedor.android.BasicActivity;
import android.app.LoaderManager.LoaderCallbacks;
import android.content.CursorLoader;
import android.content.Loader;
import cn.sybedor.android.kss.FileProvider;
import cn.sybedor.android.kss.ICallback;
import cn.sybedor.android.kss.KssFile;
import cn.sybedor.android.kss.KssFileQuery;
import cn.sybedor.android.kss.KssProvider;
import cn.sybedor.android.kss.NotifyMode;
import cn.sybedor.android.kss.QueryType;
import cn.sybedor.android.utils.NetworkUtils;
import cn.sybedor.skyworth.R;
import cn.sybedor.widget.ActionBar;
import cn.sybedor.widget.ActionBarIcon;
import cn.sybedor.widget.ActionBarDrawable;
import cn.sybedor.widget.ActionBarItem;
import cn.sybedor.widget.SybedorDialog;
import cn.sybedor.widget.DialogBuilder;
import cn.sybedor.widget.SybedorProgressDialog;
import cn.sybedor.widget.RefreshAction;
import cn.sybedor.widget.TextAction;

import java.util.HashSet;
import java.util.Stack;

public class GalleryItemActivity extends BasicActivity implements
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, LoaderCallbacks, ReloadListener {

    /**
     * Folder path from the "path" extra; used in every query URI and passed to the adapter.
     */
    private String path = "";

    /**
     * Title from the "name" extra; restored when select mode is left.
     */
    private String title = "";

    private boolean selectMode = false;

    /**
     * Paths of selected files; a set, so its size is the number of distinct selected rows and can
     * be compared with the cursor count to tell whether everything is selected.
     */
    private HashSet selectedPaths = new HashSet();

    /**
     * Extra values added to both the loader query and the refresh query; filled once in onCreate.
     */
    private ContentValues queryParams;

    /**
     * Set only after the receiver is registered, so onDestroy unregisters only when onCreate got
     * that far.
     */
    private IntentFilter syncFilter;

    private GridView gridView;

    private GalleryItemAdapter adapter;

    private String accountName;

    private TextView infoText;

    private TextAction editAction;

    private TextAction selectAllAction;

    private TextAction deleteAction;

    RefreshAction refreshAction;

    SybedorProgressDialog actionBarMenu;

    // 待删除的文件路径
    Stack pendingPaths = new Stack();

    // 记录删除操作是否已经取消。
    boolean deleteAborted = false;

    int pendingOpCount = 0;

    int failedCount = 0;

    /**
     * Registered with syncFilter in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver syncReceiver = new GalleryItemStateReceiver(
            this);

    /**
     * Receives the delete progress messages posted by DeleteCallback and deleteNextFile.
     */
    Handler deleteHandler = new GalleryItemHandler(this);

    /**
     * One instance shared by every delete call in the chain.
     */
    private ICallback deleteCallback = new DeleteCallback(this);

    // 加载当前文件夹下所有的文件路径；
    private void loadSelectedPaths() {
        // Cleared first so the set ends up matching the cursor's rows exactly.
        selectedPaths.clear();

        Cursor cursor = adapter.getCursor();
        // No usable cursor yet: the set stays empty.
        if (cursor == null || cursor.isClosed()) {
            return;
        }
        // Throws IllegalArgumentException if the cursor has no "path" column.
        int columnIndex = cursor.getColumnIndexOrThrow("path");
        // On an empty cursor isAfterLast is already true, so the loop adds nothing.
        cursor.moveToFirst();
        String path;

        while (!cursor.isAfterLast()) {
            path = cursor.getString(columnIndex);
            selectedPaths.add(path);
            cursor.moveToNext();
        }
    }

    // 添加一个选中的路径
    private void addSelectedPath(String path) {
        selectedPaths.add(path);
    }

    // 从所选路径中删除某个路径
    private boolean removeSelectedPath(String path) {
        return selectedPaths.remove(path);
    }

    private void clearSelectedPaths() {
        selectedPaths.clear();
    }

    final HashSet getSelectedPaths() {
        return selectedPaths;
    }

    @Override
    public CursorLoader onCreateLoader(int id, Bundle args) {// 初始化所有文件的加载
        // Loading text stays visible until swapCursor decides between the empty message and hiding
        // it.
        infoText.setText(R.string.gallery_loading);
        infoText.setVisibility(View.VISIBLE);
        // Notify mode is AUTO only when the network check passes, otherwise NOT_DO; the refresh
        // action builds the same query with FORCE.
        Uri query = KssFileQuery.buildUriWithValues(path,
                1, 1,
                QueryType.FILE, 1, null,
                NetworkUtils.isNetworkAvailable(this, true, false) ? NotifyMode.AUTO
                        : NotifyMode.NOT_DO, true, -1, queryParams);
        // Rows are sorted by type first, then by name with locale collation, ascending.
        return new CursorLoader(this, query, null, null, null,
                "type, name COLLATE LOCALIZED ASC");
    }

    @Override
    public void onLoaderReset(Loader loader) {// 切换所有的cursor为空
        // Drops the adapter's cursor when the loader's data is no longer valid.
        adapter.swapCursor((Cursor) null);
    }

    public void swapCursor(Loader loader, Cursor cursor) {// 切换新的cursor到适配器
        adapter.swapCursor(cursor);
        // A null cursor and a zero-row cursor both show the empty message.
        if (cursor == null || cursor.getCount() == 0) {
            infoText.setText(R.string.gallery_empty);
            infoText.setVisibility(View.VISIBLE);
        } else {
            infoText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        swapCursor(loader, (Cursor) data);
    }

    public void setSelectMode(boolean bSelectMode) {// 点击编辑按钮或者返回按钮，设置删除按钮的状态
        this.selectMode = bSelectMode;

        // The selection is emptied on entering and on leaving select mode.
        clearSelectedPaths();

        if (selectMode) {// 编辑按钮
            selectAllAction.setText(getString(R.string.galleryitem_action_selectall));
            // The selection was just cleared, so the size is 0 here and the "select file" title is
            // the one shown.
            this.setTitle(getSelectedPaths().size() > 0 ? getString(
                    R.string.gallery_title_selectednumber, getSelectedPaths()
                            .size()) : getString(R.string.gallery_title_selectfile));
            removeActionBarItem(editAction);
            removeActionBarItem(this.refreshAction);
            // Browse items are removed and the delete and select-all items put in their place, the
            // reverse of the else branch.
            insertActionBarItem(deleteAction,
                    R.id.galleryitem_actionbar_delete);
            insertActionBarItem(selectAllAction,
                    R.id.galleryitem_actionbar_selectall);
            setActionBarIcon(R.drawable.gd_action_bar_close);
        } else {// 返回按钮
            setTitle(title);
            removeActionBarItem(selectAllAction);
            removeActionBarItem(deleteAction);
            insertActionBarItem(refreshAction,
                    R.id.galleryitem_actionbar_refresh);
            insertActionBarItem(editAction, R.id.galleryitem_actionbar_edit);
            setActionBarIcon(R.drawable.gd_action_bar_back);
        }

        // Redraws the grid so items drop their checked look and pick up the new mode.
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean handleActionBarItem(ActionBarItem item, int resourceId) {
        // Returns true for edit and refresh, false for select-all, delete and any other id.
        switch (item.getItemId()) {
            case R.id.galleryitem_actionbar_edit:
                setSelectMode(true);
                break;
            case R.id.galleryitem_actionbar_refresh:
                if (NetworkUtils.isNetworkAvailable(this, true, false)) {// 网络可用
                    // Same query as the loader but with NotifyMode.FORCE; its URI string is handed
                    // to the provider's "refresh_path" call.
                    Uri query = KssFileQuery.buildUriWithValues(path,
                            1, 1,
                            QueryType.FILE, 1, null,
                            NotifyMode.FORCE, true,
                            -1, queryParams);
                    KssProvider.callProvider(getContentResolver(), KssProvider
                            .getCallUri(), "refresh_path", query.toString(),
                            null);
                } else {// 网络不可用
                    Toast.makeText(this, R.string.network_unavailable,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.galleryitem_actionbar_selectall:// 全选或全不选操作
                Cursor cursor = adapter.getCursor();
                // Toggle: if every row is selected, clear; otherwise select all. Example: 5 rows
                // with 5 selected clears to 0, with 3 selected loads all 5. With no cursor the
                // else branch runs and loadSelectedPaths leaves the set empty.
                if (cursor != null && !cursor.isClosed()
                        && getSelectedPaths().size() == adapter.getCursor().getCount()) {
                    clearSelectedPaths();
                    selectAllAction.setText(getString(R.string.galleryitem_action_selectall));
                } else {
                    loadSelectedPaths();
                    selectAllAction.setText(getString(R.string.galleryitem_action_clearselect));
                }

                adapter.notifyDataSetChanged();

                // 更新标题
                setTitle(getSelectedPaths().size() > 0 ? getString(
                        R.string.gallery_title_selectednumber, getSelectedPaths()
                                .size()) : getString(R.string.gallery_title_selectfile));
                return false;
            case R.id.galleryitem_actionbar_delete:// 删除操作
                // Without network the delete is refused and select mode is left, which also clears
                // the selection.
                if (!NetworkUtils.isNetworkAvailable(this, true, false)) {
                    // 无网络
                    Toast.makeText(this, R.string.network_unavailable,
                            Toast.LENGTH_SHORT).show();
                    setSelectMode(false);
                } else {
                    // 网络正常
                    if (selectedPaths.size() > 0) {// 选择文件大于0个
                        // Dialog 1 is the delete confirmation; onPrepareDialog puts the current
                        // count into its message.
                        showDialog(1);
                    } else {
                        Toast.makeText(this,
                                R.string.message_nofile_select_delete,
                                Toast.LENGTH_LONG).show();
                    }
                }
                return false;
            default:
                return false;
        }
        return true;
    }

    @Override
    public int getInnerLayoutId() {
        return R.layout.activity_galleryitem;
    }

    public boolean isSelected(String path) {
        return selectedPaths.contains(path);
    }

    @Override
    public int getServiceFlags() {
        // Fixed flag value returned to the base activity.
        return 3;
    }

    @Override
    public ActionBarIcon getActionBarType() {
        return ActionBarIcon.Back;
    }

    @Override
    public boolean onActionBarAction(int type) {
        switch (type) {
            // Type -2 is handled like the back key; every type returns true.
            case -2:
                onBackPressed();
                break;
        }
        return true;
    }

    @Override
    public String queryCurrentAccount() {
        // The account is fetched once and cached; a RemoteException stores "", so the next call
        // fetches again.
        if (TextUtils.isEmpty(accountName)) {
            try {
                accountName = accountService.getCurrentAccount();
            } catch (RemoteException e) {
                accountName = "";
            }
        }

        return accountName;
    }

    @Override
    public void onBackPressed() {
        // In select mode, back leaves select mode instead of closing the activity.
        if (selectMode) {
            setSelectMode(!selectMode);
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getIntent().getExtras();
        // Both extras are required; without them the activity finishes before any view, receiver
        // or loader is set up.
        if (bundle.containsKey("path")
                && bundle.containsKey("name")) {
            path = bundle.getString("path");
            title = bundle.getString("name");
        } else {
            finish();
            return;
        }

        this.setTitle(title);

        ActionBar ab = this.getAppActionBar();

        // 编辑 + 刷新
        editAction = (TextAction) ab.newActionBarItem(TextAction.class);
        editAction.setText(R.string.galleryitem_action_edit);

        // 刷新
        refreshAction = (RefreshAction) ab.newActionBarItem(RefreshAction.class);
        refreshAction.setDrawable(new ActionBarDrawable(this, R.drawable.gd_action_bar_refresh));
        refreshAction.setContentDescription(R.string.galleryitem_action_refresh);

        // 全选
        selectAllAction = (TextAction) ab.newActionBarItem(TextAction.class);
        selectAllAction.setText(R.string.galleryitem_action_selectall);

        deleteAction = (TextAction) ab.newActionBarItem(TextAction.class);
        deleteAction.setText(R.string.galleryitem_action_delete);

        // Select-all and delete are removed so the bar starts in the same browse layout that
        // setSelectMode(false) builds.
        removeActionBarItem(selectAllAction);
        removeActionBarItem(deleteAction);

        insertActionBarItem(refreshAction, R.id.galleryitem_actionbar_refresh);
        insertActionBarItem(editAction, R.id.galleryitem_actionbar_edit);
        setActionBarIcon(R.drawable.gd_action_bar_back);

        gridView = (GridView) findViewById(R.id.gridview_gallery);
        gridView.setOnScrollListener(this);
        infoText = (TextView) findViewById(R.id.activity_gallery_info);

        // The marker key and value go into every query URI built from queryParams.
        queryParams = new ContentValues();
        queryParams.put("QUERY_GALLERYITEM", "QUERY_GALLERYITEM");
        syncFilter = FileProvider.getSyncBroadcastFilter();
        registerReceiver(syncReceiver, syncFilter);
        // Adapter starts without a cursor; the loader supplies it in onLoadFinished.
        adapter = new GalleryItemAdapter(this, null, path);

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);

        // Loader id 0 with this activity as callbacks, which leads to onCreateLoader and then
        // onLoadFinished.
        getDataLoaderManager().initLoader(0, null, this);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Built once by the managed-dialog mechanism; the count in the message is refreshed on
            // each showing in onPrepareDialog.
            case 1:// 删除对话框
                dialog = new DialogBuilder(this)
                        .setTitle(R.string.message_title_delete).setMessage(
                                R.string.message_title_delete).setPositiveButton(
                                R.string.confirm, new DeleteSelectedListener(this)).setNegativeButton(
                                R.string.cancel, new ExitSelectModeListener(this))
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // syncFilter is null when onCreate finished early, and the receiver was then never
        // registered.
        if (syncFilter != null) {
            unregisterReceiver(syncReceiver);
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position,
            long id) {// 每个view的点击事件

        Object obj = parent.getItemAtPosition(position);
        // The adapter item is its cursor moved to the clicked row, read here as a KssFile.
        if (obj != null && obj instanceof Cursor) {
            Cursor cursor = (Cursor) obj;
            // Guards against a click landing on an empty cursor.
            if (cursor.getCount() <= 0) return;

            KssFile file = new KssFile(cursor);
            String path = file.getPath();

            if (selectMode) {
                // remove returns true only if the path was selected, so this branch unselects:
                // hide the check box and restore full opacity (255); the else branch shows it,
                // dims to 150 and adds the path.
                if (removeSelectedPath(path)) {// 如果能够移除，那必然是选择状态
                    view.findViewById(R.id.checkBox_selected).setVisibility(
                            View.INVISIBLE);
                    ImageView imageView = (ImageView) view
                            .findViewById(R.id.imageView_thumbnail);
                    imageView.setAlpha(255);
                } else {
                    view.findViewById(R.id.checkBox_selected).setVisibility(
                            View.VISIBLE);
                    ImageView imageView = (ImageView) view
                            .findViewById(R.id.imageView_thumbnail);
                    imageView.setAlpha(150);
                    addSelectedPath(path);
                }

                // 更新标题
                setTitle(getSelectedPaths().size() > 0 ? getString(
                        R.string.gallery_title_selectednumber, getSelectedPaths()
                                .size()) : getString(R.string.gallery_title_selectfile));

                // 判断全选的状态
                Cursor curs = adapter.getCursor();
                // Label reads "clear selection" only when the selection covers every row, matching
                // the toggle in handleActionBarItem.
                if (curs != null && !curs.isClosed()
                        && getSelectedPaths().size() == adapter.getCursor().getCount()) {
                    selectAllAction.setText(getString(R.string.galleryitem_action_clearselect));
                } else
                    selectAllAction.setText(getString(R.string.galleryitem_action_selectall));
            } else {// 不是编辑状态下，查看文件
                // Outside select mode the file opens in ImageViewActivity with its path and grid
                // position.
                Intent intent = new Intent(this, ImageViewActivity.class);
                intent.setAction("ACTION_GALLERY_BROWSER");
                intent.putExtra("path", path);
                intent.putExtra("position", position);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            // The message carries the selection size at the moment the dialog is shown.
            case 1:
                ((SybedorDialog) dialog).setMessage(getString(R.string.dialog_message_delete_files,
                        getSelectedPaths().size()));
                break;
        }
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The provider is told "status_idle" when scrolling stops and "status_busy" otherwise.
        String mode = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE ? "status_idle"
                : "status_busy";
        KssProvider.callProvider(getContentResolver(), KssProvider.getCallUri(), mode,
                null, null);

        // The adapter is flagged as scrolling in every state except idle.
        adapter.setScrolling(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Override
    public void onReload() {
        // Uses the adapter's row count to show the empty message or hide the info text.
        if (adapter.getCount() == 0) {
            infoText.setText(R.string.gallery_empty);
            infoText.setVisibility(View.VISIBLE);
        } else {
            infoText.setVisibility(View.GONE);
        }
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    /**
     * 删除下一个文件，当队列不为空时通过pendingPaths的顶部的path值删除文件，
     * 当出现问题时，继续下一个文件的删除操作，如果队列为空时，则发送状态为6，即删除完毕
     */
    @SuppressWarnings("unchecked")
    public void deleteNextFile() {
        // Empty stack ends the chain with message 6.
        if (pendingPaths.isEmpty()) {
            deleteHandler.sendEmptyMessage(6);
        } else {
            // Popping removes the path, so each queued path is tried once, last pushed first.
            String path = (String) pendingPaths.pop();
            try {
                // Asynchronous: the result comes back to DeleteCallback.done, which continues the
                // chain unless deleteAborted is set.
                actionService.delete(queryCurrentAccount(), path,
                        deleteCallback);
            } catch (RemoteException e) {
                // A failed remote call is reported with message 3, the same message as an error
                // result, and the chain moves straight on to the next path.
                deleteHandler.sendEmptyMessage(3);
                deleteNextFile();
            }
        }
    }
}
