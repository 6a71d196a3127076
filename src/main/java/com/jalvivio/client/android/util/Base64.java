package com.jalvivio.client.android.util;

/**
 * Standard Base64 (RFC 2045 alphabet, with padding) on one line, as needed for an HTTP Basic
 * Authorization header.
 */
public class Base64 {

    public static byte[] encode(byte[] input) {
        return android.util.Base64.encode(input, android.util.Base64.NO_WRAP);
    }

}
