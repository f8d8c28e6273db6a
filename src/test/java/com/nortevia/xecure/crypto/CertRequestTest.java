/*
 * Runs a certificate request against SmallCa, a local CA server, in three steps. A wrong
 * authorisation code is refused with a message and leaves store 1401 empty. The registered code
 * issues a certificate into 1401 whose key opens with the request password. The same code sent for
 * store 101 with an empty policy is refused, and nothing lands there.
 */
package com.nortevia.xecure.crypto;

import static org.junit.Assert.assertEquals;

import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.servers.SmallCa;
import stubs.shadows.ShadowCoreWrapper;

/** Certificate request: the CA at the address given issues a certificate for the right authorisation code, into the store. */
@RunWith(RobolectricTestRunner.class)
public class CertRequestTest {
	private static final String DN = "cn=userC()0003,ou=personal,o=TestSign,c=KR";

	@Test
	public void theCaIssuesForTheRightAuthCodeIntoTheStoreAndRefusesAWrongOne() throws Exception {
		CertMgr certMgr = CertMgr.getInstance();
		// try-with-resources shuts the CA server down when the test ends, even after a failed
		// assert.
		try (SmallCa ca = new SmallCa()) {
			// Registers a reference number, an authorisation code and a subject given C first; the
			// store later lists that subject cn first.
			ca.register("20261218-0001", "4815-1623-42", "C=KR,O=TestSign,OU=personal,CN=userC()0003");
			byte[] pw = "newCert1!".getBytes();
			// This code differs from the registered one only in its last digit.
			assertEquals(ShadowCoreWrapper.ERR_CA_REFUSED, CoreWrapper.requestCertificate(1401, "", 14, "4815-1623-43", ca.getUrl(),
					1024, pw, 0, "20261218-0001", "1.2.410.999.1.1"));
			assertEquals("참조번호 또는 인가코드가 올바르지 않습니다.", XCoreUtil.getInstance().lastErrMsg());
			assertEquals("", certMgr.getCertTree(1401, 2, 0, 5, "", null));

			assertEquals(0, CoreWrapper.requestCertificate(1401, "", 14, "4815-1623-42", ca.getUrl(), 1024, pw, 0, "20261218-0001",
					"1.2.410.999.1.1"));
			// The first parsed row is the one certificate just issued, with subject in column 2,
			// CA name in 3 and the requested policy in 1.
			XDetailData row = XDetailDataParser.parse(certMgr.getCertTree(1401, 2, 0, 5, "", null), 3).get(0);
			assertEquals(DN, row.getValue(2));
			assertEquals("Small CA", row.getValue(3));
			assertEquals("1.2.410.999.1.1", row.getValue(1));
			// The password sent in the request protects the new key; any other password gives
			// ERR_PASSWORD.
			assertEquals(0, certMgr.verifyPassword(1401, 14, DN, "newCert1!"));
			assertEquals(ShadowCoreWrapper.ERR_PASSWORD, certMgr.verifyPassword(1401, 14, DN, "newCert2!"));

			assertEquals(ShadowCoreWrapper.ERR_CA_REFUSED, CoreWrapper.requestCertificate(101, "", 14, "4815-1623-42", ca.getUrl(), 1024,
					pw, 0, "20261218-0001", ""));
			// Store 101 has no userC row after the refusal.
			assertEquals("", certMgr.getCertTree(101, 2, 14, 5, "userC", null));
		}
	}
}
