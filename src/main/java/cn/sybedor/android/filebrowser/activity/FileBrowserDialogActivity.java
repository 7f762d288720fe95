package cn.sybedor.android.filebrowser.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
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
   * Folders left behind while descending. Back pops the last one, and an empty stack closes the
   * activity.
   */
  private ArrayList<String> pathStack = new ArrayList();
  String action;
  ArrayList<String> sendFilePaths;
  /**
   * Order clause for the loader: by type, then by name using SQLite's locale-aware LOCALIZED
   * collation.
   */
  private String sortOrder = "type,name COLLATE LOCALIZED";
  
  /**
   * Loads the account root "/" under loader id 0. initLoader reuses an existing loader for that
   * id, so this only starts the first load.
   */
  private void loadRoot()
  {
    Uri localUri = KssFileQuery.buildUri("/", 1, 1, null, -1, null, NotifyMode.AUTO, true);
    LoaderManager localDataLoaderManager = getDataLoaderManager();
    Bundle localBundle = new Bundle();
    localBundle.putParcelable("load_data_uri", localUri);
    localBundle.putString("load_data_order", this.sortOrder);
    localDataLoaderManager.initLoader(0, localBundle, this);
  }
  
  private void attachListeners()
  {
    findViewById(R.id.button_cancel).setOnClickListener(new ConfirmDialogListener(this));
    this.confirmButton.setOnClickListener(new PickResultListener(this));
    this.listView.setOnItemClickListener(this);
    this.listView.setOnScrollListener(this);
  }
  
  /**
   * Collects local paths from a SEND or SEND_MULTIPLE intent. Content URIs are resolved through
   * their _data column. Schemes other than content and file are skipped, as are paths inside the
   * app's data folder. Other actions yield an empty list.
   */
  private ArrayList<String> createFilePathFromIntent()
  {
    ArrayList localArrayList = new ArrayList();
    Intent localIntent = getIntent();
    if ("android.intent.action.SEND".equals(localIntent.getAction()))
    {
      Bundle localBundle2 = localIntent.getExtras();
      if (localBundle2.containsKey("android.intent.extra.STREAM"))
      {
        Uri localUri = (Uri)localBundle2.getParcelable("android.intent.extra.STREAM");
        String str = localUri.getScheme();
        if (str.equals("content"))
        {
          Cursor localCursor = getContentResolver().query(localUri, null, null, null, null);
          // An empty cursor or a provider with no _data column leaves the path null, so it is skipped.
          int j = localCursor.moveToFirst() ? localCursor.getColumnIndex("_data") : -1;
          String str2 = j >= 0 ? localCursor.getString(j) : null;
          localCursor.close();
          if (isOutsideAppData(str2)) {
            localArrayList.add(str2);
          }
        }
        else if (str.equals("file"))
        {
          String str3 = localUri.getPath();
          if (isOutsideAppData(str3)) {
            localArrayList.add(str3);
          }
        }
      }
    }
    else if ("android.intent.action.SEND_MULTIPLE".equals(localIntent.getAction()))
    {
      Bundle localBundle1 = localIntent.getExtras();
      if (localBundle1.containsKey("android.intent.extra.STREAM"))
      {
        Iterator localIterator = localBundle1.getParcelableArrayList("android.intent.extra.STREAM").iterator();
        for (;;)
        {
          if (!localIterator.hasNext()) {
            break;
          }
          Parcelable localParcelable = (Parcelable)localIterator.next();
          Uri localUri = (Uri)localParcelable;
          String str = localUri.getScheme();
          if (str.equals("content"))
          {
            Cursor localCursor = getContentResolver().query(localUri, null, null, null, null);
            int i = localCursor.moveToFirst() ? localCursor.getColumnIndex("_data") : -1;
            String str2 = i >= 0 ? localCursor.getString(i) : null;
            localCursor.close();
            if (isOutsideAppData(str2)) {
              localArrayList.add(str2);
            }
          }
          else if (str.equals("file"))
          {
            String str3 = localUri.getPath();
            if (isOutsideAppData(str3)) {
              localArrayList.add(str3);
            }
          }
        }
      }
    }
    return localArrayList;
  }
  
  /**
   * Canonical paths resolve symlinks and "..", so a path that climbs back into the data folder
   * still counts as inside. Null or an unresolvable path returns false, and the path is left out.
   */
  private boolean isOutsideAppData(String paramString)
  {
    if (paramString == null) {
      return false;
    }
    try
    {
      String str1 = new File(paramString).getCanonicalPath();
      String str2 = new File(getApplicationInfo().dataDir).getCanonicalPath();
      // Appending the separator stops a sibling folder such as dataDir + "2" from matching as a
      // prefix.
      return (!str1.equals(str2)) && (!str1.startsWith(str2 + File.separator));
    }
    catch (IOException localIOException)
    {
      return false;
    }
  }
  
  private void fitWindowToDisplay()
  {
    Display localDisplay = getWindowManager().getDefaultDisplay();
    WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
    // The window takes 95% of each display dimension, so an 800 px tall display gives 760 px.
    localLayoutParams.height = ((int)(localDisplay.getHeight() * 0.95D));
    localLayoutParams.width = ((int)(localDisplay.getWidth() * 0.95D));
    getWindow().setAttributes(localLayoutParams);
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
    if (this.action.equals("move")) {
      this.confirmButton.setText(R.string.paste);
    } else if (this.isSelectUploadDestination) {
      this.confirmButton.setText(R.string.choose_dir);
    } else {
      this.confirmButton.setText(R.string.upload);
    }
    // The new-folder item is offered only when moving or uploading. Its id 1000 is matched in
    // handleActionBarItem.
    if (!this.action.equals("send"))
    {
      ActionBarItem localActionBarItem = getAppActionBar().newActionBarItem(RefreshAction.class);
      localActionBarItem.setDrawable(new ActionBarDrawable(getAppActionBar().getContext(), R.drawable.icon_create_new_folder));
      insertActionBarItem(localActionBarItem, 1000);
    }
    setActionBarIcon(R.drawable.gd_action_bar_close);
    registerSyncReceiver();
    // Set only after registering, so onDestroy unregisters only what was registered.
    this.initialized = true;
    this.adapter = new FileListAdapter(this, null, true);
    this.listView.setAdapter(this.adapter);
    this.listView.setEmptyView(this.emptyView);
    // Without a login, the root is loaded later, in onActivityResult, once the login screen
    // returns OK.
    if (isAccountLogined(queryCurrentAccount())) {
      loadRoot();
    }
  }
  
  private void loadDirectoryPath(String paramString)
  {
    setCurrentPath(paramString);
    String str = CacheDirs.getFileName(paramString);
    Uri localUri = KssFileQuery.buildUri(paramString, 1, 1, null, -1, null, NotifyMode.AUTO, true);
    LoaderManager localDataLoaderManager = getDataLoaderManager();
    Bundle localBundle = new Bundle();
    localBundle.putParcelable("load_data_uri", localUri);
    localBundle.putString("load_data_order", this.sortOrder);
    // restartLoader, not initLoader, so the existing loader id 0 switches to the new folder's URI.
    localDataLoaderManager.restartLoader(0, localBundle, this);
    // An empty file name means the root, which is shown under the app's space title.
    setTitle(TextUtils.isEmpty(str) ? getString(R.string.livespace) : new File(paramString).getName());
  }
  
  @Override
  protected void onSyncFinished()
  {
    setRowVisibleAndText(this.emptyView, R.id.empty_message, this.adapter.getCount() == 0, R.string.empty_folder);
  }
  
  @Override
  public CursorLoader onCreateLoader(int paramInt, Bundle paramBundle)
  {
    // Shows the loading message while the list is empty, until onLoadFinished replaces it.
    setRowVisibleAndText(this.emptyView, R.id.empty_message, this.adapter.getCount() == 0, R.string.file_loading);
    return super.onCreateLoader(paramInt, paramBundle);
  }
  
  @Override
  public void onLoadFinished(Loader<Cursor> paramCursorLoader, Cursor paramCursor)
  {
    super.onLoadFinished(paramCursorLoader, paramCursor);
    this.adapter.setCursor(paramCursor);
    // This check must follow setCursor so it counts the new rows.
    setRowVisibleAndText(this.emptyView, R.id.empty_message, this.adapter.getCount() == 0, R.string.empty_folder);
  }
  
  @Override
  public void onLoaderReset(Loader<Cursor> paramCursorLoader)
  {
    this.adapter.setCursor((Cursor)null);
  }
  
  @Override
  public boolean handleActionBarItem(ActionBarItem paramActionBarItem, int paramInt)
  {
    switch (paramActionBarItem.getItemId())
    {
    case 1000: 
      showDialog(1);
      break;
    default: 
      break;
    }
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
  public boolean onActionBarAction(int paramInt)
  {
    onBackPressed();
    return true;
  }
  
  @Override
  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
    // -1 is Activity.RESULT_OK. A cancelled login leaves the list unloaded.
    if (paramInt2 == -1) {
      switch (paramInt1)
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
    ArrayList localArrayList = this.pathStack;
    int i = -1 + this.pathStack.size();
    loadDirectoryPath((String)localArrayList.remove(i));
  }
  
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    Intent localIntent = getIntent();
    String str = localIntent.getAction();
    // A missing action closes the activity before any view setup, so initialized stays false.
    if (str != null)
    {
      if (str.equals("move"))
      {
        this.action = "move";
      }
      else if (str.equals("upload"))
      {
        this.action = "upload";
        this.isSelectUploadDestination = localIntent.getBooleanExtra("is_select_upload_destination", false);
      }
      else
      {
        // Any action other than move or upload is treated as send.
        this.action = "send";
        if (!isAccountLogined(queryCurrentAccount()))
        {
          Intent localIntent2 = new Intent(this, LoginSelectActivity.class);
          localIntent2.setAction("send_file_login");
          startActivityForResult(localIntent2, 1);
        }
        // Paths are read at once, even while the login screen is still pending.
        this.sendFilePaths = createFilePathFromIntent();
      }
    }
    else {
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
  public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
  {
    Object localObject = paramAdapterView.getItemAtPosition(paramInt);
    if ((localObject == null) || (!(localObject instanceof Cursor))) {
      return;
    }
    Cursor localCursor = (Cursor)localObject;
    if (localCursor.getCount() <= 0) {
      return;
    }
    KssFile localKssFile = new KssFile(localCursor);
    // Only folders (type 0) can be opened
    if (localKssFile.getInt("type") != 0) {
      return;
    }
    String str = localKssFile.getPath();
    // Push the current folder before navigating so that back returns to it.
    this.pathStack.add(getCurrentPath());
    loadDirectoryPath(str);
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
