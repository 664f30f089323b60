/*
 * Static helpers with no instances: hex text to bytes and back in uppercase, US-ASCII decoding of
 * a byte range, and a process-wide call timer kept in lastTime.
 */
package com.fennoto.sdk;

import java.nio.charset.StandardCharsets;

/**
 * Hex and ASCII conversions of lock data, and the rate limit of open requests.
 */
class AsciiDecoder {
    private static long lastTime;

    /**
     * Two hex digits make one byte, and an odd last digit is dropped, so "A1F" gives the single
     * byte 0xA1.
     */
    static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    static String bytesToHex(byte[] bytes) {
        return bytesToHexRange(bytes, 0, bytes.length);
    }

    static String bytesToHexRange(byte[] bytes, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            // Each byte becomes two uppercase digits, e.g. 0x0A gives "0A".
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    static String decode(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, StandardCharsets.US_ASCII);
    }

    /**
     * True when the last call was less than delay ms ago; every call counts as the last one.
     */
    static boolean isRateLimited(long delay) {
        // lastTime starts at 0, so the first call is not limited.
        long now = System.currentTimeMillis();
        long diff = now - lastTime;
        lastTime = now;
        return diff < delay;
    }
}
