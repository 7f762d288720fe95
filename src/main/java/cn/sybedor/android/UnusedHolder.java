/*
 * Declares a public final class with no members of its own.
 */
package cn.sybedor.android;

public final class UnusedHolder {
}
