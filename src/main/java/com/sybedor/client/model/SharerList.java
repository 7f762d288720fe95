/*
 * Sharer list parsed from a response map, keeping the response's cursor string with it.
 */
package com.sybedor.client.model;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SharerList
{
    public String cursor;
    public List sharers;

    public SharerList(Map response)
    {
        parseFields(response);
    }

    /**
     * sharers stays null when "sharers" is absent; each element map becomes a SharerInfo in order,
     * and a null element yields one with all fields null.
     */
    private void parseFields(Map response)
    {
        cursor = (String) response.get("cursor");
        Collection list = (Collection)response.get("sharers");
        if (list != null) {
            Iterator iter = list.iterator();
            sharers = new LinkedList();
            while (iter.hasNext())
                sharers.add(new SharerInfo((Map)iter.next()));
        }
    }
}
