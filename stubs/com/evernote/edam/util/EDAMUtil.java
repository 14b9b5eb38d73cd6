// Stand-in for com.evernote.edam.util.EDAMUtil of the Evernote client SDK (not served in the form the
// app calls): the MD5 hash of resource bodies and its hex form.
package com.evernote.edam.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EDAMUtil {

    public static byte[] hash(InputStream in) throws IOException, NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1;) {
            md5.update(buffer, 0, n);
        }
        return md5.digest();
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
