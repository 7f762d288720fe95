/*
 * Shows a folder picker sized like a dialog, listing remote folders through a cursor loader so the
 * user can pick a target for a move, an upload or files shared in from other apps. onCreate reads
 * the intent action into action and collects shared file paths for sends. It then sizes the
 * window, builds the views and attaches listeners, in that order. Navigation keeps a stack of
 * earlier paths: opening a folder pushes the current path and restarts loader 0, and Back pops it.
 * Loader and sync callbacks switch the empty view between a loading text and an empty-folder text
 * whenever the adapter has no rows.
 */
package cn.sybedor.android.filebrowser.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import cn.sybedor.android.filebrowser.adapter.FileListAdapter;
import cn.sybedor.android.home.LoginSelectActivity;
import cn.sybedor.android.kss.KssFile;
import cn.sybedor.android.kss.KssFileQuery;
import cn.sybedor.android.kss.NotifyMode;
import cn.sybedor.cache.CacheDirs;
import cn.sybedor.skyworth.R;
import cn.sybedor.widget.ActionBarIcon;
import cn.sybedor.widget.ActionBarDrawable;
import cn.sybedor.widget.ActionBarItem;
import cn.sybedor.widget.RefreshAction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class FileBrowserDialogActivity
  extends FileBrowserBasicActivity
{
  private Button confirmButton;
  private View emptyView;
  private boolean initialized;
  private boolean isSelectUploadDestination;
  /**
   * Parent folders of the one shown, oldest first; onItemClick pushes onto it and onBackPressed
   * pops from it.
   */
  private ArrayList<String> pathStack = new ArrayList();
  /**
   * Set in onCreate to "move", "upload" or "send"; initViews reads it, so it must be set before
   * that call.
   */
  String action;
  ArrayList<String> sendFilePaths;
  /**
   * Ordering passed with every load: by type first, then by name using the localized collation.
   */
  private String sortOrder = "type,name COLLATE LOCALIZED";
  
  private void loadRoot()
  {
    // initLoader reuses loader 0 if it already exists, and unlike loadDirectoryPath this does not
    // call setCurrentPath.
    Uri uri = KssFileQuery.buildUri("/", 1, 1, null, -1, null, NotifyMode.AUTO, true);
    LoaderManager manager = getDataLoaderManager();
    Bundle args = new Bundle();
    args.putParcelable("load_data_uri", uri);
    args.putString("load_data_order", this.sortOrder);
    manager.initLoader(0, args, this);
  }
  
  private void attachListeners()
  {
    findViewById(R.id.button_cancel).setOnClickListener(new ClosePickerListener(this));
    this.confirmButton.setOnClickListener(new PickResultListener(this));
    this.listView.setOnItemClickListener(this);
    this.listView.setOnScrollListener(this);
  }
  
  /**
   * Returns local paths from the single stream of ACTION_SEND or the stream list of
   * ACTION_SEND_MULTIPLE. Content URIs are resolved through their _data column and file URIs
   * through their path. Any other action or scheme adds nothing, and paths inside the app's own
   * data folder are dropped.
   */
  private ArrayList<String> createFilePathFromIntent()
  {
    ArrayList paths = new ArrayList();
    Intent intent = getIntent();
    if (Intent.ACTION_SEND.equals(intent.getAction()))
    {
      Bundle extras = intent.getExtras();
      if (extras.containsKey(Intent.EXTRA_STREAM))
      {
        Uri uri = (Uri)extras.getParcelable(Intent.EXTRA_STREAM);
        String scheme = uri.getScheme();
        if (scheme.equals("content"))
        {
          Cursor cursor = getContentResolver().query(uri, null, null, null, null);
          // An empty cursor or a provider with no _data column leaves the path null, so it is skipped.
          int column = cursor.moveToFirst() ? cursor.getColumnIndex("_data") : -1;
          String path = column >= 0 ? cursor.getString(column) : null;
          cursor.close();
          if (isOutsideAppData(path)) {
            paths.add(path);
          }
        }
        else if (scheme.equals("file"))
        {
          String path = uri.getPath();
          if (isOutsideAppData(path)) {
            paths.add(path);
          }
        }
      }
    }
    else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()))
    {
      Bundle extras = intent.getExtras();
      if (extras.containsKey(Intent.EXTRA_STREAM))
      {
        // Each entry is handled like the single-stream case above.
        Iterator streams = extras.getParcelableArrayList(Intent.EXTRA_STREAM).iterator();
        for (;;)
        {
          if (!streams.hasNext()) {
            break;
          }
          Uri uri = (Uri)streams.next();
          String scheme = uri.getScheme();
          if (scheme.equals("content"))
          {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            int column = cursor.moveToFirst() ? cursor.getColumnIndex("_data") : -1;
            String path = column >= 0 ? cursor.getString(column) : null;
            cursor.close();
            if (isOutsideAppData(path)) {
              paths.add(path);
            }
          }
          else if (scheme.equals("file"))
          {
            String path = uri.getPath();
            if (isOutsideAppData(path)) {
              paths.add(path);
            }
          }
        }
      }
    }
    return paths;
  }
  
  private boolean isOutsideAppData(String path)
  {
    if (path == null) {
      return false;
    }
    try
    {
      // Canonical forms resolve ".." and symbolic links before the comparison, so a path that
      // reaches the data folder indirectly is still caught.
      String canonicalPath = new File(path).getCanonicalPath();
      String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
      // Appending the separator keeps sibling folders apart: with dataDir "/data/data/app",
      // "/data/data/app/files/a" is rejected but "/data/data/app2/a" passes.
      return (!canonicalPath.equals(dataDir)) && (!canonicalPath.startsWith(dataDir + File.separator));
    }
    catch (IOException e)
    {
      // A path that cannot be resolved is treated as inside and skipped.
      return false;
    }
  }
  
  private void fitWindowToDisplay()
  {
    Display display = getWindowManager().getDefaultDisplay();
    WindowManager.LayoutParams params = getWindow().getAttributes();
    // Example: a 1920 by 1080 display gives a 1824 by 1026 window; the int casts truncate any
    // fraction.
    params.height = ((int)(display.getHeight() * 0.95D));
    params.width = ((int)(display.getWidth() * 0.95D));
    getWindow().setAttributes(params);
    getAppActionBar().setBackgroundResource(R.drawable.filled_action_bar);
    getAppActionBar().getChildAt(0).setBackgroundResource(R.drawable.filled_left_action_bar);
  }
  
  /**
   * Builds the list, buttons and action bar. It must run before attachListeners, which uses
   * listView and confirmButton.
   */
  private void initViews()
  {
    this.emptyView = findViewById(android.R.id.empty);
    this.listView = ((ListView)findViewById(R.id.file_path_list));
    setTitle(R.string.livespace);
    this.confirmButton = ((Button)findViewById(R.id.button_confirm));
    // "send" gets the upload label, since isSelectUploadDestination is only read from the intent
    // for "upload" and is otherwise false.
    if (this.action.equals("move")) {
      this.confirmButton.setText(R.string.paste);
    } else if (this.isSelectUploadDestination) {
      this.confirmButton.setText(R.string.choose_dir);
    } else {
      this.confirmButton.setText(R.string.upload);
    }
    if (!this.action.equals("send"))
    {
      // The id 1000 given here is the one handleActionBarItem matches to open dialog 1.
      ActionBarItem newFolderItem = getAppActionBar().newActionBarItem(RefreshAction.class);
      newFolderItem.setDrawable(new ActionBarDrawable(getAppActionBar().getContext(), R.drawable.icon_create_new_folder));
      insertActionBarItem(newFolderItem, 1000);
    }
    setActionBarIcon(R.drawable.gd_action_bar_close);
    registerSyncReceiver();
    // Set right after registering, so onDestroy unregisters only when registration happened; an
    // activity finished early in onCreate never reaches this.
    this.initialized = true;
    this.adapter = new FileListAdapter(this, null, true);
    this.listView.setAdapter(this.adapter);
    this.listView.setEmptyView(this.emptyView);
    // With no login nothing loads here; for sends, a successful login result calls loadRoot from
    // onActivityResult.
    if (isAccountLogined(queryCurrentAccount())) {
      loadRoot();
    }
  }
  
  private void loadDirectoryPath(String path)
  {
    setCurrentPath(path);
    String fileName = CacheDirs.getFileName(path);
    Uri uri = KssFileQuery.buildUri(path, 1, 1, null, -1, null, NotifyMode.AUTO, true);
    LoaderManager manager = getDataLoaderManager();
    Bundle args = new Bundle();
    args.putParcelable("load_data_uri", uri);
    args.putString("load_data_order", this.sortOrder);
    // restartLoader, unlike initLoader, discards loader 0's old data and uses the new arguments,
    // so each navigation actually loads the new folder.
    manager.restartLoader(0, args, this);
    // When CacheDirs yields an empty name the generic title is shown; otherwise the last segment
    // of path.
    setTitle(TextUtils.isEmpty(fileName) ? getString(R.string.livespace) : new File(path).getName());
  }
  
  @Override
  protected void onSyncFinished()
  {
    setRowVisibleAndText(this.emptyView, R.id.empty_message, this.adapter.getCount() == 0, R.string.empty_folder);
  }
  
  @Override
  public CursorLoader onCreateLoader(int id, Bundle args)
  {
    // The loading text appears only while the list is empty, so existing rows stay visible during
    // a reload.
    setRowVisibleAndText(this.emptyView, R.id.empty_message, this.adapter.getCount() == 0, R.string.file_loading);
    return super.onCreateLoader(id, args);
  }
  
  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
  {
    super.onLoadFinished(loader, cursor);
    this.adapter.setCursor(cursor);
    setRowVisibleAndText(this.emptyView, R.id.empty_message, this.adapter.getCount() == 0, R.string.empty_folder);
  }
  
  @Override
  public void onLoaderReset(Loader<Cursor> loader)
  {
    // Clears the adapter's cursor once the loader releases it.
    this.adapter.setCursor((Cursor)null);
  }
  
  @Override
  public boolean handleActionBarItem(ActionBarItem item, int position)
  {
    switch (item.getItemId())
    {
    case 1000: 
      showDialog(1);
      break;
    default: 
      break;
    }
    // Returns true for every item, including ids that match no case.
    return true;
  }
  
  @Override
  public int getInnerLayoutId()
  {
    return R.layout.file_browser_dialog_content_view;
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
  public boolean onActionBarAction(int type)
  {
    onBackPressed();
    return true;
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // A cancelled login leaves the list unloaded.
    if (resultCode == RESULT_OK) {
      switch (requestCode)
      {
      case 1: 
        // Back from the login screen: load the root folder
        loadRoot();
        break;
      default: 
        break;
      }
    }
  }
  
  @Override
  public void onBackPressed()
  {
    if (this.pathStack.size() <= 0)
    {
      finish();
      return;
    }
    // Example: from "/" open "/a", then "/a/b"; the stack is ["/", "/a"]. Back loads "/a", Back
    // again loads "/", and a third Back finishes.
    loadDirectoryPath(this.pathStack.remove(this.pathStack.size() - 1));
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    String intentAction = intent.getAction();
    if (intentAction != null)
    {
      // Any non-null action other than "move" and "upload" is treated as a send.
      if (intentAction.equals("move"))
      {
        this.action = "move";
      }
      else if (intentAction.equals("upload"))
      {
        this.action = "upload";
        this.isSelectUploadDestination = intent.getBooleanExtra("is_select_upload_destination", false);
      }
      else
      {
        this.action = "send";
        if (!isAccountLogined(queryCurrentAccount()))
        {
          Intent loginIntent = new Intent(this, LoginSelectActivity.class);
          loginIntent.setAction("send_file_login");
          startActivityForResult(loginIntent, 1);
        }
        // Paths are collected even while the login screen is still pending.
        this.sendFilePaths = createFilePathFromIntent();
      }
    }
    else {
      // Finishing here skips all view setup, so initialized stays false.
      finish();
      return;
    }
    fitWindowToDisplay();
    initViews();
    attachListeners();
  }
  
  @Override
  protected void onDestroy()
  {
    if (this.initialized) {
      unregisterSyncReceiver();
    }
    super.onDestroy();
  }
  
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    Object item = parent.getItemAtPosition(position);
    // Ignores clicks whose item is not a Cursor row.
    if ((item == null) || (!(item instanceof Cursor))) {
      return;
    }
    Cursor cursor = (Cursor)item;
    if (cursor.getCount() <= 0) {
      return;
    }
    KssFile file = new KssFile(cursor);
    // Only folders (type 0) can be opened
    if (file.getInt("type") != 0) {
      return;
    }
    String path = file.getPath();
    // The push must come before loading, because loadDirectoryPath replaces the current path.
    this.pathStack.add(getCurrentPath());
    loadDirectoryPath(path);
  }
  
  @Override
  protected void onSyncFailed()
  {
    setRowVisibleAndText(this.emptyView, R.id.empty_message, this.adapter.getCount() == 0, R.string.empty_folder);
  }
  
  @Override
  protected void onSyncStarted()
  {
    setRowVisibleAndText(this.emptyView, R.id.empty_message, this.adapter.getCount() == 0, R.string.file_loading);
  }
}
