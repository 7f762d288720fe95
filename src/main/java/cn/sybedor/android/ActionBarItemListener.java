/*
 * Routes action bar clicks to the activity: ids -2 and -1 go to onActionBarAction, and any other
 * id is looked up as an item and passed to handleActionBarItem.
 */
package cn.sybedor.android;

import cn.sybedor.widget.ActionBarItem;
import cn.sybedor.widget.OnActionBarListener;

class ActionBarItemListener implements OnActionBarListener {

	final BasicActivity activity;
	
	ActionBarItemListener(BasicActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onAction(int actionId) {
        switch (actionId) {
            case -2:{
                activity.onActionBarAction(actionId);
                break;
            }
            case -1:{
                activity.onActionBarAction(actionId);
                break;
            }
            // Any other id, including other negative values, is treated as an item id.
            default:{
                ActionBarItem item = activity.getAppActionBar().getItem(actionId);
                activity.handleActionBarItem(item, actionId);
                break;
            }
        }
	}
}
