/*
 * Builds request packets, unpacks replies for the certificate exchange and creates per-session
 * values through a native call. Two-byte length fields are read high byte first with & 0xFF, so
 * bytes above 127 count as 128 to 255; the one-byte code length is read signed. Each reply reader
 * finds its field by re-reading the lengths of all fields before it. Decrypted data has its
 * trailing padding stripped.
 */
package app.certificate;

import com.selvetra.ks.KSNative;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Hashtable;

import app.auth.HexUtil;
import app.auth.AesCipher;
import app.auth.RecordException;

public abstract class PacketProtocol {
	
	/**
	 * Static, so it selects icrpcore (false) or icrpcore2 (true) for every instance at once.
	 */
	public static boolean useAltNative = false;

	protected int parseLength(byte[] struct) throws ProtocolException{
		
		int upperValueOfLength = struct[2] & 0xFF;
		int lowerValueOfLength = struct[3] & 0xFF;
		int totalLength = 0;
		
		// Example: bytes 0x01,0x2C give 44 + 256 = 300, returned as 260; values outside 40 to 8192
		// throw PT203.
		totalLength = lowerValueOfLength + (256 * upperValueOfLength);
			
		if(totalLength < 40 || totalLength > 8192){
			throw new ProtocolException("PT203");
		}
		
		// the announced length includes the 40 bytes already read with the header
		totalLength = totalLength - 40;
		return totalLength;
	}
	
	protected String parseType(byte[] struct){
		byte[] type = new byte[2];
		for(int i=0; i<2; i++){
			type[i] = struct[i];
		}
		
		return new String(type);
	}
	
	protected Hashtable createSessionKeys(){
		
		byte[] index = new byte[20];
		byte[] secretKey = new byte[16];
		byte[] iv = new byte[16];
		Hashtable sessionKeys = new Hashtable();
		
		SecureRandom secureRandom = null;
		try {
			secureRandom = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		byte[] rand = secureRandom.generateSeed(12);
		
		// turn the random bytes into ASCII digits
		for(int i=0; i<12; i++){
			int value = rand[i] & 0xFF;
			// Example: byte 0xFF is 255, 255 % 10 = 5, stored as 53 ('5'); the modulo makes digits
			// 0 to 5 slightly more likely than 6 to 9.
			value = 48 + (value % 10);
			rand[i] = (byte)value;
		}
		String urv = new String(rand, 0, 12);
		
		
		if (!useAltNative) {
			// The native routine gets the 12 digit bytes and three zero-filled buffers; INDEX,
			// SEED_SECRETKEY and SEED_IV hold whatever those buffers contain afterwards.
			KSNative.getInstance().icrpcore(index, secretKey, iv, rand, rand.length);
		} else if (useAltNative) {
			KSNative.getInstance().icrpcore2(index, secretKey, iv, rand, rand.length);
		}

		
		// INDEX is stored as the bytes of its hex text, not the raw 20 bytes.
		sessionKeys.put("INDEX", app.auth.HexUtil.hexString(index).getBytes());
		sessionKeys.put("USERRANDOMVALUE", urv);
		sessionKeys.put("SEED_SECRETKEY", secretKey);
		sessionKeys.put("SEED_IV", iv);
		
		return sessionKeys;
	}
	
	/**
	 * Layout: 2-byte type, 2-byte length, index from offset 4, extraData's length byte at 44, then
	 * extraData from 45; the fixed offsets assume a 40-byte index. The length field counts index,
	 * that byte and extraData, and only extraData's low length byte is written.
	 */
	protected byte[] buildPacket(String type, byte[] index, byte[] extraData) throws ProtocolException{
		
		if(index == null){
			throw new ProtocolException("NL108");
		}
		
		byte[] packet = new byte[45 + extraData.length];
		
		byte[] temp = type.getBytes();
		for(int i=0; i<2; i++){
			// The buffer starts zeroed, so the addition just copies the first two type bytes.
			packet[i] = (byte) (packet[i] + temp[i]);
		}
		
		packet[2] = (byte) ((index.length + 1 + extraData.length >>> 8) & 0xFF);
		packet[3] = (byte) ((index.length + 1 + extraData.length >>> 0) & 0xFF);
		System.arraycopy(index, 0, packet, 4, index.length);
		packet[44] = (byte) ((extraData.length >>> 0) & 0xFF);
		System.arraycopy(extraData, 0, packet, 45, extraData.length);
		
		return packet;
	}
	
	protected byte[] getIndex(Hashtable sessionKeys){
		return (byte[])sessionKeys.get("INDEX");
	}
	
	protected byte[] readPrefixedBytes(byte[] res){
		// Signed read: a first byte of 0x80 or more gives a negative length and
		// NegativeArraySizeException.
		int lengthOfIdc = res[0];
		byte[] idc = new byte[lengthOfIdc];
		System.arraycopy(res, 1, idc, 0, lengthOfIdc);
		return idc;
	}
	
	protected String readPrefixedString(byte[] res){
		byte[] idc = readPrefixedBytes(res);
		return new String(idc);
	}
	
	/**
	 * Example: a 5-byte code at offsets 1 to 5 puts the message length at 6 and 7 and the message
	 * from 8; bytes 0x00,0x0A take 10 bytes.
	 */
	protected byte[] readPayload(byte[] res){
		byte[] idc = readPrefixedBytes(res);
		int lengthOfIdc = idc.length;
		int i1 = res[lengthOfIdc+1] & 0xFF;
		int i2 = res[lengthOfIdc+2] & 0xFF;
		int payloadLength = i1*256 + i2;
		byte[] payload = new byte[payloadLength];
		System.arraycopy(res, lengthOfIdc+3, payload, 0, payloadLength);
		return payload;
	}
	
	protected byte[] decryptPayload(byte[] payload, byte[] seedKey, byte[] seedIv) throws ProtocolException, RecordException{
		
		if(payload == null){
			throw new ProtocolException("NL100");
		}
		if(seedKey == null){
			throw new ProtocolException("NL103");
		}
		if(seedIv == null){
			throw new ProtocolException("NL104");
		}
		
	    AesCipher cipher = new AesCipher();
	    
	    byte[] decryptedPayload = cipher.decrypt(payload, seedKey, seedIv);
		
		
		if(decryptedPayload == null || decryptedPayload.length == 0){
			throw new ProtocolException("NL100");
		}
		
		// The last byte gives how many bytes to drop; above 16 only prints a warning, negative or
		// longer than the data throws NL100. Example: 32 bytes ending in 0x04 return the first 28.
		byte padLength = decryptedPayload[decryptedPayload.length - 1];
		
		if(padLength > 16){
			System.out.println("invalid padding");
		}
		if(padLength < 0 || padLength > decryptedPayload.length){
			throw new ProtocolException("NL100");
		}
		
		byte[] temp = new byte[decryptedPayload.length - padLength];
		System.arraycopy(decryptedPayload, 0, temp, 0, decryptedPayload.length - padLength);
		
		return temp;
}
	
	protected String readPayloadString(byte[] res){
		byte[] payload = readPayload(res);
		return new String(payload);
	}
	
	protected byte[] readCertificate(byte[] certPlusKey){
		
		int i1 = certPlusKey[0] & 0xFF;
		int i2 = certPlusKey[1] & 0xFF;
		int certLen = i1*256 + i2;
		
		byte[] certBuffer = new byte[certLen];
		System.arraycopy(certPlusKey, 2, certBuffer, 0, certLen);
		return certBuffer;
	}
	
	protected byte[] decryptCertPlusKey(byte[] payload, byte[] seedKey, byte[] seedIv) throws ProtocolException, RecordException{
		
		if(payload == null){
			throw new ProtocolException("NL101");
		}
		if(seedKey == null){
			throw new ProtocolException("NL103");
		}
		if(seedIv == null){
			throw new ProtocolException("NL104");
		}
		
		int lengthOfIdc = readPrefixedBytes(payload).length;
		int lengthOfPayload = readPayload(payload).length;
		// offset omits the two message-length bytes, so the block's length sits at offset+2 and
		// offset+3 and its data starts at offset+4. Example: 5-byte code, 10-byte message gives
		// offset 16, data from 20.
		int offset = 1 + lengthOfIdc + lengthOfPayload;
		
	
		int totalLen = 0;
		int byteLength1 = payload[offset + 2] & 0xFF;
		int byteLength2 = payload[offset + 3] & 0xFF;
		totalLen = byteLength2 + (byteLength1 * 256);
		
		byte[] encrypted = new byte[totalLen];
		
		System.arraycopy(payload, offset+4, encrypted, 0, totalLen);
		return decryptPayload(encrypted, seedKey, seedIv);
	}
	
	protected byte[] readPrivateKey(byte[] certPlusKey){
		
		// Layout: 2-byte certificate length and certificate, then 2-byte key length and key, then
		// the same pairs for KM certificate and KM key. Example: certLen 300 puts the key length
		// at 302 and the key from 304.
		int certLen = readCertificate(certPlusKey).length;
	
		int i1 = certPlusKey[certLen + 2] & 0xFF;
		int i2 = certPlusKey[certLen + 3] & 0xFF;
		int privateKeyLength = i1*256 + i2;
		
		byte[] key = new byte[privateKeyLength];
		
		System.arraycopy(certPlusKey, certLen+4, key, 0, privateKeyLength);
		
		return key;
	}
	
	protected byte[] readKmCertificate(byte[] certPlusKey){
		int certLen = readCertificate(certPlusKey).length;
		
		int keyLen = readPrivateKey(certPlusKey).length;
		
		int offset = certLen + 4 + keyLen;
	
		int i1 = certPlusKey[offset] & 0xFF;
		int i2 = certPlusKey[offset + 1] & 0xFF;
		int kmCertLen = i1*256 + i2;
		
		byte[] kmCert = new byte[kmCertLen];
		
		System.arraycopy(certPlusKey, offset + 2, kmCert, 0, kmCertLen);
		
		return kmCert;
	}
	
	protected byte[] readKmPrivateKey(byte[] certPlusKey){
		int certLen = readCertificate(certPlusKey).length;
		
		int keyLen = readPrivateKey(certPlusKey).length;
		
		int kmCertLen = readKmCertificate(certPlusKey).length;
		
		// Skips certificate and key with their length bytes, then the KM certificate's length
		// bytes and data, landing on the KM key's length.
		int offset = certLen + 4 + keyLen + 2 + kmCertLen;
	
		int i1 = certPlusKey[offset] & 0xFF;
		int i2 = certPlusKey[offset + 1] & 0xFF;
		int kmKeyLen = i1*256 + i2;
		
		byte[] kmKey = new byte[kmKeyLen];
		
		System.arraycopy(certPlusKey, offset + 2, kmKey, 0, kmKeyLen);
		
		return kmKey;
	}
}
