package app.security;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.mw.Android_KidsLove2.activity.XecureCertificateManagerActivity;
import com.mw.Android_KidsLove2.activity.XecureExportCertListActivity;
import com.mw.Android_KidsLove2.activity.XecureImportCertificateActivity;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XCoreWrapperAsyncCaller;
import com.nortevia.xecure.util.XCoreWrapperAsyncParam;

import java.lang.reflect.Method;

/**
 * Xecure 공동인증서 조작 헬퍼 (SRP).
 */
public class CertificateHelper {

    /**
     * Must be set before openCertificateManager() runs, because openCertificateManager() reads
     * it. runCertTreeAsync assigns it first.
     */
    private Activity activity;

    /**
     * 공동인증서 매니저 실행 (리플렉션으로 이름 "openCertificateManager"를 찾아 호출한다)
     */
    private void openCertificateManager() {
        // Located by runCertTreeAsync through reflection under the name
        // "openCertificateManager". Renaming or overloading it breaks that lookup.
        Intent intent = new Intent(activity, XecureCertificateManagerActivity.class);
        BlockerActivityUtil.startBlockerActivity(activity, intent).getResultCode();
    }

    /**
     * 공동인증서 존재 여부만 확인한다.
     */
    public boolean hasCertificate(String keyword) {
        int infoType = 0;
        if (keyword != null && !"".equals(keyword)) {
            // A non-blank keyword switches the query to info type 14. Otherwise the keyword
            // becomes "", so trim() below never sees null.
            infoType = 14;
        } else {
            keyword = "";
        }
        // SD-card-only storage takes precedence over app-data-only storage. Neither flag gives
        // tree type 0.
        int treeType = EnvironmentConfig.mSDCardOnlyUse
                ? 101
                : (EnvironmentConfig.mAppDataOnlyUse
                    ? 1401
                    : 0);
        String jsonString = CertMgr.getInstance().getCertTree(
                treeType, 2, infoType, 0, keyword.trim(), null);
        // Any non-empty tree string counts as having a certificate.
        return jsonString != null && !"".equals(jsonString);
    }

    /**
     * 공동인증서 매니저 비동기 실행
     */
    public void runCertTreeAsync(Activity activity) {
        this.activity = activity;

        try {
            // A failed lookup is only logged, and the manager screen is not shown.
            Method method = CertificateHelper.class.getDeclaredMethod("openCertificateManager");

            XCoreWrapperAsyncParam param =
                    new XCoreWrapperAsyncParam(method, this);
            new XCoreWrapperAsyncCaller()
                    .execute(new XCoreWrapperAsyncParam[] { param });
        } catch (NoSuchMethodException e) {
            Log.d("XecureSmart", "NoSuchMethodException in Asyncronous method");
        }
    }

    /**
     * 인증서 내보내기 화면 이동
     */
    public void openExportCertList(Activity activity) {
        Intent intent = new Intent(activity, XecureExportCertListActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 인증서 가져오기 화면 이동
     */
    public void openImportCertificate(Activity activity) {
        Intent intent = new Intent(activity, XecureImportCertificateActivity.class);
        activity.startActivity(intent);
    }
}
