/*
 * Keeps header fields in the order added and, alongside, a map from lower-cased name to that
 * name's fields in the same order. addHeader fills both, so lookups ignore case while iteration
 * and toString keep the original order; duplicate names are all kept.
 */
package mime.entity;

import mime.header.HeaderField;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Header implements Iterable
{

    private List<HeaderField> headers = new LinkedList<HeaderField>();
    private Map<String, List<HeaderField>> headersByName = new HashMap<String, List<HeaderField>>();
    
    /**
     * Case-insensitive; with several fields of one name the earliest added wins, and null comes
     * back when there is none.
     */
    public HeaderField getFirstHeader(String key)
    {
        List headerGroup = (List)headersByName.get(key.toLowerCase());
        if (headerGroup != null && !headerGroup.isEmpty())
            return (HeaderField)headerGroup.get(0);
        else
            return null;
    }
    
    public List<HeaderField> getHeaders()
    {
        // A read-only view: it reflects later additions but refuses changes.
        return Collections.unmodifiableList(headers);
    }
    
    public void addHeader(HeaderField headerField)
    {
        List headerGroup = (List<HeaderField>)headersByName.get(headerField.getName().toLowerCase());
        if (headerGroup == null)
        {
            headerGroup = new LinkedList();
            headersByName.put(headerField.getName().toLowerCase(), headerGroup);
        }
        headerGroup.add(headerField);
        headers.add(headerField);
    }
    
    @Override
    public Iterator<HeaderField> iterator()
    {
        return Collections.unmodifiableList(headers).iterator();
    }
    
    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder(128);
        Iterator iter = headers.iterator();
        HeaderField entry;
        // Every field, the last included, is followed by CR LF; an empty header gives an empty
        // string.
        for (; iter.hasNext(); buffer.append("\r\n"))
        {
            entry = (HeaderField)iter.next();
            buffer.append(entry.toString());
        }
        return buffer.toString();
    }
    
    
}
