/*
 * Loads one thumbnail on an executor thread and reports back by posting message 3 (file ready) or
 * 4 (failed) to the front of the service handler's queue. It first looks for a local thumbnail.
 * Then it checks that the request's account is current, that an indicator hash can be made and
 * that the network allows a download. Only after that does it download to a temporary file and
 * rename it into place.
 */
package cn.sybedor.android.kss;

import android.graphics.Rect;
import android.text.TextUtils;

import cn.sybedor.android.utils.FileUtils;

import com.sybedor.client.SybedorApi;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.util.LangUtils;

class ThumbLoadTask implements Runnable {
	final KssThumbService service;
	private final ThumbRequest request;
	
	public ThumbLoadTask(KssThumbService s, ThumbRequest req) {
		service = s;
		request = req;
	}
	
	@Override
	public void run() {
		// Passed to getThumb; its size afterwards becomes a lower bound on the size requested
		// below.
		Rect ret = new Rect(0, 0, 0, 0);
		String path = service.getThumb(request.hash, 
				request.width, request.height, true, ret);
		if (!TextUtils.isEmpty(path)) {
			request.file = new File(path);
			service.getHandler().sendMessageAtFrontOfQueue(service.getHandler().obtainMessage(
					3, request));
			return ;
		}
		
		final String account = service.mCurrentAccount;
		// The account is read once, so the comparison and the thumbnail directory use the same
		// value even if the service switches accounts meanwhile.
		SybedorApi api = LangUtils.equals(account, request.account)
				? service.getCurrentApi() : null;
		if (api == null) {
			request.recordError(new KssErrorException(1));
			service.getHandler().sendMessageAtFrontOfQueue(service.getHandler().obtainMessage(
					4, request));
			return ;
		}
		
		// Sizes of zero or less fall back to the service defaults. For example, width 0 with a
		// default of 120 and a rect width of 160 gives 160.
		int width = (request.width > 0 ? request.width : service.mDefThumbWidth);
		int height = (request.height > 0 ? request.height : service.mDefThumbHeight);
		
		final String path1 = request.uri;
		request.width = Math.max(width, ret.width());
		request.height = Math.max(height, ret.height());
		String hash = KssThumbService.getIndicator(
				request.hash, request.width, request.height);
		if (TextUtils.isEmpty(hash)) {
			request.recordError(new KssErrorException(1));
			service.getHandler().sendMessageAtFrontOfQueue(service.getHandler().obtainMessage(
					4, request));
			return ;
		}	
		
		// A result below 1 fails the request. Only 0 records an error, so a negative result posts
		// failure without counting toward the retry limit.
		int canDownload = service.isNetAvailable(request.allChildrenReady());
		if (canDownload < 1) {
			if (canDownload == 0) {
				request.recordError(new KssErrorException(0));
			}
			service.getHandler().sendMessageAtFrontOfQueue(service.getHandler().obtainMessage(
					4, request));
			return ;
		}
		
		File sd = service.getThumbPath(account);
		File finial = KssThumbService.generatePath(sd, hash);
		File temp = KssThumbService.generateTempPath(sd, hash);
		// If the final file already exists, the download is skipped.
		if (!finial.exists()) {
			try {
				api.getThumbnail(request.width, request.height, 
						KssFile.resolveSharePath(service.mResolver, path1), 
						temp.getAbsolutePath(), null);
				// A final file that appeared meanwhile is deleted so renameTo can succeed; the
				// delete result only shows in the error text.
				boolean del = true;
				if (finial.exists()) {
					del = finial.delete();
				}
				if (!temp.renameTo(finial)) {
					throw new FileNotFoundException("Failed rename temp file to "
							+ finial.getAbsolutePath() + " Del=" + del);
				}
				FileUtils.setPermissions(finial.getAbsolutePath(), 509, -1, -1);
				request.file = finial;
				service.getHandler().sendMessageAtFrontOfQueue(service.getHandler().obtainMessage(
						3, request));
			} catch(Throwable e) {
				request.recordError(e);
				service.getHandler().sendMessageAtFrontOfQueue(service.getHandler().obtainMessage(
						4, request));
				return ;
			}
		} else {
			request.file = finial;
			service.getHandler().sendMessageAtFrontOfQueue(service.getHandler().obtainMessage(
					3, request));
		}
	}

}
