package cn.sybedor.android.utils;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * Set view backed by a ChainedHashMap. clear and remove change the map itself, and size reads its
 * size field directly.
 */
class EntrySet extends AbstractSet
{

    final ChainedHashMap map;

    EntrySet(ChainedHashMap eqvhm)
    {
        super();
        map = eqvhm;
    }

    public void clear()
    {
//      ADT: The clear() method of a Set is specified to remove
//      all elements from the Set.
        map.clear();
    }

    public boolean contains(Object obj)
    {

        // An entry matches only if the map holds both of its keys and an equal value. A null value
        // matches only a null value.
        if(obj instanceof HashEntry)
        {
            HashEntry entry = (HashEntry)obj;

            HashEntry eqvhe = map.getEntry(entry.getFirstKey(), entry.getSecondKey());

            if (eqvhe != null)
            {
                Object value = entry.getValue();
                Object valuehe = eqvhe.getValue();
                if (value == null)
                {
                    return (valuehe == null);
                }
                else
                {
                    return (value.equals(valuehe));
                }
            }
        }
        return false;
    }

    public boolean isEmpty()
    {
//      ADT: The isEmpty() method of a Set tells if the Set is empty.
        return (map.size == 0);
    }

    public Iterator iterator()
    {
//      ADT: The iterator() method of a Set returns an Iterator.
        return map.entryIterator();
    }

    public boolean remove(Object obj)
    {
//      ADT: The remove() method removes a specified object from the set.
        if (obj instanceof HashEntry)
        {
            HashEntry entry = (HashEntry) obj;
            // Removal looks at the two keys only, not at the value.
            HashEntry eqvhe = map.removeEntry(entry.getFirstKey(), entry.getSecondKey());
            return (eqvhe != null);
        }
        return false;
    }

    public int size()
    {
//      ADT: The size() method returns the size of the set.
        return map.size;
    }
}
