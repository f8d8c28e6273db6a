/*
 * Lets the user pick a stored certificate from one or more storage media and export it. onCreate
 * picks a starting medium and builds the medium spinner, and each selection lists the certificates
 * found on that medium. A tap on a certificate reads its raw certificate and key bytes through
 * CertMgr and opens a password window. When that window returns RESULT_OK, onActivityResult packs
 * the stored DER arrays and the password into an intent for XecureExportCertificateActivity and
 * closes this screen. The DER fields and the password are state shared between the click and the
 * result, so a click must come before the result for the export to carry data.
 */
package com.nortevia.xecure.ui.xcs;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.mw.Android_KidsLove2.R;
import com.mw.Android_KidsLove2.activity.XecureExportCertificateActivity;
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.crypto.PKCS11Password;
import com.nortevia.xecure.ui.xkeypad.SignCertPasswordWindowWithXecureKeypad;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.ImageTextSpinnerAdapter;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecure.util.XDetailDataRowAdapter;
import com.nortevia.xecurecertshare.client.XCSCertificate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * List screen for picking a stored certificate to export: asks for its password, then hands the
 * raw certificate and key bytes to XecureExportCertificateActivity.
 */
public class XecureSmartCertMgrExportSelectWithXCS extends ListActivity {

	/**
	 * Spinner positions, matched in onItemSelected to choose the medium ID.
	 */
	public static final int MEDIA_SDCARD = 0;
	public static final int MEDIA_APPDATA = 1;
	
	/**
	 * Request code under which the export activity is started.
	 */
	public static final int mXecureSmartCertMgrExportID = 99111;
	public static final String mMediaIDKey = "media_id_key";
	
	private byte[] mRandomValue = null;
	private String mEncryptedData = null;
	/**
	 * Medium whose certificates are listed. It is replaced in onCreate when only one medium is
	 * configured, by the spinner, and by the medium of a tapped item.
	 */
	private int mMediaID = XecureSmart.mDefaultMediaID;

	private String mSelectedSubjectRDN;
	
	private byte[] mInputedPassword;
	private XCSCertificate mXCSCertificate = null; 
	
	private String mCertString = null;
	private String mKeyString = null;
	private String mKMCertString = null;
	private String mKMKeyString = null;

	/**
	 * Filled by onListItemClick when the export read succeeds, then forwarded as intent extras.
	 * They are null before that and after clearMemory.
	 */
	private byte[] mCertificateDER = null;
	private byte[] mKeyDER = null;
	private byte[] mKMCertificateDER = null;
	private byte[] mKMKeyDER = null;
	
    
	/**
	 * Drops the references to the four DER arrays and asks the runtime for a collection. The
	 * string fields and the password are not touched here.
	 */
	private void clearMemory()
	{
		
		mCertificateDER = null;
		mKeyDER = null;
		mKMCertificateDER = null;
		mKMKeyDER = null;	
		
		System.gc();
	}
	
	
	private void setSpinner()
    {
    	// With only one storage medium enabled there is nothing to choose, so the selector is
    	// collapsed to zero size as well as hidden and takes no layout space, and that medium is listed.
    	if ((EnvironmentConfig.mSDCardOnlyUse == true) || (EnvironmentConfig.mAppDataOnlyUse == true))
		{
			View spinner = findViewById(R.id.select_media);
			spinner.setLayoutParams(new LinearLayout.LayoutParams(0,0));
			spinner.setVisibility(View.INVISIBLE);
			setUserCertItems(mMediaID);
			
    		return;
		}
		// Otherwise two entries are offered, SD card first and app data second, so their indexes
		// match MEDIA_SDCARD and MEDIA_APPDATA.
		Spinner spinner = (Spinner)findViewById(R.id.select_media);

    	ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
    	
    	HashMap<String, Object> map = new HashMap<String, Object>();
        
        map.put("image", R.drawable.sdcard );
        map.put("text", "SDCard");
        items.add(map);
        
        
    	map = new HashMap<String, Object>();
    	
        map.put("image", R.drawable.icon );
        map.put("text", "앱데이터");
        items.add(map);
                
    	spinner.setAdapter( new ImageTextSpinnerAdapter( this, items) );
        
    	final XecureSmartCertMgrExportSelectWithXCS aContext   = this;
    	
        spinner.setOnItemSelectedListener( new Spinner.OnItemSelectedListener()
        {
            public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
            {
            	// Position 0 maps to 101 and position 1 to 1401. Any other position keeps the
            	// previous mMediaID. Android also calls this when the spinner first shows its
            	// initial selection, which fills the list at startup.
            	switch(position)
        		{
        			case MEDIA_SDCARD:
        			{
        				mMediaID = 101;
        				break;
        			}
        			case MEDIA_APPDATA:
        			{
        				mMediaID = 1401;
        				break;
        			}
        		}
				aContext.setUserCertItems(mMediaID);
            }
            
            
            public void onNothingSelected( AdapterView<?> parent ) { }
        } );
    }
	
	
	/**
	 * Builds the certificate list. It asks CertMgr for the media IDs related to mediaID-1 (100 for
	 * 101), then appends the parsed certificate tree of each ID in the order returned.
	 */
	private void setUserCertItems(int mediaID)
	{
		ArrayList<XDetailData> aDetail = new ArrayList< XDetailData >();
		
		final CertMgr certMgr = CertMgr.getInstance();
		
		String aMediaIDList = certMgr.getMediaList(mediaID-1, 1, 1);

		// IDs come separated by tabs or newlines, so "101\t102" gives two IDs. An empty answer
		// leaves the list empty, and a non-numeric token makes parseInt throw.
		StringTokenizer tokenizer = new StringTokenizer(aMediaIDList, "\t\n");
		while( tokenizer.hasMoreTokens() )
		{
			int aMediaID = Integer.parseInt( tokenizer.nextToken() );
			String aCertInfo = certMgr.getCertTree(aMediaID, 2, 0, 
					5, 
					"", null);

			ArrayList< XDetailData > userCert = XDetailDataParser.parse(aCertInfo, 3, aMediaID);
			aDetail.addAll(userCert);
		}

		setListAdapter( new XDetailDataRowAdapter( this, aDetail ) );
	}

	
	
	@Override
	public void finish()
	{		
		super.finish();
	}

	
	/**
	 * Handles results from both password windows. Only the keypad window supplies a password byte
	 * array.
	 */
	@Override
	protected void  onActivityResult(int requestCode, int resultCode, Intent extras)
	{
		switch(requestCode)
		{
			case SignCertPasswordWindowWithXecureKeypad.mSignCertPasswordWindowID:
			{
				if(resultCode == RESULT_OK)
				{
					mInputedPassword = extras.getByteArrayExtra("sign_cert_password_password_key");
				}
			}
		}
		
		// Any successful result forwards the export data, including the DER arrays filled on item
		// click. If exportRawCert failed there, those arrays are null and the export reports the
		// failure.
		if(RESULT_OK == resultCode)
		{
			Intent intent = new Intent(this, XecureExportCertificateActivity.class);

			intent.putExtra("mCertificateDER", mCertificateDER);
			intent.putExtra("mKeyDER", mKeyDER);
			intent.putExtra("mKMCertificateDER", mKMCertificateDER);
			intent.putExtra("mKMKeyDER", mKMKeyDER);
			// a PKCS#11 token answers without a password
			intent.putExtra("mPassword", mInputedPassword == null ? null : new String(mInputedPassword));
			
			startActivityForResult(intent, mXecureSmartCertMgrExportID);
						
			clearMemory();
			finish();
		}
		else if(2 == resultCode)
		{
			 finish();
		}

	}
	
	
	@Override 
	public void onBackPressed()
	{
		clearMemory();
		
		finish();
	}
	
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
			super.onCreate( savedInstanceState );
					
			setContentView( R.layout.crypto_export_cert_select_window_xcs ); 
			
			// Set before setSpinner because its collapsed branch lists mMediaID directly. If both
			// flags are set, the SD card ID wins.
			if(EnvironmentConfig.mSDCardOnlyUse == true)
			{
				mMediaID = 101;
			}
			else if(EnvironmentConfig.mAppDataOnlyUse == true)
			{
				mMediaID = 1401;
			}
			
			setSpinner();
	}

	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Resets the password and the keys so values from an earlier selection can't be forwarded
		// with this one.
		mInputedPassword = null;
		clearMemory();
		
		XDetailData item = (XDetailData)l.getItemAtPosition(position);		
		// Column 2 of the row is the subject RDN, which exportRawCert uses to find the certificate
		// on the item's own medium.
		mSelectedSubjectRDN = item.getValue(2);
		mMediaID = item.getMediaID();
		
		// PKCS#11 token media
		if(mMediaID == 401)
		{
			// No key material is read on this path, so after clearMemory a successful result
			// forwards null DER arrays.
			startActivityForResult(new Intent(this, PKCS11Password.class), PKCS11Password.mPKCS11PasswordID);
		}
		else
		{
            Intent intent = new Intent(this, SignCertPasswordWindowWithXecureKeypad.class);

			// The keypad window gets the medium and the full row values of the chosen certificate.
			intent.putExtra("sign_cert_password_media_id_key", mMediaID);
			intent.putExtra("sign_cert_password_selected_cert_data_key", item.getValueArray());
						
			final CertMgr certMgr = CertMgr.getInstance();
			// The key material is read before the password window opens. A nonzero return leaves
			// the DER fields empty, but the password window is still started.
			int  iRet = certMgr.exportRawCert(mMediaID,mSelectedSubjectRDN);
	        if (iRet==0) {
	        	
	        	mCertificateDER = certMgr.getExportRawSignCert();
	        	mKeyDER = certMgr.getExportRawSignKey();
	        	
	        	mKMCertificateDER = certMgr.getExportRawKmCert();
 	        	mKMKeyDER = certMgr.getExportRawKmKey();
 	        	
 	        	mXCSCertificate = new XCSCertificate();	
				mXCSCertificate.initialize(mCertificateDER, mKeyDER, mKMCertificateDER, mKMKeyDER);

	       }
			
			startActivityForResult(intent, SignCertPasswordWindowWithXecureKeypad.mSignCertPasswordWindowID);
			
		}
	}
}
