/*
 * Inflates a dashboard layout whose root is an ActionBarHost, takes its ActionBar, and stores
 * every code the bar passes to its listener in the field action. Each test clicks a view and then
 * reads that field: the first checks that an item keeps the id given to addItem while a click
 * reports the item's position, and the second checks the icon and code that setType gives the
 * leftmost child.
 */
package cn.sybedor.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cn.sybedor.skyworth.R;

/** The rules the screens' action-bar handlers rest on: item ids, click codes, the bar types. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ActionBarTest {

    private ActionBar bar;
    /**
     * Starts at Integer.MIN_VALUE so that a click which never reaches the listener leaves a value
     * no assertion expects.
     */
    private int action = Integer.MIN_VALUE;

    @Before
    public void inflate() {
        ActionBarHost host = (ActionBarHost) LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.gd_content_dashboard, null);
        bar = host.getActionBar();
        bar.setOnActionBarListener(id -> action = id);
    }

    @Test
    public void itemKeepsItsIdAndClickGivesItsPosition() {
        ActionBarItem search = bar.newActionBarItem(SearchAction.class);
        ActionBarItem refresh = bar.newActionBarItem(RefreshAction.class);
        bar.addItem(search, 2001);
        bar.addItem(refresh, 2000);
        assertEquals(2000, refresh.getItemId());
        refresh.getItemView().performClick();
        // Search was added first (position 0) and refresh second (position 1), so the click
        // reports 1, not the id 2000.
        assertEquals(1, action);
        assertSame(refresh, bar.getItem(action));

        // Select mode takes an item off and puts it back with addItem(item): the id must stay.
        bar.removeItem(search);
        bar.addItem(search);
        search.getItemView().performClick();
        // After search is removed, refresh moves to position 0 and search is appended at 1, so the
        // click again reports 1, and getItem(1) must still carry 2001.
        assertEquals(1, action);
        assertEquals(2001, bar.getItem(action).getItemId());
    }

    @Test
    public void typeChoosesTheLeftIconAndItsCode() {
        // This reference is held across setType calls, so the test expects each type change to
        // update this same view rather than replace it.
        View left = bar.getChildAt(0);
        bar.setType(ActionBarIcon.Back);
        assertNotNull(((ImageButton) left).getDrawable());
        left.performClick();
        // Back reports -2 and Logo reports -1, negative codes that cannot be confused with item
        // positions.
        assertEquals(-2, action);
        bar.setType(ActionBarIcon.Logo);
        left.performClick();
        assertEquals(-1, action);
        // A null type hides the whole bar, not just the icon.
        bar.setType(null);
        assertEquals(View.GONE, bar.getVisibility());
    }
}
