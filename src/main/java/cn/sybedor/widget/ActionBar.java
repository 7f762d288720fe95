/*
 * Builds a horizontal bar from layout attributes. It holds a left ImageButton, a title that fills
 * the free width, and up to maxItems item views added at the right. One click handler serves the
 * left button and every item view. For the left button it reports -1 or -2 according to the
 * current type; for an item it reports the item's index in items, so positions shift when an item
 * is removed. Items should come from newActionBarItem so they carry a context before addItem asks
 * for their view.
 */
package cn.sybedor.widget;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sybedor.android.StyleableIds;

/**
 * The bar at the top of a screen: the left icon (child 0), the title, then the items. A click
 * reaches the OnActionBarListener as -2 for the back icon, -1 for the logo, or the position of
 * the clicked item among the items.
 */
public class ActionBar extends LinearLayout {

    /**
     * Kept in the same order as the item views after the title; an item's index here is the
     * position reported on click.
     */
    private final List<ActionBarItem> items = new ArrayList<ActionBarItem>();
    private final ImageButton leftButton;
    private final TextView titleView;
    private final Drawable backDrawable;
    private final Drawable logoDrawable;
    /**
     * Read from the maxItems attribute, default 3; addItem refuses items beyond it, and a value of
     * 0 refuses every item.
     */
    private final int maxItems;
    /**
     * Null until setType runs, so a click on the left button reports -2 until the type is Logo.
     */
    private ActionBarIcon type;
    private OnActionBarListener listener;

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.ActionBar);
        backDrawable = a.getDrawable(StyleableIds.ActionBar_backDrawable);
        logoDrawable = a.getDrawable(StyleableIds.ActionBar_logoDrawable);
        maxItems = a.getInt(StyleableIds.ActionBar_maxItems, 3);
        CharSequence title = a.getText(StyleableIds.ActionBar_title);
        // Recycled only after every attribute has been read, since the array must not be used
        // afterwards.
        a.recycle();

        setOrientation(HORIZONTAL);
        leftButton = new ImageButton(context);
        leftButton.setOnClickListener(clickHandler);
        // Added first, so it is child 0 and sits at the left edge.
        addView(leftButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setSingleLine();
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setPadding(16, 0, 16, 0);
        // Width 0 with weight 1 lets the title take all the width the button and items leave,
        // which pushes the items to the right edge.
        addView(titleView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        titleView.setText(title);
    }

    /** Logo and Back show their icon, Empty none; null hides the bar. */
    public void setType(ActionBarIcon type) {
        this.type = type;
        if (type == null) {
            setVisibility(GONE);
            return;
        }
        // Empty still gets the back drawable, but the next line hides the button.
        leftButton.setImageDrawable(type == ActionBarIcon.Logo ? logoDrawable : backDrawable);
        leftButton.setVisibility(type == ActionBarIcon.Empty ? GONE : VISIBLE);
    }

    public void setOnActionBarListener(OnActionBarListener listener) {
        this.listener = listener;
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    /**
     * Changes only the image; a click still reports by type, for example -2 when the type is Back.
     */
    public void setLeftIcon(Drawable icon) {
        leftButton.setImageDrawable(icon);
    }

    /** Makes an item of the given class for this bar; add it with addItem. */
    public ActionBarItem newActionBarItem(Class<? extends ActionBarItem> klass) {
        try {
            // Any reflection failure, such as a missing, non-public or throwing constructor, ends
            // up as the IllegalArgumentException below.
            ActionBarItem item = klass.getDeclaredConstructor().newInstance();
            // The item's createItemView uses this context, so it must be set before getItemView
            // runs.
            item.setContext(getContext());
            return item;
        } catch (Exception e) {
            throw new IllegalArgumentException(klass + " needs a public no-argument constructor", e);
        }
    }

    /** Appends the item, keeping its id; returns null when the bar already holds maxItems. */
    public ActionBarItem addItem(ActionBarItem item) {
        if (items.size() >= maxItems) {
            return null;
        }
        // getItemView creates the view on its first call.
        View view = item.getItemView();
        view.setOnClickListener(clickHandler);
        // Adding an item that is already on the bar makes addView throw, since its view already
        // has a parent; items is left unchanged.
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        items.add(item);
        return item;
    }

    /** Gives the item the id its screen's handler switches on, then appends it. */
    public ActionBarItem addItem(ActionBarItem item, int itemId) {
        // The id is set even when the bar is full and the add below returns null.
        item.setItemId(itemId);
        return addItem(item);
    }

    public void removeItem(ActionBarItem item) {
        // Items after the removed one move down one place, so a click on what was position 2 now
        // reports 1.
        if (items.remove(item)) {
            removeView(item.getItemView());
        }
    }

    public ActionBarItem getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0 to size minus 1.
        return items.get(position);
    }

    /**
     * Field initializers run before the constructor body, so this handler already exists when the
     * constructor attaches it to leftButton.
     */
    private final OnClickListener clickHandler = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks are dropped while no listener is set.
            if (listener == null) {
                return;
            }
            if (v == leftButton) {
                listener.onAction(type == ActionBarIcon.Logo ? -1 : -2);
                return;
            }
            // Matches views by identity; with two items, a click on the second item's view reports
            // 1.
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getItemView() == v) {
                    listener.onAction(i);
                    return;
                }
            }
        }
    };
}
