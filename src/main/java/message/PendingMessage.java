/*
 * Holds a reply that could not be sent: its text, msgTag and recipient, plus a creation time in
 * milliseconds fixed when the object is built.
 */
package message;

/**
 * 서버로 보내지 못한 응답 메시지.
 */
public class PendingMessage {
	private String message;
	private String msgTag;
	private String toId;
	/**
	 * There is no setter, so this stays the construction time.
	 */
	private long createTime = System.currentTimeMillis();

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMsgTag() {
		return msgTag;
	}

	public void setMsgTag(String msgTag) {
		this.msgTag = msgTag;
	}

	public String getToId() {
		return toId;
	}

	public void setToId(String toId) {
		this.toId = toId;
	}

	public long getCreateTime() {
		return createTime;
	}
}
