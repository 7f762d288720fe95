package cn.sybedor.android.filebrowser.activity;

/**
 * The owner and path that FileBrowserBasicActivity$26$1 reports under code 3.
 */
class FileBrowserBasicActivity$26
{
  final FileBrowserBasicActivity owner;
  final String filePath;

  FileBrowserBasicActivity$26(FileBrowserBasicActivity paramFileBrowserBasicActivity, String paramString)
  {
    this.owner = paramFileBrowserBasicActivity;
    this.filePath = paramString;
  }
}
