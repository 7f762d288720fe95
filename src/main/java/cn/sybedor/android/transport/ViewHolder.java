/*
 * Caches the views of one transfer-list row, kept as the row's tag, together with the
 * TransportAdapter given at construction.
 */
package cn.sybedor.android.transport;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Views of one row of the transfer list, kept as the row's tag.
 */
class ViewHolder {
    final TransportAdapter adapter;
    ImageView icon;
    ImageView typeIcon;
    ImageView closeButton;
    ProgressBar progressBar;
    TextView name;
    TextView description;
    TextView finishedTime;

    ViewHolder(TransportAdapter adapter) {
        this.adapter = adapter;
    }
}
