/*
 * Loads two native libraries when the class is first initialized, starts the native core with
 * app-specific paths, and exposes a large set of static native entry points for certificates,
 * signing, enveloping, file transfer, sessions and block encryption. The static initializer
 * derives a private directory and a resource path from the application context and passes them to
 * load(String, String). That method picks a library directory and loads the crypto library and
 * then the client library, falling back to an absolute path when the plain library name is not
 * found. Only after both are loaded does it call init, and it then hands the external storage path
 * to setSDCardPath. Many operations share a long tid argument with matching percent, size,
 * file-name and cancel calls that take the same tid.
 */
package com.nortevia.xecure.core;

import android.content.Context;
import android.os.Environment;

import com.nortevia.xecure.XApplication;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XSLog;

/**
 * All members are static, so callers use the class directly and never need an instance; the first
 * use of any member runs the static initializer below.
 */
public class CoreWrapper {
	
	/**
	 * The body is empty, but calling it forces class initialization and so runs the static block
	 * exactly once; later calls do nothing.
	 */
	public static void load() {
	}
	
	static {
		// The static block needs XApplication.getContext() to return a usable context at
		// class-initialization time. If it returns null, initialization throws, and every later
		// use of the class fails with NoClassDefFoundError.
		Context context = XApplication.getContext();
		// getFileStreamPath("") gives the app's private files directory, and
		// getFileStreamPath("res") gives a child path named res inside it; the directory is not
		// created here. An Error thrown inside load propagates out of the static block as-is.
		load(context.getFileStreamPath("").getPath(), context.getFileStreamPath("res").getPath());
	}

	/**
	 * The method is public, so it can also be called directly with other paths. It still reads the
	 * application context for nativeLibraryDir, so that context must be available whenever it is
	 * called.
	 */
	public static void load(String privatePath, String resourcePath) 
	{
		// This prefix is used for the absolute-path fallbacks and for the path handed to init. It
		// always ends with a slash so that "lib" + name + ".so" can be appended directly.
		String pathPrefix;

		// The preloaded flag selects the system library directory. Otherwise the app's own
		// extracted native library directory is used, for example nativeLibraryDir
		// "/data/app/x/lib/arm" gives "/data/app/x/lib/arm/".
		if( EnvironmentConfig.mPreloaded == true ) {
			// preloaded
			pathPrefix = "/system/lib/";
		} else {
			// general case
			pathPrefix = XApplication.getContext().getApplicationInfo().nativeLibraryDir + "/";
		}

		try 
		{
			// loadLibrary takes a bare name without the "lib" prefix or ".so" suffix and searches
			// the standard library paths. For a name foo it looks for libfoo.so.
			System.loadLibrary(EnvironmentConfig.mXecureCryptoLibFilePath);
			XSLog.d("libname : " + EnvironmentConfig.mXecureCryptoLibFilePath);
		} 
		catch (UnsatisfiedLinkError e) 
		{
			// This is the fallback when the search fails: it builds the full file name under the
			// chosen prefix. If this load also fails, the UnsatisfiedLinkError is not caught and
			// leaves load().
			System.load(pathPrefix + "lib" + EnvironmentConfig.mXecureCryptoLibFilePath + ".so");
			XSLog.d("libname : " + pathPrefix + "lib" + EnvironmentConfig.mXecureCryptoLibFilePath + ".so");
		}


		try 
		{
			// The client library is loaded only after the crypto library has been handled, using
			// the same try-search-then-absolute-path pattern.
			System.loadLibrary(EnvironmentConfig.mXWClientLibFilePath);
			XSLog.d("libname : " + EnvironmentConfig.mXWClientLibFilePath);
		} 
		catch (UnsatisfiedLinkError e) 
		{
			// The second fallback uses the same prefix, so both libraries are expected to sit in
			// the same directory when the search fails.
			System.load(pathPrefix + "lib" + EnvironmentConfig.mXWClientLibFilePath + ".so");
			XSLog.d("libname : " + pathPrefix + "lib" + EnvironmentConfig.mXWClientLibFilePath + ".so");
		}

		// This path is always built from the prefix, even when loadLibrary found the library
		// elsewhere. With prefix "/data/app/x/lib/arm/" and name foo, it becomes
		// "/data/app/x/lib/arm/libfoo.so".
		String aCMVPPath = pathPrefix + "lib" + EnvironmentConfig.mXecureCryptoLibFilePath + ".so";
		XSLog.d("aCMVPPath : " + aCMVPPath);
		// Native methods resolve only once a library providing them has been loaded, so init comes
		// after both loads. Calling it earlier would throw UnsatisfiedLinkError.
		init(privatePath, resourcePath, aCMVPPath);
		
		// The storage state string decides whether the real external storage directory can be
		// queried or a fixed default is used.
		String state = Environment.getExternalStorageState();
		 
		 // This default is passed on whenever external storage is removed, unmounted or in any
		 // state other than the two accepted below.
		 String externalPath = "/sdcard";
		 
        // Both the mounted and the mounted-read-only states count as usable, so a read-only card
        // still supplies its real directory path.
        if ( Environment.MEDIA_MOUNTED.equals(state) || 
        		Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ) 
        {
        	externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }        

        // setSDCardPath is a native call made after init, so the native side already has its
        // private and resource paths when it receives the external path.
        setSDCardPath(externalPath);	
	}
	
	/**
	 * init receives the private directory, the resource directory and the absolute crypto-library
	 * path computed in load. load calls it once per invocation.
	 */
	public static native void init(String privatePath, String resourcePath, String cmvpPath);
	public static native void destroy();
	public static native String getVersion();
	public static native int initSoftwareToken();
	public static native int lockSoftwareTokenPIN();       
	/**
	 * Passwords are passed as byte arrays rather than Strings throughout, so the caller holds an
	 * array whose contents it controls after the call.
	 */
	public static native int verifyPassword(int inCertType, int inStorageType, String inCertPath, byte[] inPasswd);
	public static native int deleteCertificate(int inCertType, int inStorageType, String inCertPath, String inJsonString);
	public static native int installCertificate(int inCertType, int inStorageType, String inCertPath, byte[] inPasswd);
	public static native int deleteCertificateWithSubjectDN(int inCertType, int inStorageType, String inSubjectDN);
	public static native String getCertTree(int inCertType, int inStorageType, int inCertFormat, int inCharType, String inCertPath, String inJsonString);
	
	public static native String getHWInfo(int inType);
    public static native String getVidInfo();
	public static native byte[] getVIDRandom();
	
	public static native int verifyCertOwner(int inCertType, int inStorageType, String inCertPath, byte[] inPasswd, byte[] inHWInfo);
	public static native String deEnvelopeDataWithPasswd(String inCipherData, byte[] inPasswd);
	
	public static native int reissueCertificate(int inCertType, String inCertPath, int inStorageType, String inRegisID, String inRegisTicket, int inKeySize, byte[] inPasswd);
	public static native int revokeCertificate(int inCertType, String inCertPath, String inDN, int inStorageType, int inCAType, int inReason, int inKeySize, byte[] inPasswd);
	public static native int requestCertificate(int inCertType, String inCertPath, int inStorageType, String inAuthCode, String inCAURL, int inKeySize, byte[] inPasswd, int inProtocol, String inReqInfo, String inPolicy);
	public static native int renewCertificate(int inCertType, String inCertPath, String inGCN, int inStorageType, int inKeySize, byte[] inOldPasswd, byte[] inNewPasswd, int inPolicy);
	/**
	 * setAttribute and getAttribute further down both take a tid and a key, so values are stored
	 * and read per task handle.
	 */
	public static native void setAttribute(long tid, String key, String val);
	public static native int setDeEnvelopeIsCancel(long tid);

	// download 
    public static native String downloadFile(long tid, String url, String downPath, String fileName, String id, int process, String protocol, String locaDomain, String vid, int useTrustFile);
    public static native String downloadFileCookie(long tid, String url, String downPath, String fileName, String id, int process, String protocol, String locaDomain, String vid, String cookie, int useTrustFile);
    public static native int getDownloadPercent(long tid);
    public static native String getDownloadFileName(long tid);
    public static native int setDownloadIsCancel(long tid);
    // upload
    public static native String uploadFile(long tid, String url, String path, String fileName, String protocol, int process, String localDomain, String vid, int useTrustFile);
    public static native String uploadFileCookie(long tid, String url, String path, String fileName, String protocol, int process, String localDomain, String vid, String cookie, int useTrustFile);
    public static native int getUploadPercent(long tid);
    public static native String getUploadFileName(long tid);
    public static native long getUploadTotalSize(long tid);
    public static native long getUploadDoneSize(long tid);
    public static native int setUploadIsCancel(long tid);
    // deenvelope
    public static native int deenvelopeFileWithPasswd(long tid, String privateDirPath, String envelopeFilePath, byte[] password);
    public static native int deenvelopeFileWithCert(long tid, String privateDirPath, String envelopeFilePath, int certType, String passwd, byte encoded[]);
	/**
	 * These methods declare arrays with the C-style syntax byte idNum[], which is equivalent in
	 * Java to byte[] idNum.
	 */
	public static native int setEnvelopIdNum(String localIP, byte idNum[]);
	public static native int setIdNum(byte idNum[]);
	public static native int envelopIdNum(long tid, String envelopeFilePath, int symCipher, String passwd, byte[] userHWInfo, int symKeyEnc, String userHostDomain);

    public static native String getDeEnvelopeFileName(long tid);
    public static native int getDeEnvelopePercent(long tid);
    public static native long getDeEnvelopeTotalSize(long tid);
    public static native long getDeEnvelopeDoneSize(long tid);
    public static native int getInputLengthWithKDF(String id, byte[] hwInfo);
    public static native String pkcs7Final(byte[] signData, byte[] signCert, byte[] verifyCert, byte[] verifyData);
    public static native String encodePKCS7Init(byte[] signData);
    public static native String deEnvelopeDataWithPasswdWithKDF(String inCipherData, byte[] inPw, String inSalt);
    public static native String getCertInfo(String passwd, String subject_DN);
    /**
     * lastErrCode, lastErrMsg, resetError and setError together read, clear and set a native-side
     * error state. A caller checking a result code can query them after a call returns.
     */
    public static native int lastErrCode();
    public static native String lastErrMsg();
    public static native void resetError();
    public static native void setError(int errorCode);
    public static native String getExternalPath();
    
    public static native byte[] binToHex(byte bytes[]); 
    public static native byte[] encodeUTF8(byte[] inData);

    /**
     * Parameters named out are arrays. Java passes the array reference, so native code can store
     * results in their elements, and the caller reads them after the call, typically from index 0.
     */
    public static native int getPlainData(String inCheckData, String[] outPlainData, String[] outSerialNumber);
    public static native int getEnvelopedFileInfo(long tid, String inPath, int[] inStorage, String[] outPlainData, String[] outSerialNumber);
    public static native int getEnvelopeTypeAndCertSerial(String inCipherData, int[] outEnvelopeType, String[] outSerialNumber);
    public static native String hashData(String inData, int inAlgorithm);
    public static native String hashDataEx(String inData, int inAlgorithm, int inEncoding);

    /**
     * signDataAdd, signDataCMS and signDataCMSWithCharset share a signature except for the
     * trailing charset string. The signed output comes back through the outSignedData array, not
     * the return value.
     */
    public static native int signDataAdd(long tid, String inData, int inStorageCert, String inCertPath, byte[] inCertPW, String inSignType, String[] outSignedData, int inEncode, int inLogType);
    public static native void setLogLevel(int level);
    public static native int signDataCMS(long tid, String inData, int inStorageCert, String inCertPath, byte[] inCertPW, String inSignType, String[] outSignedData, int inEncode, int inLogType);
    public static native int signDataCMSWithCharset(long tid, String inData, int inStorageCert, String inCertPath, byte[] inCertPW, String inSignType, String[] outSignedData, int inEncode, int inLogType, String inCharset);

    public static native int envelopIdNumWithKDF(long tid, String envelopeFilePath, int symCipher, String passwd, byte[] userHWInfo, String userHostDomain, String kdf);
    public static native int envelopIdNumWithIssuerRDNWithKDF(long tid, String envelopeFilePath, int symCipher, String issuerRDN, String passwd, byte[] userHWInfo, String userHostDomain, String kdf);

    /**
     * hasCachedData takes the key first and the tid second, the reverse of the tid-first order
     * used by most task-handle methods.
     */
    public static native int hasCachedData(String key, long tid);
    
    public static native int clearCachedData(String key, int remove);
    public static native int setIdNumWithKDF(byte idNum[], String kdf);

    public static native int getLocation();
    public static native int getProxyUsage();
    public static native int setProxyUsage(int use);

    public static native int setLocation(int i);
    public static native String getMediaList(int inType, int inPage, int inTotal);

    /**
     * sessionCipherID and status are int arrays, so native code can write results into their
     * elements while the int return value carries a separate result.
     */
    public static native int getSessionCipherID(String id, int cipherId, int sessionCipherID[], int status[]);
    public static native String getSessionClientCert(String id);
    public static native String getSessionServerCert(String id);
    public static native int getSessionClientMedia(String id);
    public static native String getSessionClientRDN(String id);
    public static native String getSessionID(String id);
    /**
     * setHostName takes a long named handle rather than tid; it is the only method here using that
     * name for a long argument.
     */
    public static native void setHostName(long handle, String hostName);
    public static native int deleteSession(String id);
    public static native String getSessionList();

    /**
     * getDefaultStorage and getStorage below both take a certificate type and return an int.
     */
    public static native int getDefaultStorage(int certType);
    
    /**
     * setExternalPath and getExternalPath pair with setSDCardPath, which load() calls with the
     * resolved storage directory.
     */
    public static native int setExternalPath(String path);

    public static native String getCertInfoEx(String passwd, String subject_DN, int inRequestType, int inCertIndex, int inStorage);
    
    /**
     * The byte array comes with an explicit size, so the native side is told how many bytes to
     * use.
     */
    public static native String makeCertificateListFromByteArray(byte[] list, int listSize);
    public static native String getAttribute(long tid, String key);

	public static native int getStorage(int certType);
	public static native int setPolicyConvertTable(String tablePath, String buffer, String language, int category);
	public static native String getSessionDetail(String session_id);
	public static native int setSDCardPath(String path);
	public static native int loginPKCS11(String inPinNumber, String inCNAPPath);
	/**
	 * Unlike most methods here, importCert takes the storage type and several other values as
	 * strings rather than ints.
	 */
	public static native int importCert(int certType, String storageType, String certPath, String token, String passwd, String libPath, String sessionCipherID, String certFormat);
	public static native int getPKCS11DefaultProvider(int certType);
	/**
	 * Envelope progress follows the same tid pattern as upload and download: total size, done
	 * size, percent, file name and cancel.
	 */
	public static native long getEnvelopeTotalSize(long tid);
	public static native long getEnvelopeDoneSize(long tid);
	public static native int getEnvelopePercent(long tid);
	public static native String getEnvelopeFileName(long tid);
	public static native int setEnvelopeIsCancel(long tid);
	public static native int setIssuerConvertTable(String tablePath, String buffer, String language, int category);
	public static native int getValidChkMode();
	/**
	 * The parameter name of setValidChkMode is useDownloadCRL, while getValidChkMode returns the
	 * current int mode.
	 */
	public static native int setValidChkMode(int useDownloadCRL);
	
	//ics
	public static native byte[] makePOPOSigningKey(byte[] pri_key, int size);
	public static native byte[] requestICCertificate(int cert_type, String dn, String policy, String ra_dn, int keySize, int storage_type, String cert_path, String auth_code, byte[] id_num,  byte[] pc_info);
	public static native int exportRawCert(int cert_type,  String password);
	public static native int saveCert(String dn, byte[] cert,  int issuer_no, int cert_type, int storage_type, int save_option);
	public static native String reBuilePKCS7(String inData, byte[] inCertBytes);
	/**
	 * The four getExportRaw methods share the same (certType, password) signature and each returns
	 * a byte array.
	 */
	public static native byte[] getExportRawSignCert(int certType, String password);
	public static native byte[] getExportRawSignKey(int certType, String password);
	public static native byte[] getExportRawKmCert(int certType, String password);
	public static native byte[] getExportRawKmKey(int certType, String password);
	public static native String decodePrivKey(byte[] inPriKey, byte[] inPw);
	public static native String decodePubKey(byte[] inPriKey);
	public static native byte[] makePublicKey(byte[] inPriKey, byte[] inPw);
	public static native int importCertificateWithDer(int certType, String password, String priKeyPath, String derPath, String inCertPath, String name, int priKeyType);
	public static native int setLanguage(String lang);
	/**
	 * Methods ending in WithKDF add a kdf string to the argument list of the matching method
	 * without that suffix, and the argument order is sometimes rearranged.
	 */
	public static native String decodePrivKeyWithKDF(byte[] inPriKey, byte[] inPw, String kdf);
	public static native int importCertWithKDF(int cert_type, byte[] inPw, String des, String cert_path, String save_path, String pswd, String name, String kdf, String reserved);
	public static native int importCertificateWithDerWithKDF(int certType, byte[] password, String priKeyPath, String derPath, String inCertPath, String kdf,String name, int priKeyType);
	public static native String verifyRootCaCert(int cert_type, int storage_type, String  der_path);
	public static native String  verifySignedData(String issuerDn, int storageType, String password);
	
	public static native int renewCertificateWithKDF(int cert_type, String der_path, String issuerDn, int storage, int keySize, byte[] oldPasswd, String pkiHost, String kdf, int update_pvk);
	public static native int verifyCertOwnerWithKDF(int cert_type, String cert_path, byte[] inPasswd, String inHWInfo, String kdf);
	public static native int verifyCertOwnerOrigin(int inCertType, int inStorageType, String inCertPath, byte[] inPasswd, byte[] inHWInfo);
	public static native int verifyCertOwnerOriginWithKDF(int cert_type, String cert_path, byte[] inPasswd, String inHWInfo, String kdf);
	public static native String deEnvelopeDataWithCertWithKDF(String cipheredData, int certType, String netKeyPath, byte[] password, String kdf);
	public static native String deEnvelopeDataWithCertWithIssuerRDNWithKDF(String cipheredData, int certType, String netKeyPath, String issuerRDN, byte[] password, String kdf);
	public static native int putCertificate(int inCertType, String inCertPath, String inFirmInfo, int inCertStorePath);
	public static native int changeCertPassword(int certFormat, String appKey, byte[] password, byte[] inNewPasswd);
	public static native int changeCertPasswordWithKDF(int certFormat, String appKey, byte[] password, String kdf, String inNewPasswd);
	public static native int changeCertPasswordWithIssuerRDNWithKDF(int certFormat, String appKey, String issuerRDN, byte[] password, String kdf, String inNewPasswd);
	public static native int changeSoftwareTokenPIN(String oldPin, String newPin);
	public static native int checkPFXPwd(String pfxPath, byte[] password);
	public static native int checkPasswordWithKDF(String certPath, byte[] password, int option);
	public static native int checkValidCertPair(int certType, String certPath);
	public static native String decryptPassword(String cipherData, byte[] key);
	/**
	 * In these CMS signing methods the certificate type is a String, unlike signDataCMS above,
	 * which takes an int storage value first. Signed output again returns through outSignedData.
	 */
	public static native int signDataCMSWithKDF(long tid, String certType, int storageType, String caCert, byte[] passwd, String signData, String kdf, String[] outSignedData, int logType);
	public static native int signDataCMSWithKDFWithCharset(long tid, String certType, int storageType, String caCert, byte[] passwd, String signData, String kdf, String[] outSignedData, int logType, String charset);
	public static native int signFileInfo(long tid, String inDataPath, int inStorageType, String inPrvKeyCertPath, String path,byte[] inPasswd, String reserved, String[] outSignedData, int inLog);
	public static native int signFileInfoWithKDF(long tid, String inDataPath, int inStorageType, String inPrvKeyCertPath, String path,byte[] inPasswd, String kdf, String reserved, String[] outSignedData, int inLog);
	/**
	 * fileSign returns a String, while signFileInfo and signFileInfoWithKDF return an int and put
	 * their output into outSignedData.
	 */
	public static native String fileSign(long tid, int inStorageType, String inCertPath, String inIssuerRDN, String inFilePath, String inSignedFilePath, String inSignType, byte[] inPasswd, String kdf, String inHWInfo);
	/**
	 * Sign progress uses the same tid pattern: total size, done size, percent, file name and
	 * cancel.
	 */
	public static native long getSignTotalSize(long tid);
	public static native long getSignDoneSize(long tid);
	public static native int getSignPercent(long tid);
	public static native String getSignFileName(long tid);
	public static native int setSignIsCancel(long tid);
	
	public static native int verifyPasswordOrigin(int cert_type, int storage_type, String cert_path, byte[] inPasswd);
	public static native int verifyPasswordOriginWithKDF(int cert_type, String cert_path, byte[] inPasswd, String kdf);
	public static native int verifyCertOwnerOriginWithIssuerRDNWithKDF(int cert_type, String cert_path, String rdn, byte[] inPasswd, String kdf, String reserved);
	public static native int verifyPasswordWithKDF(int inCertType, String inCertPath, byte[] inPasswd, String kdf);
	public static native int verifyPasswordWithIssuerRDNWithKDF(int inCertType, String inCertPath, String inJsonString, byte[] inPasswd, String kdf);
	public static native int verifyCertOwnerWithIssuerRDNWithKDF(int cert_type, String cert_path, String rdn, byte[] inPasswd, String kdf, String reserved);
	public static native int verifyPasswordOriginWithIssuerRDNWithKDF(int cert_type, String cert_path, String rdn, byte[] inPasswd, String kdf);
	public static native int verifyCert(int cert_type, int storage_type, String cert_path, int ra_type);
	/**
	 * Both verifyAndGetVID variants return a String; the KDF variant replaces storageType with a
	 * kdf string.
	 */
	public static native String verifyAndGetVID(String idNum, int certType, String certPath, byte[] passwd, int storageType, String serverCert, String hwInfo);
	public static native String verifyAndGetVIDWithKDF(String idNum, int certType, String certPath, byte[] passwd, String kdf, String serverCert, String hwInfo);
	public static native int envelopeFileWithCert(long tid, String inPrvKeyCertPath, String path, String pwd, String hwInfo);
	public static native String envelopeDataWithCert(String inData, int storage_type, String path, String hwInfo);
	public static native String deEnvelopeDataWithCert(String inData, int storage_type, String path, byte[] inPasswd);
	public static native String getBigBannerUrl(String url, int type);
	public static native void putBigBannerUrl(String front, String big);
	public static native int saveCertWithKDF(String dn, byte[] cert, String kdf_type, int issuer_no, int cert_type, int storage_type, int save_option);
	public static native int putCACert(int cert_type, String path, String name);
	public static native int insertCert(int certType, int storageType, int index, String certPath, String certData);
	public static native int isEncryptedTypeCert(int certType);
	public static native String getUserHWInfo(int type, String userInfo);
	/**
	 * Marking parameters final on a native method has no effect on callers or on the native code;
	 * it only constrains a Java body, which a native method does not have.
	 */
	public static native int renewCertificateWithIssuerRDNWithKDF(final int certType, final String certPath, final String command,
																	 final String subject_DN, final int certificate_index,
																	 final int keySize, final byte[] oldPassword,
																	 final String issuer_DN, final String kdf, final int oldPasswordLength);
	public static native int requestCertificateWithKDF(int cert_type, String cert_path, int storage_type, String authCode, String ra_dn, int keySize, byte[] passwd, String kdf, int protocol, String pcInfo, String policy);
	/**
	 * The envelope methods return a String for in-memory data and an int for file operations, with
	 * file operations also taking a tid.
	 */
	public static native String envelopeDataWithPEM(String inData, int reserved, String certPath);
	public static native String envelopeDataWithPasswd(String inData, int mode, byte[] inPasswd);
	public static native String envelopeDataWithPasswdWithKDF(String inData, int mode, byte[] inPasswd, String certPath);
	public static native int envelopeFileWithPEM(long tid, String path, String inPrvKeyCertPath, String pwd, String hwInfo);
	public static native int envelopeFileWithPasswd(long tid, String path, String inPrvKeyCertPath, byte[] reserved);
	public static native int isSoftwareTokenPINLocked();
	
	/**
	 * The lowercase "with" in signDataCMSwithIssuerRDN differs from the other IssuerRDN methods,
	 * so callers must use this exact spelling.
	 */
	public static native int signDataCMSwithIssuerRDN(long tid, String certType, int storageType, String caCert, String issuer, byte[] inPW, String signData, String[] outSignedData, int logType);
	public static native int signDataCMSWithIssuerRDNWithKDF(long tid, String certType, int storageType, String caCert, String issuer, byte[] passwd, String kdf_type, String signData, String[] outSignedData, int logType);
	public static native int signDataCMSWithIssuerRDNWithKDFWithCharset(long tid, String certType, int storageType, String caCert, String issuer, byte[] passwd, String kdf_type, String signData, String[] outSignedData, int logType, String charset);
	public static native int exportCert(int cert_type, String dn, byte[] passwd, byte[] authCode, String mode);
	public static native int exportCertWithKDF(int cert_type, String dn, byte[] passwd, String authCode, String kdf, String path);
	public static native int revokeCertificateWithIssuerRDNWithKDF(int inCertType, String inCertPath, String inJsonString, String inDN, int inStorageType, int inRevokePolicyID, int inListType, int size, byte[] inPasswd, String kdf);
	public static native int reissueCertificateWithKDF(int certType, String certPath, int storageType, String regNum, String issuer, int keySize, byte[] password, String kdf);
	
	public static native String importCertSubjectDN(final int cert_type, String cert_index, String authCode, String policy, String kdf);
	public static native int revokeCertificateWithKDF(int inCertType, String inCertPath, String inDN, int inStorageType, int inRevokePolicyID, int inListType, int size, byte[] inPasswd, String kdf);

	/**
	 * setContextToJNI passes an Android Context to native code separately from init, which
	 * receives only path strings.
	 */
	public static native void setContextToJNI(Context context);

	// block encryption
	public static native String blockEnc(long tid, String inServer, String inPath, String inPlainData, String inMethod, Context context);
	public static native String blockEncAsync(long tid, String inServer, String inPath, String inPlainData, String inMethod, String inCallback, Context context);
	public static native String blockEncEx(long tid, String inServer, String inPath, String inPlainData, String inMethod, String inCharset, Context context);
	public static native String blockEncSwab(long tid, String inServer, String inPath, String inPlainData, String inMethod, String inCharset, int inSwab, Context context);
	public static native String blockEncBin(long tid, String inServer, String inPath, byte[] inPlainData, int inLength, String inMethod, String inCharset);
	public static native String blockEncBinAsync(long tid, String inServer, String inPath, String inPlainData, int inLength, String inMethod, String inCallback, Context context);
	public static native String blockEncBinSwab(long tid, String inServer, String inPath, String inPlainData, int inLength, String inMethod, String inCharset, int inSwab, Context context);
	/**
	 * The constant and decrypt variants take no tid, unlike the encryption calls above.
	 */
	public static native String blockEncConstant(String inPlainData);
	/**
	 * blockDecBin returns raw bytes, while blockDecConstant and blockDecEx return Strings, with
	 * blockDecEx taking an explicit charset.
	 */
	public static native byte[] blockDecBin(String inServer, String inCipherData);
	public static native String blockDecConstant(String inServer, String inCipherData);
	public static native String blockDecEx(String inServer, String inCipherData, String inCharset);

}
