package app.setup.ars;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.mw.Android_KidsLove2.R;

import java.util.Map;

import app.talrotix.web.PermissionUtil;
import talrotix.ArsCallback;
import talrotix.TalroTixClient;

/**
 * 스마트 ARS 권한 확인과 서비스 on/off 를 앱에서 TalroTixClient 로 넘긴다.
 */
public class ArsPermissionHelper {

    public static final int REQUEST_CODE = 301;

    private static final String TAG = "ArsPermissionHelper";
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS};
    private static ArsPermissionHelper instance;

    public static synchronized ArsPermissionHelper getInstance() {
        if (instance == null) {
            instance = new ArsPermissionHelper();
        }
        return instance;
    }

    /**
     * 앱 시작 시: 서비스가 켜져 있으면 저장된 토큰과 번호로 등록을 갱신한다.
     */
    public void checkArsPermissions(Activity activity) {
        if (TalroTixClient.getInstance().isArsEnabled(activity)) {
            TalroTixClient.getInstance().refreshRegistration(activity);
        }
    }

    public boolean hasArsPermissions(Activity activity) {
        return PermissionUtil.hasAllPermissions(activity, PERMISSIONS);
    }

    /**
     * 거부된 권한이 있고 아직 다시 물어볼 수 있으면 true.
     */
    public boolean wasPermissionDenied(Activity activity) {
        for (String permission : PERMISSIONS) {
            if (!PermissionUtil.hasAllPermissions(activity, new String[]{permission})
                    && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    public void requestArsPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE);
    }

    /**
     * 단말 번호와 저장된 푸시 토큰으로 스마트 ARS 를 등록(true) 또는 해제(false) 한다.
     */
    public void sendArsFlag(Context context, final boolean isOn) {
        String pushToken = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE).getString("PUSH_TOKEN", "");
        TalroTixClient.getInstance().registerWithDefaultToken(context, isOn, pushToken, new ArsCallback() {
            @Override
            public void onResult(int resultCode) {
                Log.d(TAG, "sendArsFlag isOn:" + isOn + " resultCode:" + resultCode);
            }
        });
    }

    /**
     * 요청은 sendArsFlag 에서 바로 TalroTixClient 로 넘어가므로 이 helper 에 남는 요청 정보는 없다.
     * 등록 상태(TalroTixClient 의 저장값)는 지우지 않는다.
     */
    public void clearArsInfo(Context context) {
    }

    /**
     * ARS 서버가 보낸 푸시인지: 데이터에 mode 와 requestTime 이 있다.
     */
    public boolean isTalroTixMessage(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        return data != null && data.containsKey("mode") && data.containsKey("requestTime");
    }
}
