/*
 * Encrypts UTF-8 text with AES-CBC and returns the result as Base64 without line breaks.
 */
package app.talrotix.web;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class AesUtil {

    /**
     * AES-128/CBC/PKCS5Padding, IV 는 키와 같다. 결과는 Base64 (NO_WRAP).
     */
    public static String encode(String text, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV must be 16 bytes, so a key of any other length makes init throw.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }
}
