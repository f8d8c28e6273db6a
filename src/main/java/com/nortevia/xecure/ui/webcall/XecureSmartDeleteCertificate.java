/*
 * Lists the user certificates stored on one medium and deletes the one the user taps after a
 * confirmation dialog. onCreate fixes the medium when the configuration allows only one and then
 * calls setSpinner, which either hides the media selector or fills it with two entries whose
 * selection reloads the list. setUserCertItems rebuilds the list adapter from the media and
 * certificate-tree strings returned by CertMgr. A tap stores the item's subject value, a confirmed
 * delete runs against mMediaID, and a zero result shows a notice whose button ends the activity
 * through the overridden finish.
 */
package com.nortevia.xecure.ui.webcall;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.CallBack;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.ImageTextSpinnerAdapter;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecure.util.XDetailDataRowAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class XecureSmartDeleteCertificate extends ListActivity {

	/**
	 * Spinner positions checked in onItemSelected, so the entry order built in setSpinner must
	 * match them.
	 */
	public static final int MEDIA_SDCARD = 0;
	public static final int MEDIA_APPDATA = 1;

	/**
	 * Medium used both to load the list and to delete; onCreate overrides the default from the
	 * configuration, and a spinner selection replaces it later.
	 */
	private int mMediaID = XecureSmart.mDefaultMediaID;
	/**
	 * Kept as a field because the delete callback inside the dialog reads it after onListItemClick
	 * returns.
	 */
	private String mSelectedSubjectRDN;
	private int mCertType /*supported cert type*/;

    private BlockerActivityResult mBlockerParam;

	private void setSpinner() {
		// With only one medium allowed, the selector is shrunk to zero size as well as hidden so
		// it leaves no gap; onCreate has already fixed mMediaID.
		if (EnvironmentConfig.mSDCardOnlyUse || EnvironmentConfig.mAppDataOnlyUse) { // 미디어 선택 부분 삭제
			View selectMedia = findViewById(R.id.select_media);
			selectMedia.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			selectMedia.setVisibility(View.INVISIBLE);
		} else {
			Spinner selectMedia = (Spinner) findViewById(R.id.select_media);

			ArrayList<HashMap<String, Object>> imageTextData = new ArrayList<HashMap<String, Object>>();

		    // SDCard goes in first (position 0) and app data second (position 1), matching
		    // MEDIA_SDCARD and MEDIA_APPDATA.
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

			final XecureSmartDeleteCertificate aContext = this;
			selectMedia.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()	{
		        @Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// For example, position 1 sets mMediaID to 1401 and reloads for it; any other
					// position keeps the previous mMediaID but still reloads.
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
	 * Asks CertMgr for tab- or newline-separated path ids for mediaID-1 (101 gives 100), fetches
	 * each path's certificate tree, parses it with its path id, and shows all results as one list;
	 * an empty media string gives an empty list.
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

	/**
	 * Called only after a delete returns 0; pressing the notice's button ends the screen.
	 */
	public void doExistCertList() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
			.setTitle("알림")
	        .setMessage("인증서가 정상적으로 삭제되었습니다.");

		alertDialogBuilder
			.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

    @Override
    public void finish() {
        // Every exit path, including the success notice, goes through this override, so the
        // blocker parameter is handed back before the activity ends.
        BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
        super.finish();
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.crypto_sign_cert_select_window);
        // Read from the launching intent here so finish has it on any later exit.
        mBlockerParam = BlockerActivityUtil.getParam(this, getIntent());

        XTopView topview = (XTopView) findViewById(R.id.top_view);
        topview.setDescription(getString(R.string.sign_cert_select_window_title));

        // If both single-medium flags are set, SDCard wins.
        if (EnvironmentConfig.mSDCardOnlyUse) {
        	mMediaID = 101;
        } else if (EnvironmentConfig.mAppDataOnlyUse) {
        	mMediaID = 1401;
        }

        setSpinner();

        // Without combined use, the list is loaded once here and the media/copy area hidden;
        // otherwise filling the list is left to the spinner's selection callback.
        if (!EnvironmentConfig.mSDCardAppDataUse) {
        	setUserCertItems(mMediaID);
    		View view = findViewById(R.id.media_and_copy_layout);
    		view.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
    		view.setVisibility(View.INVISIBLE);
        }
    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
    	XDetailData detailData = (XDetailData) l.getItemAtPosition(position);
    	mSelectedSubjectRDN = detailData.getValue(2);

    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
			.setTitle(R.string.xecure_smart_cert_mgr_confirm_caution)
	        .setMessage(R.string.xecure_smart_cert_mgr_confirm_window)
	        .setCancelable(false);

		alertDialogBuilder
			.setPositiveButton(R.string.xecure_smart_cert_mgr_confirm_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// 인증서 삭제
					new CallBack() {
						@Override
						public void onCallBack() {
							CertMgr certManager = CertMgr.getInstance();

							// Deletes from the current mMediaID, not from a medium stored on the
							// tapped item.
							int result = certManager.deleteCertificateWithSubjectDN(mMediaID, 3, mSelectedSubjectRDN);
							Log.d("XecureSmart", "DeleteCert result : " + result);

					    	// A non-zero result is only logged; the list and screen stay as they
					    	// were.
					    	if (result == 0) {
					    		doExistCertList();
					        }
						}
					}.onCallBack();
				}
			})
			.setNegativeButton(R.string.xecure_smart_cert_mgr_confirm_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// 인증서 삭제 취소
					dialog.cancel();
				}
			});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Reloads the list for whichever medium is currently selected.
	 */
	public void refreshCertList() {
		setUserCertItems(mMediaID);
	}
}
