/*
 * Yields a ChainedHashMap's values instead of its entries by handing every call to a HashIterator
 * over the same map, so order, hasNext and remove behave exactly as they do there.
 */
package cn.sybedor.android.utils;

import java.util.Iterator;

/**
 * Wraps a HashIterator over the same map. remove deletes from the backing map.
 */
class ValueIterator implements Iterator
{

    final ChainedHashMap map;
    private HashIterator iterator;

    ValueIterator(ChainedHashMap eqvhm)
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
//      ADT: The next method of a ValueIterator must return a HashEntry's
//      value.
        HashEntry entry = iterator.nextEntry();
        return entry.getValue();
    }

    public void remove()
    {
        iterator.remove();
    }
}
