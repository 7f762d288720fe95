/*
 * Wraps the drawable that Context.getDrawable returns for resId and hands drawing and bounds to
 * it.
 */
package cn.sybedor.widget;

import android.content.Context;
import android.graphics.drawable.DrawableWrapper;

/**
 * An action bar icon loaded from a drawable resource.
 */
public class ActionBarDrawable extends DrawableWrapper {

    public ActionBarDrawable(Context context, int resId) {
        super(context.getDrawable(resId));
    }
}
