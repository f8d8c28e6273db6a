/*
 * Pairs a server result code with an untyped data payload; both are fixed in the constructor
 * because there are no setters.
 */
package response;

/**
 * smartpush 서버 응답: 결과 코드와 데이터.
 */
public class PushResponse {
	private String resultCode;
	private Object data;

	public PushResponse(String resultCode, Object data) {
		this.resultCode = resultCode;
		this.data = data;
	}

	public String getResultCode() {
		return resultCode;
	}

	public Object getData() {
		return data;
	}
}
