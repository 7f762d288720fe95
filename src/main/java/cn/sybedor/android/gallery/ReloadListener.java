/*
 * Callback the gallery adapters invoke after each throttled content refresh.
 */
package cn.sybedor.android.gallery;

public interface ReloadListener {
	abstract void onReload();
}
