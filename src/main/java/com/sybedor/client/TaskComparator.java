/*
 * Orders queued futures by ascending priority, then by earlier start time; for example, equal
 * priorities with start times 1000 and 1200 give -200. Any pair that is not two TaskFutures
 * compares equal.
 */
package com.sybedor.client;

import java.util.Comparator;

final class TaskComparator implements Comparator {
    // Note: This comparator imposes orderings that are inconsistent with
    // equals.

    @Override
    public int compare(Object r1, Object r2) {
        return compareTasks((Runnable) r1, (Runnable) r2);
    }

    public int compareTasks(Runnable r1, Runnable r2) {
		if ((r1 instanceof TaskFuture && r2 instanceof TaskFuture)) {
			TaskFuture f1 = (TaskFuture) r1;
			TaskFuture f2 = (TaskFuture) r2;
			
			int result = f1.priority - f2.priority;
			if(result != 0){
				return result;
			}
			
			return (int)(f1.startTime - f2.startTime);
		}
		return 0;
    }
}
