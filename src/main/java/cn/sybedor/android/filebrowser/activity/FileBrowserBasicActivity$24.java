package cn.sybedor.android.filebrowser.activity;

import cn.sybedor.android.kss.ICallback;
import cn.sybedor.android.kss.Result;

class FileBrowserBasicActivity$24
  extends ICallback.Stub
{
  final FileBrowserBasicActivity owner;
  /**
   * index is zero-based within a batch of count items. With count 3, only index 2 calls back, and
   * earlier results are dropped.
   */
  final int index;
  final int count;
  final String filePath;

  FileBrowserBasicActivity$24(FileBrowserBasicActivity paramFileBrowserBasicActivity, int paramInt1, int paramInt2, String paramString)
  {
    this.owner = paramFileBrowserBasicActivity;
    this.index = paramInt1;
    this.count = paramInt2;
    this.filePath = paramString;
  }
  
  @Override
  public void done(Result paramResult)
  {
    // Only the last item of the batch reports back
    if (index == count - 1) {
      owner.prepareCallback(5, filePath, paramResult);
    }
  }
}
