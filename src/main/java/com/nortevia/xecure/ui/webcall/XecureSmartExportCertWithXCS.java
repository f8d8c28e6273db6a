/*
 * Lets the user pick a certificate, exports its raw signing and KM certificate and key bytes, asks
 * for the password in a keypad window, and forwards the bytes and password to an export activity.
 * onCreate fixes the medium from the configuration, and setSpinner either loads the list directly
 * or through the media selector. onListItemClick performs the export, keeps the four byte arrays
 * in fields and builds an XCSCertificate from them, then opens the password window.
 * onActivityResult reads the password and launches the export activity with the saved bytes.
 * clearMemory nulls the byte fields before each export, on back, and after forwarding.
 */
package com.nortevia.xecure.ui.webcall;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.crypto.CertMgr;
import com.mw.Android_KidsLove2.activity.XecureExportCertificateActivity;
import com.nortevia.xecure.ui.xkeypad.SignCertPasswordWindowWithXecureKeypad;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.ImageTextSpinnerAdapter;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecure.util.XDetailDataRowAdapter;
import com.nortevia.xecurecertshare.client.XCSCertificate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class XecureSmartExportCertWithXCS extends ListActivity {

    /**
     * Request code used when launching the export activity from onActivityResult.
     */
    public final static int mXecureSmartCertMgrExportID = 99111;
    public final static String mMediaIDKey = "media_id_key";
    private BlockerActivityResult mBlockerParam;

    private byte[] mRandomValue = null;
    private String mEncryptedData = null;

    /**
     * Reset at each tap and set only by an OK result from the password window.
     */
    private byte[] mInputedPassword;   // 비밀번호 입력 창에서 받은 비밀번호를 전달 할 때 사용

	public final static int MEDIA_SDCARD = 0;
	public final static int MEDIA_APPDATA = 1;

	private int mMediaID = XecureSmart.mDefaultMediaID;
	private String mSelectedSubjectRDN;

    private XCSCertificate mXCSCertificate = null;

    private String mCertString = null;
    private String mKeyString = null;
    private String mKMCertString = null;
    private String mKMKeyString = null;

    /**
     * Filled by a successful export in onListItemClick and read in onActivityResult, so the two
     * calls must happen in that order.
     */
    private byte[] mCertificateDER = null;
    private byte[] mKeyDER = null;
    private byte[] mKMCertificateDER = null;
    private byte[] mKMKeyDER = null;

	/**
	 * Drops only the four byte-array references and asks for a collection; the string fields and
	 * mXCSCertificate keep their values.
	 */
	private void clearMemory() {
        mCertificateDER = null;
        mKeyDER = null;
        mKMCertificateDER = null;
        mKMKeyDER = null;

		System.gc();
	}

	private void setSpinner() {
		if (EnvironmentConfig.mSDCardOnlyUse || EnvironmentConfig.mAppDataOnlyUse) { // 미디어 선택 부분 삭제
			View selectMedia = findViewById(R.id.select_media);
			selectMedia.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			selectMedia.setVisibility(View.INVISIBLE);
			// The list is loaded here in single-medium mode because onCreate does not load it
			// itself.
			setUserCertItems(mMediaID);
		} else {
			Spinner selectMedia = (Spinner) findViewById(R.id.select_media);

			ArrayList<HashMap<String, Object>> imageTextData = new ArrayList<HashMap<String, Object>>();

		    // SDCard at position 0 and app data at position 1, matching MEDIA_SDCARD and
		    // MEDIA_APPDATA.
		    HashMap<String,Object> tempMap = new HashMap<String,Object>();
		    tempMap.put("image", R.drawable.sdcard);
		    tempMap.put("text", "SDCard");

		    imageTextData.add(tempMap);

		    tempMap = new HashMap<String,Object>();
		    tempMap.put("image", R.drawable.icon);  // 앱데이터 이미지
		    tempMap.put("text", "앱데이터");

		    imageTextData.add(tempMap);

		    ImageTextSpinnerAdapter adapter =
	    		new ImageTextSpinnerAdapter(this, imageTextData);

			selectMedia.setAdapter(adapter);

			final XecureSmartExportCertWithXCS aContext = this;
			selectMedia.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()	{
		        @Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// For example, position 0 sets mMediaID to 101 and reloads the list for that
					// medium.
					if (position == MEDIA_SDCARD) {
						mMediaID = 101;
					} else if (position == MEDIA_APPDATA) {
						mMediaID = 1401;
					}

					aContext.setUserCertItems(mMediaID);
		        }

		        @Override
				public void onNothingSelected(AdapterView<?> parent)  {
		        }
		    });
		}
	}

	/**
	 * Same loading as the delete screen: mediaID-1 (1401 gives 1400) selects the path ids, and
	 * each path's tree is parsed with its id and appended.
	 */
	private void setUserCertItems(int mediaID) {
		ArrayList<XDetailData> detailDataArray = new ArrayList<XDetailData>();

		CertMgr certManager = CertMgr.getInstance();
		String mediaString = certManager.getMediaList(mediaID-1, 1, 1);
        StringTokenizer mediaTokenizer = new StringTokenizer(mediaString,"\t\n");

        while (mediaTokenizer.hasMoreTokens()) {
	        int pathID = Integer.parseInt(mediaTokenizer.nextToken());

	        String certString =
	        	certManager.getCertTree(pathID, 2, 0, 5, "", null);
	        ArrayList<XDetailData> temp = XDetailDataParser.parse(certString, 3, pathID);
	        detailDataArray.addAll(temp);
        }

        setListAdapter(new XDetailDataRowAdapter(this, detailDataArray));
	}

	@Override
	public void onBackPressed() {
		// Byte fields are cleared before leaving by back.
		clearMemory();
		finish();
	}

    @Override
    public void finish() {
        BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
        super.finish();
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.crypto_export_cert_select_window_xcs);
        mBlockerParam = BlockerActivityUtil.getParam(this, getIntent());

        if (EnvironmentConfig.mSDCardOnlyUse) {
        	mMediaID = 101;
        } else if (EnvironmentConfig.mAppDataOnlyUse) {
        	mMediaID = 1401;
        }

        setSpinner();
    }

    /**
     * Clears any password from an earlier selection so it cannot be forwarded for this
     * certificate.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
        mInputedPassword = null;

    	XDetailData detailData = (XDetailData) l.getItemAtPosition(position);
    	mSelectedSubjectRDN = detailData.getValue(2);

        // The tapped item's own medium replaces the spinner's choice for the export and the
        // password window.
        mMediaID = detailData.getMediaID();

    	Intent intent = new Intent(this, SignCertPasswordWindowWithXecureKeypad.class);
    	intent.putExtra("sign_cert_password_media_id_key", mMediaID);
    	intent.putExtra("sign_cert_password_selected_cert_data_key", detailData.getValueArray());

        CertMgr certManager = CertMgr.getInstance();
        // Data from an earlier selection is dropped first, and the password window is launched
        // only when exportRawCert succeeds.
        clearMemory();
        // Exports by the item's subject value; only a zero return leads to the byte getters and
        // the password window.
        int ret = certManager.exportRawCert(mMediaID, mSelectedSubjectRDN);
        if (ret == 0)
        {
            mCertificateDER = certManager.getExportRawSignCert();
            mKeyDER = certManager.getExportRawSignKey();
            mKMCertificateDER = certManager.getExportRawKmCert();
            mKMKeyDER = certManager.getExportRawKmKey();

            mXCSCertificate = new XCSCertificate();
            mXCSCertificate.initialize(mCertificateDER, mKeyDER, mKMCertificateDER, mKMKeyDER);
        }
        else
        {
            // On failure nothing is launched and the byte fields stay null from clearMemory.
            return;
        }


    	startActivityForResult(intent, SignCertPasswordWindowWithXecureKeypad.mSignCertPasswordWindowID);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        // The password is taken only from an OK result of the password-window request.
        if( requestCode == SignCertPasswordWindowWithXecureKeypad.mSignCertPasswordWindowID && resultCode == RESULT_OK ){
            mInputedPassword = resultData.getByteArrayExtra("sign_cert_password_password_key");
        }

    	// Any OK result builds the export intent; the password bytes become a String using the
    	// platform default charset.
    	if (RESULT_OK == resultCode) {
    		Intent reValue = new Intent(this, XecureExportCertificateActivity.class);

            reValue.putExtra("mCertificateDER", mCertificateDER);
            reValue.putExtra("mKeyDER", mKeyDER);
            reValue.putExtra("mKMCertificateDER", mKMCertificateDER);
            reValue.putExtra("mKMKeyDER", mKMKeyDER);
            reValue.putExtra("mPassword", new String(mInputedPassword));

			startActivityForResult(reValue, mXecureSmartCertMgrExportID);
			// The fields are nulled only after the intent with the bytes has been started, and
			// then this screen ends.
			clearMemory();
			finish();
    	} else if (2 == resultCode) {
    		finish();
    	}
    }
}
