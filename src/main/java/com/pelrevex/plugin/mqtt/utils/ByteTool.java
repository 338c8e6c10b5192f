package com.pelrevex.plugin.mqtt.utils;

/**
 * Turns hex text into bytes and back.
 */
public class ByteTool {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * The bytes of a hex string such as "0A1b", or null when the text is not whole hex pairs.
     */
    public static byte[] Hex2Bytes(String hex) {
        // A null or odd-length string gives null. An empty string gives an empty array.
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit takes either case and returns -1 for a non-hex character such as
            // 'g'.
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }

    /**
     * Upper-case hex text of the bytes, two digits each.
     */
    public static String Bytes2Hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask drops the sign bits that the shift keeps: byte 0xFF shifts to -1, and
            // masking gives 15, which is "F".
            hex.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        }
        return hex.toString();
    }
}
