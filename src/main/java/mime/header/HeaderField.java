/*
 * An immutable name and value pair; toString joins them with a colon and a space, the form
 * Header.toString writes per line.
 */
package mime.header;

/**
 * One header line: its name and its value.
 */
public class HeaderField {

    private final String name;
    private final String body;

    public HeaderField(String name, String body) {
        this.name = name;
        this.body = body;
    }

    public String getName() {
        return name;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return name + ": " + body;
    }
}
