/*
 * Runs the thumbnail service's work on one looper thread, chosen by message code. Code 1 starts a
 * thumbnail sync, 5 queues a batch of requests, and 2 queues one request and dispatches waiting
 * ones to the executor. Code 3 finishes a loaded thumbnail and 4 handles a failed one.
 * ThumbLoadTask posts codes 3 and 4, and both post a 2 afterwards, so each finished load pulls in
 * the next waiting request.
 */
package cn.sybedor.android.kss;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.sybedor.android.utils.NetworkUtils;

import com.sybedor.client.error.SybedorException;

import java.util.Collection;
import java.util.Iterator;

import org.apache.http.util.LangUtils;

class ThumbHandler extends Handler {
	final KssThumbService service;

	public ThumbHandler(KssThumbService s, Looper looper) {
		super(looper);
		service = s;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1: {
			service.doSyncThumb();
			break;
		}
		case 5: {
			// Batch entries are queued with false, and this case dispatches nothing; loading
			// starts at the next message 2.
			if (msg.obj != null && msg.obj instanceof Collection) {
				Iterator itr = ((Collection) msg.obj).iterator();
				while (itr.hasNext()) {
					Object obj = itr.next();
					if (obj instanceof ThumbRequest) {
						service.addRequest(
								(ThumbRequest) obj, false);
					}
				}
			}
			break;
		}
		case 2: {
			if (msg.obj != null && msg.obj instanceof ThumbRequest) {
				service.addRequest((ThumbRequest) msg.obj, true);
			}
			// When nothing is waiting or the API cannot work, the service is asked to stop. A
			// missing network instead leaves requests queued and does nothing.
			if (service.mThumbWaitRequest.size() > 0 && service.apiCanWork()) {
				if (NetworkUtils.isNetworkAvailable(service.mContext)) {
					while (service.mThumbWaitRequest.size() > 0) {
						// Dispatch stops once more than five tasks are active; the rest stay
						// queued for a later message 2.
						if (service.mThumbExecutor.getActiveCount() > 5) {
							break;
						}
						ThumbRequest r = (ThumbRequest) service.mThumbWaitRequest
								.remove(0);
						// The core size is raised to 6 so each execute can start a thread. It is
						// dropped back to 0 after the loop so idle threads may end.
						service.mThumbExecutor.setCorePoolSize(6);
						service.mThumbExecutor.execute(new ThumbLoadTask(service, r));
					}
					service.mThumbExecutor.setCorePoolSize(0);
				}
			} else {
				service.mContext.scheduleStop();
			}
			break;
		}
		case 3: {
			if (msg.obj != null && msg.obj instanceof ThumbRequest) {
				ThumbRequest request = (ThumbRequest) msg.obj;
				// Success is broadcast only when the database save succeeds. Either way the
				// request leaves the map, and the cache is trimmed.
				if (service.saveToDB(request)) {
					service.sendBroadcast(request, true);
				}
				service.mRequestMap.remove(request.getKey());
			}
			service.trimThumb();
			sendEmptyMessage(2);
			break;
		}
		case 4: {
			if (msg.obj != null && msg.obj instanceof ThumbRequest) {
				ThumbRequest request = (ThumbRequest) msg.obj;
				Throwable e = request.getError();
				// Retry decisions apply only while the request's account is still current. Error
				// code 15 marks that account's authorization expired instead of retrying.
				if (LangUtils.equals(service.mCurrentAccount, request.account)) {
					if (e != null
							&& e instanceof SybedorException
							&& ((SybedorException) e).getErrorCode() == 15) {
						KssAccountService as = (KssAccountService) service.mContext
								.getSubService(KssAccountService.class);
						as.markAuthExpired(request.account);
					} else if (request.anyChildReady() && request.shouldRetry()) {
						service.mThumbWaitRequest.add(request);
					}
				}
				// A request that is not queued again leaves the map, so a later load is not
				// merged into it.
				if (!service.mThumbWaitRequest.contains(request)) {
					service.mRequestMap.remove(request.getKey());
				}
				service.sendBroadcast(request, false);
			}
			sendEmptyMessage(2);
			break;
		}
		default: {
			super.handleMessage(msg);
			break;
		}
		}
	}
}
