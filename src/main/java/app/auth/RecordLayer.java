package app.auth;

/**
 * This class implements the record layer of a restricted TLS-like protocol.
 * It builds the client hello, processes the server hello to derive the MAC
 * keys, AES keys and IVs, and encrypts and decrypts records that are
 * authenticated with HMAC-SHA1.
 * <p>
 * It also uses an extended record format with 4-byte length fields when
 * {@link #encryptionActive} is set.
 */
public class RecordLayer {
    /**
     * Handshake state and derived key material
     */
    private byte clientRandomHash[], 
        premasterSecret[], 
        handshakeMessage[],
        clientMacKey[],
        serverMacKey[],
        clientIv[],
        serverIv[],
        clientKey[],
        serverKey[];
    
    /**
     * Message sequencing 
     */
    private int sendSequence, receiveSequence;
    
    /**
     * Session Id received from server
     */
    private byte sessionId[];

    /**
     * Name of the peer
     */
    String peerName = null;

    /**
     * When set to true, encrypted data blocks get one extra padding byte
     * and records carry the mode byte 1 instead of 4
     */
    public static boolean extendedPadding = false;
  
    /**
     * When set to <code>true</code>, {@link #encryptRecord(byte[])} and
     * {@link #decryptRecord(byte[])} use the extended record format
     */
    public static boolean encryptionActive = false;

    /**
     * Pre-shared key (certificate data) received from the server
     */
    private byte preSharedKey[];

    /**
     * Encrypt the premaster secret with the public key taken from the
     * pre-shared key.
     * @return encrypted premaster secret
     * @exception RecordException thrown upon parsing error
     */
    private byte [] signHandshake() throws RecordException {
        CertificateInfo cinfo = new CertificateInfo(preSharedKey);

        RsaPublicKey key = cinfo.getPublicKey();
        return(new RsaEncryptor().encrypt(key, premasterSecret));
    }
    
    /**
     * The PRF - Pseudo random function for Key generation. To decouple this
     * code from any dependencies, it takes only the secret, the seed and
     * numBytes of key material, as the output buffer is
     * allocated within the function itself. HMAC blocks of 20 bytes are
     * chained until enough bytes are produced.
     * @param numBytes Number of bytes needed by the caller
     * @param secret Secret bytes
     * @param seed Seed bytes
     * @return byte array of PRF-hashed bytes as required by caller, along
     * with padding to be exactly divisible by 20 (length is always 
     * multiple of 20)
     */
    private byte [] pseudoRandomFunction(int numBytes, byte secret[], byte seed[]) {
        byte a[], output[],
            in[] = new byte [seed.length + 20];

        // round the output length up to a multiple of 20
        int pos = 0, 
            bytesNeeded = numBytes % 20,
            length;
        bytesNeeded = (bytesNeeded == 0)? 0 : 20 - bytesNeeded;

        length = numBytes + bytesNeeded;
        output = new byte [length];

        // A(1) = hmac(secret, seed)
        a = hmac(secret, seed);
        
        while (true) {
            // put A(i) in the first 20 bytes
            System.arraycopy(a, 0, in, 0, 20);
            // put seed in
            System.arraycopy(seed, 0, in, 20, seed.length);
            // now do hmac of in (=A(i)+seed)
            System.arraycopy(hmac(secret, in), 0, output, pos, 20);
            pos += 20;  // increment the position by 20 (output size)
            
            if (length <= pos) {
                break;
            } else {
                // for the next loop, compute the next A()
                a = hmac(secret, a);
            }
        }        
        
        return(output);
    }

    /**
     * SHA1 hashing. Digest is 20 bytes. This is also called H() in SSL
     * terminology.
     * @param in the bytes to be hashed
     * @return byte array of length 20 which is the hashed bytes
     */
    private byte [] sha1Digest(byte in[]) {
        Sha1Digest digest = new Sha1Digest();
        byte [] out = new byte [20];

        digest.updateBytes(in, 0, in.length);
        // must finish this off
        digest.finish(out, 0);
        return(out);
    }
    
    /**
     * Encrypt a record using the extended format (4-byte length fields).
     * @param input input byte stream
     * @return array of bytes of encrypted data
     * @exception RecordException if the input is empty
     */
    public byte [] encryptExtended(byte [] input) throws RecordException {
        if(input == null || input.length == 0) {
            throw(new RecordException("Invalid input"));
        }
        
        AesCipher rc;
        byte [] crypted, buf, output;
       
        // calculate how much padding is needed
        int bufSize;
        if (extendedPadding) {
            bufSize = (16 - (input.length + 9) % 16) % 16;
        } else {
            bufSize = 16 - (input.length + 8) % 16;
        }
        
        // total ciphered data size is 4 (sequence), 4 (length field),
        // raw data length, padding size (plus 1 byte if extended padding)
        buf = new byte [8 + input.length + bufSize + (extendedPadding? 1 : 0)];
        // update message sequence number
        sendSequence++;
        // put the 4 bytes of sequence
        buf[0] = (byte)((sendSequence >> 24) & 0xFF);
        buf[1] = (byte)((sendSequence >> 16) & 0xFF);
        buf[2] = (byte)((sendSequence >> 8) & 0xFF);
        buf[3] = (byte)(sendSequence & 0xFF);

        // put data size bytes in
        buf[4] = (byte)((input.length >> 24) & 0xFF);
        buf[5] = (byte)((input.length >> 16) & 0xFF);
        buf[6] = (byte)((input.length >> 8) & 0xFF);
        buf[7] = (byte)(input.length & 0xFF);

        // put data and padding bytes in
        System.arraycopy(input, 0, buf, 8, input.length);

        if (extendedPadding) {
            // one more byte of padding
            for(int i = 0; i < bufSize + 1; i++) {
                buf[8 + input.length + i] = (byte)bufSize;
            }
        } else {
            for(int i = 0; i < bufSize; i++) {
                buf[8 + input.length + i] = (byte)bufSize;
            }
        }
        
        rc = new AesCipher();
        crypted = rc.encrypt(buf, clientKey, clientIv);
    
        // total output is this length + session id, 
        // (1 length byte + 4 bytes of length) and 20 bytes (SHA-1) MAC
        output = new byte [sessionId.length + 12 + crypted.length + 20];
        
        output[7] = (byte)sessionId.length;
        System.arraycopy(sessionId, 0, output, 8, sessionId.length);
        
        output[8 + sessionId.length] = (byte)((crypted.length >> 24) & 0xFF);
        output[9 + sessionId.length] = (byte)((crypted.length >> 16) & 0xFF);
        output[10 + sessionId.length] = (byte)((crypted.length >> 8) & 0xFF);
        output[11 + sessionId.length] = (byte)(crypted.length & 0xFF);

        System.arraycopy(
                crypted, 0, output, 12 + sessionId.length, 
                crypted.length
                );
        
        // now copy the MAC in
        buf = new byte[sessionId.length + 5 + crypted.length];
        System.arraycopy(output, 7, buf, 0, buf.length);
        // the 7-byte header is not covered by the MAC
        System.arraycopy(
                hmac(clientMacKey, buf), 0, 
                output, 12 + sessionId.length + crypted.length, 20
                );
        
        // first byte and 2nd byte of header
        output[0] = 3;
        output[1] = 2;
        output[2] = extendedPadding? (byte)0x01 : (byte)0x04;

        // 4 bytes for message length
        bufSize = 5 + sessionId.length + crypted.length + 20; 
        output[3] = (byte)((bufSize >> 24) & 0xFF);
        output[4] = (byte)((bufSize >> 16) & 0xFF);
        output[5] = (byte)((bufSize >> 8) & 0xFF);
        output[6] = (byte)(bufSize & 0xFF);
        return(output);
    }

    /**
     * Create a hashed output with the given key and input bytes
     * @param key Key to be applied with the hash function
     * @param data Data bytes to be hashed
     * @return 20 byte hashed stream
     */
    public byte [] hmac(byte key[], byte data[]) {
        Hmac hmac = new Hmac(key);

        hmac.update(data);
        
        return(hmac.finish());
    }

    /**
     * Decrypt a record in the extended format (4-byte length fields) and
     * validate its MAC.
     * @param data data to be decrypted
     * @return data bytes in the record after decryption
     * @exception RecordException if the record appears invalid.
     */
    public byte [] decryptExtended(byte data[]) throws RecordException{
        if(data == null || data.length < 8) {
            throw(new RecordException("Invalid input"));
        }
        
        if (data[0] != 3) {
            throw(new RecordException("Invalid content type"));
        }
        
        if (data[1] != 2) {
            throw(new RecordException("Invalid version"));
        }
        
        // now check length
        int len = data[3] & 0xFF;
        len = (len << 8) | (data[4] & 0xFF);
        len = (len << 8) | (data[5] & 0xFF);
        len = (len << 8) | (data[6] & 0xFF);
        
        if (len + 7 != data.length) {
            throw(new RecordException("Invalid message length"));
        }
        
        int offset = data[7];
        if (sessionId.length != offset) {
            throw(new RecordException("Invalid session id length"));
        }
        if (len < sessionId.length + 5 + 20) {
            throw(new RecordException("Invalid message length"));
        }
        
        for (int i = 0; i < offset; i++) {
            if (data[8 + i] != sessionId[i]) {
                throw(new RecordException("Invalid session id not matched"));
            }
        }
            
        // get MAC
        byte input[], hash[];
        offset = 8 + offset;
        input = new byte [len - 20];
    
        // get MAC bytes
        System.arraycopy(data, 7, input, 0, input.length);
        hash = hmac(serverMacKey, input);
    
        for (int i = 0; i < 20; i++) {
            if (hash[i] != data[len - 13 + i]) {
                throw(new RecordException("Bad mac"));
            }
        }
        
        // get the encrypted portion now
        len = data[offset] & 0xFF;
        len = (len << 8) | (data[offset + 1] & 0xFF);
        len = (len << 8) | (data[offset + 2] & 0xFF);
        len = (len << 8) | (data[offset + 3] & 0xFF);
        if (len < 0 || len > data.length - 20 - (offset + 4)) {
            throw(new RecordException("Invalid encrypted length"));
        }
        input = new byte [len];
    
        offset += 4;
        System.arraycopy(data, offset, input, 0, input.length);
        AesCipher  rc = new AesCipher();
        hash = rc.decrypt(input, serverKey, serverIv);
        if (hash == null || hash.length < 8) {
            throw(new RecordException("Invalid record length"));
        }
        // 1 byte should be enough to reflect the padding size
        if (!extendedPadding) {
            if (hash[hash.length - 1] > 16) {
                throw(new RecordException("Invalid padding. padLen = " + hash[hash.length - 1]));
            }
        } else {
            if (hash[hash.length - 1] > 15) {
                throw(new RecordException("Invalid padding. padLen = " + hash[hash.length - 1]));
            }
        }
    
        // get sequence number
        int seq = 0;
        for (int i = 0; i < 4; i++) {
            seq <<= 8;
            seq |= (hash[i] & 0xFF);
        }
    
        if (seq != receiveSequence + 1) {
            throw(new RecordException("Invalid sequence number"));
        }
        receiveSequence = seq;
    
        // get length of data
        int dataLen = (hash[4] & 0xFF);
        dataLen = (dataLen << 8) | (hash[5] & 0xFF);
        dataLen = (dataLen << 8) | (hash[6] & 0xFF);
        dataLen = (dataLen << 8) | (hash[7] & 0xFF);
    
        // copy the encrypted portion
        if (dataLen < 0 || dataLen > hash.length - 8) {
            throw(new RecordException("Invalid data length"));
        }
        input = new byte [dataLen];
        System.arraycopy(hash, 8, input, 0, dataLen);
        return(input);
    }

    /**
     * Decrypt the record passed by the server and perform a hash
     * validation to find if the data is not tampered.
     * This method validates the MAC contents using the HMAC method.
     * @param data data to be decrypted
     * @return data bytes in the record after decryption
     * @exception RecordException if the decrypted data appears invalid.
     */
    public byte [] decryptRecord(byte data[]) throws RecordException {
        if(encryptionActive) {
            return(decryptExtended(data));
        }

        if(data == null || data.length < 6) {
            throw(new RecordException("Invalid input"));
        }
        
        if (data[0] != 3) {
            throw(new RecordException("Invalid content type"));
        }
        
        if (data[1] != 2) {
            throw(new RecordException("Invalid version"));
        }
        
        // now check length
        int len = data[3] & 0xFF;
        len = (len << 8) | (data[4] & 0xFF);
        
        if (len + 5 != data.length) {
            throw(new RecordException("Invalid message length"));
        }
        
        int offset = data[5];
        if (sessionId.length != offset) {
            throw(new RecordException("Invalid session id length"));
        }
        if (len < sessionId.length + 3 + 20) {
            throw(new RecordException("Invalid message length"));
        }
        
        for (int i = 0; i < offset; i++) {
            if (data[6 + i] != sessionId[i]) {
                throw(new RecordException("Invalid session id not matched"));
            }
        }
            
        // get MAC
        byte input[], hash[];
        offset = offset + 6;
        input = new byte [len - 20];
    
        // get MAC bytes
        System.arraycopy(data, 5, input, 0, input.length);
        hash = hmac(serverMacKey, input);
    
        for (int i = 0; i < 20; i++) {
            if (hash[i] != data[len - 15 + i]) {
                throw(new RecordException("Bad mac"));
            }
        }
        
        // get the encrypted portion now
        len = data[offset] & 0xFF;
        len = (len << 8) | (data[offset + 1] & 0xFF);
        if (len > data.length - 20 - (offset + 2)) {
            throw(new RecordException("Invalid encrypted length"));
        }
        input = new byte [len];
    
        offset += 2;
        System.arraycopy(data, offset, input, 0, input.length);
        AesCipher rc = new AesCipher();
        hash = rc.decrypt(input, serverKey, serverIv);
        if (hash == null || hash.length < 6) {
            throw(new RecordException("Invalid record length"));
        }

        // 1 byte should be enough to reflect the padding size
        if (!extendedPadding) {
            if (hash[hash.length - 1] > 16) {
                throw(new RecordException("Invalid padding. padLen = " + hash[hash.length - 1]));
            }
        } else {
            if (hash[hash.length - 1] > 15) {
                throw(new RecordException("Invalid padding. padLen = " + hash[hash.length - 1]));
            }
        }

        // get sequence number
        int seq = 0;
        for (int i = 0; i < 4; i++) {
            seq <<= 8;
            seq |= (hash[i] & 0xFF);
        }
    
        if (seq != receiveSequence + 1) {
            throw(new RecordException("Invalid sequence number"));
        }
        receiveSequence = seq;
    
        // get length of data
        int dataLen = (hash[4] & 0xFF);
        dataLen = (dataLen << 8) | (hash[5] & 0xFF);
    
        // copy the encrypted portion
        if (dataLen > hash.length - 6) {
            throw(new RecordException("Invalid data length"));
        }
        input = new byte [dataLen];
        System.arraycopy(hash, 6, input, 0, dataLen);
        return(input);
    }

    /**
     * Encrypt the record before sending to server and create a hash
     * record used for providing MAC.
     * This method returns the modified data that will be sent to server.
     * This method creates the MAC using the HMAC method
     * @param input input byte stream
     * @return array of bytes of encrypted data
     */
    public byte [] encryptRecord(byte [] input) throws RecordException {
        if(encryptionActive) {
            return(encryptExtended(input));
        }

        if(input == null || input.length == 0) {
            throw(new RecordException("Invalid input"));
        }

        if (input.length >= 65536) {
            throw(new RecordException("Input is too large (more than 64K)"));
        }

        AesCipher rc;
        byte [] crypted, buf, output;
       
        // calculate how much padding is needed
        int bufSize;
        if (extendedPadding) {
            bufSize = (16 - (input.length + 7) % 16) % 16;
        } else {
            bufSize = 16 - (input.length + 6) % 16;
        }
        
        // total ciphered data size is 4 (sequence), 2 (length field),
        // raw data length, padding size (plus 1 byte if extended padding)
        buf = new byte [6 + input.length + bufSize + (extendedPadding? 1 : 0)];
        // update message sequence number
        sendSequence++;
        // put the 4 bytes of sequence
        buf[0] = (byte)((sendSequence >> 24) & 0xFF);
        buf[1] = (byte)((sendSequence >> 16) & 0xFF);
        buf[2] = (byte)((sendSequence >> 8) & 0xFF);
        buf[3] = (byte)(sendSequence & 0xFF);

        // put data size bytes in
        buf[4] = (byte)((input.length >> 8) & 0xFF);
        buf[5] = (byte)(input.length & 0xFF);

        // put data and padding bytes in
        System.arraycopy(input, 0, buf, 6, input.length);

        if (extendedPadding) {
            // one more byte of padding
            for(int i = 0; i < bufSize + 1; i++) {
                buf[6 + input.length + i] = (byte)bufSize;
            }
        } else {
            for(int i = 0; i < bufSize; i++) {
                buf[6 + input.length + i] = (byte)bufSize;
            }
        }
        
        rc = new AesCipher();
        crypted = rc.encrypt(buf, clientKey, clientIv);

        // total output is this length + session id, 
        // (1 length byte + 2 bytes of length) and 20 bytes (SHA-1) MAC
        output = new byte [sessionId.length + 8 + crypted.length + 20];
        if (3 + sessionId.length + crypted.length + 20 > 0xFFFF) {
            sendSequence--;
            throw(new RecordException("Input is too large (more than 64K)"));
        }
        
        output[5] = (byte)sessionId.length;
        System.arraycopy(sessionId, 0, output, 6, sessionId.length);
        
        output[6 + sessionId.length] = (byte)((crypted.length >> 8) & 0xFF);
        output[7 + sessionId.length] = (byte)(crypted.length & 0xFF);

        System.arraycopy(
                crypted, 0, output, 8 + sessionId.length, 
                crypted.length
                );
        
        // now copy the MAC in
        buf = new byte[sessionId.length + 3 + crypted.length];
        System.arraycopy(output, 5, buf, 0, buf.length);
        // the 5-byte header is not covered by the MAC
        System.arraycopy(
                hmac(clientMacKey, buf), 0, 
                output, 8 + sessionId.length + crypted.length, 20
                );
        
        // first byte and 2nd byte of header
        output[0] = 3;
        output[1] = 2;
        output[2] = extendedPadding? (byte)0x01 : (byte)0x04;

        // 2 bytes for message length
        bufSize = 3 + sessionId.length + crypted.length + 20; 
        output[3] = (byte)((bufSize >> 8) & 0xFF);
        output[4] = (byte)(bufSize & 0xFF);
        return(output);
    }
    
    /**
     * Process the Server Hello packet. This packet will contain one of 2 things - 
     * either the server hello (type 0x02) with information to be used for the
     * key generation, or a new pre-shared key (type 0x0A).
     * @param serverHelloMessage server hello packet
     * @return 1 after a server hello, -100 after a new pre-shared key
     * @throws RecordException thrown when the protocol packet
     * cannot be parsed properly or its MAC does not match
     */
    public int parseHandshake(byte [] serverHelloMessage) 
        throws RecordException {
        int offset = 0;
        byte packetType;
        
        if (serverHelloMessage == null || serverHelloMessage.length < 5) {
            throw(new RecordException("Invalid input length"));
        }
        packetType = serverHelloMessage[offset++];
        
        if (serverHelloMessage[offset++] != 0x02) { // protocol requires 2 here
            throw(new RecordException("Invalid version"));
        }

        // skip the padding mode byte
        offset++;

        // now get size bytes
        int size = serverHelloMessage[offset++] & 0xFF;
        size = (size << 8) | (serverHelloMessage[offset++] & 0xFF);
        // and check that we have enough to read
        if (5 + size > serverHelloMessage.length) {
            throw(new RecordException("Invalid input length"));
        }
        
        switch (packetType) {
        case 0x02:
            {
                byte profile[], input[];
                if (serverHelloMessage.length < 8) {
                    throw(new RecordException("Invalid input length"));
                }
                // see if protocol matches
                if (serverHelloMessage[5] != 0x02) {
                    throw(new RecordException(
                            "Invalid version : " + serverHelloMessage[5]
                        ));
                }

                // length-prefixed server random, then length-prefixed session id
                int randomLength = serverHelloMessage[7] & 0xFF;
                if (9 + randomLength > serverHelloMessage.length) {
                    throw(new RecordException("Invalid input length"));
                }
                int sessionIdLength = serverHelloMessage[8 + randomLength] & 0xFF;
                if (9 + randomLength + sessionIdLength + 43 != serverHelloMessage.length) {
                    throw(new RecordException("Invalid input length"));
                }
                sessionId = new byte [sessionIdLength];
                System.arraycopy(
                        serverHelloMessage, 9 + randomLength, sessionId, 0,
                        sessionId.length
                        );
                offset = 8 + randomLength + sessionId.length + 1;
                
                // check that this is a profile that we understand
                if (serverHelloMessage[offset] != 0x01 || // type is 1
                    serverHelloMessage[offset + 1] != 0x21 ||
                    serverHelloMessage[offset + 2] != 0x00
                    ) {
                    throw(new RecordException("Invalid profile"));
                }
                
                // seed: server random and session id with their length bytes,
                // followed by the 20 bytes after the profile
                int helloLength = randomLength + 1 + sessionId.length + 1;
                profile = new byte [helloLength + 20];
                System.arraycopy(serverHelloMessage, 7, profile, 0, helloLength);
                System.arraycopy(
                        serverHelloMessage, offset + 3, profile, 
                        profile.length - 20, 20
                        );
                
                offset += 23;
                
                input = new byte 
                    [handshakeMessage.length + offset - 5];
                // copy handshakemessage and subsequent record
                System.arraycopy(
                        handshakeMessage, 0, input, 0,  
                        handshakeMessage.length
                        );
                System.arraycopy(
                        serverHelloMessage, 5, input, handshakeMessage.length, 
                        serverHelloMessage.length - 25
                        );
                
                // do a hash of this                
                input = sha1Digest(input);
                
                byte [] peerHash = new byte [20];
                byte [] key;
                
                System.arraycopy(serverHelloMessage, offset, peerHash, 0, 20);
        
                // the premaster secret is hashed with the seed, then
                // expanded by the PRF to 104 bytes of key material
                key = hmac(premasterSecret, profile);
                key = pseudoRandomFunction(104, key, profile);
        
                clientMacKey = new byte [20];
                serverMacKey = new byte [20];
                clientIv = new byte [16];
                serverIv = new byte [16];
                clientKey = new byte [16];
                serverKey = new byte [16];
                
                // we have 104 bytes here
                System.arraycopy(key, 0, clientMacKey, 0, 20);
                System.arraycopy(key, 20, serverMacKey, 0, 20);
                System.arraycopy(key, 40, clientIv, 0, 16);
                System.arraycopy(key, 56, serverIv, 0, 16);
                System.arraycopy(key, 72, clientKey, 0, 16);
                System.arraycopy(key, 88, serverKey, 0, 16);
                
                // reset sequence to 0 at the end of handshake
                sendSequence = 0;
                receiveSequence = 0;
        
                // this is the locally computed hash
                byte [] serverHash;
                serverHash = hmac(serverMacKey, input);
        
                // now check to see if the MAC sent by the server
                // matches the local computed one
                for (int i = 0; i < 20; i++) {
                    if (peerHash[i] != serverHash[i]) {
                        throw(new RecordException("Invalid handshake MAC"));
                    }
                }
                break;
            }
        case 0x0A:
            // the server sends a new pre-shared key
            if (serverHelloMessage.length < 6 || serverHelloMessage[5] < 0) {
                throw(new RecordException("Invalid input length"));
            }
            offset = 5 + serverHelloMessage[5] + 1;
            if (offset + 3 > serverHelloMessage.length) {
                throw(new RecordException("Invalid input length"));
            }
            if (serverHelloMessage[offset++] != 0x01 // extension for server key
                    ) {
                throw(new RecordException("Invalid new profile type"));
            }
            
            // get the length of the new PSK
            size = serverHelloMessage[offset++] & 0xFF;
            size = (size << 8) | (serverHelloMessage[offset++] & 0xFF);
            if (offset + size > serverHelloMessage.length) {
                throw(new RecordException("Invalid input length"));
            }
            preSharedKey = new byte [size];
            System.arraycopy(
                    serverHelloMessage, offset, preSharedKey, 0, size
                    );
            
            // now regenerate client random string
            clientRandomHash = sha1Digest(preSharedKey);
            CertificateInfo cinfo = new CertificateInfo(preSharedKey);
            return(-100);
        default:
            throw(new RecordException("Invalid content type (" + packetType + ")"));
        }
        
        return(1);
    }
    
    /**
     * Retrieve the first client hello message. If there is a pre-shared key,
     * this method creates a premaster secret, encrypts it and returns the entire
     * packet with the encrypted secret included. 
     * @return client hello message
     * @exception RecordException throw if protocol error encountered.
     */
    public byte [] buildClientHello() throws RecordException {
        NonceGenerator nonce = new NonceGenerator();
        
        int offset = 28;
        byte [] handshake, clientKey;
        
        // now see what kind of authentication we are using
        if (preSharedKey == null) {
            // without a pre-shared key the client random hash is all zeros
            if(clientRandomHash == null) {
                clientRandomHash = new byte [20];
            }
            for (int i = 0; i < 20; i++) {
                clientRandomHash[i] = 0;
            }
            clientKey = null;
        } else {
            // retrieve the client random hash
            clientRandomHash = sha1Digest(preSharedKey);
            // create premaster secret
            premasterSecret = nonce.generateNonce(48);
            clientKey = signHandshake();
        }
        
        int len = offset + 20 + 5;
        if (clientKey != null) {
            len = len + clientKey.length;
        }
        handshake = new byte [len];
        
        // fill up the record now
        if (!extendedPadding) {
            handshake[5] = 0x02;
            handshake[6] = 0x04;
        } else {
            handshake[5] = 0x02;
            handshake[6] = 0x01;
        }
        
        // length byte and 20 bytes of nonce
        handshake[offset - 21] = 0x14;
        System.arraycopy(nonce.generateNonce(20), 0, handshake, offset - 20, 20);

        // profile
        int n = offset;
        handshake[n++] = 0x01;
        handshake[n++] = 0x01;
        handshake[n++] = 0x21;
        handshake[n++] = 0x00;
        
        // protocol nonce
        System.arraycopy(clientRandomHash, 0, handshake, n, 20);
            
        // now append the length-prefixed encrypted premaster secret
        if (clientKey != null) {
            handshake[n + 20] = (byte)clientKey.length;
            System.arraycopy(clientKey, 0, handshake, n + 20 + 1, clientKey.length);
        } else {
            // without it, a single length byte of 0x00
            handshake[n + 20] = (byte)0x00;
        }

        // we save this, without the header, for the server hash computation
        this.handshakeMessage = new byte [handshake.length - 5];
        System.arraycopy(handshake, 5, handshakeMessage, 0, handshakeMessage.length);

        // put the header
        handshake[0] = 1;   // 1 byte
        handshake[1] = 2;   // 1 byte
        if (!extendedPadding) {
            handshake[2] = 0x04;
        } else {
            handshake[2] = 0x01;
        }
        handshake[3] = (byte)((handshakeMessage.length >>> 8) & 0xFF);
        handshake[4] = (byte)(handshakeMessage.length & 0xFF);
        
        return(handshake);
    }
}
