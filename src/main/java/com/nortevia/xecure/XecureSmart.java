package com.nortevia.xecure;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.ui.crypto.SignCertSelectWindow;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.XSLog;

import java.util.Arrays;

/**
 * 인증서 서명 API. 웹 페이지에는 자바스크립트 객체 "XecureWeb" 으로도 쓰인다.
 * 서명 호출은 작업 스레드에서 해야 한다: 인증서 선택 창(SignCertSelectWindow)을 띄워 사용자가 인증서와 암호를 고를 때까지
 * 기다린 뒤 코어로 서명한다. 라이선스 확인은 코어가 한다 (SetAttribute("license", ...)).
 * xaddr(게이트웨이 주소)는 선택 창과 코어(세션 기록)에 넘길 뿐 여기서 접속하지 않는다.
 */
public class XecureSmart {

	/** 기본 인증서 저장소 (앱 데이터) */
	public static int mDefaultMediaID = 1401;

	/** 사용자가 인증서 선택, 암호 입력을 취소함 */
	public static final int ERR_USER_CANCEL = 30000001;
	/** 암호 입력 횟수 초과 (선택 창 결과 2) */
	public static final int ERR_PASSWORD_TRIAL = 30000002;

	private static XecureSmart mInstance;

	private final long mSessionID = 0;
	private int mCertPasswordType = -1;
	private String mVidInfo = "";

	private XecureSmart() {
	}

	public static synchronized XecureSmart getInstance() {
		if (mInstance == null) {
			mInstance = new XecureSmart();
		}
		return mInstance;
	}

	/** 선택 창의 제목과 버튼을 정하는 암호 용도 (1000 로그인, 1001 등록, 1002 본인확인, 1003/1004 인증서 로그인) */
	public void setCertPasswordType(int certPasswordType) {
		mCertPasswordType = certPasswordType;
	}

	@JavascriptInterface
	public void SetAttribute(String key, String value) {
		CoreWrapper.setAttribute(mSessionID, key, value);
	}

	/** 선택한 인증서로 plain 을 서명한 CMS SignedData (Base64). 취소, 오류면 "" (LastErrCode/LastErrMsg). */
	@JavascriptInterface
	public String SignDataCMS(String xaddr, String caList, String plain, int option, String desc, int limitTrial) {
		return sign(xaddr, caList, plain, null);
	}

	/** SignDataCMS 와 같고, 서명에 성공하면 서버 인증서(svrCertPem)로 암호화한 본인확인 정보를 GetVidInfo 로 남긴다. */
	@JavascriptInterface
	public String SignDataWithVID(String xaddr, String caList, String plain, String svrCertPem, int option, String desc,
			int limitTrial) {
		return sign(xaddr, caList, plain, svrCertPem == null ? "" : svrCertPem);
	}

	@JavascriptInterface
	public String GetVidInfo() {
		return mVidInfo;
	}

	@JavascriptInterface
	public int LastErrCode() {
		return CoreWrapper.lastErrCode();
	}

	@JavascriptInterface
	public String LastErrMsg() {
		return CoreWrapper.lastErrMsg();
	}

	private String sign(String xaddr, String caList, String plain, String svrCertPem) {
		mVidInfo = "";
		CoreWrapper.resetError();

		Intent intent = new Intent(XApplication.getContext(), SignCertSelectWindow.class);
		intent.putExtra(SignCertSelectWindow.mPluginSessionIDKey, mSessionID);
		intent.putExtra(SignCertSelectWindow.mXaddrKey, xaddr);
		intent.putExtra(SignCertSelectWindow.mMediaIDKey, mDefaultMediaID);
		intent.putExtra(SignCertSelectWindow.mSearchValueKey, caList == null ? "" : caList);
		intent.putExtra(SignCertSelectWindow.mCertSerialKey, (String) null);
		intent.putExtra(SignCertSelectWindow.mCallModeKey, SignCertSelectWindow.mCallModeSign);
		intent.putExtra(SignCertSelectWindow.mCertPasswordTypeKey, mCertPasswordType);
		BlockerActivityResult result = BlockerActivityUtil.startBlockerActivity(XApplication.getContext(), intent);

		Intent data = result.getResultData();
		if (result.getResultCode() != Activity.RESULT_OK || data == null) {
			CoreWrapper.setError(result.getResultCode() == 2 ? ERR_PASSWORD_TRIAL : ERR_USER_CANCEL);
			return "";
		}
		int mediaID = data.getIntExtra(SignCertSelectWindow.mMediaIDKey, mDefaultMediaID);
		String subjectDN = data.getStringExtra("subject_rdn_key");
		byte[] password = data.getByteArrayExtra("password_key");
		if (subjectDN == null || password == null) {
			CoreWrapper.setError(ERR_USER_CANCEL);
			return "";
		}
		try {
			// 게이트웨이 주소와 서버 인증서는 코어가 세션으로 기록한다 (접속하지 않는다)
			CoreWrapper.setAttribute(mSessionID, "xaddr", xaddr);
			CoreWrapper.setAttribute(mSessionID, "server_cert", svrCertPem);
			String[] signed = new String[1];
			int rc = CoreWrapper.signDataCMS(mSessionID, plain == null ? "" : plain, mediaID, subjectDN, password, "",
					signed, 1, 0);
			if (rc != 0 || signed[0] == null) {
				XSLog.d("SignDataCMS error : " + CoreWrapper.lastErrCode());
				return "";
			}
			if (svrCertPem != null) {
				String vidInfo = CoreWrapper.verifyAndGetVID("", mediaID, subjectDN, password, mediaID, svrCertPem, "");
				mVidInfo = vidInfo == null ? "" : vidInfo;
			}
			return signed[0];
		} finally {
			Arrays.fill(password, (byte) 0);
		}
	}
}
