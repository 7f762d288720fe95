/*
 * Builds SQL by joining strings: createTable and createIndex run their statements directly on db,
 * while the other methods return selection text or combine the argument arrays for its ?
 * placeholders.
 */
package cn.sybedor.android.utils;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

/**
 * SQL text helpers for the table creators and the providers' selections.
 */
public class SqlUtils {

    public static void createTable(SQLiteDatabase db, String table, String columns) {
        // Table and column text go into the statement as written, so they must already be valid
        // SQL; execSQL throws SQLException on error, for example when the table already exists.
        db.execSQL("CREATE TABLE " + table + " (" + columns + ")");
    }

    public static void createIndex(SQLiteDatabase db, String table, String index, String column) {
        db.execSQL("CREATE INDEX " + index + " ON " + table + "(" + column + ")");
    }

    /**
     * "column=?", for one selection argument.
     */
    public static String columnEquals(String column) {
        return column + "=?";
    }

    /**
     * Each column equal to its argument, in the given order: "a=? AND b=?".
     */
    public static String buildWhereClause(String[] columns) {
        return TextUtils.join("=? AND ", columns) + "=?";
    }

    /**
     * Both parts in parentheses joined by OR; an empty part gives the other one unchanged.
     */
    public static String or(String a, String b) {
        if (TextUtils.isEmpty(a)) {
            return b;
        }
        if (TextUtils.isEmpty(b)) {
            return a;
        }
        // The parentheses keep an AND inside either part from binding across the OR: "a=? AND b=?"
        // and "c=?" give "(a=? AND b=?) OR (c=?)".
        return "(" + a + ") OR (" + b + ")";
    }

    public static String format(String format, String[] args) {
        // Formats with the default locale.
        return String.format(format, (Object[]) args);
    }

    /**
     * The first array's values, then the second's; a null array adds nothing.
     */
    public static String[] concatArgs(String[] first, String[] second) {
        if (first == null) {
            // When one array is null the other is returned itself, not a copy; when both are null
            // the result is null.
            return second;
        }
        if (second == null) {
            return first;
        }
        String[] result = new String[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
