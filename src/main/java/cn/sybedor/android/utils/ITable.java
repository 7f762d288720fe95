/*
 * Marker type that adds nothing to TableBuilder; TableCreator implements it.
 */
package cn.sybedor.android.utils;

public interface ITable extends TableBuilder {
}
