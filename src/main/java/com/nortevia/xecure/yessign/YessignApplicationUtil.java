/*
 * Fetches, verifies, caches and applies a signed list of trusted apps that decides which installed
 * packages may take part in intent exchange. queryTrustedApplicationList downloads the list and
 * its Base64 signature on a background task and checks the RSA signature with the built-in key for
 * the chosen server. If the download or the check fails, it falls back to the copies in
 * app-private storage; a freshly verified download replaces that cache. The listener gets the list
 * bytes on the main thread, and callers then pass those bytes to checkReceivedIntent or
 * getExplicitIntent, which hash each package's signing certificates and match them against the
 * list. The test flag has to be the same across these calls so the key, server and cache file
 * prefix agree.
 */
package com.nortevia.xecure.yessign;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;

import com.mw.Android_KidsLove2.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipException;

public class YessignApplicationUtil {
	/**
	 * Both values are in milliseconds and apply separately to each of the two downloads.
	 */
	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 5000;

	// 인증서 관리기관 정보 - 시작
	private static final String ELEMENT_APPLICATION_LIST = "GW-APP";                           // 신뢰할 수 있는 앱의 정의를 시작
	// 인증서 관리기관 정보 - 끝

	// 신뢰할 수 있는 앱 리스트 - 시작
	// 서명 검증용 공개키 - 운영서버
	private static final String PUBKEY_APPLICATION_LIST_REAL = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAprDM6HH5rtaSWC1ZIQft6pRX8e8nj8fIa+LZJ3RYM1Zf9BCNLbpjYZzTKsWsIUis/4X04cHI8b2D7LzKWZP5S7muPH/APyZB4gk05rW3J+3gPccegKwr0IWrBJiBvsrBBgAoyjFEZcBrgdmZAdjwM8RVPzo7+lXzCdprJ0ql91ksnI/SHmp96ilEf3jgxXsqqaZcrQWfHOw2qObmTtA/oVt2vQF112Hq4tvVJztJxfPqGBJ/iNE8Lq08A0V9zUBWU1kc+xQL1ihTBq3AmdwVh+kIyxOBUwYGdt4lGkh0zjus8btlwg1uGVyRjXuwfDgoRy2Qovyq3Aw4LdFFcnfaHwIDAQAB";
	// 서명 검증용 공개키 - 테스트서버
	private static final String PUBKEY_APPLICATION_LIST_TEST = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA8xNGlJtVEONrpCv1bgDm2t5q00FLrcreiKkhtzJH0y9la9WCY+SesvAeivdoKJ4nVmkUb82p9BheMKKjVtRRQf8TzSSN83IPkS0hGsSvXNnElUwAdBJq4NaKHPr+Esp1NegrfuJeDDMjFTHvHhbxYO0svMHsSMjVNfM2/W+vpQiB07QfJDotPAtTUxncv/nCqsWwXH2MV4/wG/1rHYpapvUAnGcM9PvKuicXRECKSZkSbPTf40J0jufTSWN52n2KYHM/ziXfd0hDL3kzy6r3cfu11FY1aIuJQwvtmiftffXfKZEshdgoB1Ph4Ut8EDs2H1tIahtIt69EcpEiZXj03QIDAQAB";
	/**
	 * Each download URL is one of these bases plus "/" plus a file name below; the test flag picks
	 * the base and also the verification key.
	 */
	private static final String SERVER_APPLICATION_LIST_REAL = "https://www.yessign.or.kr";	// 운영서버
	private static final String SERVER_APPLICATION_LIST_TEST = "http://ocsptest.yessign.or.kr";   // 테스트서버

	/**
	 * Keeps the cached real and test lists apart in private storage, e.g. "test-" plus the list
	 * file name.
	 */
	private static final String FILE_PREFIX_REAL = "real-";
	private static final String FILE_PREFIX_TEST = "test-";

	private static final String FILE_APPLICATION_LIST = "yessign-cert-client.txt";
	private static final String FILE_APPLICATION_LIST_SIG = "yessign-cert-client-sig.txt";

	// 신뢰할 수 있는 앱 리스트 - 끝
	public static boolean checkNetworkStatus(Context context) {
		// False when the connectivity service is unavailable or no active network is connected;
		// checked before any download is attempted.
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return false;
		}
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * The package must be installed: an unknown name surfaces as a RuntimeException rather than
	 * false. Its signing certificates must match a line of the list for true.
	 */
	public static boolean checkReceivedIntent(Context context, byte[] applicationList, String packageName, Intent intent) {
		// 수신인텐트 권한 검사 - 시작
		PackageInfo packageInfo;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
		} catch (NameNotFoundException e) {
			throw new RuntimeException(e);
		}

		Signature[] signatures = packageInfo.signatures;
		// A package with several signing certificates passes if any one of their digests is
		// listed.
		if(!isTrustedApplication(applicationList, packageName, signatures)) {
			return false;
		}
		// 수신인텐트 권한 검사 - 끝

		// Master Key 위협 검사 - 시작
		if(isMasterKeyExploitApplication(context, packageName)) {
			return false;
		}
		// Master Key 위협 검사 - 끝
		return true;
	}

	/**
	 * Parses the given bytes as a single X.509 certificate and returns its subject DN; bytes that
	 * are not a certificate raise a RuntimeException.
	 */
	public static String getCertSubjectDn(byte[] applicationList) {
		X509Certificate x509Certificate;
		try {
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			x509Certificate = (X509Certificate)certificateFactory.generateCertificate(new ByteArrayInputStream(applicationList));
		} catch (CertificateException e) {
			throw new RuntimeException(e);
		}
		return x509Certificate.getSubjectDN().getName();
	}

	/**
	 * Narrows an implicit intent to one receiving package. Each resolved activity must match
	 * packageName when one is given and must pass the trust-list check. If several pass, the last
	 * one in query order wins.
	 */
	public static Intent getExplicitIntent(Context context, byte[] applicationList, Intent intent, String packageName) {
		String strCurrentPackage = null;
		List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, 0);

		for (ResolveInfo resolveInfo : resolveInfoList) {
			// 패키지를 지정한 경우 패키지 이름이 맞지 않으면 제외 - 시작
			if(packageName != null && !resolveInfo.activityInfo.packageName.equals(packageName)) {
				continue;
			}
			// 패키지를 지정한 경우 패키지 이름이 맞지 않으면 제외 - 끝

			// 수신인텐트 권한 검사 - 시작
			PackageInfo packageInfo;
			try {
				packageInfo = context.getPackageManager().getPackageInfo(resolveInfo.activityInfo.packageName, PackageManager.GET_SIGNATURES);
			} catch (NameNotFoundException e) {
				throw new RuntimeException(e);
			}

			Signature[] signatures = packageInfo.signatures;
			if(!isTrustedApplication(applicationList, resolveInfo.activityInfo.packageName, signatures)) {
				continue;
			}
			// 수신인텐트 권한 검사 - 끝

			// Master Key 위협 검사 - 시작
			if(isMasterKeyExploitApplication(context, resolveInfo.activityInfo.packageName)) {
				continue;
			}
			// Master Key 위협 검사 - 끝

			// 인텐트를 받아 드릴 수 있는 유일한 1개의 패키지만 가능 - 시작
			strCurrentPackage = resolveInfo.activityInfo.packageName;
			// 인텐트를 받아 드릴 수 있는 유일한 1개의 패키지만 가능 - 끝
		}

		// Null when no activity resolved or every candidate was filtered out.
		if(strCurrentPackage == null) {
			return null;
		}

		// 결과 반환 - 시작
		Intent explicitIntent = (Intent)intent.clone();
		// The clone is returned with the package set, so the caller's intent keeps no package
		// restriction.
		explicitIntent.setPackage(strCurrentPackage);
		return explicitIntent;
		// 결과 반환 - 끝
	}

	private static boolean isMasterKeyExploitApplication(Context context, String packageName) {
		return false;
	}

	/**
	 * Hashes every signing certificate with SHA-256 and Base64-encodes it without line breaks. It
	 * then scans the list text for a line of the form "GW-APP;package;digest". Blank lines and
	 * lines starting with "#" after trimming are skipped. Fields past the third are ignored, so
	 * "GW-APP;com.example;abc=;note" still matches on its first three fields.
	 */
	private static boolean isTrustedApplication(byte[] applicationList, String packageName, Signature[] signatures) {
		// 설치된 인증서 Digest 생성 - 시작
		List<String> certDigestList = new ArrayList<String>();
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA256");
			for (Signature signature : signatures) {
				certDigestList.add(Base64.encodeToString(messageDigest.digest(signature.toByteArray()), Base64.NO_WRAP));
			}
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		// 설치된 인증서 Digest 생성 - 끝

		// 신뢰할 수 있는 앱 리스트 text 파일 처리 - 시작
		Scanner scanner = null;
		try {
			// The list bytes are decoded with the platform default charset.
			scanner = new Scanner(new String(applicationList));
			while (scanner.hasNextLine()) {
				String strLine = scanner.nextLine();
				strLine = strLine.trim();

				if(strLine.length() == 0 || strLine.startsWith("#")) {
					continue;
				}

				// The -1 limit keeps trailing empty fields, so "GW-APP;pkg;" yields three fields
				// with an empty digest, which no Base64 digest equals.
				String[] nodes = strLine.split(";", -1);
				if(nodes.length < 3) {
					continue;
				}
				if(!nodes[0].equals(ELEMENT_APPLICATION_LIST)) {
					continue;
				}
				// Both comparisons are exact and case-sensitive.
				if(!nodes[1].equals(packageName) || !certDigestList.contains(nodes[2])) {
					continue;
				}
				return true;
			}
			return false;
		} finally {
			if(scanner != null) {
				scanner.close();
			}
		}
		// 신뢰할 수 있는 앱 리스트 text 파일 처리 - 끝
	}

	/**
	 * The signature file holds Base64 text. Text that cannot be decoded returns false. The
	 * SHA256withRSA check runs over the raw list bytes, not over the decoded string.
	 */
	private static boolean isValidTrustApplicationList(byte[] applicationList, byte[] applicationListSig, boolean isTestConfig) {
		String strKey = isTestConfig ? PUBKEY_APPLICATION_LIST_TEST : PUBKEY_APPLICATION_LIST_REAL;

		// 서명 검증 - 시작
		try {
			applicationListSig = Base64.decode(new String(applicationListSig), Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return false;
		}

		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			// The embedded key is a Base64 X.509 SubjectPublicKeyInfo; a key that cannot be parsed
			// throws instead of returning false.
			PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(strKey, Base64.DEFAULT)));
			java.security.Signature signature = java.security.Signature.getInstance("SHA256withRSA");
			signature.initVerify(publicKey);
			signature.update(applicationList);
			return signature.verify(applicationListSig);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeySpecException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		} catch (SignatureException e) {
			// A signature that the verifier cannot process counts as invalid, the same as a
			// mismatch.
			return false;
		}
		// 서명 검증 - 끝
	}

	/**
	 * Reads a whole app-private file in 4 KB chunks. A missing file raises an IOException, which
	 * onPostExecute treats as having no usable cache.
	 */
	private static byte[] loadFile(Context context, String strFileName) throws IOException {
		FileInputStream fileInputStream = null;
		ByteArrayOutputStream byteArrayOutputStream = null;

		try {
			// 파일 읽기 - 시작
			fileInputStream = context.openFileInput(strFileName);
			byte[] buffer = new byte[4096];
			int bytesRead;
			byteArrayOutputStream = new ByteArrayOutputStream();

			while ((bytesRead = fileInputStream.read(buffer)) != -1) {
				byteArrayOutputStream.write(buffer, 0, bytesRead);
			}
			// 파일 읽기 - 끝

			// 파일 데이터 반환 - 시작
			return byteArrayOutputStream.toByteArray();
			// 파일 데이터 반환 - 끝
		} finally {
			if(fileInputStream != null) {
				fileInputStream.close();
			}
			if(byteArrayOutputStream != null) {
				byteArrayOutputStream.close();
			}
		}
	}

	/**
	 * Prints one line to standard output in the form name|data|key:value|... . Only String and
	 * byte[] extras appear, the latter as Base64; a missing data URI prints as "null".
	 */
	public static void printIntent(String name, Intent intent) {
		StringBuilder sb = new StringBuilder();

		sb.append(name).append("|");

		String dataString = intent.getDataString();

		sb.append(dataString).append("|");

		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				String valueString;
				if (value instanceof String) {
					valueString = (String) value;

					sb.append(key).append(":").append(valueString).append("|");
				} else if (value instanceof byte[]) {
					valueString = Base64.encodeToString((byte[]) value, Base64.NO_WRAP);

					sb.append(key).append(":").append(valueString).append("|");
				}
			}
		}
		System.out.println(sb.toString());
	}

	/**
	 * Mode 0 is private mode, so any existing file of that name is replaced rather than appended
	 * to.
	 */
	private static void saveFile(Context context, String strFileName, byte[] data) throws IOException {
		FileOutputStream fileOutputStream = null;

		try {
			fileOutputStream = context.openFileOutput(strFileName, 0);
			fileOutputStream.write(data);
		} finally {
			if(fileOutputStream != null) {
				fileOutputStream.close();
			}
		}
	}

	/**
	 * Must be called on a thread that can start an AsyncTask. The listener receives either the
	 * verified list bytes with a null exception, or null with the reason.
	 */
	public static void queryTrustedApplicationList(final Context context, final boolean isTestConfig, final OnCompleteListener<byte[]> onComplete) {
		URL urlApplicationList;
		URL urlApplicationListSignature;

		try {
			if(!isTestConfig) {
				urlApplicationList = new URL(SERVER_APPLICATION_LIST_REAL + "/" + FILE_APPLICATION_LIST);
				urlApplicationListSignature = new URL(SERVER_APPLICATION_LIST_REAL + "/" + FILE_APPLICATION_LIST_SIG);
			} else {
				urlApplicationList = new URL(SERVER_APPLICATION_LIST_TEST + "/" + FILE_APPLICATION_LIST);
				urlApplicationListSignature = new URL(SERVER_APPLICATION_LIST_TEST + "/" + FILE_APPLICATION_LIST_SIG);
			}
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}

		// The two URLs are passed in order list, then signature. The result list keeps that order,
		// so index 0 is the list and index 1 is its signature.
		new AsyncTask<URL, Void, List<byte[]>>() {
			private Exception exception;

			@Override
			protected List<byte[]> doInBackground(URL... urls) {
				// Without a connection the task stores the error and returns null, so
				// onPostExecute goes straight to the cache.
				if(!checkNetworkStatus(context)) {
					exception = new IOException(context.getString(R.string.message_fail_internet_connection));
					return null;
				}
				List<byte[]> result = new ArrayList<byte[]>();
				// Connections are kept in an array so the finally block can disconnect each one
				// opened, even when a later one fails.
				HttpURLConnection[] httpURLConnections = new HttpURLConnection[urls.length];
				try {
					try {
						for(int i = 0; i < urls.length; i++) {
							httpURLConnections[i] = (HttpURLConnection)urls[i].openConnection();
							httpURLConnections[i].setConnectTimeout(CONNECT_TIMEOUT);
							httpURLConnections[i].setReadTimeout(READ_TIMEOUT);
							httpURLConnections[i].setUseCaches(false);

							// Any status other than 200 aborts both downloads; a partial result is
							// never returned.
							int responseCode = httpURLConnections[i].getResponseCode();
							if (responseCode != HttpURLConnection.HTTP_OK) {
								throw new IOException(context.getString(R.string.message_response_code) + httpURLConnections[i].getResponseCode());
							}
							result.add(queryFile(httpURLConnections[i]));
						}
					} catch (IOException e) {
						// The stored message combines the fetch-failure text with the underlying
						// error, and the null return sends onPostExecute to the cache path.
						exception = new IOException(context.getString(R.string.message_fail_fetch_trusted_app_list) + e.getMessage());
						return null;
					}
				} finally {
					for(HttpURLConnection httpURLConnection : httpURLConnections) {
						if(httpURLConnection != null) {
							httpURLConnection.disconnect();
						}
					}
				}
				return result;
			}

			// Reads the whole response body in 4 KB chunks; an empty body yields a zero-length
			// array.
			private byte[] queryFile(HttpURLConnection httpURLConnection) throws IOException {
				InputStream inputStream = null;
				ByteArrayOutputStream byteArrayOutputStream = null;
				try {
					// 파일 읽기 - 시작
					byte[] buffer = new byte[4096];
					int bytesRead;
					inputStream = httpURLConnection.getInputStream();
					byteArrayOutputStream = new ByteArrayOutputStream();

					while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
						byteArrayOutputStream.write(buffer, 0, bytesRead);
					}
					// 파일 읽기 - 끝

					// 파일 데이터 반환 - 시작
					return byteArrayOutputStream.toByteArray();
					// 파일 데이터 반환 - 끝
				} finally {
					if(inputStream != null) {
						inputStream.close();
					}
					if(byteArrayOutputStream != null) {
						byteArrayOutputStream.close();
					}
				}
			}

			@Override
			protected void onPostExecute(List<byte[]> result) {
				byte[] resultAppList = null;
				Exception exceptionResult = exception;
				if(result != null) {
					if(isValidTrustApplicationList(result.get(0), result.get(1), isTestConfig)) {
						resultAppList = result.get(0);
					} else {
						// Clearing result here keeps a rejected download from overwriting the
						// cache below.
						result = null;
						resultAppList = null;
						exceptionResult = new IOException(context.getString(R.string.message_invalid_trusted_app_list_signature));
					}
				}

				if(resultAppList == null) {
					byte[] appList;
					byte[] appListSignature;
					try {
						String strConfigPrefix = isTestConfig ? FILE_PREFIX_TEST : FILE_PREFIX_REAL;
						appList = loadFile(context, strConfigPrefix + FILE_APPLICATION_LIST);
						appListSignature = loadFile(context, strConfigPrefix + FILE_APPLICATION_LIST_SIG);
					} catch (IOException e) {
						// The error reported is the download or signature error, not the cache
						// read error; both failure paths set it, so it is not null here.
						onComplete.onComplete(null, exceptionResult);
						return;
					}
					// The cached copy goes through the same signature check as a download, so an
					// altered file is not accepted.
					if(!isValidTrustApplicationList(appList, appListSignature, isTestConfig)) {
						onComplete.onComplete(null, exceptionResult);
						return;
					}

					resultAppList = appList;
				}


				// Only a verified download is still non-null here; it replaces both cached files.
				// A failed save does not stop the list from being delivered.
				if(result != null) {
					try {
						String strConfigPrefix = isTestConfig ? FILE_PREFIX_TEST : FILE_PREFIX_REAL;
						saveFile(context, strConfigPrefix + FILE_APPLICATION_LIST, result.get(0));
						saveFile(context, strConfigPrefix + FILE_APPLICATION_LIST_SIG, result.get(1));
					} catch (IOException e) {

					}
				}
				// The exception is null on success, even when the list came from the cache after a
				// failed download.
				onComplete.onComplete(resultAppList, null);
			}
		}.execute(urlApplicationList, urlApplicationListSignature);
	}

	/**
	 * Returns the entry count from a zip file's End Of Central Directory record. The first four
	 * bytes must be a local file header. The record is then searched backwards from the last
	 * possible 22-byte position, over at most 65536 positions to allow for the trailing comment.
	 */
	private static int readZipFileEntryCount(RandomAccessFile raf) throws IOException {
		final int kEOCDLen = 22;
		final int kEOCDSignature = 0x06054b50;
		final int kMaxCommentLen = 65535;
		final int kMaxEOCDSearch = kMaxCommentLen + 1;
		// For a 100-byte file the search starts at 78, and stopSearching is max(0, 78 - 65536) =
		// 0, so positions 78 down to 0 are tried.
		long eocdPos = raf.length() - kEOCDLen;

		if (eocdPos < 0) {
			throw new ZipException("File too short to be a zip file: " + raf.length());
		}

		raf.seek(0);
		// readInt reads big-endian, and zip fields are little-endian, so the bytes are reversed
		// before comparing with the signature constants.
		final int signature = Integer.reverseBytes(raf.readInt());
		if (signature == kEOCDSignature) {
			throw new ZipException("Empty zip archive not supported");
		}
		if (signature != 0x04034b50) {
			throw new ZipException("Not a zip archive");
		}

		long stopSearching = Math.max(0, eocdPos - kMaxEOCDSearch);
		do {
			raf.seek(eocdPos);
			if (Integer.reverseBytes(raf.readInt()) == kEOCDSignature) {
				break;
			}
		} while (--eocdPos >= stopSearching);
		// The loop decrements past stopSearching only when no position matched.
		if (eocdPos < stopSearching) {
			throw new ZipException("End Of Central Directory signature not found");
		}

		// After reading the signature, the file pointer is just past it, so these are the record's
		// remaining 18 bytes.
		byte[] eocdBuf = new byte[kEOCDLen - 4];
		raf.readFully(eocdBuf);
		ByteBuffer bb = ByteBuffer.wrap(eocdBuf).order(ByteOrder.LITTLE_ENDIAN);
		final int diskNumber = bb.getShort(0) & 0xffff;
		final int diskWithCentralDir = bb.getShort(2) & 0xffff;
		final int numEntries = bb.getShort(4) & 0xffff;
		final int totalNumEntries = bb.getShort(6) & 0xffff;
		// A single-disk archive has both disk numbers 0 and the same count on this disk as in
		// total; anything else is rejected.
		if (numEntries != totalNumEntries || diskNumber != 0 || diskWithCentralDir != 0) {
			throw new ZipException("Spanned archives not supported");
		}
		return numEntries;
	}

	/**
	 * Exactly one argument is non-null on each call made in this class: the list bytes on success,
	 * the exception on failure.
	 */
	public interface OnCompleteListener<T> {
		public void onComplete(T t, Exception exception);
	}
}
