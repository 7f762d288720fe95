/*
 * Describes one thumbnail load: the account, source uri, content hash and size, plus whether it is
 * synchronous and whether it is ready. Other requests can be attached as children, and their ready
 * flags feed the retry and network checks. The retry count, last error and result file travel with
 * the request, and copyStateFrom copies them into another request.
 */
package cn.sybedor.android.kss;

import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

class ThumbRequest {
	public final String account;
	public final String uri;
	public final String hash;
	final Bundle extras;
	public final boolean sync;
	public final boolean ready;
	
	public int width;
	public int height;
	private final String key;
	
	private int retryCount = 0;
	
	Throwable error = null;
	File file = null;	// 最终文件
	ArrayList children;

	public ThumbRequest(String a, String u, String h, int w, int he,
			Bundle e, boolean s, boolean r) {
		account = a;
		uri = u;
		hash = h;
		width = w;
		height = he;
		extras = e;
		sync = s;
		ready = r;
		key = String.format("%s@%s-%d-%d", account, hash, width, height);
	}
	
	public void copyStateFrom(ThumbRequest another) {
		retryCount = another.retryCount;
        error = another.error;
        file = another.file;
	}
	
	/**
	 * Each recorded error counts toward the limit of three used by shouldRetry.
	 */
	public void recordError(Throwable e) {
		error = e;
		retryCount++;
	}
	
	public boolean shouldRetry() {
		// Three recorded errors end retrying. A KssErrorException as the last error also stops
		// retries at once.
		if (retryCount >= 3) {
			return false;
		}
		
		if ((error != null) && (error instanceof KssErrorException)) {
			return false;
		}
		
		return true;
	}
	
	public void addChild(ThumbRequest req) {
		if (children == null) {
			children = new ArrayList();
		}
		children.add(req);
	}
	
	/**
	 * True only if this request and every child are ready; the check stops at the first child that
	 * is not ready.
	 */
	public boolean allChildrenReady() {
		boolean ret = ready;
		if (ret && children != null) {
			Iterator itr = children.iterator();
			while (itr.hasNext()) {
				ThumbRequest r = (ThumbRequest) itr.next();
				ret &= r.ready;
				if (!ret) {
					break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * True if this request or any child is ready; children are checked only when this request is
	 * not ready.
	 */
	public boolean anyChildReady() {
		boolean ret = ready;
		if (!ret && children != null) {
			Iterator itr = children.iterator();
			while (itr.hasNext()) {
				ThumbRequest r = (ThumbRequest) itr.next();
				ret |= r.ready;
				if (ret) {
					break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * The key is taken from the requested width and height, and stays when the load raises them.
	 * For example, account "a", hash "h" and 96x96 give "a@h-96-96".
	 */
	public String getKey() {
		return key;
	}

	public Throwable getError() {
		return error;
	}
}
