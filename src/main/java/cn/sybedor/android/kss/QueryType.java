/*
 * Entry kinds a query returns: all entries, files only (type 1) or folders only (type 0).
 */
package cn.sybedor.android.kss;

public enum QueryType {
	ALL, FILE, FOLDER;
}
