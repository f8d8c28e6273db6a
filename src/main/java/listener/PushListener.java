package listener;

/**
 * smartpush API 결과 (결과 코드와 데이터).
 */
public interface PushListener {
	void onResult(String code, Object data);
}
