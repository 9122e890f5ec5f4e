// Stand-in for the Fast MD5 library (com.twmacinta.util.MD5), which no registry here serves:
// only the members the app calls, computed with java.security.MessageDigest.
package com.twmacinta.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    private final MessageDigest digest;

    public MD5() {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds the string's bytes in the named charset (null: the platform default). */
    public void Update(String s, String charsetName) throws UnsupportedEncodingException {
        digest.update(charsetName == null ? s.getBytes() : s.getBytes(charsetName));
    }

    /** The digest of everything added, as 32 lowercase hex digits. */
    public String asHex() {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
