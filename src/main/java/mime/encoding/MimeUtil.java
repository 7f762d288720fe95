/*
 * Static MIME helpers: case-insensitive checks of transfer-encoding names, and folding of long
 * header lines at whitespace.
 */
package mime.encoding;

import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class MimeUtil
{

    private static final Log LOG = LogFactory.getLog(MimeUtil.class);
    private static final Random RANDOM = new Random();
    private static int counter = 0;
    private static final ThreadLocal dateFormat = new DateFormatThreadLocal();

    private MimeUtil()
    {
    }

    // 行长超过76字符时在空白处插入CRLF折行
    public static String foldLine(String literal, int usedCharacters)
    {
        int len = literal.length();
        if(usedCharacters + len <= 76)
            return literal;
        StringBuilder out = new StringBuilder();
        // Starting at -usedCharacters makes nextPos - lastLineBreak count the characters already
        // on the first line. For example, with used 70 and "abc defgh", the gap is 9+70=79 > 76,
        // so the output is "abc\r\n defgh", with the space leading the next line.
        int lastLineBreak = -usedCharacters;
        int nextPos;
        // A literal with no space or tab skips the loop and is returned whole, even when too long.
        for(int pos = findWhitespace(literal, 0); pos != len; pos = nextPos)
        {
            nextPos = findWhitespace(literal, pos + 1);
            if(nextPos - lastLineBreak > 76)
            {
                out.append(literal.substring(Math.max(0, lastLineBreak), pos)).append("\r\n");
                lastLineBreak = pos;
            }
        }

        out.append(literal.substring(Math.max(0, lastLineBreak)));
        return out.toString();
    }

    public static boolean isBase64Encoding(String contentTransferEncoding)
    {
        return "base64".equalsIgnoreCase(contentTransferEncoding);
    }

    private static int findWhitespace(String s, int pos)
    {
        char ch = ' ';
        int i = pos;
        // Returns the index of the first space or tab at or after pos, or the string length if
        // there is none.
        for(int len = s.length(); i < len && (ch = s.charAt(i)) != ' ' && ch != '\t'; i++);
        return i;
    }

    public static boolean isQuotedPrintable(String contentTransferEncoding)
    {
        return "quoted-printable".equalsIgnoreCase(contentTransferEncoding);
    }

}
