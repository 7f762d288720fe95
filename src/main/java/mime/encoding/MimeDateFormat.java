/*
 * Formats and parses dates by delegating to one SimpleDateFormat built with Locale.US, so day and
 * month names don't follow the default locale.
 */
package mime.encoding;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * RFC 822 dates of mail headers, e.g. "Tue, 14 Nov 2023 22:13:20 +0000".
 */
public class MimeDateFormat extends DateFormat {

    private final SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);

    /**
     * Giving DateFormat's own calendar and numberFormat fields the delegate's objects lets
     * setTimeZone and setLenient, which act on those fields, reach the delegate too.
     */
    public MimeDateFormat() {
        calendar = format.getCalendar();
        numberFormat = format.getNumberFormat();
    }

    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
        return format.format(date, toAppendTo, fieldPosition);
    }

    @Override
    public Date parse(String source, ParsePosition pos) {
        return format.parse(source, pos);
    }
}
