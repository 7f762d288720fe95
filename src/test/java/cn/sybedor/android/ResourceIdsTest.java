/*
 * Checks, through reflection over the public fields of StringIds and StyleableIds, that each
 * numeric id resolves at run time to a resource of the expected name or type; the plain
 * Application class is used in place of the app's own.
 */
package cn.sybedor.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The ids the code keeps in StringIds and StyleableIds must name the same resources at run time. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceIdsTest {

    @Test
    public void everyStringIdNamesItsString() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (Field f : StringIds.class.getFields()) {
            // Fields must be static ints; a field of another type makes getInt throw.
            int id = f.getInt(null);
            assertEquals(f.getName(), res.getResourceEntryName(id));
            assertEquals("string", res.getResourceTypeName(id));
        }
    }

    @Test
    public void everyStyleableIdIsAnAttr() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // One known pair is checked by name here; the loop below checks only types.
        assertEquals("title", res.getResourceEntryName(StyleableIds.ActionBar[StyleableIds.ActionBar_title]));
        for (Field f : StyleableIds.class.getFields()) {
            // The index fields are plain ints and are skipped; only the arrays hold resource ids.
            if (f.getType() != int[].class) continue;
            for (int id : (int[]) f.get(null)) {
                assertEquals("attr", res.getResourceTypeName(id));
            }
        }
    }
}
