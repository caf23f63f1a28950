/*
 * Encrypts and decrypts text with AES in CBC mode, passing ciphertext around as an uppercase hex
 * string. encryptAes pads the UTF-8 text with NUL characters to a multiple of 16 bytes, encrypts
 * it and hex-encodes the result with bytesToHex. decryptAes reverses this with hexToBytes and then
 * strips trailing NULs. Both methods build the key from the UTF-8 bytes of the key string and use
 * the same 16-byte IV, so text from encryptAes decrypts only under an identical key string.
 */
package com.lantenex.util;

import android.annotation.SuppressLint;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressLint("TrulyRandom")
public class AesCipher {
    @SuppressLint("TrulyRandom")
    public static String encryptAes(String cipherKey, String origin)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // A new 16-byte array is built on each call, and decryptAes builds the same one; the two
        // methods must agree on it.
        IvParameterSpec ivSpec = new IvParameterSpec(new byte[16]);
        // Pad with NUL characters up to the AES block size; decryptAes strips them again
        while (origin.getBytes("UTF-8").length % 16 != 0) {
            // Each NUL is one UTF-8 byte, so "hello" (5 bytes) gets 11 NULs to reach 16. Empty
            // text gets no padding and encrypts to an empty string.
            origin = origin + '\0';
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        // The key string's UTF-8 bytes must be 16, 24 or 32 long, otherwise init throws
        // InvalidKeyException.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cipherKey.getBytes("UTF-8"), "AES"), ivSpec);
        return bytesToHex(cipher.doFinal(origin.getBytes("UTF-8")));
    }

    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return "";
        }
        int len = data.length;
        StringBuffer buf = new StringBuffer(len * 2);
        for (byte b : data) {
            appendHexByte(buf, b);
        }
        return buf.toString();
    }

    private static void appendHexByte(StringBuffer buf, byte b) {
        // Masking with 15 keeps each nibble in 0..15 even for negative bytes, so -1 becomes "FF".
        buf.append("0123456789ABCDEF".charAt((b >> 4) & 15)).append("0123456789ABCDEF".charAt(b & 15));
    }

    public static byte[] hexToBytes(String source) {
        // An odd trailing character is ignored. Each pair may be upper or lower case, and a
        // non-hex pair throws NumberFormatException.
        int len = source.length() / 2;
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            // Parsing gives 0..255 and byteValue wraps the upper half, so "FF" becomes -1.
            bytes[i] = Integer.valueOf(source.substring(i * 2, (i * 2) + 2), 16).byteValue();
        }
        return bytes;
    }

    public static String decryptAes(String cipherKey, String encrypted)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        IvParameterSpec ivSpec = new IvParameterSpec(new byte[16]);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cipherKey.getBytes("UTF-8"), "AES"), ivSpec);
        // With no padding mode the decoded bytes must be a multiple of 16 long, otherwise doFinal
        // throws IllegalBlockSizeException.
        String toRet = new String(cipher.doFinal(hexToBytes(encrypted)), "UTF-8");
        // Removes the fill added by encryptAes, and with it any NULs that ended the original text.
        while (toRet.length() > 0 && toRet.charAt(toRet.length() - 1) == '\0') {
            toRet = toRet.substring(0, toRet.length() - 1);
        }
        return toRet;
    }
}
