/*
 * Full-screen viewer that pages through the images of one folder, opened on a given image.
 * onCreate reads the "path" extra and the intent action, sets up the gallery and its adapter, and
 * starts loader 0. onCreateLoader picks a query by that action, and onLoadFinished hands the
 * cursor to the adapter and, once only, selects the page of the opening file. Selecting a page
 * sets currentFile, which the download, delete and share buttons act on through remote service
 * calls; their callbacks report back by posting numbered messages to messageHandler. Taps show or
 * hide the top and bottom bars, and shown bars hide themselves again through a delayed
 * hideRunnable.
 */
package cn.sybedor.android.gallery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.sybedor.android.BasicActivity;
import cn.sybedor.android.SybedorApplication;
import android.app.LoaderManager.LoaderCallbacks;
import android.content.CursorLoader;
import android.content.Loader;
import cn.sybedor.android.kss.FileTypeRegistry;
import cn.sybedor.android.kss.ICallback;
import cn.sybedor.android.kss.KssFile;
import cn.sybedor.android.kss.KssFileQuery;
import cn.sybedor.android.kss.NotifyMode;
import cn.sybedor.android.kss.QueryType;
import cn.sybedor.android.kss.Result;
import cn.sybedor.android.utils.FormatUtils;
import cn.sybedor.android.utils.NetworkUtils;
import cn.sybedor.cache.CacheDirs;
import cn.sybedor.skyworth.R;
import cn.sybedor.widget.ActionBarIcon;
import cn.sybedor.widget.ActionBarItem;
import cn.sybedor.widget.DialogBuilder;
import com.sybedor.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Acts as its own click, page-selection, loader and reload listener, so the gallery, the buttons
 * and loader 0 all report back to this one instance.
 */
public class ImageViewActivity extends BasicActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, LoaderCallbacks, ReloadListener {
    private ImageViewAdapter pageAdapter;
    private FlipGallery gallery;
    private ViewGroup bottomBar;
    private ViewGroup topBar;
    private TextView indexView;
    private TextView nameView;
    private TextView infoView;

    /**
     * The file behind the selected page, rebuilt in onItemSelected; the delete, share and
     * download-result paths read it, so it is null until a page has been selected.
     */
    KssFile currentFile;
    boolean controlsVisible = true;
    /**
     * Built from the "path" extra: its parent folder is the folder that gets queried, and its path
     * picks the page to open on.
     */
    private File imageFile;
    /**
     * Replaced by the intent action in onCreate; onCreateLoader accepts only three values and
     * throws on any other.
     */
    private String action = "ACTION_GALLERY_BROWSER";
    /**
     * Stays -1 until the opening file is found in a loaded cursor; after that, later loads skip
     * the search and reselect this index.
     */
    private int selectedIndex = -1;
    /**
     * Created with the activity, so its posted runnables run on the thread that built it, which is
     * where the bar views are changed.
     */
    private Handler uiHandler = new Handler();

    /**
     * Target folder for a download: set to a cache folder when the download button is pressed,
     * shown by dialog 4 in onPrepareDialog, and replaced by a picked folder in onActivityResult.
     */
    String downloadPath;

    @Override
    public int getInnerLayoutId() {
        return R.layout.activity_imageview;
    }

    @Override
    public boolean handleActionBarItem(ActionBarItem item, int itemId) {
        return false;
    }

    @Override
    public int getServiceFlags() {
        return 11;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs for every finger lift before any child view handles it, so a tap on a bar button
        // also toggles the bars; the event is then dispatched as usual.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            toggleBars();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code RESULT_OK with request code 100 is handled; every other result just
        // reaches the base class.
        if (resultCode == Activity.RESULT_OK
                && requestCode == 100) {
            Bundle bundle = data.getExtras();
            // Both extras must be present; otherwise downloadPath keeps the cache folder chosen
            // when the dialog opened.
            if (bundle != null
                    && bundle.containsKey("selected_path")
                    && bundle.containsKey("set_default")) {
                String path = bundle
                        .getString("selected_path");
                boolean setDefault = bundle
                        .getBoolean("set_default");
                // With "set_default" the picked folder is also saved to the account session under
                // "default_download_path" for later sessions.
                if (setDefault) {
                    getAccountSession()
                            .edit()
                            .putString("default_download_path", path)
                            .commit();
                }
                downloadPath = path;
            }

            // The dialog is dismissed and the download queued whether or not the extras were
            // present.
            dismissDialog(4);
            addDownloadTask(currentFile.getPath(), downloadPath);
        }
    }

    @Override
    public void onClick(View v) {
        // The network check comes before the button switch, so it also blocks sharing an image,
        // even though that path only copies a local file.
        if (!NetworkUtils.isNetworkAvailable(this, true, false)) {
            showNetworkUnavailable();
            return;
        }

        // Buttons do nothing while the gallery holds no images.
        if (pageAdapter.getCount() > 0) {
            switch (v.getId()) {
            case R.id.imageview_download:
                if (FormatUtils.isStorageAvailable()) {
                    // Default target is the cache folder for the image's folder under the current
                    // account; dialog 4 then shows it and lets the user confirm or pick another.
                    downloadPath = CacheDirs.getInstance().getCacheFile(
                            imageFile.getParent(), queryCurrentAccount())
                            .getAbsolutePath();
                    showDialog(4);
                } else {
                    showStorageUnavailable();
                }
                break;
            case R.id.imageview_delete:
                showDialog(1);
                break;
            case R.id.imageview_share_link:
                shareLink();
                break;
            case R.id.imageview_share_image:
                if (FormatUtils.isStorageAvailable()) {
                    shareImage();
                } else {
                    showStorageUnavailable();
                }
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Makes the gallery rebind its pages after a handled configuration change such as a
        // rotation.
        pageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getAppActionBar().setVisibility(View.GONE);
        Bundle args = getIntent().getExtras();
        // Without a "path" extra the activity finishes and returns before any view is looked up or
        // the loader is started.
        if (args != null && args.containsKey("path")) {
            String url = args.getString("path");
            imageFile = new File(url);
            action = getIntent().getAction();
            FileTypeRegistry.getInstance().getIdsForExtension("extension");
        } else {
            finish();
            return;
        }

        // The adapter starts without a cursor; onLoadFinished supplies one.
        pageAdapter = new ImageViewAdapter(this, null);
        gallery = (FlipGallery) findViewById(R.id.activity_imageview_gallery);
        gallery.setOnItemSelectedListener(ImageViewActivity.this);
        gallery.setAdapter(pageAdapter);

        bottomBar = (ViewGroup) findViewById(R.id.activity_imageview_bottom_actionbar);
        topBar = (ViewGroup) findViewById(R.id.activity_imageview_top_actionbar);
        indexView = (TextView) findViewById(R.id.activity_imageview_index);
        nameView = (TextView) findViewById(R.id.activity_imageview_name);
        infoView = (TextView) findViewById(R.id.activity_gallery_info);

        // Must follow the view lookups, because onCreateLoader writes to infoView right away.
        getDataLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 1:
            dialog = new DialogBuilder(this)
                    .setTitle(R.string.message_title_delete)
                    .setMessage(R.string.dialog_message_delete_file)
                    .setPositiveButton(R.string.confirm, new ConfirmDialogListener(this))
                    .setNegativeButton(R.string.cancel, new DismissDialogListener(this))
                    .create();
            break;

        case 4:
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            View selectFileView = inflater.inflate(
                    R.layout.download_image_layout, null);
            dialog = new DialogBuilder(this)
                    .setTitle(R.string.dialog_title_download)
                    .setView(selectFileView)
                    .setPositiveButton(R.string.download, new DownloadConfirmListener(this))
                    .setNegativeButton(R.string.cancel, new NoOpDialogListener(this)).create();

            // The folder-pick button lives in the inflated download view and gets its listener
            // here, after the dialog is built.
            dialog.findViewById(R.id.button_download_path_select)
                    .setOnClickListener(new PickFolderClickListener(this));

            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case 4:
            TextView text = (TextView) dialog
                    .findViewById(R.id.textview_download_path);
            text.setText(downloadPath);
            break;
        default:
            break;
        }
        super.onPrepareDialog(id, dialog);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // Shows the bars and hides them again after two seconds, or hides them if shown.
    private void toggleBars() {
        // Nothing toggles while the gallery is empty, so the bars stay as they are.
        if (pageAdapter.getCount() > 0) {
            if (bottomBar.getVisibility() == View.VISIBLE) {
                hideBottomBar();
                hideTopBar();
            } else {
                showBottomBar();
                showTopBar();
                // Drops any pending hide before posting a new one, so only one hide is queued and
                // the two seconds restart from this tap.
                uiHandler.removeCallbacks(hideRunnable);
                uiHandler.postDelayed(hideRunnable, 2000);
            }
        }
    }

    /**
     * Deletes currentFile through the action service for the current account behind a progress
     * dialog; the callback posts message 1 on success and 2 on error, and a failed remote call
     * also posts 2.
     */
    final void deleteFile() {
        try {
            showProgressDialog(R.string.message_title_delete);
            String account = queryCurrentAccount();
            String path = currentFile.getPath();
            actionService.delete(account, path, new ICallback.Stub() {
                @Override
                public void done(Result result) {
                    // The callback may run off the UI thread, so it only posts a message code and
                    // leaves UI work to messageHandler.
                    if (result.getError() != null) {
                        messageHandler.sendEmptyMessage(2);
                    } else {
                        messageHandler.sendEmptyMessage(1);
                    }
                }
            });
        } catch (RemoteException e) {
            messageHandler.sendEmptyMessage(2);
        }
    }

    /**
     * Asks the action service for a share link to currentFile; success needs both a non-empty
     * "url" in the result bundle and no error.
     */
    private void shareLink() {
        try {
            showProgressDialog(R.string.message_title_sharelink);
            String account = queryCurrentAccount();
            String path = currentFile.getPath();
            actionService.shareLink(account, path, null, null,
                    new ICallback.Stub() {
                        @Override
                        public void done(Result result) {
                            String url = result.getBundle().getString(
                                    "url");
                            // On success it posts 3 and opens a chooser for plain text made of a
                            // localized line with the file name followed by the link; otherwise it
                            // posts 4, as does a failed remote call.
                            if (!TextUtils.isEmpty(url) && result.getError() == null) {
                                messageHandler
                                        .sendEmptyMessage(3);
                                String shareText = getString(R.string.download_link_completed,
                                                currentFile.getString("name"));
                                Intent intent = new Intent(
                                        Intent.ACTION_SEND);
                                intent.setType("text/*");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText + url);
                                startActivity(Intent.createChooser(
                                        intent,
                                        ImageViewActivity.this.getString(R.string.choose_send_type)));
                            } else {
                                messageHandler
                                        .sendEmptyMessage(4);
                            }

                        }
                    });
        } catch (RemoteException e) {
            messageHandler.sendEmptyMessage(4);
        }

    }

    /**
     * Shares the cached thumbnail found by the file's "sha1" value as an image; if there is no
     * thumbnail path or the file is missing, nothing happens.
     */
    private void shareImage() {
        SybedorApplication application = (SybedorApplication) getApplication();
        String path = application.fetchThumb(currentFile.getString("sha1"));

        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists()) {
                // The copy is named after the image and placed at the storage root; if a file of
                // that name already exists it is shared as it is, without copying again.
                String picPath = "/mnt/sdcard/"
                        + currentFile.getString("name");
                Uri uri;
                File picFile = new File(picPath);
                if(!picFile.exists()) {
                    try {
                        picFile.createNewFile();
                        FileOutputStream outputStream = new FileOutputStream(picFile);
                        FileInputStream inputStream = new FileInputStream(file);
                        // Copies in 7 KB chunks until read returns -1; if the copy fails, the
                        // error is logged and nothing is shared.
                        byte[] buf = new byte[7 * 1024];
                        int count;
                        while ((count = inputStream.read(buf)) > 0) {
                            outputStream.write(buf, 0, count);
                        }
                        outputStream.flush();
                        outputStream.close();
                        inputStream.close();
                    } catch (Exception e) {
                        Logger.warn(tag, e);
                        return;
                    }
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/*");
                uri = Uri.fromFile(picFile);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                try {
                    startActivity(Intent.createChooser(intent, getString(R.string.gallery_share_image)));
                } catch (Exception e) {
                    Logger.warn(tag, e);
                }
            }
        }
    }

    private void updateEmptyState(Cursor c) {
        // A null or empty cursor clears the name and index and shows the empty message; any rows
        // hide infoView, which also removes the loading text set in onCreateLoader.
        if (c == null || c.getCount() == 0) {
            nameView.setText("");
            indexView.setText("");
            infoView.setText(R.string.gallery_empty);
            infoView.setVisibility(View.VISIBLE);
        } else {
            infoView.setVisibility(View.GONE);
        }
    }

    /**
     * Queues a download of one path into dir through the transfer service; the callback ignores
     * the result, so only a failed remote call shows the failure toast.
     */
    void addDownloadTask(String url, String dir) {
        File file = new File(url);
        try {
            transService.addDownloadTask(false,
                    queryCurrentAccount(),
                    new String[] { file.getPath() }, dir,
                    new ICallback.Stub() {
                        @Override
                        public void done(Result result) {
                        }

                    });
        } catch (RemoteException e) {
            Logger.error("ImageViewActivity", "add download task fail", e);
            showToast(getString(R.string.message_add_downloadtask_fail));
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Shows the loading text until onLoadFinished calls updateEmptyState.
        infoView.setText(R.string.gallery_loading);
        infoView.setVisibility(View.VISIBLE);

        Uri UriBuilder = null;
        // Folder browse and gallery browse query the image's parent folder with buildUri and
        // differ only in the fifth argument (0 or 1); shared-folder browse uses buildPartUri.
        if (action.equals("ACTION_FOLDER_BROWSER")) {
            UriBuilder = KssFileQuery.buildUri(imageFile.getParent(),
                    1,
                    1, QueryType.FILE,
                    0, null,
                    NotifyMode.AUTO, false);
        } else if (action.equals("ACTION_GALLERY_BROWSER")) {
            UriBuilder = KssFileQuery.buildUri(imageFile.getParent(),
                    1,
                    1, QueryType.FILE,
                    1, null,
                    NotifyMode.AUTO, false);
        } else if (action.equals("ACTION_SHARE_FOLDER_BROWSER")) {
            UriBuilder = KssFileQuery.buildPartUri(imageFile.getParent(),
                    1,
                    1, QueryType.FILE,
                    0, null,
                    NotifyMode.AUTO, false);
        } else {
            throw new RuntimeException("unkonwn action type");
        }

        // Rows are sorted by type, then by name using localized collation, and this order sets the
        // page positions.
        return new CursorLoader(this,
                        UriBuilder, null, null, null, "type, name COLLATE LOCALIZED ASC");
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Raw-type callback entry point; it casts the loader data to a Cursor and forwards it to
        // the typed overload.
        onLoadFinished(loader, (Cursor)data);
    }
    
    public void onLoadFinished(Loader loader, Cursor c) {
        // The cursor goes to the adapter before any check, so a null result also empties the
        // gallery.
        pageAdapter.setCursor(c);
        if (c == null) {
            updateEmptyState(c);
            return;
        }
        final int pathColumn = c
                .getColumnIndexOrThrow("path");
        int index = -1;
        c.moveToFirst();
        // Walks the rows, counting positions, until the path column equals the opening file's
        // path; when selectedIndex is already set the loop body never runs.
        while (!c.isAfterLast() && selectedIndex < 0) {
            index++;
            if (c.getString(pathColumn).equals(imageFile.getPath())) {
                selectedIndex = index;
                break;
            }
            c.moveToNext();
        }

        updateEmptyState(c);
        // Example: if the opening file is the third row of ten, selectedIndex is 2 and the gallery
        // jumps to page 2; index 0 is left to the gallery's own starting position.
        if (c.getCount() > 0 && selectedIndex > 0
                && selectedIndex < c.getCount()) {
            gallery.setSelection(selectedIndex);
        }

    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the cursor from the adapter so that no page keeps reading it after the loader
        // releases it.
        pageAdapter.setCursor((Cursor) null);
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position,
            long id) {
        // Only a Cursor item is handled; from it a KssFile is built for the selected row.
        Object object = parent.getItemAtPosition(position);
        if (object instanceof Cursor) {
            Cursor c = (Cursor) object;
            currentFile = new KssFile(c);
            nameView.setText(currentFile.getString("name"));
            // Shows a one-based position, for example "3/10" for position 2 in ten rows.
            indexView.setText(getString(R.string.imageview_pageindex,
                    (position + 1) + "/" + c.getCount()));

            // Each page change also toggles the bars.
            toggleBars();
        }
    }

    @Override
    public void onNothingSelected(AdapterView parent) {

    }

    @Override
    public ActionBarIcon getActionBarType() {
        return ActionBarIcon.Empty;
    }

    @Override
    public boolean onActionBarAction(int id) {
        return false;
    }

    /**
     * Receives codes 1 to 4 from the delete and share-link callbacks; ImageViewHandler decides
     * what each one does.
     */
    Handler messageHandler = new ImageViewHandler(this);

    private void showBottomBar() {
        if (bottomBar.getVisibility() != View.VISIBLE) {
            // Slides the bar up from one bar-height below into place over 300 ms; it runs only
            // when the bar is hidden, so repeated calls don't restart the slide.
            TranslateAnimation anim = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                    0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF,
                    0);
            anim.setDuration(300);
            bottomBar.setAnimation(anim);
            bottomBar.setVisibility(View.VISIBLE);
        }
    }

    final void hideBottomBar() {
        if (bottomBar.getVisibility() == View.VISIBLE) {
            // Slides the bar down by its own height, then removes it from layout with GONE.
            TranslateAnimation anim = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                    0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                    1);
            anim.setDuration(300);
            bottomBar.setAnimation(anim);
            bottomBar.setVisibility(View.GONE);
        }
    }

    private void showTopBar() {
        if (topBar.getVisibility() != View.VISIBLE) {
            // Slides the top bar down from one bar-height above into place.
            TranslateAnimation anim = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                    0, Animation.RELATIVE_TO_SELF, -1,
                    Animation.RELATIVE_TO_SELF, 0);
            anim.setDuration(300);
            topBar.setAnimation(anim);
            topBar.setVisibility(View.VISIBLE);
        }
    }

    final void hideTopBar() {
        if (topBar.getVisibility() == View.VISIBLE) {
            // Slides the top bar up by its own height, then removes it from layout.
            TranslateAnimation anim = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                    0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                    -1);
            anim.setDuration(300);
            topBar.setAnimation(anim);
            topBar.setVisibility(View.GONE);
        }
    }

    /**
     * Posted by toggleBars two seconds after the bars are shown.
     */
    private final Runnable hideRunnable = new ImageViewRefreshTask(this);
    @Override
    public void onReload() {
        // Re-checks the empty state against the cursor the adapter currently holds.
        updateEmptyState(pageAdapter.getCursor());
    }
}
