/*
 * Decrypts AES cipher text in ECB mode with ISO 10126 padding and returns the plain text as UTF-8.
 * The cipher text and the key both arrive as hex strings, and both are turned into bytes by the
 * same parsing.
 */
package com.dorrania.sdk;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class AESUtil {

    // Both the cipher text and the key are hex strings.
    public static String decrypt(String readMac, String readSn) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/ISO10126Padding");
        // The key is parsed first, so readSn must not be null. Its decoded length must be 16, 24
        // or 32 bytes, that is 32, 48 or 64 hex digits, or init throws.
        byte[] raw = getKeyBytes(readSn);

        if (readMac != null && raw != null) {
            SecretKeySpec keySpec = new SecretKeySpec(raw, "AES");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);

            // Odd-length hex gains a leading zero nibble: "abc" becomes "0abc" and yields the two
            // bytes 0x0a and 0xbc, and getKeyBytes does the same.
            byte[] srcBytes = new byte[(readMac.length() % 2 == 1 ?

                    readMac.length() + 1 : readMac.length()) / 2];

            if (readMac.length() % 2 == 1) {
                readMac = "0" + readMac;
            }

            for (int i = 0, j = 0; i < readMac.length(); i += 2, j++) {
                srcBytes[j] = (byte) Integer.parseInt(readMac.substring(i, i + 2), 16);
            }

            byte[] decrypted = cipher.doFinal(srcBytes);
            return new String(decrypted, StandardCharsets.UTF_8);
        }

        return null;
    }

    private static byte[] getKeyBytes(String readSn) {
        byte[] srcBytes = new byte[(readSn.length() % 2 == 1 ?
                readSn.length() + 1 : readSn.length()) / 2];

        if (readSn.length() % 2 == 1) {
            readSn = "0" + readSn;
        }

        for (int i = 0, j = 0; i < readSn.length(); i += 2, j++) {
            srcBytes[j] = (byte) Integer.parseInt(readSn.substring(i, i + 2), 16);
        }

        return srcBytes;
    }
}
