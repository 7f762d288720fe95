/*
 * Gives each thread its own MimeDateFormat, created on that thread's first get, so no formatter
 * instance is shared between threads.
 */
package mime.encoding;

import java.text.DateFormat;

final class DateFormatThreadLocal extends ThreadLocal
{

    DateFormatThreadLocal()
    {
    }

    protected DateFormat createDateFormat()
    {
        return new MimeDateFormat();
    }

    @Override
    protected Object initialValue()
    {
        return createDateFormat();
    }
}
