/*
 * Keeps an ordered list of entries and builds a fresh content view from it on every show. Entries
 * added or cleared while the popup is open appear only at the next show. A subclass's entry click
 * calls onItemClicked, which closes the popup before telling the listener.
 */
package cn.sybedor.widget;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup of actions shown under a view. Subclasses lay the entries out; a click closes the
 * popup and reaches the MenuActionListener with the entry's position.
 */
public abstract class ActionMenu extends PopupWindow {

    protected final Context context;
    private final List<ActionMenuItem> items = new ArrayList<ActionMenuItem>();
    private MenuActionListener listener;

    public ActionMenu(Context context) {
        super(context);
        this.context = context;
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0xFF37474F));
    }

    /** Builds the view showing the entries; a click on entry i calls onItemClicked(i). */
    protected abstract View createContentView(List<ActionMenuItem> items);

    protected void onItemClicked(int position) {
        dismiss();
        if (listener != null) {
            // The position indexes the list as it is now, so calling clearItems after show makes a
            // click throw IndexOutOfBoundsException.
            listener.onMenuAction(this, position, items.get(position));
        }
    }

    public void addItem(ActionMenuItem item) {
        items.add(item);
    }

    public void clearItems() {
        items.clear();
    }

    public void setListener(MenuActionListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        // Rebuilt on every call, so the view always reflects the current entries.
        setContentView(createContentView(items));
        showAsDropDown(anchor);
    }
}
