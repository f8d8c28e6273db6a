package app.security;

import android.Manifest;

/**
 * 앱 공통 설정값.
 */
public class AppConfig {

    /** API 33 이상: 미디어, 카메라 권한 (onRequestPermissionsResult 가 확인하는 것과 같은 목록) */
    public static String[] mediaPermissions = {
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.CAMERA
    };

    /** API 32 이하: 저장소, 카메라 권한 */
    public static String[] legacyPermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    /** 메인 URL 에 붙는 메뉴 타입 설정 여부 ("N": 처음, "NO": 이후) */
    public static String isSetMenuType = "N";
}
