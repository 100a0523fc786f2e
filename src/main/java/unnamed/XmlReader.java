/*
 * A caller loops on next() until it returns END_DOCUMENT, reading getName, getText and the
 * attributes after each call. These hold only the current event, since next() clears the
 * attributes and text before it reads. One character of lookahead lives in peeked and is shared by
 * every helper through peek and read. For an empty tag, emptyTag is set while its attributes are
 * read, so the following next() reports END_TAG with the same name and reads no input. Input that
 * ends inside a tag, comment, CDATA section or attribute value throws IOException.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * A small pull reader over the server's XML replies. next() moves to the next event: a start tag,
 * an end tag, a run of text (text between tags, whitespace included, is one TEXT event) or the end
 * of the document. Declarations, processing instructions and comments are skipped; an empty tag
 * <a/> gives a start tag and then an end tag. Entities and CDATA sections come back as text.
 */
public class XmlReader {
    public static final int START_DOCUMENT = 0;
    public static final int END_DOCUMENT = 1;
    public static final int START_TAG = 2;
    public static final int END_TAG = 3;
    public static final int TEXT = 4;

    private Reader reader;
    /**
     * -2 means no character is buffered; -1 already means end of input, as Reader.read returns it,
     * so the sentinel must lie outside both ranges.
     */
    private int peeked = -2;
    private int eventType = START_DOCUMENT;
    private String name;
    private String text;
    // names and values in turn
    private Vector attributes = new Vector();
    private boolean emptyTag;

    public XmlReader(Reader reader) throws IOException {
        this.reader = reader;
    }

    public int next() throws IOException {
        attributes.removeAllElements();
        text = null;
        if (emptyTag) {
            emptyTag = false;
            eventType = END_TAG;
            return eventType;
        }
        while (true) {
            int c = peek();
            if (c == -1) {
                name = null;
                eventType = END_DOCUMENT;
                return eventType;
            }
            // Anything other than '<' starts text, so whitespace between tags is a TEXT event too;
            // readText stops at the next '<' without consuming it.
            if (c != '<') {
                name = null;
                text = readText();
                eventType = TEXT;
                return eventType;
            }
            // Consumes the '<' so the next peek sees the character after it.
            read();
            c = peek();
            if (c == '/') {
                read();
                name = readName();
                // Skips any space and the closing '>' after the end tag's name.
                skipPast(">");
                eventType = END_TAG;
                return eventType;
            }
            if (c == '?') {
                skipPast("?>");
                continue;
            }
            if (c == '!') {
                read();
                // After "<!", a '-' is taken as a comment and a '[' as CDATA; anything else is
                // skipped up to the first '>'.
                if (peek() == '-') {
                    skipPast("-->");
                    continue;
                }
                if (peek() == '[') {
                    // The '[' is still unread, so skipping past "CDATA[" consumes the whole
                    // "[CDATA["; the body up to "]]>" is returned raw, with no entity decoding.
                    skipPast("CDATA[");
                    name = null;
                    text = readUntil("]]>");
                    eventType = TEXT;
                    return eventType;
                }
                skipPast(">");
                continue;
            }
            name = readName();
            readAttributes();
            eventType = START_TAG;
            return eventType;
        }
    }

    public int getEventType() {
        return eventType;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public int getAttributeCount() {
        // attributes holds name, value, name, value, so the count is half its size; a="1" b="2"
        // gives four entries and a count of 2.
        return attributes.size() / 2;
    }

    public String getAttribute(String attributeName) {
        // Steps by two over the names only; when a name repeats, the first match wins, and null
        // means the attribute is absent.
        for (int i = 0; i < attributes.size(); i += 2) {
            if (attributes.elementAt(i).equals(attributeName)) {
                return (String) attributes.elementAt(i + 1);
            }
        }
        return null;
    }

    /**
     * Returns text without the first occurrence of part (text itself when part does not occur).
     */
    public static String removeFirst(String text, String part) {
        // Uses indexOf, so only the earliest match is cut; removeFirst("a-b-c", "-") gives "ab-c".
        int index = text.indexOf(part);
        if (index == -1) {
            return text;
        }
        return text.substring(0, index) + text.substring(index + part.length());
    }

    private int peek() throws IOException {
        if (peeked == -2) {
            peeked = reader.read();
        }
        return peeked;
    }

    /**
     * Returns the buffered character and clears the buffer, so the following peek reads a fresh
     * character from the reader.
     */
    private int read() throws IOException {
        int c = peek();
        peeked = -2;
        return c;
    }

    private void skipSpace() throws IOException {
        int c = peek();
        while (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
            read();
            c = peek();
        }
    }

    private String readName() throws IOException {
        StringBuffer sb = new StringBuffer();
        int c = peek();
        // A name ends at '>', '/', '=', whitespace or end of input, none of which it consumes, so
        // it can be empty.
        while (c != -1 && c != '>' && c != '/' && c != '=' && c != ' ' && c != '\t' && c != '\r' && c != '\n') {
            sb.append((char) read());
            c = peek();
        }
        return sb.toString();
    }

    private void readAttributes() throws IOException {
        while (true) {
            skipSpace();
            int c = peek();
            // End of input before the tag closes is an error here rather than an END_DOCUMENT
            // event.
            if (c == -1) {
                throw new IOException("unexpected end in tag " + name);
            }
            if (c == '>') {
                read();
                return;
            }
            if (c == '/') {
                read();
                // Skips the '>' after '/' and leaves emptyTag set for the next call to next().
                skipPast(">");
                emptyTag = true;
                return;
            }
            String attributeName = readName();
            skipSpace();
            if (read() != '=') {
                throw new IOException("no value for attribute " + attributeName);
            }
            skipSpace();
            // Either quote kind opens the value and only the same kind closes it, so a="it's"
            // keeps the apostrophe.
            int quote = read();
            if (quote != '"' && quote != '\'') {
                throw new IOException("unquoted value for attribute " + attributeName);
            }
            StringBuffer value = new StringBuffer();
            c = read();
            while (c != quote) {
                if (c == -1) {
                    throw new IOException("unexpected end in attribute " + attributeName);
                }
                if (c == '&') {
                    // The '&' is already consumed; readEntity reads on to ';' and returns the
                    // decoded text.
                    value.append(readEntity());
                } else {
                    value.append((char) c);
                }
                c = read();
            }
            // Name first, then value, keeping the pairing that getAttribute and getAttributeCount
            // rely on.
            attributes.addElement(attributeName);
            attributes.addElement(value.toString());
        }
    }

    private String readText() throws IOException {
        StringBuffer sb = new StringBuffer();
        int c = peek();
        while (c != -1 && c != '<') {
            read();
            // c has already been consumed here, so after '&' the entity body follows directly.
            if (c == '&') {
                sb.append(readEntity());
            } else {
                sb.append((char) c);
            }
            c = peek();
        }
        return sb.toString();
    }

    // reads after '&' up to and including ';'
    private String readEntity() throws IOException {
        StringBuffer sb = new StringBuffer();
        int c = read();
        while (c != ';' && c != -1) {
            sb.append((char) c);
            c = read();
        }
        String entity = sb.toString();
        // Five named entities and numeric references are decoded: "#x41" parses 41 as hex to 65,
        // giving 'A', and "#65" does the same in decimal; any other entity comes back unchanged
        // with its '&' and ';'.
        if (entity.equals("lt")) {
            return "<";
        } else if (entity.equals("gt")) {
            return ">";
        } else if (entity.equals("amp")) {
            return "&";
        } else if (entity.equals("quot")) {
            return "\"";
        } else if (entity.equals("apos")) {
            return "'";
        } else if (entity.startsWith("#x")) {
            return String.valueOf((char) Integer.parseInt(entity.substring(2), 16));
        } else if (entity.startsWith("#")) {
            return String.valueOf((char) Integer.parseInt(entity.substring(1)));
        }
        return "&" + entity + ";";
    }

    private void skipPast(String end) throws IOException {
        readUntil(end);
    }

    // reads up to and including end; returns what came before it
    private String readUntil(String end) throws IOException {
        StringBuffer sb = new StringBuffer();
        while (true) {
            int c = read();
            if (c == -1) {
                throw new IOException("unexpected end, expected " + end);
            }
            sb.append((char) c);
            int length = sb.length();
            // Compares the buffer's tail with end after each character; readUntil("-->") on "x
            // -->" returns "x ".
            if (length >= end.length() && sb.toString().endsWith(end)) {
                return sb.toString().substring(0, length - end.length());
            }
        }
    }
}
