/*
 * The fields are filled once per row, so a recycled row is refilled without searching its views
 * again.
 */
package cn.sybedor.android.filebrowser;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one row of file_browser_list_item, kept as the row's tag.
 */
public class FileItemViewHolder {
    public ImageView icon;
    public ImageView state;
    public ImageView multiOperation;
    public ImageView shared;
    public TextView name;
    public TextView count;
    public TextView size;
    public TextView modifiedTime;
}
