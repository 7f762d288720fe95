/*
 * Runs a background loop that mirrors the transfer provider into the service's task map. Each pass
 * reloads rows whose status is neither 1406 nor 1407, creates or refreshes a TransItem for each
 * row, submits it, and removes tasks whose rows are gone. It then starts pending transfers and
 * broadcasts the waiting and running counts. It exits once nothing runs and no update was
 * requested.
 */
package cn.sybedor.android.kss;

import android.content.Intent;
import android.database.Cursor;

import com.sybedor.log.Logger;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class TransUpdateThread extends Thread {
	final KssTransService service;
	int idColumnIndex;

	public TransUpdateThread(KssTransService s) {
		super("UpdateTransThread");
		service = s;
	}

	private Cursor loadCursor(Cursor old) {
		// The first pass runs the query and caches the _id column index; later passes requery the
		// same cursor.
		if (old == null) {
			old = service.mContext.getContentResolver().query(
					TransProvider.getContentUri(),
					null,
					new StringBuffer().append("status")
							.append(" not in('").append(1406)
							.append("','").append(1407)
							.append("')").toString(), null,
					"_id");
			if (old != null) {
				idColumnIndex = old.getColumnIndexOrThrow("_id");
			}
		} else {
			old.requery();
		}
		return old;
	}

	private void sendCountBroadcast(int waiting, int running) {
		Intent msg = new Intent(KssTransService.ACTION_TRANS_NOTIFICATION);
		msg.putExtra("waiting_count", waiting);
		msg.putExtra("running_count", running);
		service.mContext.sendBroadcast(msg);
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		Logger.info("KssTransService", "UpdateThread  start");

		Cursor lastCur = null;
		while (true) {
			// Starts with every known task id and drops each id seen in the cursor. What remains
			// are tasks whose rows vanished or reached an excluded status.
			Set<Integer> removeSet = new HashSet<Integer>(
					service.mTransTasks.keySet());

			lastCur = loadCursor(lastCur);

			if (lastCur != null && lastCur.getCount() > 0) {
				lastCur.moveToFirst();
				while (!lastCur.isAfterLast()) {
					int id = lastCur.getInt(idColumnIndex);
					TransItem ti = service.mTransTasks.get(id);
					removeSet.remove(id);
					if (ti == null) {
						ti = new TransItem(lastCur);
						service.mTransTasks.put(ti.getInt("_id"), ti);
					} else {
						ti.reload(lastCur, true);
					}
					service.mTransHandler.submitItem(ti);
					lastCur.moveToNext();
				}
			}

			Iterator<Integer> it = removeSet.iterator();
			while (it.hasNext()) {
				int id = it.next();
				TransItem ti = service.mTransTasks.remove(id);
				// Tasks of type 1 also have their temp_path file deleted; tasks of other types
				// keep their files.
				if (ti != null
						&& ti.getInt("task_type") == 1) {
					File file = new File(
							ti.getString("temp_path"));
					file.delete();
				}
				service.mTransHandler.removeTask(id);
			}

			service.mTransHandler.startPending();

			int running = service.mTransHandler.runningCount();
			int waiting = service.mTransHandler.pendingCount();
			boolean toExit = false;

			// Only the running count is checked, so waiting tasks alone do not keep the thread
			// alive; clearPending drops them on exit.
			if (running == 0) {
				toExit = true;
			}

			sendCountBroadcast(waiting, running);
			// The exit and the reset of updateRequested happen under the service lock, so a
			// request made during a pass keeps the loop going for one more pass.
			synchronized (service) {
				if (toExit && !service.updateRequested) {
					service.mUpdateThread = null;
					service.mTransHandler.clearPending();
					lastCur.close();
					break;
				} else {
					service.updateRequested = false;
				}
			}
			try {
				// Passes are one second apart. An interrupt is printed and the loop continues.
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Logger.info("KssTransService", "UpdateThread  stoped");
	}
}
