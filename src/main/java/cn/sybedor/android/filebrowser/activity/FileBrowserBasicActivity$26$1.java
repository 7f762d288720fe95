package cn.sybedor.android.filebrowser.activity;

import cn.sybedor.android.kss.ICallback;
import cn.sybedor.android.kss.Result;

class FileBrowserBasicActivity$26$1
  extends ICallback.Stub
{
  final FileBrowserBasicActivity$26 parent;

  FileBrowserBasicActivity$26$1(FileBrowserBasicActivity$26 param26)
  {
    this.parent = param26;
  }
  
  @Override
  public void done(Result paramResult)
  {
    // Takes owner and path from the enclosing $26 instance and reports under code 3.
    parent.owner.prepareCallback(3, parent.filePath, paramResult);
  }
}
