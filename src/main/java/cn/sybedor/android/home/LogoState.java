/*
 * States used by LogoActivity's wait and update-check fields; only the update-check field is ever
 * set to DONE.
 */
package cn.sybedor.android.home;

enum LogoState {
	WAITING,
	READY,
	DONE
}
