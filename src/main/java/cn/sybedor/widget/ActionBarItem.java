/*
 * Holds an item's drawable, description, text and id, and builds its view lazily on the first
 * getItemView. Setters store their value and refresh the view only once it exists; until then, the
 * first getItemView applies everything. Subclasses replace createItemView and updateItemView
 * together, because the default update casts the view to ImageButton.
 */
package cn.sybedor.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;

/**
 * An item of the action bar: an icon button. Items are made by ActionBar.newActionBarItem, which
 * gives them the bar's context; the id given to ActionBar.addItem(item, id) is what
 * getItemId returns.
 */
public class ActionBarItem {

    protected Context context;
    protected Drawable drawable;
    protected String text;
    protected int descriptionId;
    protected View itemView;
    /**
     * Stays 0 unless addItem(item, id) sets it.
     */
    private int itemId;

    public ActionBarItem() {
    }

    void setContext(Context context) {
        this.context = context;
    }

    void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public int getItemId() {
        return itemId;
    }

    public String getText() {
        return text;
    }

    public View getItemView() {
        if (itemView == null) {
            itemView = createItemView();
            // Applies the values that were set before the view existed.
            updateItemView();
        }
        return itemView;
    }

    protected View createItemView() {
        return new ImageButton(context);
    }

    /** Shows the current drawable and description on the view, once it exists. */
    protected void updateItemView() {
        ((ImageButton) itemView).setImageDrawable(drawable);
        // A descriptionId of 0 means no description and clears any earlier one.
        itemView.setContentDescription(descriptionId == 0 ? null : context.getText(descriptionId));
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
        if (itemView != null) {
            updateItemView();
        }
    }

    public void setContentDescription(int resId) {
        this.descriptionId = resId;
        if (itemView != null) {
            updateItemView();
        }
    }
}
