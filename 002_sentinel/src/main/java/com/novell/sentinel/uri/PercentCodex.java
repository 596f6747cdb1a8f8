package com.novell.sentinel.uri;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Percent-encoding of URI parts (RFC 3986). The unreserved characters and the sub-delims are left
 * as they are; every other character is written as the percent-encoded bytes of its UTF-8 form.
 */
public class PercentCodex {

    private static final String UNRESERVED = "-._~";

    private static final String SUB_DELIMS = "!$&'()*+,;=";

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private final String alsoEncoded;

    private final String alsoAllowed;

    public PercentCodex() {
        this(null, null);
    }

    /**
     * @param alsoEncoded	characters that are encoded although they are otherwise left as they are. Can be null.
     * @param alsoAllowed	further characters that are left as they are. Can be null.
     */
    public PercentCodex(String alsoEncoded, String alsoAllowed) {
        this.alsoEncoded = (alsoEncoded == null) ? "" : alsoEncoded;
        this.alsoAllowed = (alsoAllowed == null) ? "" : alsoAllowed;
    }

    public String encode(CharSequence text) {
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            int n = Character.charCount(Character.codePointAt(text, i));
            char c = text.charAt(i);
            if (n == 1 && isAllowed(c)) {
                sb.append(c);
            } else {
                for (byte b : text.subSequence(i, i + n).toString().getBytes(StandardCharsets.UTF_8)) {
                    sb.append('%').append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
                }
            }
            i += n;
        }
        return sb.toString();
    }

    private boolean isAllowed(char c) {
        if (alsoAllowed.indexOf(c) != -1)
            return true;
        if (alsoEncoded.indexOf(c) != -1)
            return false;
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
            || UNRESERVED.indexOf(c) != -1 || SUB_DELIMS.indexOf(c) != -1;
    }

    /**
     * Turns each run of %XX back into UTF-8 text. Every other character, '+' included, and a '%'
     * without two hex digits after it, stays as it is.
     */
    public static String decode(String text) {
        if (text == null || text.indexOf('%') == -1)
            return text;
        StringBuilder sb = new StringBuilder(text.length());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            int high = (i + 2 < text.length()) ? hexValue(text.charAt(i + 1)) : -1;
            int low = (high != -1) ? hexValue(text.charAt(i + 2)) : -1;
            if (c == '%' && low != -1) {
                bytes.write((high << 4) | low);
                i += 2;
            } else {
                sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                bytes.reset();
                sb.append(c);
            }
        }
        sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        return sb.toString();
    }

    private static int hexValue(char c) {
        return (c < 128) ? Character.digit(c, 16) : -1;
    }
}
