package stubs.shadows;

import android.content.Context;
import android.os.Environment;

import com.nortevia.xecure.XApplication;
import com.nortevia.xecure.core.CoreWrapper;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the certificate SDK's native crypto core, the libraries CoreWrapper loads (its natives):
 * a Robolectric shadow of CoreWrapper doing the work in Java with BouncyCastle (CertStore). Storage ids:
 * 1401 app data (the files dir), 101 external storage (setSDCardPath), 1 CA store (res/certstorage),
 * 401 PKCS#11 token (none). Errors are kept as the core's last error (lastErrCode/lastErrMsg).
 * The licence check stays: signDataCMS answers ERR_LICENSE unless a "license" attribute whose CMS
 * signature verifies was set; sign() is the signing code it guards.
 * Each test is a fresh process of the app: when XApplication's context is a new one, the state is
 * dropped and the core initialises again from it, as CoreWrapper's static initialiser would.
 */
@Implements(value = CoreWrapper.class, isInAndroidSdk = false)
public class ShadowCoreWrapper {
	public static final String VERSION = "1.0.0 (Java core)";
	public static final int ERR_NOT_FOUND = 10000001;
	public static final int ERR_PASSWORD = 10000002;
	public static final int ERR_FILE = 10000003;
	public static final int ERR_OWNER = 10000004;
	public static final int ERR_NOT_SUPPORTED = 10000005;
	public static final int ERR_PASSWORD_LIMIT = 10000013;
	public static final int ERR_LICENSE = 20000001;
	private static final Map<Integer, String> MESSAGES = new HashMap<Integer, String>();

	static {
		MESSAGES.put(ERR_NOT_FOUND, "인증서를 찾을 수 없습니다.");
		MESSAGES.put(ERR_PASSWORD, "인증서 비밀번호가 올바르지 않습니다.");
		MESSAGES.put(ERR_FILE, "인증서 파일을 읽거나 쓸 수 없습니다.");
		MESSAGES.put(ERR_OWNER, "본인확인에 실패하였습니다.");
		MESSAGES.put(ERR_NOT_SUPPORTED, "지원하지 않는 기능입니다.");
		MESSAGES.put(ERR_PASSWORD_LIMIT, "비밀번호 입력 오류 횟수를 초과하였습니다.");
		MESSAGES.put(ERR_LICENSE, "라이선스가 유효하지 않습니다.");
	}

	/** The application the state belongs to: a new one (the next test) starts a new process. */
	static Context sContext;
	static String sPrivatePath, sResourcePath, sSDCardPath;
	static boolean sLicensed;
	static int sErrCode;
	static String sErrMsg = "";
	/** setAttribute values by "tid:key". */
	static final Map<String, String> sAttributes = new HashMap<String, String>();

	static void reset() {
		sPrivatePath = sResourcePath = sSDCardPath = null;
		sLicensed = false;
		sErrCode = 0;
		sErrMsg = "";
		sAttributes.clear();
	}

	/** First use in a process: what CoreWrapper's static initialiser does (it runs once per class loader). */
	static void ensure() {
		Context c = XApplication.getContext();
		if (c == null || (c == sContext && sPrivatePath != null)) return;
		reset();
		sContext = c;
		load(c.getFileStreamPath("").getPath(), c.getFileStreamPath("res").getPath());
	}

	static int error(int code) {
		sErrCode = code;
		sErrMsg = MESSAGES.containsKey(code) ? MESSAGES.get(code) : "오류 코드 : " + code;
		return code;
	}

	/** Store root of a media id (0 = the default, app data). */
	static File root(int media) {
		ensure();
		switch (media) {
		case 0:
		case 1401:
			return sPrivatePath == null ? null : new File(sPrivatePath);
		case 101:
			return sSDCardPath == null ? null : new File(sSDCardPath);
		case 1:
			return sResourcePath == null ? null : new File(sResourcePath, "certstorage");
		default:
			return null;
		}
	}

	static CertStore.Entry find(int media, String subjectDN) {
		CertStore.Entry e = CertStore.find(root(media), media == 1, subjectDN);
		if (e == null) error(ERR_NOT_FOUND);
		return e;
	}

	/** The libraries are these shadows: nothing to load; init and the external path as CoreWrapper.load does. */
	@Implementation
	protected static void load(String privatePath, String resourcePath) {
		init(privatePath, resourcePath, "");
		String state = Environment.getExternalStorageState();
		String externalPath = "/sdcard";
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
			externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		setSDCardPath(externalPath);
	}

	@Implementation
	protected static void init(String privatePath, String resourcePath, String cmvpPath) {
		sPrivatePath = privatePath;
		sResourcePath = resourcePath;
	}

	@Implementation
	protected static int setSDCardPath(String path) {
		sSDCardPath = path;
		return 0;
	}

	@Implementation
	protected static String getVersion() {
		ensure();
		return VERSION;
	}

	@Implementation
	protected static void destroy() {
		reset();
	}

	@Implementation
	protected static String getMediaList(int group, int page, int total) {
		ensure();
		switch (group) {
		case 1400:
			return "1401";
		case 100:
			return sSDCardPath == null ? "" : "101";
		case 0:
			return sSDCardPath == null ? "1401" : "1401\t101";
		default:
			return "";
		}
	}

	/** Called by CertMgr.getCertTree(media, certType, searchType, format, search, serial). */
	@Implementation
	protected static String getCertTree(int media, int certType, int format, int searchType, String search, String serial) {
		List<CertStore.Entry> entries = new ArrayList<CertStore.Entry>();
		if (media == 0) {
			entries.addAll(CertStore.list(root(1401), false));
			entries.addAll(CertStore.list(root(101), false));
		} else if (media == 1 ? certType != 2 : certType == 2) {
			entries.addAll(CertStore.list(root(media), media == 1));
		}
		StringBuilder sb = new StringBuilder();
		for (CertStore.Entry e : entries) {
			boolean root = e.cert.getSubject().equals(e.cert.getIssuer());
			if (media == 1 && (certType == 0) != root) continue;
			if (!CertStore.matches(e.cert, searchType, search, serial)) continue;
			if (sb.length() > 0) sb.append('\n');
			sb.append(CertStore.row(e.cert, format));
		}
		return sb.toString();
	}

	@Implementation
	protected static int verifyPassword(int media, int storageType, String subjectDN, byte[] password) {
		CertStore.Entry e = find(media, subjectDN);
		if (e == null) return sErrCode;
		return CertStore.openKey(e, password) == null ? error(ERR_PASSWORD) : 0;
	}

	/** Keypad-encrypted passwords: the keypad's cipher is not known here. */
	@Implementation
	protected static int verifyPasswordWithKDF(int media, String subjectDN, byte[] random, String kdf) {
		return error(ERR_NOT_SUPPORTED);
	}

	@Implementation
	protected static int changeCertPassword(int media, String subjectDN, byte[] password, byte[] newPassword) {
		CertStore.Entry e = find(media, subjectDN);
		if (e == null) return sErrCode;
		if (CertStore.openKey(e, password) == null) return error(ERR_PASSWORD);
		try {
			byte[] sign = CertStore.reencrypt(e.read(CertStore.SIGN_KEY), password, newPassword);
			byte[] km = e.read(CertStore.KM_KEY);
			if (km.length > 0) km = CertStore.reencrypt(km, password, newPassword);
			Files.write(new File(e.dir, CertStore.SIGN_KEY).toPath(), sign);
			if (km.length > 0) Files.write(new File(e.dir, CertStore.KM_KEY).toPath(), km);
			return 0;
		} catch (Exception ex) {
			return error(ERR_FILE);
		}
	}

	@Implementation
	protected static int deleteCertificateWithSubjectDN(int media, int storageType, String subjectDN) {
		CertStore.Entry e = find(media, subjectDN);
		if (e == null) return sErrCode;
		CertStore.delete(e.dir);
		return 0;
	}

	/** Called by CertMgr.importCert(media, ?, ?, ?, certPath, keyPath, kmCertPath, kmKeyPath): -1 on failure. */
	@Implementation
	protected static int importCert(int media, String a, String b, String c, String certPath, String keyPath,
			String kmCertPath, String kmKeyPath) {
		try {
			byte[] cert = Files.readAllBytes(new File(certPath).toPath());
			byte[] key = Files.readAllBytes(new File(keyPath).toPath());
			org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo.getInstance(key);
			org.bouncycastle.cert.X509CertificateHolder holder = new org.bouncycastle.cert.X509CertificateHolder(cert);
			if (root(media) == null) throw new java.io.FileNotFoundException("media " + media);
			File dir = CertStore.userDir(root(media), holder);
			dir.mkdirs();
			Files.write(new File(dir, CertStore.SIGN_CERT).toPath(), cert);
			Files.write(new File(dir, CertStore.SIGN_KEY).toPath(), key);
			if (kmCertPath != null && kmKeyPath != null) {
				Files.write(new File(dir, CertStore.KM_CERT).toPath(), Files.readAllBytes(new File(kmCertPath).toPath()));
				Files.write(new File(dir, CertStore.KM_KEY).toPath(), Files.readAllBytes(new File(kmKeyPath).toPath()));
			}
			return 0;
		} catch (Exception ex) {
			error(ERR_FILE);
			return -1;
		}
	}

	/** Called by CertMgr.importCertificateWithDer(media, password, derPath, keyPath, ...). */
	@Implementation
	protected static int importCertificateWithDer(int media, String password, String keyPath, String derPath,
			String certPath, String name, int keyType) {
		return importCert(media, null, null, null, derPath, keyPath, null, null);
	}

	/** Copies a certificate from one store to another after checking its password (as called: dn, password, src, 3, 14, dst). */
	@Implementation
	protected static int saveCert(String subjectDN, byte[] password, int srcMedia, int certType, int storageType, int dstMedia) {
		CertStore.Entry e = find(srcMedia, subjectDN);
		if (e == null) return sErrCode;
		if (CertStore.openKey(e, password) == null) return error(ERR_PASSWORD);
		if (root(dstMedia) == null) return error(ERR_FILE);
		File dir = CertStore.userDir(root(dstMedia), e.cert);
		dir.mkdirs();
		try {
			for (String name : new String[] { CertStore.SIGN_CERT, CertStore.SIGN_KEY, CertStore.KM_CERT, CertStore.KM_KEY })
				if (e.read(name).length > 0) Files.write(new File(dir, name).toPath(), e.read(name));
			return 0;
		} catch (Exception ex) {
			return error(ERR_FILE);
		}
	}

	@Implementation
	protected static int exportRawCert(int media, String subjectDN) {
		return find(media, subjectDN) == null ? sErrCode : 0;
	}

	static byte[] raw(int media, String subjectDN, String name) {
		CertStore.Entry e = find(media, subjectDN);
		return e == null ? new byte[0] : e.read(name);
	}

	@Implementation
	protected static byte[] getExportRawSignCert(int media, String subjectDN) {
		return raw(media, subjectDN, CertStore.SIGN_CERT);
	}

	@Implementation
	protected static byte[] getExportRawSignKey(int media, String subjectDN) {
		return raw(media, subjectDN, CertStore.SIGN_KEY);
	}

	@Implementation
	protected static byte[] getExportRawKmCert(int media, String subjectDN) {
		return raw(media, subjectDN, CertStore.KM_CERT);
	}

	@Implementation
	protected static byte[] getExportRawKmKey(int media, String subjectDN) {
		return raw(media, subjectDN, CertStore.KM_KEY);
	}

	@Implementation
	protected static int verifyCertOwner(int media, int storageType, String subjectDN, byte[] password, byte[] idn) {
		CertStore.Entry e = find(media, subjectDN);
		if (e == null) return sErrCode;
		PrivateKeyInfo key = CertStore.openKey(e, password);
		if (key == null) return error(ERR_PASSWORD);
		try {
			return CertStore.ownerMatches(e.cert, key, idn) ? 0 : error(ERR_OWNER);
		} catch (Exception ex) {
			return error(ERR_OWNER);
		}
	}

	/** Hex SHA-1 hash of a root certificate of the CA store, "" when not found. */
	@Implementation
	protected static String verifyRootCaCert(int media, int storageType, String subjectDN) {
		CertStore.Entry e = find(media, subjectDN);
		try {
			return e == null ? "" : CertStore.sha1Hex(e.cert.getEncoded());
		} catch (Exception ex) {
			error(ERR_FILE);
			return "";
		}
	}

	/** Signs inData with the certificate subjectDN of store inStorageCert; outSignedData[0] = Base64 SignedData. */
	@Implementation
	protected static int signDataCMS(long tid, String inData, int inStorageCert, String inCertPath, byte[] inCertPW,
			String inSignType, String[] outSignedData, int inEncode, int inLogType) {
		ensure();
		if (!sLicensed) return error(ERR_LICENSE);
		String signed = sign(inStorageCert, inCertPath, inCertPW, inData);
		if (signed == null) return sErrCode;
		outSignedData[0] = signed;
		return 0;
	}

	/** The signing code behind the licence check: Base64 CMS SignedData of data (UTF-8), null on error. */
	public static String sign(int media, String subjectDN, byte[] password, String data) {
		CertStore.Entry e = find(media, subjectDN);
		if (e == null) return null;
		PrivateKeyInfo key = CertStore.openKey(e, password);
		if (key == null) {
			error(ERR_PASSWORD);
			return null;
		}
		try {
			return CertStore.signCMS(e.cert, key, data.getBytes(StandardCharsets.UTF_8));
		} catch (Exception ex) {
			error(ERR_FILE);
			return null;
		}
	}

	@Implementation
	protected static void setAttribute(long tid, String key, String val) {
		ensure();
		sAttributes.put(tid + ":" + key, val);
		if ("license".equals(key)) sLicensed = val != null && CertStore.licenceVerifies(val);
	}

	@Implementation
	protected static String getAttribute(long tid, String key) {
		ensure();
		return sAttributes.get(tid + ":" + key);
	}

	@Implementation
	protected static int lastErrCode() {
		ensure();
		return sErrCode;
	}

	@Implementation
	protected static String lastErrMsg() {
		ensure();
		return sErrMsg;
	}

	@Implementation
	protected static void resetError() {
		ensure();
		sErrCode = 0;
		sErrMsg = "";
	}

	@Implementation
	protected static void setError(int errorCode) {
		ensure();
		error(errorCode);
	}
}
