/*
 * Runs a two-step certificate fetch over fresh socket connections to one host and port. requestR1
 * creates a session index, a 12-digit random value and a key/IV pair and keeps them in fields. It
 * then sends an R1 packet and returns the server's code and message. requestR2 reuses the stored
 * index to send an R2 packet, and on codes SC201 or SC203 decrypts certificate and key material
 * with the stored seed values. Both requests go through parseResponse, which turns read, format
 * and decryption failures into a CODE/MESSAGE table instead of throwing.
 */
package app.certificate;

import java.io.IOException;
import java.util.Hashtable;

import app.auth.ConnectionException;
import app.auth.SocketConnection;
import app.auth.RecordException;

public class CertificateClient extends PacketProtocol {
	
	/**
	 * Bytes of the hex text of the native-generated index, replaced on every requestR1 and sent
	 * again by requestR2; while it is still null, requestR2 returns NL108 without connecting.
	 */
	private byte[] index = null;			
	/**
	 * The 12 ASCII digits from the latest requestR1, kept here even when that request failed; they
	 * are returned as RANDOMNUMBER only on an SC reply.
	 */
	public String userRandomValue = null;	
	/**
	 * Both seed arrays are replaced together with the index on each requestR1, and parseResponse
	 * reads them when an R2 reply carries encrypted certificate material.
	 */
	private byte[] seedIv = new byte[16];
	private byte[] seedKey = new byte[16];
	/**
	 * Each request opens a new connection into its field and closes it before returning, so
	 * afterwards the field holds a closed connection.
	 */
	SocketConnection r1Session = null;
	SocketConnection r2Session = null;
	SocketConnection spareSession = null;
	private String host;
	private int port;
	private byte[] extraData;
	
	public CertificateClient(String host, int port) {
		this.host = host;
		this.port = port;
		// Five zero bytes follow the index in every packet; with a 40-byte index the packet's
		// length field becomes 40 + 1 + 5 = 46.
		extraData = new byte[5];
	}
	

	/**
	 * Reads one reply: a 44-byte header, of which only the 2-byte type and 2-byte length are used,
	 * then the body whose size parseLength derives. The body holds a 1-byte code length, the code,
	 * a 2-byte message length and the message, and for certificate replies an encrypted block
	 * after them. Every failure returns a table with only CODE and MESSAGE, and the table is
	 * returned rather than thrown.
	 */
	private Hashtable parseResponse(SocketConnection session) {
		byte[] header = new byte[44];
		Hashtable parsedResponse = new Hashtable();
		
		try {
			session.readBytes(header);
		} catch (IOException e) {
			e.printStackTrace();
			parsedResponse.put("CODE", "NT301");
			parsedResponse.put("MESSAGE", "Data receiving is fail");
			return parsedResponse;
		}
		
		String type = parseType(header);
		
				
		// The type is checked before the length, so an unknown type is rejected without reading
		// any body bytes.
		if(!type.equals("R1") && !type.equals("R2") && !type.equals("S1") && !type.equals("S2")){
			parsedResponse.put("CODE", "PT202");
			parsedResponse.put("MESSAGE", "Invalid type");
			return parsedResponse;
		}
		
		int totalLength = 0;
		
		try {
			totalLength = parseLength(header);
		} catch (ProtocolException e) {
			e.printStackTrace();
			parsedResponse.put("CODE", "PT205");
			parsedResponse.put("MESSAGE", "Picking length fail");
			return parsedResponse;
		}
		// Example: length bytes 0x00,0x2E give 46, so 6 body bytes are read here.
		byte[] responsePayload = new byte[totalLength];
		
		try {
			session.readFully(responsePayload);
		} catch (IOException e) {
			e.printStackTrace();
			parsedResponse.put("CODE", "NT301");
			parsedResponse.put("MESSAGE", "Data receiving is fail");
			return parsedResponse;
		}
		
		String userMessage = null;
		String componentCode = null;
		
		// readPayloadString takes the message that follows the code, readPrefixedString the code
		// itself. A first byte above 127 reads as a negative length, and a length past the body
		// end overruns the array; both are reported as PT205.
		try {
			userMessage = readPayloadString(responsePayload);
			
			componentCode = readPrefixedString(responsePayload);
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			parsedResponse.put("CODE", "PT205");
			parsedResponse.put("MESSAGE", "Picking length fail");
			return parsedResponse;
		} catch (NegativeArraySizeException e) {
			e.printStackTrace();
			parsedResponse.put("CODE", "PT205");
			parsedResponse.put("MESSAGE", "Picking length fail");
			return parsedResponse;
		}
		
		parsedResponse.put("CODE", componentCode);
		parsedResponse.put("MESSAGE", userMessage);
		
				
		// Only R2 replies carry key material, and only under code SC201 (certificate and private
		// key) or SC203 (also KM certificate and KM key); any other code leaves only CODE and
		// MESSAGE.
		if(type.equals("R2")){
			if(componentCode.equals("SC201")){
				
				byte[] certPlusKey = null;
				byte[] cert = null;
				byte[] key = null;
				
				try {
					// The encrypted block sits after the message; decryptCertPlusKey finds it from
					// the lengths already parsed and decrypts it with the seed arrays from the
					// last requestR1.
					certPlusKey = decryptCertPlusKey(responsePayload, seedIv, seedKey);
					cert = readCertificate(certPlusKey);
					key = readPrivateKey(certPlusKey);
				} catch (ProtocolException e) {
					e.printStackTrace();
					parsedResponse.put("CODE", "PT206");
					parsedResponse.put("MESSAGE", "Picking certPlusKey fail");
					return parsedResponse;
				} catch (RecordException e) {
					e.printStackTrace();
					parsedResponse.put("CODE", "PT201");
					parsedResponse.put("MESSAGE", "Decryption fail");
					return parsedResponse;
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
					parsedResponse.put("CODE", "PT206");
					parsedResponse.put("MESSAGE", "Picking certPlusKey fail");
					return parsedResponse;
				} catch (NegativeArraySizeException e) {
					e.printStackTrace();
					parsedResponse.put("CODE", "PT206");
					parsedResponse.put("MESSAGE", "Picking certPlusKey fail");
					return parsedResponse;
				}
				
				parsedResponse.put("CERT", cert);
				parsedResponse.put("KEY", key);
			
			}else if(componentCode.equals("SC203")){
				
				byte[] certPlusKey = null;
				byte[] cert = null;
				byte[] key = null;
				byte[] kmCert = null;
				byte[] kmKey = null;
				
				try {
					// Same block as SC201, with the KM certificate and KM key stored after the
					// private key in the decrypted bytes.
					certPlusKey = decryptCertPlusKey(responsePayload, seedIv, seedKey);
					cert = readCertificate(certPlusKey);
					key = readPrivateKey(certPlusKey);
					kmCert = readKmCertificate(certPlusKey);
					kmKey = readKmPrivateKey(certPlusKey);
				} catch (ProtocolException e) {
					e.printStackTrace();
					parsedResponse.put("CODE", "PT206");
					parsedResponse.put("MESSAGE", "Picking certPlusKey fail");
					return parsedResponse;
				} catch (RecordException e) {
					e.printStackTrace();
					parsedResponse.put("CODE", "PT201");
					parsedResponse.put("MESSAGE", "Decryption fail");
					return parsedResponse;
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
					parsedResponse.put("CODE", "PT206");
					parsedResponse.put("MESSAGE", "Picking certPlusKey fail");
					return parsedResponse;
				} catch (NegativeArraySizeException e) {
					e.printStackTrace();
					parsedResponse.put("CODE", "PT206");
					parsedResponse.put("MESSAGE", "Picking certPlusKey fail");
					return parsedResponse;
				}
				
				parsedResponse.put("CERT", cert);
				parsedResponse.put("KEY", key);
				parsedResponse.put("KMCERT", kmCert);
				parsedResponse.put("KMKEY", kmKey);
			}
		}
		
		
		return parsedResponse;
	}

	/**
	 * Stores the new index, random value, key and IV in fields before anything is sent, so even a
	 * failed send replaces the values a later requestR2 uses. Build, connect and send failures
	 * return their own CODE/MESSAGE pair, and everything after the send comes from parseResponse.
	 */
	public Hashtable requestR1() {
		
		Hashtable parsedResponse = new Hashtable();
		Hashtable sessionKeys = createSessionKeys();
		
		index = getIndex(sessionKeys);
		userRandomValue = (String)sessionKeys.get("USERRANDOMVALUE");
		seedKey = (byte[])sessionKeys.get("SEED_SECRETKEY");
		seedIv = (byte[])sessionKeys.get("SEED_IV");
		
		byte[] R1Packet = null;
		
		try {
			// buildPacket only rejects a null index, so NL108 here means createSessionKeys left no
			// INDEX entry.
			R1Packet = buildPacket("R1", index, extraData);
		} catch (ProtocolException e1) {
			parsedResponse.put("CODE", "NL108");
			parsedResponse.put("MESSAGE", "인증번호생성에 문제가 있어, 생성되지 않았습니다. 인증서 가져오기 요청성공을 먼저 수행 하세요.");
			return parsedResponse;
		}
		
		try {
			r1Session = new SocketConnection(host, port);
		} catch (ConnectionException e1) {
			parsedResponse.put("CODE", "NT300");
			parsedResponse.put("MESSAGE", "Server Connection Fail");
			return parsedResponse;
		}
		
		try {
			r1Session.writeBytes(R1Packet);
		} catch (IOException e) {
			parsedResponse.put("CODE", "NT302");
			parsedResponse.put("MESSAGE", "Data Sending is fail");
			try {
				r1Session.close();
			} catch (ConnectionException e1) {
			}
			return parsedResponse;
		}
		
		// parseResponse reports its failures in the table rather than throwing, so the code check
		// below decides the outcome.
		parsedResponse = parseResponse(r1Session);
		
		String componentCode = (String)parsedResponse.get("CODE");
		// Error codes built in this class are all at least 5 characters, so a substring of length
		// 2 is within bounds. A server-supplied code shorter than 2 is used whole as the prefix.
		String prefix = componentCode.length() < 2 ? componentCode : componentCode.substring(0, 2);
		
		if(!prefix.equals("SC")){
			try {
				r1Session.close();
			} catch (ConnectionException e) {
			}
			return parsedResponse;
		}
		
		// The random digits reach the caller only after an SC reply to R1.
		parsedResponse.put("RANDOMNUMBER", userRandomValue);
		
		try {
			r1Session.close();
		} catch (ConnectionException e) {
		}
		

				
		return parsedResponse;
	}

	/**
	 * Must follow a requestR1, since it sends the index that call stored and parseResponse
	 * decrypts with that call's seed arrays. It generates no new keys and adds nothing to the
	 * parsed table.
	 */
	public Hashtable requestR2() {
		
		byte[] R2Packet = null;
		Hashtable parsedResponse = new Hashtable();
		
		try {
			R2Packet = buildPacket("R2", index, extraData);
		} catch (ProtocolException e1) {
			parsedResponse.put("CODE", "NL108");
			parsedResponse.put("MESSAGE", "인증번호생성에 문제가 있어, 생성되지 않았습니다. 인증서 가져오기 요청성공을 먼저 수행 하세요.");
			return parsedResponse;
		}
		try {
			r2Session = new SocketConnection(host, port);
		} catch (ConnectionException e1) {
			parsedResponse.put("CODE", "NT300");
			parsedResponse.put("MESSAGE", "Server Connection Fail");
			return parsedResponse;
		}
		try {
			r2Session.writeBytes(R2Packet);
		} catch (IOException e) {
			parsedResponse.put("CODE", "NT302");
			parsedResponse.put("MESSAGE", "Data Sending is fail");
			try {
				r2Session.close();
			} catch (ConnectionException e1) {
				e1.printStackTrace();
			}
			return parsedResponse;
		}
		
		
		parsedResponse = parseResponse(r2Session);
		
		String componentCode = (String)parsedResponse.get("CODE");
		String prefix = componentCode.length() < 2 ? componentCode : componentCode.substring(0, 2);
		
		// As in requestR1, only an SC prefix counts as success, but the connection is closed on
		// both paths.
		if(!prefix.equals("SC")){
			try {
				r2Session.close();
			} catch (ConnectionException e) {
			}
			return parsedResponse;
		}
	
		try {
			r2Session.close();
		} catch (ConnectionException e) {
		}
		
				
		return parsedResponse;
	}
}
