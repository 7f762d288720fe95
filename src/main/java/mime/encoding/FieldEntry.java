/*
 * Holds a header field's name with a single value and a value array, and orders entries by name
 * alone.
 */
package mime.encoding;

class FieldEntry implements Comparable
{

    String name;
    String value;
    String values[];

    FieldEntry(String name, String value, String values[])
    {
        this.name = null;
        this.value = null;
        this.values = null;
        this.name = name;
        this.value = value;
        this.values = values;
    }

    public int compareName(FieldEntry o)
    {
        // Uses case-sensitive String order, and both names must be non-null.
        return name.compareTo(o.name);
    }

    @Override
    public int compareTo(Object o)
    {
        return compareName((FieldEntry)o);
    }
}
