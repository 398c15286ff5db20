// Stand-in for the XPG WiFi SDK's binary data point coder: a plain local replacement, the maker's library can't be had here.
package com.xtremeprog.xpgconnect;

import java.io.UnsupportedEncodingException;

/** Binary data points travel as hex text: decode(encode(b)) gives b back. */
public final class XPGWifiBinary {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private XPGWifiBinary() {
    }

    public static String encode(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        }
        return sb.toString();
    }

    /** Throws UnsupportedEncodingException for null, odd-length or non-hex text. */
    public static byte[] decode(String text) throws UnsupportedEncodingException {
        if (text == null || text.length() % 2 != 0) {
            throw new UnsupportedEncodingException("not hex text: " + text);
        }
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(text.charAt(2 * i), 16);
            int low = Character.digit(text.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new UnsupportedEncodingException("not hex text: " + text);
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
