/*
 * Iterates a ChainedHashMap's entries by keeping the next one found in advance: after follows the
 * current chain, then scans table from index for the next bucket that is not empty.
 */
package cn.sybedor.android.utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks the entries of a ChainedHashMap bucket by bucket. remove deletes from the map.
 */
class HashIterator implements Iterator {

    private final ChainedHashMap map;
    // Next bucket to look into once the current chain ends.
    private int index;
    private HashEntry next;
    private HashEntry current;

    HashIterator(ChainedHashMap map) {
        this.map = map;
        // Looking ahead in the constructor makes hasNext a plain null test.
        next = after(null);
    }

    private HashEntry after(HashEntry entry) {
        if (entry != null && entry.next != null) {
            return entry.next;
        }
        while (index < map.table.length) {
            HashEntry head = map.table[index++];
            if (head != null) {
                return head;
            }
        }
        return null;
    }

    public boolean hasNext() {
        return next != null;
    }

    public HashEntry nextEntry() {
        if (next == null) {
            throw new NoSuchElementException();
        }
        current = next;
        next = after(current);
        return current;
    }

    public Object next() {
        return nextEntry();
    }

    public void remove() {
        if (current == null) {
            throw new IllegalStateException();
        }
        // next was already found, so unlinking current cannot break the walk; clearing current
        // makes a second remove throw.
        map.removeEntry(current.firstKey, current.secondKey);
        current = null;
    }
}
