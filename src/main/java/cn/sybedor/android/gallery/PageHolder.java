/*
 * Keeps the progress bar and zoomable image of one gallery page, tied to its adapter.
 */
package cn.sybedor.android.gallery;

import android.widget.ProgressBar;

class PageHolder {
    ProgressBar progressBar;
    ScaleImageView image;

    final ImageViewAdapter adapter;

    PageHolder(ImageViewAdapter adapter) {
        this.adapter = adapter;
    }
}
