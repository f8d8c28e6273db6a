package talrotix;

/**
 * 등록/해제 결과 콜백. 0: 성공, 4001~4007: 실패 코드
 */
public interface ArsCallback {
    void onResult(int resultCode);
}
