package cn.sybedor.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;
import java.util.Set;
import org.junit.Test;

/** The two-key map behind ShareFolderMap (user code, local path) -> remote path, and its views. */
public class ChainedHashMapTest {

    @Test
    public void putGetRemoveThroughEntrySetAndValues() {
        ChainedHashMap map = new ChainedHashMap();
        for (int i = 0; i < 100; i++) {
            map.put("u" + (i % 10), "/p" + i, "r" + i);
        }
        map.put("u1", "/p1", "r1b");
        map.put(null, "/p", null);
        assertEquals(101, map.values().size());
        assertEquals("r1b", map.get("u1", "/p1"));
        assertNull(map.get("u2", "/p1"));
        assertTrue(map.values().contains("r42"));

        Set entries = map.entrySet();
        HashEntry entry = map.getEntry("u2", "/p42");
        assertTrue(entries.contains(entry));
        assertTrue(entries.remove(entry));
        assertNull(map.get("u2", "/p42"));
        assertFalse(map.values().contains("r42"));

        int removed = 0;
        for (Iterator it = map.values().iterator(); it.hasNext(); removed++) {
            it.next();
            it.remove();
        }
        assertEquals(100, removed);
        assertTrue(entries.isEmpty());
    }
}
