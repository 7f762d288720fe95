/*
 * Holds the progress listener and callback for an action of a KssActionService; both are set after
 * construction.
 */
package cn.sybedor.android.kss;

class ActionCallbacks {
	final KssActionService service;
	IProgressListener progressListener;
	ICallback callback;
	
	ActionCallbacks(KssActionService service) {
		this.service = service;
	}
}
