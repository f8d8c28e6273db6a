/*
 * Runs a client that sends and receives messages over a SocketConnection, framing each message as
 * a type byte, a two-byte big-endian length and a body. connect() opens the socket once, then runs
 * a challenge exchange through requestCode() until one succeeds. authenticate() and
 * fetchAuthNumberCode() call connect() first and then exchange typed records whose payloads are
 * built, checked and decrypted by inherited SecureChannel methods. The channel and the
 * authenticated flag persist between calls. The int-returning methods report failures as codes:
 * -207 for a read, -208 for a write, -209 for the connection, -210 for the handshake and -211 for
 * a missing terminal id.
 */
package app.auth;

import java.io.IOException;

public class AuthClient extends SecureChannel {
	private boolean ready;
	private boolean connected;
	private SocketConnection channel;
	private String host;
	private int port;
	private String secondaryHost;
	private int secondaryPort;
	/**
	 * Set when a challenge exchange returns a positive result or an auth number arrives; while it
	 * is true, connect() skips the handshake.
	 */
	private boolean authenticated;
	private int lastResult;
	private String authNumber;
	private String terminalId;
	private String authType;

	public AuthClient(String host, int port, String secondaryHost, int secondaryPort,
			String terminalId) {
		super(terminalId);
		this.channel = null;
		this.connected = false;

		this.terminalId = terminalId;
		this.host = host;
		this.port = port;
		this.secondaryHost = secondaryHost;
		this.secondaryPort = secondaryPort;
		this.authType = "sofo";
	}

	private byte[] readRecord() throws RecordException {
		byte[] header = new byte[3];
		try {
			this.channel.readFully(header);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RecordException("-207[" + e.getMessage() + "]");
		}

		// The length is big-endian in header bytes 1 and 2, so 0x01, 0x02 gives 1*256 + 2 = 258;
		// bodies over 8192 bytes are refused before the body is allocated.
		int length = (header[1] & 0xFF) * 256 + (header[2] & 0xFF);
		if (length < 0 || length > 8192) {
			throw new RecordException("Invalid data length : " + length);
		}

		byte[] body = new byte[length];
		try {
			this.channel.readFully(body);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RecordException("-207[" + e.getMessage() + "]");
		}
		return body;
	}

	private void sendRequest(byte[] data, int type) throws RecordException {
		// The frame matches what readRecord() expects: type, then length high byte, then low byte,
		// then data; 300 data bytes give 0x01, 0x2C.
		byte[] packet = new byte[data.length + 3];
		packet[0] = (byte) type;
		int length = data.length;
		packet[1] = (byte) (length >>> 8 & 0xFF);
		packet[2] = (byte) (length & 0xFF);
		System.arraycopy(data, 0, packet, 3, data.length);
		try {
			this.channel.writeBytes(packet);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RecordException("-208[" + e.getMessage() + "]");
		}
	}

	public int requestCode() throws RecordException {
		try {
			// The challenge from generateRandom() goes out as record type 1, and the reply is
			// passed to sendData(), whose int becomes the handshake result.
			byte[] request = generateRandom();
			sendRequest(request, 1);
		} catch (RecordException e) {
			e.printStackTrace();
			throw new RecordException(e.getMessage());
		}

		try {
			byte[] response = readRecord();
			return sendData(response);
		} catch (RecordException e) {
			e.printStackTrace();
			throw new RecordException(e.getMessage());
		}
	}

	public void connect() throws RecordException, ConnectionException {
		// A socket is opened, with the secondary endpoint passed along, only when no channel
		// exists, and connected is set only on this path.
		if (this.channel == null) {
			try {
				this.channel = new SocketConnection(this.host, this.port, this.secondaryHost, this.secondaryPort);
			} catch (ConnectionException e) {
				e.printStackTrace();
				throw new ConnectionException("[-210][" + e.getMessage() + "]");
			}

			setConnected(true);
		}

		if (!this.authenticated)
			try {
				int result = requestCode();
				this.lastResult = result;
				// A result of -100 triggers exactly one more exchange; only a positive final
				// result sets authenticated, and other results leave it false without throwing.
				if (result == -100)
					this.lastResult = requestCode();
				if (this.lastResult > 0)
					this.authenticated = true;
			} catch (RecordException e) {
				e.printStackTrace();
				throw new RecordException("[-210]" + e.getMessage());
			}
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public void disconnect() {
		try {
			try {
				this.connected = false;
				if (this.channel != null)
					this.channel.close();
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
		} finally {
			if (this.channel != null)
				try {
					this.channel.close();
				} catch (ConnectionException e) {
					e.printStackTrace();
				}
		}
	}

	public int authenticate() {
		try {
			connect();
		} catch (RecordException e) {
			return -210;
		} catch (ConnectionException e) {
			return -209;
		}

		setReady(true);
		// errorCode follows the step in progress: it is -207 while the server record is read and
		// verified, and becomes -208 just before the type 105 request is sent.
		int errorCode = -207;
		try {
			byte[] response = readRecord();
			verifyResponse(response);
			errorCode = -208;
			sendRequest(buildStatusRequest(), 105);
		} catch (RecordException e) {
			return errorCode;
		}
		// The reply is parsed by parseKeys(), whose result is returned. The finally block closes
		// the connection here, but the earlier returns leave it open.
		try {
			byte[] response = readRecord();
			this.lastResult = parseKeys(response);
		} catch (RecordException e) {
			return -207;
		} finally {
			if (this.connected) {
				this.connected = false;
				disconnect();
			}
		}
		return this.lastResult;
	}

	public String requestAuthNumber() throws RecordException {
		// Only the authType "normal" runs the exchange; any other value, including the
		// constructor's "sofo", returns the stored authNumber unchanged.
		if (this.authType.equals("normal")) {
			try {
				connect();
			} catch (RecordException e) {
				e.printStackTrace();
				if (this.connected) {
					this.connected = false;
					disconnect();
				}
				throw new RecordException("인증번호 요청을 위한 서버와의 보안연결에 실패하였습니다."
						+ e.getMessage());
			} catch (ConnectionException e) {
				e.printStackTrace();
				if (this.connected) {
					this.connected = false;
					disconnect();
				}
				throw new RecordException("인증번호 요청을 위한 서버와의 통신에 문제가 있습니다."
						+ e.getMessage());
			}
			try {
				byte[] request = buildInitRequest();
				sendRequest(request, 101);
			} catch (RecordException e) {
				e.printStackTrace();
				if (this.connected) {
					this.connected = false;
					disconnect();
				}
				throw new RecordException("인증번호 요청에 실패하였습니다." + e.getMessage());
			}
			try {
				byte[] response = readRecord();
				this.authNumber = new String(decryptData(response));
			} catch (RecordException e) {
				e.printStackTrace();
				if (this.connected) {
					this.connected = false;
					disconnect();
				}
				throw new RecordException("인증번호를 받아오는데 실패하였습니다." + e.getMessage());
			}
			// This is set before the type 103 request, so a later connect() skips the handshake
			// even if that request fails.
			this.authenticated = true;
			try {
				byte[] request = buildMacRequest();
				sendRequest(request, 103);
			} catch (RecordException e) {
				e.printStackTrace();
				if (this.connected) {
					this.connected = false;
					disconnect();
				}
				throw new RecordException("인증서 전송준비에 실패 하였습니다."
						+ e.getMessage());
			}
		} else if (this.authType.equals("sofo")) {
			;
		}
		return this.authNumber;
	}

	public byte[] getReceiveBuffer() {
		return this.sessionKey;
	}

	public byte[] getSendBuffer() {
		return this.macKey;
	}

	public int fetchAuthNumberCode() {
		// Cleared first so that a failed step leaves null rather than an earlier number.
		this.authNumber = null;

		// Runs the same steps as the "normal" branch of requestAuthNumber(), but it returns codes
		// instead of throwing and does not disconnect.
		if ((this.terminalId == null) || (this.terminalId.equals(""))) {
			return -211;
		}
		try {
			connect();
		} catch (RecordException e) {
			return -210;
		} catch (ConnectionException e) {
			return -209;
		}
		try {
			byte[] request = buildInitRequest();
			sendRequest(request, 101);
		} catch (RecordException e) {
			return -208;
		}
		try {
			byte[] response = readRecord();
			this.authNumber = new String(decryptData(response));
		} catch (RecordException e) {
			return -207;
		}
		this.authenticated = true;
		try {
			byte[] request = buildMacRequest();
			sendRequest(request, 103);
		} catch (RecordException e) {
			return -208;
		}
		return 0;
	}
}
