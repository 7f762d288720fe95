package cn.sybedor.android.utils;

import java.util.AbstractCollection;
import java.util.Iterator;

/**
 * Live view of the map's values. clear empties the whole map, and contains scans values through
 * containsValue.
 */
class ValueCollection extends AbstractCollection
{

    final ChainedHashMap map;

    ValueCollection(ChainedHashMap eqvhm)
    {
        super();
        map = eqvhm;
    }

    public void clear()
    {
//      ADT: The clear() method of a Collection removes all elements
//      from the collection.
        map.clear();
    }

    public boolean contains(Object arg0)
    {
//      ADT: The contains() method of a Collection returns whether the
//      param object is in the collection.
        return map.containsValue(arg0);
    }

    public boolean isEmpty()
    {
//      ADT: The isEmpty() method of a Collection returns whether the
//      collection is empty.
        return map.size == 0;
    }

    public Iterator iterator()
    {
//      ADT: The iterator() method of a Collection returns an Iterator
//      over the elements in the Collection
        return map.valueIterator();
    }

    public int size()
    {
//      ADT: The size() method of a Collection returns the size of the
//      Collection.
        return map.size;
    }
}
