package app.auth;

/**
 * HMAC SHA-1 calculator.
 */
public class Hmac {
    private byte keyBlock[] = new byte [64];
    private int keyLength;
    private Sha1Digest innerHash;

    /**
     * Create the HMAC calculator and compute the initial shaDigest
     * @param key key to be used for computing authentication code
     */
    public Hmac(byte key[]) {
        if (key.length > 64) {
            Sha1Digest keyHash = new Sha1Digest();
            keyHash.updateBytes(key, 0, key.length);
            keyHash.finish(keyBlock, 0);
            keyLength = 20;
        } else {
            keyLength = key.length;
            System.arraycopy(key, 0, keyBlock, 0, keyLength);
        }
    
        byte [] iBlock = new byte [64];
     
        // get ipad
        for (int i = 0; i < 64; i++) {
            iBlock[i] = (byte)(keyBlock[i] ^ (byte)0x36);
        }
        
        innerHash = new Sha1Digest();
        innerHash.updateBytes(iBlock, 0, 64);
    }
    
    /**
     * Finish computing and return the hash control bytes
     * @return hashed stream of bytes
     */
    public byte[] finish() {
        // reference algorithm:
        // H = hash
        // K = key
        // c = ipad || K
        // e = H(c)
        // d = opad || K
        // a = H(d || e)
        // hmac = a
        byte[] e = new byte[20], a = new byte[20];
        innerHash.finish(e, 0);

        byte[] oBlock = new byte[64];
        
        for (int n = 0; n < 64; n++)
            oBlock[n] = (byte)(keyBlock[n] ^ (byte)0x5C);
        
        Sha1Digest outerHash = new Sha1Digest();

        outerHash.updateBytes(oBlock, 0, 64);
        outerHash.updateBytes(e, 0, 20);
        // finish this off
        outerHash.finish(a, 0);
        
        return a;
    }

    /**
     * update the bytes in the shaDigest
     */
    public void update(byte[] data) {
        innerHash.updateBytes(data, 0, data.length);
    }
}
