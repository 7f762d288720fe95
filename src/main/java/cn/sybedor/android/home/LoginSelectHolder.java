/*
 * Plain holder that carries one LoginSelectActivity reference, set by whoever creates it.
 */
package cn.sybedor.android.home;

class LoginSelectHolder {
	LoginSelectActivity activity;
}
