/*
 * Holds the shared AES key bytes used for parameter encryption.
 */
package app.ars;

public abstract class EncryptKey {
    public static byte[] key = "YOUR_AES_KEY_16B".getBytes();
}
