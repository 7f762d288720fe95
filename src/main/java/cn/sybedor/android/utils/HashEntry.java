/*
 * Entry in ChainedHashMap's chains. Both keys and the precomputed hash are fixed, while put
 * changes value in place and resize and removeEntry relink next.
 */
package cn.sybedor.android.utils;

/**
 * One mapping of a ChainedHashMap: two keys and a value, chained to the next in its bucket.
 */
public class HashEntry {

    final int hash;
    final Object firstKey;
    final Object secondKey;
    Object value;
    HashEntry next;

    HashEntry(int hash, Object firstKey, Object secondKey, Object value, HashEntry next) {
        this.hash = hash;
        this.firstKey = firstKey;
        this.secondKey = secondKey;
        this.value = value;
        this.next = next;
    }

    public Object getFirstKey() {
        return firstKey;
    }

    public Object getSecondKey() {
        return secondKey;
    }

    public Object getValue() {
        return value;
    }

    boolean matches(int hash, Object firstKey, Object secondKey) {
        // Comparing the stored hash first skips the equals calls for most entries in a shared
        // bucket; equal treats null as matching only null.
        return this.hash == hash && equal(this.firstKey, firstKey)
                && equal(this.secondKey, secondKey);
    }

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
