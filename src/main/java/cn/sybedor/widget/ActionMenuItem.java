/*
 * Resolves an entry's icon and title from resources once, at construction, and keeps a separate
 * action id.
 */
package cn.sybedor.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One entry of an ActionMenu: an icon, a title and the action id its listener switches on.
 */
public class ActionMenuItem {

    /**
     * Package-private so ActionMenu subclasses such as FileOperationMenu can read it directly.
     */
    final Drawable drawable;
    final CharSequence title;
    private final int actionId;

    public ActionMenuItem(Context context, int drawableId, int titleId, int actionId) {
        this.drawable = context.getDrawable(drawableId);
        this.title = context.getText(titleId);
        this.actionId = actionId;
    }

    public int getActionId() {
        return actionId;
    }
}
