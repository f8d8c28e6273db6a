/*
 * Builds nonces by joining 20-byte digests. fillBuffer computes each digest over the hex-encoded
 * sequence number, parts of the current time and 16 newly drawn SecureRandom bytes. Every digest
 * advances the sequence.
 */
package app.auth;

import java.security.SecureRandom;
import java.util.Calendar;

public class NonceGenerator {
   private int blockSize = 20;
   private short sequence;
   private byte[] seedKey = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   private byte[] buffer;
   private boolean zeroFill;

   public NonceGenerator(short sequence) {
      this.buffer = new byte[this.blockSize];
      this.sequence = sequence;
   }

   public NonceGenerator() {
      this.buffer = new byte[this.blockSize];
      this.sequence = 0;
   }

   // digest of the hex sequence number, the current time and the seed key
   private void fillBuffer() {
      byte[] input = new byte[10];
      Calendar now = Calendar.getInstance();
      // The four nibbles become ASCII hex digits: adding 48 maps 0-9 to '0'-'9' and adding 55 maps
      // 10-15 to 'A'-'F', so sequence 0x1A2F gives "1A2F".
      input[0] = (byte)(this.sequence >> 12 & 15);
      input[1] = (byte)(this.sequence >> 8 & 15);
      input[2] = (byte)(this.sequence >> 4 & 15);
      input[3] = (byte)(this.sequence & 15);
      input[0] = (byte)(input[0] + (input[0] < 10 ? 48 : 55));
      input[1] = (byte)(input[1] + (input[1] < 10 ? 48 : 55));
      input[2] = (byte)(input[2] + (input[2] < 10 ? 48 : 55));
      input[3] = (byte)(input[3] + (input[3] < 10 ? 48 : 55));
      // Each time field is cut to its low eight bits; MONTH is zero-based and HOUR uses the
      // 12-hour clock.
      input[4] = (byte)now.get(Calendar.MILLISECOND);
      input[5] = (byte)now.get(Calendar.MONTH);
      input[6] = (byte)now.get(Calendar.DAY_OF_MONTH);
      input[7] = (byte)now.get(Calendar.HOUR);
      input[8] = (byte)now.get(Calendar.MINUTE);
      input[9] = (byte)now.get(Calendar.SECOND);
      new SecureRandom().nextBytes(this.seedKey);
      Sha1Digest digest = new Sha1Digest();
      digest.updateBytes(input, 0, input.length);
      digest.updateBytes(this.seedKey, 0, this.seedKey.length);
      digest.finish(this.buffer, 0);
      this.sequence++;
   }

   public byte[] generateNonce(int length) {
      // This branch returns length ASCII '0' characters instead of digest bytes.
      if (this.zeroFill) {
         byte[] zeros = new byte[length];

         for(int i = 0; i < length; ++i) {
            zeros[i] = 48;
         }

         return zeros;
      } else {
         int offset = 0;
         byte[] nonce = new byte[length];

         while(true) {
            int remaining = length - offset;
            // Whole 20-byte blocks are copied until 20 or fewer bytes remain. For length 45 it
            // copies 20, 20, then 5, calling fillBuffer three times; length 0 returns an empty
            // array without hashing.
            if (remaining <= this.blockSize) {
               if (remaining > 0) {
                  this.fillBuffer();
                  System.arraycopy(this.buffer, 0, nonce, offset, remaining);
               }

               return nonce;
            }

            this.fillBuffer();
            System.arraycopy(this.buffer, 0, nonce, offset, this.blockSize);
            offset += this.blockSize;
         }
      }
   }
}
