package cn.sybedor.android.filebrowser.activity;

import cn.sybedor.android.kss.ICallback;
import cn.sybedor.android.kss.Result;
import cn.sybedor.cache.CacheDirs;

class FileBrowserBasicActivity$11
  extends ICallback.Stub
{
  final FileBrowserBasicActivity owner;
  final String filePath;

  FileBrowserBasicActivity$11(FileBrowserBasicActivity paramFileBrowserBasicActivity, String paramString)
  {
    this.owner = paramFileBrowserBasicActivity;
    this.filePath = paramString;
  }
  
  @Override
  public void done(Result paramResult)
  {
    // Unlike its siblings, this passes the value CacheDirs.getFileName derives from the path, not
    // the path itself.
    owner.prepareCallback(10, CacheDirs.getFileName(filePath), paramResult);
  }
}
