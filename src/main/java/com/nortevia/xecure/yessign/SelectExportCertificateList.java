/*
 * Lists user certificates from one storage medium, opens SignCertPasswordWindow with the tapped
 * entry's data, and passes that window's outcome back to the caller. onCreate reads the call mode
 * and may fix the medium from EnvironmentConfig. setSpinner either lets the user switch between SD
 * card and app data, with each switch refilling the list, or hides the selector. setUserCertItems
 * and onListItemClick both query CertMgr for the medium's entries and parse them into XDetailData
 * rows.
 */
package com.nortevia.xecure.yessign;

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
import com.nortevia.xecure.ui.crypto.SignCertPasswordWindow;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.ImageTextSpinnerAdapter;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecure.util.XDetailDataRowAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class SelectExportCertificateList extends ListActivity 
{	
	public static final int MEDIA_SDCARD		= 0;
	public static final int MEDIA_APPDATA 	= 1;

	//전자서명 인증서 복사
	public static final int mExportCertificateID = 72800;

	/**
	 * Static, so every instance shares it and onListItemClick reads it; it is -1 when the starting
	 * intent has no ChoiceAction.
	 */
	public static int mCallMode		 			= -1;
	
	/**
	 * Passed to CertMgr as mediaID - 1; choosing SD card sets 101 and choosing app data sets 1401.
	 */
	private int  mMediaID = XecureSmart.mDefaultMediaID;
	
	
	/**
	 * The item order must match MEDIA_SDCARD and MEDIA_APPDATA, because onItemSelected maps the
	 * spinner position directly to a medium.
	 */
	private void setSpinner() 
	{
		if (!EnvironmentConfig.mSDCardOnlyUse && !EnvironmentConfig.mAppDataOnlyUse)
		{		
			Spinner spinner = (Spinner) findViewById(R.id.select_media);
			ArrayList<HashMap<String, Object>> spinnerItems = new ArrayList<HashMap<String, Object>>();
			
			HashMap<String, Object> item = new HashMap<String, Object>();		
			item.put("image", R.drawable.sdcard);
			item.put("text", "SDCard");
			spinnerItems.add(item);	
			
			item = new HashMap<String, Object>();
			item.put("image", R.drawable.icon);
			item.put("text", "\uc571\ub370\uc774\ud130");
			spinnerItems.add(item);
			
			ImageTextSpinnerAdapter adapter = new ImageTextSpinnerAdapter(this, spinnerItems);
			
			spinner.setAdapter(adapter);
		
			spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() 
			{				
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
				{
					// Spinner position selects the media: SD card or app data
					switch (position) {
						case MEDIA_SDCARD:
							mMediaID = 101;
							break;
						
						case MEDIA_APPDATA:
							mMediaID = 1401;
							break;					
						default:
							break;
					}
					
					// Any other position keeps the previous medium, but the list is still
					// reloaded.
					setUserCertItems(mMediaID);
				}
				
				public void onNothingSelected(AdapterView<?> parent) {
				}
				
			});
		}
		else
		{
			View view = findViewById(R.id.select_media);
			// A zero size plus INVISIBLE hides the selector without leaving its space, which
			// INVISIBLE alone would keep.
			view.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			view.setVisibility(View.INVISIBLE);
		}
	}
		
	/**
	 * Each tab- or newline-separated token from getMediaList is parsed as an int, so a non-numeric
	 * token throws NumberFormatException; each token's rows are appended in order, and an empty
	 * string yields an empty list.
	 */
	private void setUserCertItems(int mediaID) 
	{
		ArrayList<XDetailData> rows = new ArrayList<XDetailData>();
		CertMgr certMgr = CertMgr.getInstance();
		
		String mountPaths = certMgr.getMediaList(mediaID - 1, 1, 1);
		
		StringTokenizer tokenizer = new StringTokenizer(mountPaths, "\t\n");
		while (tokenizer.hasMoreTokens()) 
		{
			String mountPath = tokenizer.nextToken();
			int certCount = Integer.parseInt(mountPath);
			String data = certMgr.getCertTree(certCount, 2, 0, 5, "", null);
			ArrayList<XDetailData> parserResult = XDetailDataParser.parse(data, 3, certCount);
			rows.addAll(parserResult);
		}
		
		setListAdapter(new XDetailDataRowAdapter(this, rows));
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Each handled code ends with RESULT_OK on the reused starting intent, and the outcome
		// goes in xecure_smart_result_key: OK gives 12, 3 gives 1, and 2 and 6 give 13. Any other
		// code leaves this activity open.
		if (resultCode == RESULT_OK)
		{
			Intent intent = getIntent();
			intent.putExtra("xecure_smart_result_key", 12);
			this.setResult(RESULT_OK, intent);
			this.finish();
		}
		else if (3 == resultCode)
		{
			Intent intent = getIntent();
			intent.putExtra("xecure_smart_result_key", 1);
			this.setResult(RESULT_OK, intent);
			this.finish();
		}
		else if (2 == resultCode)
		{
			Intent intent = getIntent();
			intent.putExtra("xecure_smart_result_key", 13);
			this.setResult(RESULT_OK, intent);
			this.finish();
		}
		else if (resultCode == 6)
		{
			Intent intent = getIntent();
			intent.putExtra("xecure_smart_result_key", 13);
			this.setResult(RESULT_OK, intent);
			this.finish();
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.crypto_xecure_smart_cert_mgr_user);
		
		Intent intent = getIntent();
		mCallMode = intent.getIntExtra("ChoiceAction", -1);


		// If both single-medium flags are set, SD-card-only wins.
		if (EnvironmentConfig.mSDCardOnlyUse)
			mMediaID = 101;
		else if (EnvironmentConfig.mAppDataOnlyUse)
			mMediaID = 1401;


		setSpinner();
		
		// When mSDCardAppDataUse is false, the list is filled now and the media/copy area
		// collapsed; otherwise filling waits for the spinner's selection callback.
		if (!EnvironmentConfig.mSDCardAppDataUse)
		{
			setUserCertItems(mMediaID);
			View view = findViewById(R.id.media_and_copy_layout);
			view.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			view.setVisibility(View.INVISIBLE);
		}
	}
	

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		ArrayList<XDetailData> rowDatas = new ArrayList<XDetailData>();

		super.onListItemClick(l, v, position, id);

		int mediaID = mMediaID;
	
		CertMgr certMgr = CertMgr.getInstance();
		
		// The rows are rebuilt with different getCertTree and parse arguments than the displayed
		// list, so position is assumed to point at the same entry in both; a shorter list makes
		// get throw IndexOutOfBoundsException.
		String mountPaths = certMgr.getMediaList(mediaID - 1, 1, 1);
		
		StringTokenizer tokenizer = new StringTokenizer(mountPaths, "\t\n");
		while (tokenizer.hasMoreTokens()) 
		{
			String mountPath = tokenizer.nextToken();
			int certCount = Integer.parseInt(mountPath);
			String data = certMgr.getCertTree(certCount, 2, 0, 0, "", null);
			ArrayList<XDetailData> parserResult = XDetailDataParser.parse(data, 0, certCount);
			rowDatas.addAll(parserResult);
		}
		
		XDetailData selectedData = rowDatas.get(position);
		
		Intent intent = new Intent(this, SignCertPasswordWindow.class);
		intent.putExtra("sign_cert_password_media_id_key", mMediaID);
		intent.putExtra("sign_cert_password_selected_cert_data_key", selectedData.getValueArray());
		

		// Only call modes 0 and 2 add a call_mode_key extra; any other mode sends none.
		if (SelectExportCertificateList.mCallMode == 0) 
			intent.putExtra("call_mode_key", "call_mode_export_certificate");
		else if (SelectExportCertificateList.mCallMode == 2) 
			intent.putExtra("call_mode_key", "call_mode_export_certificate_ex");
		

		// The password window's result returns through onActivityResult.
		startActivityForResult(intent, SignCertPasswordWindow.mSignCertPasswordWindowID);
	}
}
