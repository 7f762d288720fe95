/*
 * Two selection modes, NORMAL and MULTISELECT, with no fields or behaviour.
 */
package cn.sybedor.android.filebrowser.activity;

public enum SelectMode {
	NORMAL,
	MULTISELECT;
}
