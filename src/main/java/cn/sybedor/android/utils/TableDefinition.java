/*
 * Extends TableBuilder without adding any method.
 */
package cn.sybedor.android.utils;

public interface TableDefinition extends TableBuilder {
}
