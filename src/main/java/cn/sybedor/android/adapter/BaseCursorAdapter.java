/*
 * Base for cursor-backed list adapters: subclasses supply the row views, and autoRequery is passed
 * straight to CursorAdapter.
 */
package cn.sybedor.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;

/**
 * The cursor adapter of the file lists and galleries. The cursors come from loaders, which own
 * and close them, so setCursor swaps without closing the old one.
 */
public abstract class BaseCursorAdapter extends CursorAdapter {

    public BaseCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    /**
     * swapCursor hands back the previous cursor, which is dropped here.
     */
    public void setCursor(Cursor c) {
        swapCursor(c);
    }
}
