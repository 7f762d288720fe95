/*
 * Toggles one file's selection when its check icon is tapped. It asks the adapter's activity
 * whether the file is selected, then flips both the icon and the activity's selection.
 */
package cn.sybedor.android.filebrowser.activity;

import android.view.View;
import android.widget.ImageView;

import cn.sybedor.skyworth.R;

import java.io.File;

class CheckBoxClickListener implements View.OnClickListener {
    final LocalFileAdapter adapter;
    final File file;

    CheckBoxClickListener(LocalFileAdapter _adapter, File file) {
        adapter = _adapter;
        this.file = file;
    }

    @Override
    public void onClick(View v) {
        // The activity's selection, not the icon's current image, decides the new state, matching
        // how the adapter sets the icon on each bind.
        if (adapter.activity.isFileSelected(file)) {
            ((ImageView) v).setImageResource(R.drawable.icon_unchecked);
            adapter.activity.deselectFile(file);
        } else {
            ((ImageView) v).setImageResource(R.drawable.icon_checked);
            adapter.activity.selectFile(file);
        }
    }
}
