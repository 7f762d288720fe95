package cn.sybedor.android.utils;

import java.util.Iterator;

/**
 * Wraps a HashIterator over the same map. remove deletes from the backing map.
 */
class EntryIterator implements Iterator
{

    final ChainedHashMap map;
    private HashIterator iterator;

    EntryIterator(ChainedHashMap eqvhm)
    {
        map = eqvhm;
        iterator = new HashIterator(eqvhm);
    }

    public boolean hasNext()
    {
        return iterator.hasNext();
    }

    public Object next()
    {
//      ADT: The next method of an EntryIterator must return a HashEntry's
//      value.
        HashEntry entry = iterator.nextEntry();
        return entry.getValue();
    }

    public void remove()
    {
        iterator.remove();
    }
}
