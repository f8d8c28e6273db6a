/*
 * Holds the message tag and job type of a receipt confirmation to send.
 */
package gcm;

/**
 * 수신 확인(confirm/check)을 보낼 메시지.
 */
public class ConfirmMessage {
	private String msgTag;
	private int jobType;

	public String getMsgTag() {
		return msgTag;
	}

	public void setMsgTag(String msgTag) {
		this.msgTag = msgTag;
	}

	public void setJobType(int jobType) {
		this.jobType = jobType;
	}
}
