/*
 * Shows a root CA certificate's subject RDN, received through the launching Intent, next to the
 * string CertMgr.verifyRootCaCert returns for that RDN.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.crypto.CertMgr;

public class XecureSmartVerifyRoot extends Activity {
	
	/**
	 * Intent extra that holds the subject RDN; when it is missing, getStringExtra returns null,
	 * and null is passed on as is.
	 */
	public final static String mSubjectRDNKey = "verify_root_cert_subject_rdn_key";
	
	private String verifyRootCert(String aSubjectRDN) {
		CertMgr aCertMgr = CertMgr.getInstance();
		// The returned string is displayed in the hash_value field.
		return aCertMgr.verifyRootCaCert(1, 14, aSubjectRDN);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.crypto_xecure_smart_cert_verify_root);
        
        Intent intent = getIntent();
		String aSubjectRDN = intent.getStringExtra(mSubjectRDNKey);
        
		String aHashValue = verifyRootCert(aSubjectRDN);

		TextView aSubjectRDNText = (TextView) findViewById(R.id.cert_subject_rdn);
		aSubjectRDNText.setText(aSubjectRDN);
			
		TextView aHashValueText = (TextView) findViewById(R.id.hash_value);
		aHashValueText.setText(aHashValue);
	}
}
