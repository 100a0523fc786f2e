package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Percent-encodes text for a URL query: letters, digits and ". - * _" stay, a space becomes '+',
 * every other byte of the text in the given encoding becomes %XX.
 */
public class UrlCodec {
    private static final String HEX = "0123456789ABCDEF";

    public static String encode(String text, String enc) {
        byte[] bytes;
        try {
            bytes = text.getBytes(enc);
        } catch (UnsupportedEncodingException e) {
            // An encoding the platform lacks falls back to the default encoding instead of
            // failing.
            bytes = text.getBytes();
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // The mask turns bytes 0x80 to 0xFF into 128 to 255, so they take the %XX branch. For
            // example, byte 0xE4 becomes "%E4".
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '.' || b == '-' || b == '*' || b == '_') {
                sb.append((char) b);
            } else if (b == ' ') {
                sb.append('+');
            } else {
                sb.append('%');
                // High nibble first, then low nibble.
                sb.append(HEX.charAt(b >> 4));
                sb.append(HEX.charAt(b & 0xf));
            }
        }
        return sb.toString();
    }
}
