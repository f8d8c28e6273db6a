package com.nortevia.xecure.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.nortevia.xecure.core.CoreWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

/**
 * 일반 유틸리티 클래스, 소스 코드 라이브러리
 */
public class XUtil {
	/**
	 * Password check format result code
	 */
	final public static int PASSWORD_FORMAT_OK = 0;
	final public static int PASSWORD_FORMAT_LENGTH_ERROR = 1;
	final public static int PASSWORD_FORMAT_SYNTAX_ERROR = 2;
	
	final public static int NEWPASSWORD_FORMAT_LENGTH_ERROR = 3;
	final public static int NEWPASSWORD_FORMAT_SYNTAX_ERROR = 4;
	final public static int NEWPASSWORD_FORMAT_INVALID_ERROR = 5;

	/**
	 * Password check option
	 */
	final public static int PASSWORD_CHECK_OPTION_EIGHT_ALP_NUM = 0;
	final public static int PASSWORD_CHECK_OPTION_NINE_ALP_NUM_SC = 1;
	final public static int PASSWORD_CHECK_OPTION_TEN_ALP_NUM_SC = 2;
	
	/**
	 * 리소스 경로
	 */
	final public static String RESOURCE_PATH = "res";
	
	/**
	 * SHA256 해시 값을 16진수 문자열로 생성
	 * @param  sPlainText - 해쉬 암호화 할 문자열
	 * @return String - 해쉬 암호화 된 문자열
	 */
	public static String sha256Encrypt(String sPlainText) {
		String hexString = "";
		
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// getBytes uses the platform default charset, so the hash of non-ASCII text depends on
			// the device setting.
			md.update(sPlainText.getBytes());
		
			byte b[] = md.digest();
			StringBuffer buf = new StringBuffer();
		
			// This buffer is filled but never read; only m_stringBuffer is used for the result.
			for (int i = 0; i < b.length; i++) buf.append(Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1));
			
			StringBuffer m_stringBuffer = new StringBuffer();
			for (int k = 0; k < b.length; k++) {
				String result = Integer.toHexString(0xFF & b[k]);
				if (result.length() == 1) m_stringBuffer.append('0');
				m_stringBuffer.append(result);
			}
		
			hexString = m_stringBuffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// Every failure is rethrown unchecked without its cause, including a
			// NullPointerException from a null argument.
			throw new RuntimeException();
		}

		return hexString;
		
	}//end sha256Encrypt();

	/**
	 * Xecure Core 유틸리티 초기화
	 * @param  c - 어플리케이션 컨텍스트 객체
	 * @return int
	 */
	public static int initializeXecureCoreConfig(Context c) {
		return initializeXecureCoreConfig(c, true);
	}
	
	/**
	 * Xecure Core 유틸리티 초기화
	 * @param  c - 어플리케이션 컨텍스트 객체
	 * @param  check_update_resource - 리소스 갱신 체크 여부
	 * @return int
	 */
	public static int initializeXecureCoreConfig(Context c, boolean check_update_resource) {
		int ret = initializeXecureConfig(c, check_update_resource);
		
		// The native core is loaded only after the config files are in place; getVersion is called
		// for its log output and its value is discarded.
		CoreWrapper.load();
		getVersion();
		
		return ret;
	}

	/**
	 * Xecure Core 유틸리티 초기화
	 * @param  c - 어플리케이션 컨텍스트 객체
	 * @param  check_update_resource - 리소스 갱신 체크 여부
	 * @return int
	 */
	private static int initializeXecureConfig(Context c, boolean check_update_resource) {
		try {
			if(check_update_resource) {
				if(!XUtil.checkResourcesUpdate(c)) {
					XSLog.d("XUtil::initializeXecureConfig Resources have been found.");
				}
			}
			XSLog.d("XUtil::initializeXecureConfig Copy Files");
			// The three targets are deleted and recopied on every call, whatever
			// checkResourcesUpdate returned, so local edits under res are always overwritten by
			// the asset copies.
			XUtil.deleteDirectory(new File(c.getFileStreamPath(RESOURCE_PATH)+"/certstorage"));
			XUtil.deleteDirectory(new File(c.getFileStreamPath(RESOURCE_PATH)+"/config"));
			XUtil.deleteDirectory(new File(c.getFileStreamPath(RESOURCE_PATH)+"/preference.cfg"));
			copyAssetsToApp(c, RESOURCE_PATH+"/certstorage");
			copyAssetsToApp(c, RESOURCE_PATH+"/config");
			copyAssetsToApp(c, RESOURCE_PATH+"/preference.cfg");
		} catch (Exception e) {
			XSLog.e("[Fail initializeXecureConfig.]");
		}
		// Always returns 0, even when the copy fails, so callers cannot detect a failed
		// initialisation from the result.
		return 0;
		
	}
	
	/**
	 * Apk 내부 preference.cfg 와 App 파일 디렉토리의 preference.cfg 의 build_time 비교
	 * @param  c - 어플리케이션 컨텍스트 객체
	 * @return true(갱신 필요), false(갱신 불필요)
	 */
	public static boolean checkResourcesUpdate(Context c) {
		File oldDir = c.getFileStreamPath("resources");
		// Renames the legacy "resources" directory; the boolean result is ignored, so a failed
		// rename leaves it in place.
		if(oldDir.exists()) oldDir.renameTo(c.getFileStreamPath(".nortevia"));
		
		String assetBuildTime = "";
		String localBuildTime = "";
		
		try {
			AssetManager assetManager = c.getAssets();
			BufferedReader br = new BufferedReader(new InputStreamReader(assetManager.open(RESOURCE_PATH+"/preference.cfg")));
			String line;
			while((line = br.readLine()) != null) {
				if(line.trim().startsWith("build_time")) {
					assetBuildTime = line.substring(line.indexOf('=') + 1).trim();
					break;
				}
			}
			br.close();
			
			File localCfg = new File(c.getFileStreamPath(RESOURCE_PATH), "preference.cfg");
			// Without a local copy the asset value is not needed, so this returns before the
			// second file is opened.
			if(!localCfg.exists()) return true;
			
			BufferedReader localBr = new BufferedReader(new FileReader(localCfg));
			while((line = localBr.readLine()) != null) {
				if(line.trim().startsWith("build_time")) {
					localBuildTime = line.substring(line.indexOf('=') + 1).trim();
					break;
				}
			}
			localBr.close();
		} catch (IOException e) {
			XSLog.e("[Fail checkResourcesUpdate.]");
		}
		
		// A missing local build_time, or an IOException raised before it was read, reports that an
		// update is needed.
		if(localBuildTime.equals("")) return true;
		// Plain string comparison, so build_time values only order correctly when both have the
		// same fixed-width layout; "9" sorts after "10".
		return localBuildTime.compareTo(assetBuildTime) < 0;
	}
	
	/**
	 * Apk 내부의 assets 디렉토리의 컨텐츠를 해당 App의 파일 디렉토리에 복사
	 * @param  c - 현재 어플리케이션 컨텍스트 객체
	 * @param  path - path on Android Assets directory 
	 */
	private static void copyAssetsToApp(Context c, String path) {
		  AssetManager assetManager = c.getAssets();
		  String[] files = null;
		  byte[] buffer = new byte[2048];
		  
		  XSLog.d("[XUtil::copyAssetsToApp][file path : "+path+"]");
		  
		  try {
		    files = assetManager.list(path);
		  } catch (IOException e) {
			  XSLog.d("[XUtil::copyAssetsToApp] Failed to get assets file list.");
		  }		  
		  
		  // AssetManager.list returns an empty array for a plain file, so an empty list is treated
		  // as a single file to copy; an empty asset directory is handled the same way.
		  if(files.length==0) {
		    try {
		    	// Paths are resolved under the app files directory, mirroring the asset path, for
		    	// example res/config/x becomes files/res/config/x.
		    	BufferedInputStream bis = new BufferedInputStream(assetManager.open(path), 2048);
		    	new File(c.getFileStreamPath(""), path).getParentFile().mkdirs();
		    	FileOutputStream fos = new FileOutputStream(new File(c.getFileStreamPath(""), path));
		  	   
		    	BufferedOutputStream bos = new BufferedOutputStream(fos, 2048);
		    	
		    	int nRead = 0;
		    	while((nRead = bis.read(buffer,0,2048)) != -1) 
		    		bos.write(buffer, 0, nRead);

		    	bis.close();
		    	bos.close();   
			} catch (FileNotFoundException e) {
				XSLog.d("[XUtil::copyAssetsToApp] "+path + " not found.");
			} catch (IOException e) {
				XSLog.d("[XUtil::copyAssetsToApp] Failed to open "+path + ".");
			}
		  }
		  
		  // The target directory is created before recursing so that the child file copy finds its
		  // parent; if list threw, files is still null here.
		  for(String file:files) {
	    	File fileDir = new File(c.getFileStreamPath(""), path);
	    	fileDir.mkdirs();
	    	copyAssetsToApp(c, path+"/"+file);
		  }
		  
	}

	/**
	 * 디렉토리 삭제
	 * @param  path - 삭제할 파일 경로
	 * @return true(성공), false(실패)
	 */
	public static boolean deleteDirectory(File path) {
		if( path.exists() && path.isDirectory() ) {
			File[] files = path.listFiles();
			// listFiles returns null when the directory cannot be read.
			for(int i=0; i<files.length; i++)
			{
				if(files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		// Deletes a plain file as well as a directory, so it also removes preference.cfg. Returns
		// false if anything was left behind or the path did not exist.
		return( path.delete() );
		
	}
	
	/**
	 * RDN 에서 CN(Common Name) 획득용 
	 * @param  rdn - 인증서의 RDN
	 * @return CN 문자열
	 */
	public static String getCNFromRDN(String rdn) {
		String[] arr = rdn.split(",");
		for(String s: arr) {
			// Matching is case-sensitive and only at the start of each comma-split part, so "CN="
			// or " cn=" after a space is not found. The first cn= or ou= part wins, whichever
			// comes first.
			if(s.startsWith("cn=")) return s.substring(3);
			else if(s.startsWith("ou=")) return s.substring(3);
		}
		return "";
	}

	/**
	 * Xecure Core Utility 해제
	 */
	public static void destroyXecureCore() {
		CoreWrapper.destroy();
	}
	
	/**
	 * Xecure Core Utility 버전 태깅
	 * @return String
	 */
	public static String getVersion() {
		String ver = CoreWrapper.getVersion();
		XSLog.d("XecureSmart", ver);
		return ver;
	}

	/**
     * Hex 문자열 -> byte 배열 형변환
     * @param s - Hex 문자열
     * @return byte[]
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Expects an even-length string: an odd length throws StringIndexOutOfBoundsException
            // on the last pair, and a non-hex char gives digit -1, which corrupts the byte. For
            // example, "0aff" gives {0x0a, (byte)0xff}.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }
    
    /**
     * null 메모리 초기화
     * @param   byte[]... ba : Variable-length argument list로 해당 객체 초기화
     */
    public static void resetByteArray(byte[]... ba)
    {
    	int i;
    	
        for(i=0; i<ba.length; i++ )
        {
            if( ba[i] != null )
            {
                for(int j=0; j<ba[i].length; j++) ba[i][j] = 0;
            }
            
            // Only the varargs array slot is cleared; the caller's own references still point to
            // the now-zeroed arrays.
            ba[i] = null;
        }
        
    }
    
    private static String getLocalIpAddress(Context c) {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// Returns the first non-loopback address in enumeration order, which may be
					// IPv6 or from any interface. Returns null when none exists, and getHWInfo
					// then writes "IP=null".
					if (!inetAddress.isLoopbackAddress()) return inetAddress.getHostAddress();
				}
			}
		} catch (SocketException ex) {
			XSLog.e("[Fail getLocalIpAddress.]");
		}
		return null;
		
	}

    private static String getMacAddress(Context c) {
		WifiManager wifiMan = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMan.getConnectionInfo();
		String mac = wifiInfo.getMacAddress();
		if(mac == null) return "";
		return mac;
		
	}
    
    /**
     * 	단말정보 조회 타입
		0x02: MAC 주소 (Wi-Fi)
		0x04: IP 주소
		0x08: 단말 ID
		0x10: 전화번호
		0x20: USIM 가입자 구별 번호(IMSI)
		0x100 : 전체 정보 수집
     * @param c - 어플리케이션 컨텍스트 객체
     * @param type - 조회 타입
     * @return String
     */
    public static String getHWInfo(Context c, int type) {
		StringBuilder sb = new StringBuilder();
		TelephonyManager tm = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
		boolean isInit = false;
		
		// 0x100 selects every field. The output order is fixed as MAC, IP, SystemID, SubscriberID,
		// PhoneNumber, joined by '&', for example "MAC=..&IP=..".
		if((type & 0x02) != 0 || (type & 0x100) != 0) {
			isInit = true;
			sb.append("MAC="+getMacAddress(c));
		}
		if((type & 0x04) != 0 || (type & 0x100) != 0) {
			if(isInit) sb.append("&");
			isInit = true;
			sb.append("IP="+getLocalIpAddress(c));
		}
		if((type & 0x08) != 0 || (type & 0x100) != 0) {
			if(isInit) sb.append("&");
			isInit = true;
			sb.append("SystemID="+tm.getDeviceId());
		}
		if((type & 0x20) != 0 || (type & 0x100) != 0) {
			if(isInit) sb.append("&");
			isInit = true;
			sb.append("SubscriberID="+tm.getSubscriberId());
		}
		if((type & 0x10) != 0 || (type & 0x100) != 0) {
			if(isInit) sb.append("&");
			// isInit is not set here, since this is the last field appended.
			sb.append("PhoneNumber="+tm.getLine1Number());
		}
		
		return sb.toString();
		
	}

    /**
	 * 루트 단말인지 검증
	 * @return boolean
	 */
	public static boolean isRootedDevice() {
		String PerferredPath = System.getenv("PATH");
		
        // Throws NullPointerException if PATH is unset. Only an "su" file on a PATH directory is
        // detected.
        String splitPerferredPath[] = PerferredPath.split(":");
        for (String pathSplitDetected : splitPerferredPath) {
            File checkifSU = new File(pathSplitDetected + "/su");
            if (checkifSU.exists()) {
                XSLog.e("Checking Rooted This device has been rooted!");
                return true;
            }
        }
        return false;
    
	}
	
	/**
	 * SHA256 해시 값을 16진수 문자열로 생성
	 * @param  str - 입력 문자열
	 * @return String
	 */
	public static String makeHash(String str) {
		String res = null;
		
		try{
		   MessageDigest md = MessageDigest.getInstance("SHA-256");
		   md.update(str.getBytes());
		   byte b[] = md.digest();
		   
		   StringBuffer buf = new StringBuffer();
		   for (int i = 0; i < b.length; i++) buf.append(Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1));
		   
		   res = buf.toString();
		} catch (NoSuchAlgorithmException e) {e.printStackTrace();}
		
		// Returns null only if SHA-256 is unavailable; the output is 64 lowercase hex chars.
		return res;
		
	}
	
	/**
	 * EUC-KR 인코딩 문자열의 SHA256 해시 Bytes
	 * @param  str - 입력 문자열
	 * @return byte[]
	 */
	public static byte[] makeHashReturnByte(String str) {
		byte[] input = null;
		byte[] res = null;
		
		try{
			input = str.getBytes("EUC-KR");
		} catch(UnsupportedEncodingException e) {e.printStackTrace();}
		
		try{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// If EUC-KR is unsupported, input stays null and update throws NullPointerException.
			md.update(input);
			res = md.digest();
		} catch (NoSuchAlgorithmException e) {e.printStackTrace();}
		
		return res;
		
	}
	
	/**
	 * info 의 인덱스 값과 일치하는 list 항목의 Hash 값 획득
	 * @param  info - '$' 로 구분된 정보 필드 (4번째 항목이 인덱스)
	 * @param  list - '$' 로 구분된 "인덱스|해시" 목록
	 * @return String
	 */
	public static String getSearchHashValue(String info, String list) {
		// Uses == on strings, so only an interned empty literal matches here; a non-interned empty
		// string passes through and is handled by the split below.
		if(info == null || info == "" || list == null || list == "") return "";
		
		//1. 정보 필드에서 인덱스 값을 조회한다.
	     String nIndex = info.split("\\$")[3].split("\\+")[0].trim().toLowerCase();
	     if(nIndex == null || nIndex == "") return "";
	     
	     //2. 인덱스가 일치하는 항목의 Hash 값을 찾는다.
	     String[] arr = list.split("\\$");
	     for(int i=0; i<arr.length; i++) {
	    	 String[] hash = arr[i].split("\\|");
	    	 // A malformed entry with no '|' ends the whole search with "" rather than skipping to
	    	 // the next entry, so entries after it are never checked.
	    	 if(hash.length < 2) return "";
	    	 if(hash[0].trim().toLowerCase().equals(nIndex)) return hash[1];
	     }
	     return "";
	     
	}
	
	/**
	 * 등록된 암호화 모듈을 이용한 암호 유효성 검증 
	 * @param  pw - 비밀 번호 문자열
	 * @param  salt - Salt 값
	 * @param  check_mode - 체크 모드값
	 * @return int
	 */
	public static int checkPassword(String pw, byte[] salt, int check_mode) {
		int password_length = CoreWrapper.getInputLengthWithKDF(pw, salt);
		// Both native calls always run; only the TEN, NINE and EIGHT modes map the results, and any
		// other mode returns PASSWORD_FORMAT_OK.
		int res = CoreWrapper.checkPasswordWithKDF(pw, salt, check_mode);
		
		switch(check_mode) {
		case XUtil.PASSWORD_CHECK_OPTION_TEN_ALP_NUM_SC:
			if(password_length < 10 || password_length > 1024) return XUtil.NEWPASSWORD_FORMAT_LENGTH_ERROR;
			if(res != 0) return XUtil.NEWPASSWORD_FORMAT_SYNTAX_ERROR;
			break;
		case XUtil.PASSWORD_CHECK_OPTION_NINE_ALP_NUM_SC:
			if(password_length < 9 || password_length > 1024) return XUtil.NEWPASSWORD_FORMAT_LENGTH_ERROR;
			if(res != 0) return XUtil.NEWPASSWORD_FORMAT_SYNTAX_ERROR;
			break;
		case XUtil.PASSWORD_CHECK_OPTION_EIGHT_ALP_NUM:
			if(password_length < 8 || password_length > 1024) return XUtil.PASSWORD_FORMAT_LENGTH_ERROR;
			if(res != 0) return XUtil.PASSWORD_FORMAT_SYNTAX_ERROR;
			break;
		}
		
		return XUtil.PASSWORD_FORMAT_OK;
		
	}
	
	/**
	 * Key Derivation with Salt 비밀번호 값 조회
	 * @param  input - 비밀번호
	 * @param  salt - Salt 값
	 * @return String
	 */
	public static String decryptPassword(String input, byte[] salt) {
		return CoreWrapper.decryptPassword(input, salt);
	}
	
	/**
	 * Key Derivation with Salt 비밀번호 길이 조회
	 * @param  input - 비밀번호
	 * @param  salt - Salt 값
	 * @return int
	 */
	public static int getInputLength(String input, byte[] salt) {
		return CoreWrapper.getInputLengthWithKDF(input, salt);
	}
	
	public static void setLogLevel(int nType)
	{
		CoreWrapper.setLogLevel(nType);
	}
	
	/**
	 * UTF-8 인코딩 변환
	 * @param  input - 전송 데이터
	 * @return byte[]
	 */
	public static byte[] encodeUTF8(byte[] input){
		return CoreWrapper.encodeUTF8(input);
	}
	
	/**
	 * byte 배열 -> Hex 문자열 변환
	 * @param  buf - 입력 byte 배열
	 * @return String
	 */
	public static String asHex(byte buf[]) {
		StringBuffer strbuf = new StringBuffer(buf.length * 2);
		int i;
		
		for (i = 0; i < buf.length; i++) {
			// Pads single-digit bytes so that each byte is always two hex chars, for example 0x0a
			// gives "0a".
			if ((buf[i] & 0xff) < 0x10)  strbuf.append("0"); 
			strbuf.append(Integer.toString(buf[i] & 0xff, 16));
		}
		return strbuf.toString();
		
	}

	/**
	 * Xecure Password 형식 검증 
	 * @param  bPw - 입력 비밀번호
	 * @return int
	 */
	public static int checkPasswordFormat(byte[] bPw) {
		int length = bPw.length;
		
		if (length < 8 || length > 1024) return PASSWORD_FORMAT_LENGTH_ERROR;
		
		/**
		 * check syntax
		 */
		final String sc = "~!@#$%^&*()_+|{}:\"<>?`-=\\[];',./'";	
		char c;
		
		boolean contains_alpha = false;
		boolean contains_numeric = false;
		
		for(int i=0; i<length; i++) {
			// Each byte is cast straight to char, so any byte of a multi-byte character becomes a
			// char in the range U+0000 to U+00FF and matches neither letters nor the symbol set.
			c = (char)bPw[i];
			
			if( ('a'<=c && c<='z') || ('A'<=c && c<= 'Z')
				|| (sc.indexOf(c) != -1) ) contains_alpha = true;
				if( Character.isDigit(c) ) contains_numeric = true;
					if( contains_alpha && contains_numeric ) return PASSWORD_FORMAT_OK;
		}
		
		return PASSWORD_FORMAT_SYNTAX_ERROR;
		
	}// end checkPasswordFormat()

	
	/**
	 * Xecure 개인암호 검증
	 * @param  bPw - 입력 비밀번호
	 * @return int
	 */
	public static int newCheckPasswordFormat(byte[] bPw) {
		// Decodes with the platform default charset, so the char length checked afterwards can
		// differ from bPw.length for non-ASCII input.
		return newCheckPasswordFormat(new String(bPw, 0, bPw.length));
	}
	
	/**
	 * Xecure 개인암호 검증
	 * 1. 길이는 10~1024 사이여야 한다.
	 * 2. "'\| 문자가 포함 되면 안된다.
	 * 3. 영문, 숫자, 특수문자가 모두 포함되어야 한다.
	 */
	public static int newCheckPasswordFormat(String sPw) {
		int length = sPw.length();
		
		if(length < 10 || length > 1024) return NEWPASSWORD_FORMAT_LENGTH_ERROR;
		
		/**
		 *  영문 체크
		 */
		boolean contains_alpha = false;
		for(int i = 0; i < length; i++) {
			char c = sPw.charAt(i);
			if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
				contains_alpha = true;
				break;
			}
		}
		if ( contains_alpha == false ) return NEWPASSWORD_FORMAT_SYNTAX_ERROR;
		
		/**
		 * 숫자 체크
		 */
		boolean contains_number = false;
		for(int i = 0; i < length; i++) {
			char c = sPw.charAt(i);
			if(c >= '0' && c <= '9')  {
				contains_number = true;
				break;
			}
		}
		if ( contains_number == false ) return NEWPASSWORD_FORMAT_SYNTAX_ERROR;
		
		
		/**
		 * 특수문자 유효 체크
		 */
		String inValid_sc = "\"'\\|";
		boolean contains_invalid_sc = false;
		for ( int i = 0; i < length; i++ ){
			char c = sPw.charAt( i );
			if ( inValid_sc.indexOf(c) != -1  ) {
				contains_invalid_sc = true;
				break;
			}
		}
		if( contains_invalid_sc == true ) return NEWPASSWORD_FORMAT_INVALID_ERROR;
		
		/**
		 *  특수문자 체크
		 */
		String valid_sc = "~!@#$%^&*()_+-={}[];:,.<>/?";
		boolean contains_sc = false;
		for ( int i = 0; i < length; i++ ){
			char c = sPw.charAt( i );
			// A space also counts as a special character. Invalid characters are rejected before
			// this check, so a password containing '|' returns INVALID even when other rules also
			// fail.
			if ( valid_sc.indexOf(c) != -1 || c == ' '  ) {
				contains_sc = true;
				break;
			}
		}
		if( contains_sc == false ) return NEWPASSWORD_FORMAT_SYNTAX_ERROR;
		
		return PASSWORD_FORMAT_OK;
		
	}
	
	
	/**
	 * Xecure Password 형식 검증 
	 * @param  sPw - 입력 비밀번호
	 * @return int
	 */
	public static int checkPasswordFormat(String sPw) {
		int length = sPw.length();

		if(length < 8 || length > 1024) return PASSWORD_FORMAT_LENGTH_ERROR;

		/**
		 * check syntax
		 */
		final String sc = "~!@#$%^&*()_+|{}:\"<>?`-=\\[];',./'";
		
	    boolean contains_alpha = false;
	    boolean contains_numeric = false;

	    for( int i = 0; i < length; i++ ) {
	    	char c = sPw.charAt( i );
	    	if ( ('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z')
	    			|| (sc.indexOf(c) != -1) ) contains_alpha = true;
			// Character.isDigit also accepts non-ASCII digits here, unlike the '0'-'9' test in
			// newCheckPasswordFormat.
			if ( Character.isDigit(c) ) contains_numeric = true;
			if ( contains_alpha && contains_numeric ) return PASSWORD_FORMAT_OK;
	    }

	    return PASSWORD_FORMAT_SYNTAX_ERROR;
	    
	}// end checkPasswordFormat()

}
