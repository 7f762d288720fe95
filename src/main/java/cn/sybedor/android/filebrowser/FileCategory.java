/*
 * Values are compared by identity in FileBrowserHelper.collect and switched on in FileIconHelper.
 */
package cn.sybedor.android.filebrowser;

/**
 * The kinds of local files the upload page lists together.
 */
public enum FileCategory {
    Picture, Music, Doc, Apk, Video
}
