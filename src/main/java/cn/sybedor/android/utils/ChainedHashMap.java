/*
 * Maps a pair of keys to a value in a power-of-two table of singly linked HashEntry chains. put,
 * getEntry and removeEntry all hash both keys with hash, pick the bucket with hash & (length - 1)
 * and compare entries with HashEntry.matches. HashIterator and ValueIterator read table directly
 * and remove through removeEntry, so they follow the same bucket layout.
 */
package cn.sybedor.android.utils;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Hash map whose key is a pair of objects (either may be null), with chained buckets.
 */
public class ChainedHashMap {

    /**
     * The length stays a power of two (16, then doubled by resize), so the mask in getEntry always
     * yields a valid bucket.
     */
    HashEntry[] table = new HashEntry[16];
    int size;

    private static int hash(Object firstKey, Object secondKey) {
        // Example: key hashes 1 and 2 give h = 33; folding in the high bits leaves 33, so the
        // bucket is 33 & 15 = 1. A pair with both keys null hashes to 0.
        int h = (firstKey == null ? 0 : firstKey.hashCode()) * 31
                + (secondKey == null ? 0 : secondKey.hashCode());
        return h ^ (h >>> 16);
    }

    public Object get(Object firstKey, Object secondKey) {
        HashEntry entry = getEntry(firstKey, secondKey);
        return entry == null ? null : entry.value;
    }

    public HashEntry getEntry(Object firstKey, Object secondKey) {
        int hash = hash(firstKey, secondKey);
        for (HashEntry e = table[hash & (table.length - 1)]; e != null; e = e.next) {
            if (e.matches(hash, firstKey, secondKey)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Returns the value replaced, or null.
     */
    public Object put(Object firstKey, Object secondKey, Object value) {
        HashEntry entry = getEntry(firstKey, secondKey);
        if (entry != null) {
            Object old = entry.value;
            entry.value = value;
            return old;
        }
        // Checked before inserting: with 16 buckets the table doubles when the 13th new pair
        // arrives (size 12 >= 12). Replacing the value of an existing pair, above, never resizes.
        if (size >= table.length * 3 / 4) {
            resize();
        }
        int hash = hash(firstKey, secondKey);
        int i = hash & (table.length - 1);
        table[i] = new HashEntry(hash, firstKey, secondKey, value, table[i]);
        size++;
        return null;
    }

    private void resize() {
        HashEntry[] old = table;
        table = new HashEntry[old.length * 2];
        for (HashEntry e : old) {
            while (e != null) {
                HashEntry next = e.next;
                // Entries keep their stored hash, so no key is hashed again; pushing each entry
                // onto the head of its new bucket reverses the order within chains.
                int i = e.hash & (table.length - 1);
                e.next = table[i];
                table[i] = e;
                e = next;
            }
        }
    }

    public HashEntry removeEntry(Object firstKey, Object secondKey) {
        int hash = hash(firstKey, secondKey);
        int i = hash & (table.length - 1);
        for (HashEntry prev = null, e = table[i]; e != null; prev = e, e = e.next) {
            if (e.matches(hash, firstKey, secondKey)) {
                if (prev == null) {
                    table[i] = e.next;
                } else {
                    prev.next = e.next;
                }
                size--;
                return e;
            }
        }
        return null;
    }

    public void clear() {
        Arrays.fill(table, null);
        size = 0;
    }

    public boolean containsValue(Object value) {
        for (HashEntry e : table) {
            for (; e != null; e = e.next) {
                if (HashEntry.equal(value, e.value)) {
                    return true;
                }
            }
        }
        return false;
    }

    public Iterator entryIterator() {
        return new HashIterator(this);
    }

    public Iterator valueIterator() {
        return new ValueIterator(this);
    }
}
