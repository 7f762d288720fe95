/*
 * Turns the menu's entries into a horizontally scrolling row of text views, each with its icon
 * drawn above its title.
 */
package cn.sybedor.widget;

import java.util.List;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The file menu: one row of entries, each its icon above its title.
 */
public class FileOperationMenu extends ActionMenu {

    public FileOperationMenu(Context context) {
        super(context);
    }

    @Override
    protected View createContentView(List<ActionMenuItem> items) {
        LinearLayout row = new LinearLayout(context);
        for (int i = 0; i < items.size(); i++) {
            // A final copy of i for the listener; the entry at index 2 calls onItemClicked(2).
            final int position = i;
            TextView entry = new TextView(context);
            // Sets the top compound drawable at its intrinsic size, so the icon sits above the
            // text.
            entry.setCompoundDrawablesWithIntrinsicBounds(null, items.get(i).drawable, null, null);
            entry.setText(items.get(i).title);
            entry.setTextColor(Color.WHITE);
            entry.setGravity(Gravity.CENTER);
            // These values are pixels, not density-independent units.
            entry.setPadding(12, 12, 12, 12);
            entry.setBackgroundResource(android.R.drawable.list_selector_background);
            entry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClicked(position);
                }
            });
            row.addView(entry);
        }
        // Lets a row wider than the screen scroll instead of being clipped.
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.addView(row);
        return scroll;
    }
}
