package scan;

/**
 * QR 스캔 화면의 스캔 상태 (QRCodeReaderActivity 가 만들어 둔다).
 */
public class ScanState {
}
