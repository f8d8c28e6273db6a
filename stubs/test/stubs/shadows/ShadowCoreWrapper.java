package stubs.shadows;

import android.content.Context;
import android.os.Environment;

import com.nortevia.xecure.XApplication;
import com.nortevia.xecure.core.CoreWrapper;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.bc.BcCMSContentEncryptorBuilder;
import org.bouncycastle.cms.bc.BcRSAKeyTransRecipientInfoGenerator;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PBEParameter;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Stands in for the certificate SDK's native crypto core, the libraries CoreWrapper loads (its natives):
 * a Robolectric shadow of CoreWrapper doing the work in Java with BouncyCastle (CertStore). Storage ids:
 * 1401 app data (the files dir), 101 external storage (setSDCardPath), 1 CA store (res/certstorage),
 * 401 PKCS#11 token (none). Errors are kept as the core's last error (lastErrCode/lastErrMsg).
 * Settings (validity check, proxy, external path) persist in files/xecure_core.properties, the software
 * token (PIN hash, tries left, lock) in files/pkcs11/softtoken.properties. A signing call whose transaction
 * has an "xaddr" attribute records a gateway session (with the "server_cert" attribute, PEM, if set).
 * File envelope/de-envelope/sign/upload are FileJobs. requestCertificate asks the CA at the address given
 * for a certificate (form POST of ref, code, policy and a PKCS#10 csr; answer "0\n" + Base64 DER, or a code
 * and the CA's reason) and stores it with its new key encrypted under the password (seedCBCWithSHA1).
 * The licence check stays: the vendor's key that a licence is checked against cannot be had, so, as a licence
 * server's stand-in would, signDataCMS, verifyAndGetVID and fileSign refuse every licence with ERR_LICENSE;
 * sign(), vidInfo() (the VID data enveloped for the server) and signFile() are the code it guards.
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
	public static final int ERR_PIN_INCORRECT = 10000021;
	public static final int ERR_PIN_LOCKED = 10000022;
	public static final int ERR_CANCELED = 10000030;
	public static final int ERR_NETWORK = 10000031;
	public static final int ERR_CA_REFUSED = 10000032;
	public static final String TOKEN_NAME = "Nortevia PKCS#11";
	static final int PIN_TRIES = 3;
	private static final Map<Integer, String> MESSAGES = new HashMap<Integer, String>();

	static {
		MESSAGES.put(ERR_NOT_FOUND, "인증서를 찾을 수 없습니다.");
		MESSAGES.put(ERR_PASSWORD, "인증서 비밀번호가 올바르지 않습니다.");
		MESSAGES.put(ERR_FILE, "인증서 파일을 읽거나 쓸 수 없습니다.");
		MESSAGES.put(ERR_OWNER, "본인확인에 실패하였습니다.");
		MESSAGES.put(ERR_NOT_SUPPORTED, "지원하지 않는 기능입니다.");
		MESSAGES.put(ERR_PASSWORD_LIMIT, "비밀번호 입력 오류 횟수를 초과하였습니다.");
		MESSAGES.put(ERR_LICENSE, "라이선스가 유효하지 않습니다.");
		MESSAGES.put(ERR_PIN_INCORRECT, "PIN 이 올바르지 않습니다.");
		MESSAGES.put(ERR_PIN_LOCKED, "PIN 이 잠겼습니다.");
		MESSAGES.put(ERR_CANCELED, "작업이 취소되었습니다.");
		MESSAGES.put(ERR_NETWORK, "서버와 통신할 수 없습니다.");
	}

	/** The application the state belongs to: a new one (the next test) starts a new process. */
	static Context sContext;
	static String sPrivatePath, sResourcePath, sSDCardPath;
	static int sErrCode;
	static String sErrMsg = "";
	/** setAttribute values by "tid:key". */
	static final Map<String, String> sAttributes = new HashMap<String, String>();
	/** Persisted settings (validity check, proxy, external path). */
	static final Properties sConfig = new Properties();
	/** Gateway sessions by address: {session id, connect time, user DN}, client and server certificates. */
	static final Map<String, Object[]> sSessions = new LinkedHashMap<String, Object[]>();

	static void reset() {
		sPrivatePath = sResourcePath = sSDCardPath = null;
		sErrCode = 0;
		sErrMsg = "";
		sAttributes.clear();
		sConfig.clear();
		sSessions.clear();
		FileJobs.JOBS.clear();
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
		setSDCardPath(sConfig.getProperty("external_path", externalPath));
	}

	@Implementation
	protected static void init(String privatePath, String resourcePath, String cmvpPath) {
		sPrivatePath = privatePath;
		sResourcePath = resourcePath;
		sConfig.clear();
		load(new File(privatePath, "xecure_core.properties"), sConfig);
	}

	static void load(File file, Properties into) {
		try (FileInputStream in = new FileInputStream(file)) {
			into.load(in);
		} catch (Exception e) {
			// nothing saved yet
		}
	}

	static int save(File file, Properties from) {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			from.store(out, null);
			return 0;
		} catch (Exception e) {
			return error(ERR_FILE);
		}
	}

	static int setConfig(String key, String value) {
		ensure();
		if (sPrivatePath == null) return error(ERR_FILE);
		sConfig.setProperty(key, value);
		return save(new File(sPrivatePath, "xecure_core.properties"), sConfig);
	}

	static int intConfig(String key) {
		ensure();
		return Integer.parseInt(sConfig.getProperty(key, "0"));
	}

	@Implementation
	protected static int getValidChkMode() {
		return intConfig("valid_chk_mode");
	}

	@Implementation
	protected static int setValidChkMode(int useDownloadCRL) {
		return setConfig("valid_chk_mode", String.valueOf(useDownloadCRL));
	}

	@Implementation
	protected static int getProxyUsage() {
		return intConfig("proxy_usage");
	}

	@Implementation
	protected static int setProxyUsage(int use) {
		return setConfig("proxy_usage", String.valueOf(use));
	}

	/** The external storage path the user set, "" when none. */
	@Implementation
	protected static String getExternalPath() {
		ensure();
		return sConfig.getProperty("external_path", "");
	}

	@Implementation
	protected static int setExternalPath(String path) {
		int ret = setConfig("external_path", path);
		if (ret == 0) setSDCardPath(path);
		return ret;
	}

	static File tokenFile() {
		ensure();
		return sPrivatePath == null ? null : new File(new File(sPrivatePath, "pkcs11"), "softtoken.properties");
	}

	static Properties token() {
		Properties t = new Properties();
		if (tokenFile() != null) load(tokenFile(), t);
		return t;
	}

	static String pinHash(String salt, String pin) {
		try {
			return CertStore.sha1Hex((salt + ":" + pin).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Software token login (as called: token label, PIN). A token without a PIN takes the first one given. */
	@Implementation
	protected static int loginPKCS11(String token, String pin) {
		Properties t = token();
		if (!TOKEN_NAME.equals(token) || tokenFile() == null) return error(ERR_NOT_FOUND);
		if ("1".equals(t.getProperty("locked"))) return error(ERR_PIN_LOCKED);
		if (pin == null || pin.length() == 0) return error(ERR_PIN_INCORRECT);
		if (t.getProperty("pin") == null) {
			String salt = Hex.toHexString(CertStore.random(8));
			t.setProperty("salt", salt);
			t.setProperty("pin", pinHash(salt, pin));
		} else if (!t.getProperty("pin").equals(pinHash(t.getProperty("salt"), pin))) {
			int left = Integer.parseInt(t.getProperty("tries", String.valueOf(PIN_TRIES))) - 1;
			t.setProperty("tries", String.valueOf(left));
			if (left <= 0) t.setProperty("locked", "1");
			save(tokenFile(), t);
			error(left <= 0 ? ERR_PIN_LOCKED : ERR_PIN_INCORRECT);
			if (left > 0) sErrMsg += " (남은 횟수: " + left + ")";
			return sErrCode;
		}
		t.setProperty("tries", String.valueOf(PIN_TRIES));
		return save(tokenFile(), t);
	}

	@Implementation
	protected static int changeSoftwareTokenPIN(String oldPin, String newPin) {
		int ret = loginPKCS11(TOKEN_NAME, oldPin);
		if (ret != 0) return ret;
		if (newPin == null || newPin.length() == 0) return error(ERR_PIN_INCORRECT);
		Properties t = token();
		t.setProperty("pin", pinHash(t.getProperty("salt"), newPin));
		return save(tokenFile(), t);
	}

	@Implementation
	protected static int isSoftwareTokenPINLocked() {
		return "1".equals(token().getProperty("locked")) ? 1 : 0;
	}

	@Implementation
	protected static int lockSoftwareTokenPIN() {
		Properties t = token();
		if (tokenFile() == null) return error(ERR_FILE);
		t.setProperty("locked", "1");
		return save(tokenFile(), t);
	}

	/** Initialises the token: no PIN, unlocked, all tries. */
	@Implementation
	protected static int initSoftwareToken() {
		File f = tokenFile();
		if (f == null) return error(ERR_FILE);
		f.delete();
		return 0;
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

	/** The owner's VID data for the server (verifyCertOwner's data); the licence check guards it as it guards signing. */
	@Implementation
	protected static String verifyAndGetVID(String idNum, int certType, String certPath, byte[] passwd, int storageType,
			String serverCert, String hwInfo) {
		ensure();
		error(ERR_LICENSE);
		return null;
	}

	/**
	 * The code behind that check: Base64 CMS EnvelopedData, for the server certificate (PEM), of DER SEQUENCE
	 * {idn PrintableString, R BIT STRING} (R the key's VID random, with which the server recomputes the VID in
	 * subjectAltName); with an idn given, the owner is checked first. null on error.
	 */
	public static String vidInfo(int media, String subjectDN, byte[] password, String idn, String serverCert) {
		CertStore.Entry e = find(media, subjectDN);
		if (e == null) return null;
		PrivateKeyInfo key = CertStore.openKey(e, password);
		if (key == null) {
			error(ERR_PASSWORD);
			return null;
		}
		String id = idn == null ? "" : idn;
		try {
			if (id.length() > 0 && !CertStore.ownerMatches(e.cert, key, id.getBytes(StandardCharsets.US_ASCII))) {
				error(ERR_OWNER);
				return null;
			}
			byte[] r = null;
			for (ASN1Encodable a : key.getAttributes() == null ? new DERSet() : key.getAttributes()) {
				Attribute at = Attribute.getInstance(a);
				if (CertStore.VID_RANDOM.equals(at.getAttrType()))
					r = DERBitString.getInstance(at.getAttrValues().getObjectAt(0)).getOctets();
			}
			if (r == null) {
				error(ERR_OWNER);
				return null;
			}
			CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
			gen.addRecipientInfoGenerator(new BcRSAKeyTransRecipientInfoGenerator(
					new X509CertificateHolder(FileJobs.pem(serverCert))));
			byte[] content = new DERSequence(new ASN1Encodable[] {
					new DERPrintableString(id), new DERBitString(r) }).getEncoded("DER");
			return Base64.toBase64String(gen.generate(new CMSProcessableByteArray(content),
					new BcCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded());
		} catch (Exception ex) {
			error(ERR_FILE);
			return null;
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
		return error(ERR_LICENSE);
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

	/** sign() for transaction tid: records the gateway session when the transaction names a gateway ("xaddr"). */
	public static String sign(long tid, int media, String subjectDN, byte[] password, String data) {
		String signed = sign(media, subjectDN, password, data);
		if (signed != null) recordSession(tid, find(media, subjectDN));
		return signed;
	}

	static void recordSession(long tid, CertStore.Entry signer) {
		String xaddr = sAttributes.get(tid + ":xaddr");
		if (xaddr == null || xaddr.length() == 0 || signer == null) return;
		X509CertificateHolder server = null;
		String pem = sAttributes.get(tid + ":server_cert");
		try {
			if (pem != null) server = new X509CertificateHolder(FileJobs.pem(pem));
		} catch (Exception e) {
			// no usable server certificate
		}
		String id = Hex.toHexString(CertStore.random(16));
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
		sSessions.put(xaddr, new Object[] { id, time, signer.subject(), signer.cert, server });
	}

	@Implementation
	protected static String getSessionList() {
		ensure();
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object[]> e : sSessions.entrySet())
			sb.append(sb.length() > 0 ? "\n" : "").append(e.getKey()).append('\t').append(e.getValue()[0]).append('\t').append(e.getValue()[2]);
		return sb.toString();
	}

	/** State, connect time, server certificate subject ("" none), user certificate subject. */
	@Implementation
	protected static String getSessionDetail(String xaddr) {
		ensure();
		Object[] s = sSessions.get(xaddr);
		if (s == null) {
			error(ERR_NOT_FOUND);
			return "";
		}
		X509CertificateHolder server = (X509CertificateHolder) s[4];
		return "연결됨\t" + s[1] + "\t" + (server == null ? "" : CertStore.dn(server.getSubject())) + "\t" + s[2];
	}

	static String sessionCert(String xaddr, int index) {
		ensure();
		Object[] s = sSessions.get(xaddr);
		return s == null || s[index] == null ? "" : CertStore.row((X509CertificateHolder) s[index], 0);
	}

	@Implementation
	protected static String getSessionServerCert(String xaddr) {
		return sessionCert(xaddr, 4);
	}

	@Implementation
	protected static String getSessionClientCert(String xaddr) {
		return sessionCert(xaddr, 3);
	}

	@Implementation
	protected static int deleteSession(String xaddr) {
		ensure();
		return sSessions.remove(xaddr) == null ? error(ERR_NOT_FOUND) : 0;
	}

	@Implementation
	protected static int envelopeFileWithPasswd(long tid, String in, String out, byte[] password) {
		ensure();
		return password == null || password.length == 0 ? error(ERR_PASSWORD) : FileJobs.envelope(tid, in, out, new ArrayList<X509CertificateHolder>(), password);
	}

	/** Called by XSFileEnvelope as (tid, in, out, media list, subject DN list). */
	@Implementation
	protected static int envelopeFileWithCert(long tid, String in, String out, String mediaList, String dnList) {
		ensure();
		List<X509CertificateHolder> certs = FileJobs.recipients(mediaList, dnList);
		return certs == null ? sErrCode : FileJobs.envelope(tid, in, out, certs, null);
	}

	/** Called by XSFileEnvelope as (tid, in, out, PEM text, PEM file used when there is no text). */
	@Implementation
	protected static int envelopeFileWithPEM(long tid, String in, String out, String pemData, String pemFile) {
		ensure();
		List<X509CertificateHolder> certs = new ArrayList<X509CertificateHolder>();
		try {
			String text = pemData != null && pemData.length() > 0 ? pemData
					: new String(Files.readAllBytes(new File(pemFile).toPath()), StandardCharsets.US_ASCII);
			certs.add(new X509CertificateHolder(FileJobs.pem(text)));
		} catch (Exception e) {
			return error(ERR_FILE);
		}
		return FileJobs.envelope(tid, in, out, certs, null);
	}

	@Implementation
	protected static int getEnvelopePercent(long tid) {
		return FileJobs.job("envelope", tid).percent();
	}

	@Implementation
	protected static String getEnvelopeFileName(long tid) {
		return FileJobs.job("envelope", tid).name;
	}

	@Implementation
	protected static int setEnvelopeIsCancel(long tid) {
		FileJobs.job("envelope", tid).cancel = true;
		return 0;
	}

	/** Called by XSFileDeEnvelope as (tid, out, in, password). */
	@Implementation
	protected static int deenvelopeFileWithPasswd(long tid, String out, String in, byte[] password) {
		ensure();
		return password == null ? error(ERR_PASSWORD) : FileJobs.deenvelope(tid, in, out, null, null, password);
	}

	/** Called by XSFileDeEnvelope as (tid, out, in, media, subject DN, password). */
	@Implementation
	protected static int deenvelopeFileWithCert(long tid, String out, String in, int media, String subjectDN, byte[] password) {
		CertStore.Entry e = find(media, subjectDN);
		if (e == null) return sErrCode;
		PrivateKeyInfo key = CertStore.openKey(e, password);
		return key == null ? error(ERR_PASSWORD) : FileJobs.deenvelope(tid, in, out, e, key, null);
	}

	@Implementation
	protected static int getDeEnvelopePercent(long tid) {
		return FileJobs.job("deenvelope", tid).percent();
	}

	@Implementation
	protected static String getDeEnvelopeFileName(long tid) {
		return FileJobs.job("deenvelope", tid).name;
	}

	@Implementation
	protected static int setDeEnvelopeIsCancel(long tid) {
		FileJobs.job("deenvelope", tid).cancel = true;
		return 0;
	}

	/** File signing, behind the licence check like signDataCMS. */
	@Implementation
	protected static String fileSign(long tid, int media, String subjectDN, String issuerRDN, String in, String out,
			String signType, byte[] password, String kdf, String hwInfo) {
		ensure();
		error(ERR_LICENSE);
		return "";
	}

	/** The file signing code behind the licence check: the signed file's path, "CANCEL", or "" on error. */
	public static String signFile(long tid, int media, String subjectDN, byte[] password, String in, String out) {
		CertStore.Entry e = find(media, subjectDN);
		if (e == null) return "";
		PrivateKeyInfo key = CertStore.openKey(e, password);
		if (key == null) {
			error(ERR_PASSWORD);
			return "";
		}
		String ret = FileJobs.sign(tid, e, key, in, out);
		if (ret.length() > 0 && !"CANCEL".equals(ret)) recordSession(tid, e);
		return ret;
	}

	@Implementation
	protected static long getSignTotalSize(long tid) {
		return FileJobs.job("sign", tid).total;
	}

	@Implementation
	protected static long getSignDoneSize(long tid) {
		return FileJobs.job("sign", tid).done;
	}

	@Implementation
	protected static int getSignPercent(long tid) {
		return FileJobs.job("sign", tid).percent();
	}

	@Implementation
	protected static String getSignFileName(long tid) {
		return FileJobs.job("sign", tid).name;
	}

	@Implementation
	protected static int setSignIsCancel(long tid) {
		FileJobs.job("sign", tid).cancel = true;
		return 0;
	}

	/** Called by XSFileUpload as (tid, "http://host:port", path?query, file, file-name charset, ...). */
	@Implementation
	protected static String uploadFile(long tid, String url, String path, String fileName, String charset, int process,
			String xaddr, String vid, int useTrustFile) {
		ensure();
		return FileJobs.upload(tid, url, path, fileName, charset);
	}

	@Implementation
	protected static int getUploadPercent(long tid) {
		return FileJobs.job("upload", tid).percent();
	}

	@Implementation
	protected static String getUploadFileName(long tid) {
		return FileJobs.job("upload", tid).name;
	}

	@Implementation
	protected static int setUploadIsCancel(long tid) {
		FileJobs.job("upload", tid).cancel = true;
		return 0;
	}

	/**
	 * Certificate request (as called: media, -, storage type, authorisation code, CA address, key size,
	 * password, protocol, reference number, policy OID): a new RSA key, a PKCS#10 request sent to the CA,
	 * and the certificate it issues stored in the media's store. 0, or the error code.
	 */
	@Implementation
	protected static int requestCertificate(int media, String certPath, int storageType, String authCode, String caURL,
			int keySize, byte[] password, int protocol, String refNumber, String policy) {
		File root = root(media);
		if (root == null) return error(ERR_FILE);
		if (password == null || password.length == 0) return error(ERR_PASSWORD);
		HttpURLConnection c = null;
		String[] answer;
		KeyPair kp;
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(keySize > 0 ? keySize : 2048);
			kp = g.generateKeyPair();
			byte[] csr = new JcaPKCS10CertificationRequestBuilder(
					new X500Name("CN=" + refNumber), kp.getPublic())
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())).getEncoded();
			String body = "ref=" + enc(refNumber) + "&code=" + enc(authCode) + "&policy=" + enc(policy) + "&csr="
					+ enc(Base64.toBase64String(csr));
			c = (HttpURLConnection) new URL(caURL).openConnection();
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = c.getInputStream()) {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				FileJobs.pump(in, buf);
				answer = buf.toString("UTF-8").split("\n", 2);
			}
		} catch (Exception e) {
			return error(ERR_NETWORK);
		} finally {
			if (c != null) c.disconnect();
		}
		if (!"0".equals(answer[0].trim())) {
			error(ERR_CA_REFUSED);
			if (answer.length > 1) sErrMsg = answer[1].trim();
			return sErrCode;
		}
		try {
			X509CertificateHolder cert = new X509CertificateHolder(
					Base64.decode(answer[1].trim()));
			if (!Arrays.equals(cert.getSubjectPublicKeyInfo().getEncoded(), kp.getPublic().getEncoded())) return error(ERR_CA_REFUSED);
			AlgorithmIdentifier alg = new AlgorithmIdentifier(
					CertStore.SEED_CBC_WITH_SHA1, new PBEParameter(CertStore.random(8), 2048));
			byte[] key = new EncryptedPrivateKeyInfo(alg,
					CertStore.cipher(true, alg, password, kp.getPrivate().getEncoded())).getEncoded();
			File dir = CertStore.userDir(root, cert);
			dir.mkdirs();
			Files.write(new File(dir, CertStore.SIGN_CERT).toPath(), cert.getEncoded());
			Files.write(new File(dir, CertStore.SIGN_KEY).toPath(), key);
			return 0;
		} catch (Exception e) {
			return error(ERR_FILE);
		}
	}

	static String enc(String s) throws UnsupportedEncodingException {
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}

	@Implementation
	protected static void setAttribute(long tid, String key, String val) {
		ensure();
		sAttributes.put(tid + ":" + key, val);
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
