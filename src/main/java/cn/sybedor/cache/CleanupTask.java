/*
 * Captures the arguments for the static ImageCache.cleanup call, so the cleanup over the given
 * keys and root can run later as a Runnable.
 */
package cn.sybedor.cache;

import java.util.HashSet;

class CleanupTask implements Runnable {

	final ImageCache cache;
	final HashSet keys;
	final String root;
	final boolean recursive;
	
	CleanupTask(ImageCache cache, HashSet keys,
			String root, boolean recursive) {
		this.cache = cache;
		this.keys = keys;
		this.root = root;
		this.recursive = recursive;
	}

	@Override
	public void run() {
		ImageCache.cleanup(keys, root, recursive);
	}

}
