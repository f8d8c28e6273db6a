package com.nortevia.xecure.crypto;

import com.nortevia.xecure.core.CoreWrapper;

/**
 * 인증서 저장소 관리 (목록, 비밀번호, 삭제, 가져오기/내보내기, 본인확인)
 * 작업은 코어(CoreWrapper)가 한다. 실패하면 코어의 마지막 오류가 설정된다 (XCoreUtil.lastErrMsg).
 * 저장매체 아이디: 1401 앱 데이터, 101 외장 저장소, 401 PKCS#11 토큰, 1 CA 인증서 저장소
 */
public class CertMgr {
	private static CertMgr mInstance = null;

	/** exportRawCert 로 선택한 인증서 */
	private int mExportMediaID = 0;
	private String mExportSubjectDN = null;

	public static synchronized CertMgr getInstance() {
		if (mInstance == null) mInstance = new CertMgr();
		return mInstance;
	}

	/**
	 * 저장매체 목록
	 * @param  group - 저장매체 그룹 (매체 아이디 - 1: 1400, 100, 400)
	 * @return 매체 아이디들 (탭 구분, 없으면 "")
	 */
	public String getMediaList(int group, int page, int total) {
		return CoreWrapper.getMediaList(group, page, total);
	}

	/**
	 * 인증서 목록
	 * @param  mediaID - 저장매체
	 * @param  certType - 2 사용자, 1 공인(CA), 0 루트
	 * @param  searchType - 0 전체, 14 주체 검색어, 20 CA 목록("CA이름[:정책OID...],..."), 21 GPKI, 30 전체
	 * @param  format - 5 목록, 0 상세
	 * @return 줄마다 한 인증서, 필드는 탭 구분 (없으면 "")
	 */
	public String getCertTree(int mediaID, int certType, int searchType, int format, String search, String serial) {
		return CoreWrapper.getCertTree(mediaID, certType, format, searchType, search, serial);
	}

	/** 인증서 비밀번호 확인, 0 = 일치 */
	public int verifyPassword(int mediaID, int storageType, String subjectDN, byte[] password) {
		return CoreWrapper.verifyPassword(mediaID, storageType, subjectDN, password);
	}

	public int verifyPassword(int mediaID, int storageType, String subjectDN, String password) {
		return verifyPassword(mediaID, storageType, subjectDN, password.getBytes());
	}

	/** 보안 키패드로 암호화된 비밀번호 확인 (random 으로 유도한 키로 복호화) */
	public int verifyPassword(int mediaID, String subjectDN, byte[] random, String encrypted) {
		return CoreWrapper.verifyPasswordWithKDF(mediaID, subjectDN, random, encrypted);
	}

	/** 인증서 비밀번호 변경, 0 = 성공 */
	public int changePassword(int mediaID, String subjectDN, byte[] oldPassword, byte[] newPassword) {
		return CoreWrapper.changeCertPassword(mediaID, subjectDN, oldPassword, newPassword);
	}

	public int changePassword(int mediaID, String subjectDN, String oldPassword, String newPassword) {
		return changePassword(mediaID, subjectDN, oldPassword.getBytes(), newPassword.getBytes());
	}

	/** 인증서 삭제, 0 = 성공 */
	public int deleteCertificateWithSubjectDN(int mediaID, int storageType, String subjectDN) {
		return CoreWrapper.deleteCertificateWithSubjectDN(mediaID, storageType, subjectDN);
	}

	/**
	 * 인증서 파일 가져오기 (매체 0 은 기본 저장매체)
	 * @return 0 = 성공, -1 = 실패
	 */
	public int importCert(int mediaID, String token, String password, String libPath,
			String certPath, String keyPath, String kmCertPath, String kmKeyPath) {
		return CoreWrapper.importCert(mediaID, token, password, libPath, certPath, keyPath, kmCertPath, kmKeyPath);
	}

	/** DER 인증서와 개인키 파일 가져오기, 0 = 성공 */
	public int importCertificateWithDer(int mediaID, String password, String derPath, String keyPath,
			String certPath, String name, int keyType) {
		return CoreWrapper.importCertificateWithDer(mediaID, password, keyPath, derPath, certPath, name, keyType);
	}

	/** 내보낼 인증서 선택 (개인키는 암호화된 그대로), 0 = 성공 */
	public int exportRawCert(int mediaID, String subjectDN) {
		int ret = CoreWrapper.exportRawCert(mediaID, subjectDN);
		mExportMediaID = mediaID;
		mExportSubjectDN = ret == 0 ? subjectDN : null;
		return ret;
	}

	public byte[] getExportRawSignCert() {
		return CoreWrapper.getExportRawSignCert(mExportMediaID, mExportSubjectDN);
	}

	public byte[] getExportRawSignKey() {
		return CoreWrapper.getExportRawSignKey(mExportMediaID, mExportSubjectDN);
	}

	public byte[] getExportRawKmCert() {
		return CoreWrapper.getExportRawKmCert(mExportMediaID, mExportSubjectDN);
	}

	public byte[] getExportRawKmKey() {
		return CoreWrapper.getExportRawKmKey(mExportMediaID, mExportSubjectDN);
	}

	/** 본인확인 (인증서의 VID 와 주민등록번호), 0 = 본인 */
	public int verifyCertOwner(int mediaID, int storageType, String subjectDN, byte[] password, byte[] idn) {
		return CoreWrapper.verifyCertOwner(mediaID, storageType, subjectDN, password, idn);
	}

	public int verifyCertOwner(int mediaID, int storageType, String subjectDN, String password, String idn) {
		return verifyCertOwner(mediaID, storageType, subjectDN, password.getBytes(), idn.getBytes());
	}

	/** 루트 인증서의 해시값 (16진수) */
	public String verifyRootCaCert(int mediaID, int storageType, String subjectDN) {
		return CoreWrapper.verifyRootCaCert(mediaID, storageType, subjectDN);
	}
}
