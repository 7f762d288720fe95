/*
 * Lets the user pick local files or a folder under the storage root in one of three modes taken
 * from the launching intent's action: backup, upload or download. onCreate reads the action, the
 * start folder and the upload target. initViews then lays out the panels for the mode, and
 * bindListeners wires the clicks. openDirectory and loadCategory both refill the shared fileList
 * that the adapter displays. Every change to the selection in selectedFiles goes through
 * refreshTitle, which keeps the title and upload button in step. Results leave as activity results
 * (backup paths, a chosen download folder) or as an upload task queued on transService.
 */
package cn.sybedor.android.filebrowser.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.sybedor.android.BasicActivity;
import cn.sybedor.android.filebrowser.FileBrowserHelper;
import cn.sybedor.android.filebrowser.FileCategory;
import cn.sybedor.android.kss.ICallback;
import cn.sybedor.android.kss.Result;
import cn.sybedor.android.utils.FormatUtils;
import cn.sybedor.skyworth.R;
import cn.sybedor.widget.ActionBarIcon;
import cn.sybedor.widget.ActionBarDrawable;
import cn.sybedor.widget.ActionBarItem;
import cn.sybedor.widget.DialogBuilder;
import cn.sybedor.widget.SearchAction;
import cn.sybedor.widget.TextAction;
import com.sybedor.log.Logger;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("unchecked")
public class LocalFileBrowserActivity extends BasicActivity implements
        View.OnClickListener {

    /**
     * Starts at the storage root. onCreate may replace it with a "default_path" extra, and
     * openDirectory updates it after each listing, so onBackPressed and the download result always
     * see the folder on screen.
     */
    File currentDir = new File(FormatUtils.getStorageRoot());

    LayoutInflater inflater;

    /**
     * Set once in onCreate from the intent action. initViews, refreshTitle, openDirectory and
     * onBackPressed all branch on it, so it must be set before any of them runs.
     */
    FileAction mode;

    private Button destinationButton;
    private Button uploadButton;
    private CheckBox defaultCheckBox;

    private String targetPath;

    private LinearLayout uploadButtons;
    private LinearLayout backupButtons;
    private LinearLayout downloadButtons;

    private LinearLayout categoryPage;
    /**
     * onCreate creates this before initViews because the adapter is built around this same list.
     * Later code clears and refills it in place and then notifies the adapter, rather than
     * replacing the list.
     */
    ArrayList fileList;
    LocalFileAdapter fileAdapter;
    FileCategory currentCategory;
    private View emptyView, contentView;
    private ListView fileListView;

    private TextView pathText;
    private TextAction titleBar;
    private SearchAction actionMenu;

    /**
     * Kept in the order files were picked, which is the order getSelectedPaths returns them;
     * selectFile keeps it free of duplicates.
     */
    private ArrayList	selectedFiles	= new ArrayList();

    private Comparator	fileComparator	= new FileComparator(
            this);

    FileFilter	uploadFilter	= new UploadFileFilter(this);

    private FileFilter	backupFilter	= new BackupFileFilter(this);

    FileBrowserHelper browserHelper;

    boolean isFileSelected(File file) {
        return selectedFiles.contains(file);
    }

    /**
     * Adding a file that is already present changes nothing and skips the title refresh.
     */
    void selectFile(File f) {
        if (!selectedFiles.contains(f)) {
            selectedFiles.add(f);
            refreshTitle();
        }
    }

    private void selectAll(List files) {
        for (File f : (List<File>) files) {
            selectFile(f);
        }
    }

    void deselectFile(File f) {
        selectedFiles.remove(f);
        refreshTitle();
    }

    private void clearSelection() {
        selectedFiles.clear();
        refreshTitle();
    }

    /**
     * Builds absolute paths in selection order. With nothing selected the result is an empty
     * array, not null.
     */
    final String[] getSelectedPaths() {
        String[] paths = new String[selectedFiles.size()];
        int size = selectedFiles.size();
        for (int i = 0; i < size; i++) {
            paths[i] = ((File) selectedFiles.get(i)).getAbsolutePath();
        }
        return paths;
    }

    /**
     * Returns the live selection list itself, so callers see later changes, and any change a
     * caller makes skips refreshTitle.
     */
    final List getSelectedFiles() {
        return this.selectedFiles;
    }

    /**
     * A non-directory is ignored and the current view stays as it was. Otherwise the selection is
     * dropped first, so files from the old folder can't stay selected, and the list is refilled.
     */
    void openDirectory(File dir) {
        if (dir.isDirectory()) {
            clearSelection();
            fileList.clear();
            // Upload mode lists through uploadFilter, while backup and download both use
            // backupFilter; the initial value only matters for a mode with no case below.
            FileFilter filter = uploadFilter;
            switch (mode) {
                case ACTION_BACKUP:
                    filter = backupFilter;
                    break;
                case ACTION_UPLOAD:
                    filter = uploadFilter;
                    break;
                case ACTION_DOWNLOAD:
                    filter = backupFilter;
                    break;
            }
            // listFiles returns null when the folder can't be read. The list then stays empty and
            // the empty view shows.
            File[] files = dir.listFiles(filter);
            if (files != null) {
                fileList.addAll(Arrays.asList(files));
            }
            Collections.sort(fileList, fileComparator);
            fileAdapter.notifyDataSetChanged();
            // currentDir changes before refreshTitle runs, so in download mode the path text shows
            // the new folder.
            currentDir = dir;
            // At the storage root the action bar shows a close icon, because a back press there
            // leaves the folder tree; below the root a back icon climbs to the parent.
            if (dir.equals(new File(FormatUtils.getStorageRoot()))) {
                setActionBarIcon(R.drawable.gd_action_bar_close);
            } else {
                setActionBarIcon(R.drawable.gd_action_bar_back);
            }
            refreshTitle();
        }
    }

    private void refreshTitle() {
        // Backup and upload show a selection count in the title, while download shows the current
        // folder path instead and ignores the selection.
        switch (mode) {
            case ACTION_BACKUP:
                if (selectedFiles.size() == 0) {
                    setTitle(R.string.title_backup);
                } else {
                    setTitle(getString(R.string.selected_files_size,
                            selectedFiles.size()));

                }
                break;
            case ACTION_UPLOAD:
                if (selectedFiles.size() == 0) {
                    setTitle(R.string.title_upload);
                    uploadButton.setEnabled(false);
                } else {
                    setTitle(getString(R.string.selected_files_size,
                            selectedFiles.size()));
                    uploadButton.setEnabled(true);
                }
                // For example, three selected files give the upload label followed by "(3)"; with
                // none the label ends in "(0)" and the button is disabled.
                uploadButton.setText(getString(R.string.upload) + "("
                        + selectedFiles.size() + ")");
                break;
            case ACTION_DOWNLOAD:
                pathText.setText(currentDir.getPath());
                break;
        }
    }

    /**
     * Leaves the category page and empties the list at once, so stale entries don't show while
     * LoadFilesTask fills fileList in the background.
     */
    private void loadCategory(FileCategory category) {
        setCategoryMode(false);
        fileList.clear();
        fileAdapter.notifyDataSetChanged();
        new LoadFilesTask(this, category).execute();
    }

    void setCategoryMode(boolean categoryMode) {
        uploadButtons.setVisibility(categoryMode ? View.GONE : View.VISIBLE);
        fileListView.setVisibility(categoryMode ? View.GONE : View.VISIBLE);
        categoryPage.setVisibility(categoryMode ? View.VISIBLE : View.GONE);
        contentView.setVisibility(!categoryMode ? View.VISIBLE : View.GONE);
        // The select-all item is always removed and only put back in list mode, so repeated calls
        // never add it twice and the category page never shows it.
        removeActionBarItem(titleBar);
        if (categoryMode) {
            setActionBarIcon(R.drawable.gd_action_bar_close);
            clearSelection();
        } else {
            titleBar.setText(R.string.select_all);
            insertActionBarItem(titleBar, R.id.localfilebrowser_selectfile);
        }
    }

    /**
     * Queues the paths as one upload task to targetPath for the current account. The callback
     * ignores the result, so the toast only reports that the task was queued; a failed remote call
     * is logged and shows no toast.
     */
    void uploadFiles(String[] paths) {
        try {
            transService.addUploadTask(accountService.getCurrentAccount(),
                    targetPath, paths, new ICallback.Stub() {

                        @Override
                        public void done(Result result) {
                        }
                    });
            showToast(getString(R.string.message_add_task_success));
        } catch (RemoteException e) {
            Logger.error("LocalFileBrowserActivity", "add file upload failed", e);
        }
    }

    /**
     * Expects mode and fileList to be set already. Views are looked up before the mode switch
     * because openDirectory, called inside it, ends in refreshTitle, which needs pathText in
     * download mode.
     */
    private void initViews() {
        pathText = (TextView) findViewById(R.id.textview_download_path);
        emptyView = findViewById(android.R.id.empty);
        contentView = findViewById(R.id.file_content);
        fileListView = (ListView) findViewById(R.id.file_list);
        fileAdapter = new LocalFileAdapter(this, this,
                R.layout.file_browser_list_item, fileList);
        fileListView.setAdapter(fileAdapter);
        fileListView.setEmptyView(emptyView);

        titleBar = (TextAction) getAppActionBar().newActionBarItem(TextAction.class);
        titleBar.setText(getString(R.string.select_all));
        setActionBarIcon(R.drawable.gd_action_bar_close);
        actionMenu = (SearchAction) getAppActionBar().newActionBarItem(SearchAction.class);
        actionMenu.setDrawable(new ActionBarDrawable(this, R.drawable.icon_create_new_folder));
        inflater = LayoutInflater.from(this);

        categoryPage = (LinearLayout) findViewById(R.id.category_page);
        uploadButtons = (LinearLayout) findViewById(R.id.layout_upload_buttom);
        backupButtons = (LinearLayout) findViewById(R.id.layout_backup_buttom);
        downloadButtons = (LinearLayout) findViewById(R.id.layout_download_buttom);

        switch (mode) {
            case ACTION_BACKUP:
                setTitle(R.string.title_backup);
                categoryPage.setVisibility(View.GONE);
                uploadButtons.setVisibility(View.GONE);
                backupButtons.setVisibility(View.VISIBLE);
                downloadButtons.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);
                titleBar.setText(R.string.select_all);
                insertActionBarItem(titleBar, R.id.localfilebrowser_selectfile);
                openDirectory(currentDir);
                break;
            case ACTION_DOWNLOAD:
                setTitle(R.string.title_download);
                categoryPage.setVisibility(View.GONE);
                uploadButtons.setVisibility(View.GONE);
                backupButtons.setVisibility(View.GONE);
                downloadButtons.setVisibility(View.VISIBLE);
                contentView.setVisibility(View.VISIBLE);
                defaultCheckBox = (CheckBox)findViewById(R.id.checkbox_default);
                insertActionBarItem(actionMenu, R.id.localfilebrowser_newfile);
                openDirectory(currentDir);
                break;
            // Upload mode starts on the category page rather than in a folder; a category click or
            // the all-files entry fills the list later.
            case ACTION_UPLOAD:
                setTitle(R.string.title_upload);
                categoryPage.setVisibility(View.VISIBLE);
                uploadButtons.setVisibility(View.GONE);
                backupButtons.setVisibility(View.GONE);
                downloadButtons.setVisibility(View.GONE);
                destinationButton = (Button) findViewById(R.id.select_upload_destination);
                uploadButton = (Button) findViewById(R.id.execute_upload);
                uploadButton.setEnabled(false);
                // Shows targetPath, which onCreate sets to the browser's folder for upload mode
                // before this runs.
                destinationButton.setText(targetPath);
                uploadButton
                        .setText(getString(R.string.upload) + "(" + 0 + ")");
                break;
        }
    }

    /**
     * The upload, destination and back-to-category buttons get listeners only in upload mode,
     * while the list's item listener is set in every mode.
     */
    private void bindListeners() {
        if (mode.equals(FileAction.ACTION_UPLOAD)) {
            uploadButton.setOnClickListener(new LocalSelectDoneListener(this));
            destinationButton
                    .setOnClickListener(new UploadDestinationListener(this));
            findViewById(R.id.back_to_category_page).setOnClickListener(
                    new SelectAllClickListener(this));
        }
        fileListView.setOnItemClickListener(new LocalItemClickListener(this));
    }

    @Override
    public boolean onActionBarAction(int action) {
        // Every action is reported as handled, but only the home button does anything.
        switch (action) {
            // home button of the action bar
            case -2:
                onBackPressed();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean handleActionBarItem(ActionBarItem item, int id) {

        switch (item.getItemId()) {
            case R.id.localfilebrowser_newfile:
                // new-folder dialog
                showDialog(1);
                break;
            case R.id.localfilebrowser_selectfile:

                // The item's own text tells its state. The cancel label means everything is
                // selected, so a press clears the selection; any other label selects every listed
                // file and switches the label to cancel.
                if (item.getText().equals(getString(R.string.cancel))) {
                    clearSelection();
                    titleBar.setText(R.string.select_all);
                } else {
                    selectAll(fileList);
                    titleBar.setText(R.string.cancel);
                }
                // Redraws the rows so their selection marks match the new selection.
                fileAdapter.notifyDataSetChanged();

                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Destination chosen for an upload. With nothing selected, the choice becomes the
                // new target shown on the button. With files selected, they are uploaded to it at
                // once and the activity closes.
                case 1000:
                    if (data != null) {
                        targetPath = data.getStringExtra("path_move_to");
                        if (getSelectedFiles().size() == 0) {
                            destinationButton.setText(targetPath);
                        } else {
                            uploadFiles(getSelectedPaths());
                            finish();
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 1: {
                LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialogV = inflate.inflate(
                        R.layout.create_new_folder_layout, null);
                // The confirm listener gets the inflated view so it can read the name field from
                // it.
                dialog = (new DialogBuilder(this))
                        .setTitle(R.string.create_new_folder)
                        .setView(dialogV)
                        .setPositiveButton(
                                R.string.confirm,
                                new NewFolderDialogListener(this,
                                        dialogV)).setNegativeButton(R.string.cancel, null).create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case 1: {
                EditText editText = (EditText) dialog
                        .findViewById(R.id.new_folder_name);
                // Runs before every showing, so the field is reset to the default folder name and
                // fully selected even if an earlier entry was left in it.
                editText.setText(R.string.create_new_folder);
                editText.setSelection(0, editText.getEditableText().length());
                break;
            }
            default:
                super.onPrepareDialog(id, dialog);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        clearSelection();
        boolean use_app = false;
        // Top level means the storage root, a file, or no folder at all. At top level, upload mode
        // with the category page hidden returns to that page, and anything else closes the
        // activity. Below top level the parent folder is opened.
        if (currentDir != null) {
            if (currentDir.isFile()
                    || currentDir.equals(new File(FormatUtils.getStorageRoot()))) {
                use_app = true;
            }
        } else {
            use_app = true;
        }
        if (use_app) {
            if (mode.equals(FileAction.ACTION_UPLOAD)
                    && (categoryPage.getVisibility() == View.GONE || categoryPage
                            .getVisibility() == View.INVISIBLE)) {
                setCategoryMode(true);
            } else {
                finish();
            }
        } else {
            File parentFile = currentDir.getParentFile();
            openDirectory(parentFile);
            refreshTitle();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = getIntent().getAction();
        // Without an action there is no mode, so the activity closes before any views are set up.
        // A non-empty action must match a FileAction constant name, because valueOf throws for
        // anything else.
        if (TextUtils.isEmpty(action)) {
            finish();
            return;
        } else {
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.containsKey("default_path")) {
                // A "default_path" that isn't an existing directory is ignored, and the storage
                // root stays in use.
                File path = new File(bundle.getString("default_path"));
                if (path.isDirectory()) {
                    currentDir = path;
                }
            }

            mode = FileAction.valueOf(action);
            fileList = new ArrayList();
            // Only upload mode reads a target folder; the other modes leave targetPath null.
            if (mode.equals(FileAction.ACTION_UPLOAD)) {
                targetPath = intent.getStringExtra("current_path");
            }
            browserHelper = new FileBrowserHelper(this);

            initViews();
            bindListeners();
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Every click first checks that storage is mounted. If it isn't, the activity closes, and
        // a storage message is shown for any view except the two cancel buttons.
        if (FormatUtils.isStorageMounted()) {
            switch (viewId) {
                case R.id.category_picture:
                    loadCategory(FileCategory.Picture);
                    break;
                case R.id.category_music:
                    loadCategory(FileCategory.Music);
                    break;
                case R.id.category_document:
                    loadCategory(FileCategory.Doc);
                    break;
                case R.id.category_apk:
                    loadCategory(FileCategory.Apk);
                    break;
                case R.id.category_video:
                    loadCategory(FileCategory.Video);
                    break;
                case R.id.category_all:
                    openDirectory(new File(FormatUtils.getStorageRoot()));
                    setCategoryMode(false);
                    break;
                case R.id.button_backup_confirm:
                    Intent intent = new Intent();
                    String[] paths = getSelectedPaths();
                    // A confirm with nothing selected returns RESULT_CANCELED instead of an empty
                    // path list.
                    if (paths != null && paths.length > 0) {
                        intent.putExtra("backup_dir_paths", paths);
                        setResult(RESULT_OK, intent);
                    } else {
                        setResult(RESULT_CANCELED, intent);
                    }
                    finish();
                    break;
                // Returns the folder currently shown and the state of the default checkbox; that
                // checkbox is only looked up in download mode.
                case R.id.button_select_confirm: {
                    Intent i = new Intent();
                    i.putExtra("selected_path", currentDir.getPath());
                    i.putExtra("set_default", defaultCheckBox.isChecked());
                    setResult(RESULT_OK, i);
                    finish();
                }
                break;
                case R.id.button_select_cancel:
                    finish();
                    break;
                case R.id.button_catalog_cancel:
                    finish();
                    break;
            }
        } else {
            int id = v.getId();
            switch (id) {
                case R.id.button_select_cancel:
                case R.id.button_catalog_cancel:
                    break;
                default:
                    showStorageUnavailable();
                    break;
            }

            finish();
        }
    }

    @Override
    public int getServiceFlags() {
        return 9;
    }

    @Override
    public ActionBarIcon getActionBarType() {
        return ActionBarIcon.Back;
    }

    @Override
    public int getInnerLayoutId() {
        return R.layout.local_file_browser_content_view;
    }
}
