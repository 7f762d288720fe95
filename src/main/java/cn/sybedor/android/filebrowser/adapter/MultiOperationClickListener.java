/*
 * Handles a tap on one row's operation icon: switches the icon to its pressed image and asks the
 * adapter's activity to show the file menu for the file bound to that row.
 */
package cn.sybedor.android.filebrowser.adapter;

import android.view.View;
import android.widget.ImageView;

import cn.sybedor.android.kss.KssFile;
import cn.sybedor.skyworth.R;

class MultiOperationClickListener implements View.OnClickListener {
    final FileListAdapter adapter;

    final KssFile file;

    MultiOperationClickListener(FileListAdapter adapter, KssFile file) {
        this.adapter = adapter;
        this.file = file;
    }

    @Override
    public void onClick(View v) {
        ImageView imageView = (ImageView) v;
        imageView.setImageResource(R.drawable.icon_show_file_multi_operation_pressed);
        adapter.browserActivity.showFileMenu(v, file);
    }
}
