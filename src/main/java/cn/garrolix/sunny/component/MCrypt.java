/*
 * Turns text into its MD5 digest, written as 32 lowercase hexadecimal digits.
 */
package cn.garrolix.sunny.component;

import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MCrypt {
    private Cipher cipher;
    private IvParameterSpec ivspec;
    private SecretKeySpec keyspec;
    private String iv = "0123456789123456"; // 16 bytes
    private String SecretKey = "0123456789abcdef";     //16 bytes

    /**
     * Despite the name, this returns an MD5 hex digest, not ciphertext. The input bytes come from
     * the platform default charset, and the result is null if the platform offers no MD5.
     */
    public String encrypt(String text) throws Exception {
        String md5str = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] md5Bytes = md.digest(text.getBytes());
            // Signum 1 keeps the value positive, but toString(16) drops leading zeros. A digest
            // whose first byte is 0x00 yields only 30 digits, and the loop below pads two zeros
            // back to reach 32.
            BigInteger bi = new BigInteger(1, md5Bytes);
            md5str = bi.toString(16);
            while (md5str.length() < 32) {
                md5str = "0" + md5str;
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e("MD5", e.getLocalizedMessage());
        }
        return md5str;

    }
}
