/*
 * Runs a key-setup exchange over RecordLayer records. buildInitRequest creates the DhKeyExchange
 * and sends the header with its public key. verifyResponse reads the challenge, derives the shared
 * secret and checks that the reply decrypts to this terminal's padded id. parseKeys then unwraps
 * the session and MAC keys and checks their MAC. Both of these use keyExchange, so
 * buildInitRequest must run first on the same instance. Each failure is rethrown as
 * RecordException with a bracketed numeric code.
 */
package app.auth;

public abstract class SecureChannel {
   protected byte[] sessionKey;
   protected byte[] macKey;
   private DhKeyExchange keyExchange;
   private String terminalId;
   private byte[] challenge;
   private byte[] publicKey;
   private byte[] response;
   private byte[] expectedMac;
   protected RecordLayer engine = new RecordLayer();

   public SecureChannel(String terminalId) {
      // The id goes to static SessionInfo, so every instance shares it and the latest constructor
      // call wins.
      SessionInfo.setTerminalId(terminalId);
   }

   // version byte followed by the 12-byte padded terminal id
   private byte[] buildHeader() {
      byte[] paddedId = this.padTerminalId();
      byte[] header = new byte[13];
      header[0] = SessionInfo.getVersion();
      System.arraycopy(paddedId, 0, header, 1, 12);
      return header;
   }

   // pads a 10 or 11 byte id with spaces, cuts a 12 or 13 byte id to 12 bytes
   private byte[] padTerminalId() {
      // An id of any other length leaves all 12 bytes zero.
      byte[] idBytes = (this.terminalId = SessionInfo.getTerminalId()).getBytes();
      byte[] padded = new byte[12];
      if (idBytes.length == 10) {
         System.arraycopy(idBytes, 0, padded, 0, 10);
         padded[10] = 32;
         padded[11] = 32;
      } else if (idBytes.length == 11) {
         System.arraycopy(idBytes, 0, padded, 0, 11);
         padded[11] = 32;
      } else if (idBytes.length == 12 || idBytes.length == 13) {
         System.arraycopy(idBytes, 0, padded, 0, 12);
      }

      return padded;
   }

   public int sendData(byte[] record) throws RecordException {
      try {
         return this.engine.parseHandshake(record);
      } catch (Exception e) {
         e.printStackTrace();
         throw new RecordException("[-205][" + e.getMessage() + "]");
      }
   }

   public void verifyResponse(byte[] record) throws RecordException {
      System.out.println(record == null ? "null" : record.length + "");
      byte[] plain;
      try {
         plain = this.engine.decryptRecord(record);
      } catch (RecordException e) {
         e.printStackTrace();
         throw new RecordException("[-203][" + e.getMessage() + "]");
      }

      // Decrypted layout: byte 12 holds the challenge length L and the challenge starts at 13. The
      // byte at 13+L gives a further field length M, so the first two-byte big-endian block length
      // sits at 14+L+M.
      int pos = plain[12] & 255;
      // The challenge buffer is always 128 bytes, zero past L, and that whole array is passed to
      // computeSharedSecret.
      this.challenge = new byte[128];
      System.arraycopy(plain, 13, this.challenge, 0, pos);
      pos += plain[13 + pos] & 255;
      byte[] prefix = new byte[14 + pos];
      System.arraycopy(plain, 0, prefix, 0, prefix.length);
      pos += 14;
      int blockLength = (plain[pos] & 255) * 256;
      blockLength += plain[pos + 1] & 255;
      pos += 2;
      byte[] firstBlock = new byte[blockLength];
      System.arraycopy(plain, pos, firstBlock, 0, firstBlock.length);
      pos += firstBlock.length;
      blockLength = (plain[pos] & 255) * 256;
      blockLength += plain[pos + 1] & 255;
      pos += 2;
      byte[] secondBlock = new byte[blockLength];
      System.arraycopy(plain, pos, secondBlock, 0, secondBlock.length);
      pos += secondBlock.length;
      // After the two length-prefixed blocks come a one-byte response length and the response
      // itself.
      int responseLength = plain[pos] & 255;
      ++pos;
      this.response = new byte[responseLength];
      System.arraycopy(plain, pos, this.response, 0, this.response.length);
      this.keyExchange.computeSharedSecret(this.challenge);
      byte[] paddedId = this.padTerminalId();
      // The response, decrypted with the shared secret, must equal the 12-byte padded id, or -206
      // is thrown.
      if (!ByteUtils.bytesEqual(this.keyExchange.decryptPayload(this.response), paddedId)) {
         throw new RecordException("[-206]");
      }
   }

   public byte[] generateRandom() throws RecordException {
      try {
         return this.engine.buildClientHello();
      } catch (RecordException e) {
         e.printStackTrace();
         throw new RecordException("[-204][" + e.getMessage() + "]");
      }
   }

   public byte[] decryptData(byte[] record) throws RecordException {
      byte[] plain;
      try {
         plain = this.engine.decryptRecord(record);
      } catch (RecordException e) {
         e.printStackTrace();
         throw new RecordException("[-203][" + e.getMessage() + "]");
      }

      // The first plaintext byte is the data length, so at most 255 bytes are returned.
      int length = plain[0] & 255;
      byte[] data = new byte[length];
      System.arraycopy(plain, 1, data, 0, length);
      return data;
   }

   public int parseKeys(byte[] record) throws RecordException {
      byte[] decrypted;
      try {
         decrypted = this.engine.decryptRecord(record);
      } catch (RecordException e) {
         e.printStackTrace();
         throw new RecordException("[-203][" + e.getMessage() + "]");
      }

      // The first two decrypted bytes are skipped before decryptPayload.
      byte[] encrypted = new byte[decrypted.length - 2];
      System.arraycopy(decrypted, 2, encrypted, 0, decrypted.length - 2);
      byte[] plain = this.keyExchange.decryptPayload(encrypted);
      int keyLength = (plain[0] & 255) * 256 + (plain[1] & 255);
      this.sessionKey = new byte[keyLength];
      System.arraycopy(plain, 2, this.sessionKey, 0, this.sessionKey.length);
      int pos = 2 + keyLength;
      // Example: a 16-byte session key puts the MAC key length at 18. With a 20-byte MAC key, pos
      // reaches 40, where the one-byte MAC length sits, and the MAC starts at 41.
      int macKeyLength = (plain[pos] & 255) * 256 + (plain[pos + 1] & 255);
      pos += 2;
      this.macKey = new byte[macKeyLength];
      System.arraycopy(plain, pos, this.macKey, 0, this.macKey.length);
      pos += macKeyLength;
      int macLength = plain[pos] & 255;
      this.expectedMac = new byte[macLength];
      System.arraycopy(plain, pos + 1, this.expectedMac, 0, this.expectedMac.length);
      // the MAC covers both length-prefixed keys
      byte[] signedPart = new byte[pos];
      System.arraycopy(plain, 0, signedPart, 0, signedPart.length);
      // The HMAC is keyed with the key exchange's macKey, not with the macKey just read.
      byte[] computedMac = this.engine.hmac(this.keyExchange.macKey, signedPart);
      if (!ByteUtils.bytesEqual(this.expectedMac, computedMac)) {
         throw new RecordException("[-206]");
      } else {
         return 0;
      }
   }

   public byte[] buildInitRequest() throws RecordException {
      byte[] header = this.buildHeader();
      // A new DhKeyExchange replaces any earlier one, so calling this again restarts the exchange.
      this.keyExchange = new DhKeyExchange();
      this.publicKey = this.keyExchange.generatePublicKey();
      // Request layout: the 13-byte header, one byte holding the public key length, then the key,
      // hence the key length plus 14.
      byte[] request = new byte[this.publicKey.length + 14];
      System.arraycopy(header, 0, request, 0, header.length);
      request[header.length] = (byte)this.publicKey.length;
      System.arraycopy(this.publicKey, 0, request, header.length + 1, this.publicKey.length);

      try {
         return this.engine.encryptRecord(request);
      } catch (RecordException e) {
         e.printStackTrace();
         throw new RecordException("[-202][" + e.getMessage() + "]");
      }
   }

   public byte[] buildMacRequest() throws RecordException {
      byte[] header = this.buildHeader();

      try {
         // Both this and buildStatusRequest encrypt the bare 13-byte header.
         return this.engine.encryptRecord(header);
      } catch (RecordException e) {
         e.printStackTrace();
         throw new RecordException("[-202][" + e.getMessage() + "]");
      }
   }

   public byte[] buildStatusRequest() throws RecordException {
      byte[] header = this.buildHeader();

      try {
         return this.engine.encryptRecord(header);
      } catch (RecordException e) {
         e.printStackTrace();
         throw new RecordException("[-202][" + e.getMessage() + "]");
      }
   }
}
