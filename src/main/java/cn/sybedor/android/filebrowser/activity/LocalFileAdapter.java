/*
 * List adapter that draws the activity's local files, one java.io.File per row, reusing row views
 * through a view holder kept in each view's tag. Every getView call rebuilds the row's icon, name,
 * date, size, child count and check state, reading the selection and mode from the activity. A
 * fresh CheckBoxClickListener is attached on each bind, so a tap updates both that icon and the
 * activity's selection.
 */
package cn.sybedor.android.filebrowser.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sybedor.android.filebrowser.FileIconHelper;
import cn.sybedor.android.filebrowser.FileItemViewHolder;
import cn.sybedor.android.utils.FormatUtils;
import cn.sybedor.skyworth.R;

import java.io.File;
import java.util.List;

class LocalFileAdapter extends ArrayAdapter {

    /**
     * The same list handed to the superclass, kept so rows can be fetched by position; getView
     * casts each element to File.
     */
    private List files;
    final LocalFileBrowserActivity activity;
    private FileIconHelper iconLoader;

    public LocalFileAdapter(LocalFileBrowserActivity _activity, Context context,
            int resource, List objects) {
        super(context, resource, objects);
        activity = _activity;
        files = objects;
        iconLoader = new FileIconHelper(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FileItemViewHolder holder;
        // Inflates and looks up the child views only when no recycled row is offered; otherwise
        // the holder saved in the tag skips the repeated findViewById calls.
        if (convertView == null) {
            convertView = activity.inflater.inflate(R.layout.file_browser_list_item, null);
            holder = new FileItemViewHolder();
            holder.icon = (ImageView) convertView
                    .findViewById(R.id.file_icon);
            holder.multiOperation = (ImageView) convertView.findViewById(R.id.file_multi_operation);
            holder.name = (TextView) convertView.findViewById(R.id.file_name);
            holder.count = (TextView) convertView.findViewById(R.id.file_count);
            holder.size = (TextView) convertView.findViewById(R.id.file_size);
            holder.modifiedTime = (TextView) convertView.findViewById(R.id.modified_time);
            convertView.setTag(holder);
        } else {
            holder = (FileItemViewHolder) convertView.getTag();
        }
        File file = (File) files.get(position);
        boolean selected = activity.isFileSelected(file);
        // Folders get a fixed folder icon; any other file is passed to the icon helper with the
        // target view.
        if (file.isDirectory()) {
            holder.icon.setImageResource(R.drawable.icon_file_folder);
        } else {
            iconLoader.loadIcon(file, holder.icon);
        }
        // In download mode the check icon is hidden, though its image is still set below.
        if (activity.mode.equals(FileAction.ACTION_DOWNLOAD)) {
            holder.multiOperation.setVisibility(View.GONE);
        }
        holder.multiOperation.setImageResource(selected ? R.drawable.icon_checked
                : R.drawable.icon_unchecked);
        
        holder.name.setText(file.getName());
        
        holder.modifiedTime.setText(FormatUtils.formatDate(activity, file.lastModified()));
        // Folders show an empty size text; files show their byte length formatted.
        holder.size.setText(file.isDirectory() ? "" : FormatUtils.formatSize(file.length()));
        // The child count uses the same upload filter as the list, so a folder with 3 entries
        // passing the filter shows "(3)". When listFiles returns null, as for an unreadable
        // folder, the text is empty.
        holder.count.setText(file.isDirectory()
                && file.listFiles(activity.uploadFilter) != null ? "("
                + file.listFiles(activity.uploadFilter).length + ")" : "");

        // A new listener on each bind makes it refer to this row's current file, not the file a
        // recycled view showed before.
        holder.multiOperation.setOnClickListener(new CheckBoxClickListener(this, file));

        return convertView;
    }
}
