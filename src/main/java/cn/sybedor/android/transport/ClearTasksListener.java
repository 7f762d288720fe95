/*
 * Clears transfer tasks for the activity's account when a dialog button is clicked. Page 0 of the
 * pager removes unfinished tasks and any other page removes finished ones. A failed remote call is
 * only logged, with the page index.
 */
package cn.sybedor.android.transport;

import android.content.DialogInterface;
import android.os.RemoteException;

import com.sybedor.log.Logger;

class ClearTasksListener implements DialogInterface.OnClickListener{
	
	final TransportActivity activity;
	ClearTasksListener(TransportActivity _activity){
		activity = _activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			if (activity.pager.getActualCurrentPage() == 0) {
                activity.transService
                        .removeAllNotFinishedTask(activity.accountName, null);
            } else {
                activity.transService
                        .removeAllFinishedTask(activity.accountName, null);
            }
		} catch (RemoteException e) {
			Logger.verbose("TransportActivity", "TabID = " + activity.pager.getActualCurrentPage(), e);
		}
	}
}
