package cn.sybedor.android.filebrowser.activity;

import cn.sybedor.android.kss.ICallback;
import cn.sybedor.android.kss.Result;

/**
 * Callback for one path; it hands the result to the owning activity under code 9.
 */
class FileBrowserBasicActivity$25
  extends ICallback.Stub
{
  final FileBrowserBasicActivity owner;
  final String filePath;

  FileBrowserBasicActivity$25(FileBrowserBasicActivity paramFileBrowserBasicActivity, String paramString)
  {
    this.owner = paramFileBrowserBasicActivity;
    this.filePath = paramString;
  }
  
  @Override
  public void done(Result paramResult)
  {
    owner.prepareCallback(9, filePath, paramResult);
  }
}
