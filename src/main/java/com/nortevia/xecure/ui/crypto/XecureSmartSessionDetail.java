/*
 * Lists the details of one session, identified by the gate address passed under mXgateKey, and
 * lets the user delete that session. setDetailInfo fetches the session detail string from
 * SessionMgr and parses its first record into four values. It also parses the server and client
 * certificate strings. SessionDetailInfoAdapter shows the four labels in mMainMsg against those
 * values. Tapping row 2 or 3 opens the certificate detail activity with the parsed server or
 * client values, and the top button deletes the session, reporting success as RESULT_OK with a
 * flag.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.crypto.SessionMgr;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;

public class XecureSmartSessionDetail extends ListActivity {
	public static final int mXecureSmartSessionDetailID = 71100;
	public static final String mXgateKey = "xgate_key";
	
	private SessionMgr mSessionMgr;
	private String mCurXgateAddr;	
	private TextView mSessionDetailView;
		
	/**
	 * Row labels; list position i pairs with mSessionDetailInfo[i], so both arrays must keep four
	 * entries in the same order.
	 */
	private static final String[] mMainMsg = {"세션 상태", "연결 시간", "서버 인증서", "사용자 인증서"};
	private String[] mSessionDetailInfo;

	private XDetailData mClientCertData;
	private XDetailData mServerCertData;
	private XDetailData mXDetailData;
	
    @Override
    public void onBackPressed() {
    	setResult(Activity.RESULT_CANCELED);
    	finish();
    }	
    
	/**
	 * Status 0 returns RESULT_OK with is_delete_session_succeed_key set to true; any other status
	 * finishes without setting a result, so the caller gets the default RESULT_CANCELED.
	 */
	protected void onClickTopButton() {
		Intent result = new Intent();
    	
		Log.d("dev_user", "xgate addr : " + mCurXgateAddr);
    	int aSessionStatus = mSessionMgr.deleteSession(mCurXgateAddr);
		Log.d("dev_user", "Delete result : " + aSessionStatus);
		
    	if (aSessionStatus == 0) {
    		result.putExtra("is_delete_session_succeed_key", true);
    		setResult(Activity.RESULT_OK, result);
    	}
    	finish();
	}
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before setDetailInfo, which depends on it.
		mSessionMgr = SessionMgr.getInstance();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_session_detail);

		// Must be found before setDetailInfo writes the address into it, and setDetailInfo must
		// run before setListAdapter because the adapter reads mSessionDetailInfo.
		mSessionDetailView = (TextView) findViewById(R.id.xgate_addr);
		
		setDetailInfo();
		setListAdapter(new SessionDetailInfoAdapter(this));	    
	    
		Button aOkButton = (Button) findViewById(R.id.top_right_button);
		aOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				XecureSmartSessionDetail.this.onClickTopButton();
			}
		});		
	}

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// Positions follow the mMainMsg indices: 2 is the server certificate and 3 the user
    	// certificate; taps on rows 0 and 1 do nothing.
    	final int aServerID=2;
    	final int aClientID=3;
    	
    	Intent intent = new Intent(this, XecureSmartCertDetailInfo.class);

    	switch(position){
    	case aServerID	:
    		intent.putExtra("parsed_xdetail_data_key", mServerCertData.getValueArray());
    		startActivity(intent);
    		break;    		
    	case aClientID	:
    		// The client row opens details only when the fourth session value is non-empty.
    		if(mSessionDetailInfo[3].length() != 0){
	    		intent.putExtra("parsed_xdetail_data_key", mClientCertData.getValueArray());    			
	    		startActivity(intent);
    		}
    	}    	
    }
	
	/**
	 * Fills mCurXgateAddr, mSessionDetailInfo and both certificate data sets, each from the first
	 * record the parser returns; type 2 is used for the session detail and 0 for certificates.
	 */
	public void setDetailInfo(){
		mCurXgateAddr = getIntent().getStringExtra(mXgateKey);
		String aSessionDetailInfo = mSessionMgr.getSessionDetail(mCurXgateAddr);
		String aCertData; 
		mXDetailData = (XDetailData) XDetailDataParser.parse(aSessionDetailInfo, 2).get(0);
					
		mSessionDetailView.setText(mCurXgateAddr);
		mSessionDetailInfo = new String[4];
		mSessionDetailInfo[0] = mXDetailData.getValue(0);
		mSessionDetailInfo[1] = mXDetailData.getValue(1);
		mSessionDetailInfo[2] = mXDetailData.getValue(2);
		mSessionDetailInfo[3] = mXDetailData.getValue(3);

		// The variable is reused here to hold the server certificate string.
		aSessionDetailInfo = mSessionMgr.getSessionServerCert(mCurXgateAddr);
		aCertData = mSessionMgr.getSessionClientCert(mCurXgateAddr);
		mServerCertData = (XDetailData) XDetailDataParser.parse(aSessionDetailInfo, 0).get(0);	
		mClientCertData = (XDetailData) XDetailDataParser.parse(aCertData, 0).get(0);
	}
	
	private class SessionDetailInfoAdapter extends ArrayAdapter<String> {
		Activity mContext;
		private class SessionsRowItemHolder {
			TextView aMainMsg;
			TextView aSubMsg;
		}

		public SessionDetailInfoAdapter(Activity context) {
			super(context, R.layout.session_detail_data_row, mMainMsg);
			mContext = context;
		}

		/**
		 * View holder pattern: rows reused through convertView keep their TextViews in the tag, so
		 * findViewById runs only when a row is inflated.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View aRow = convertView;
			SessionsRowItemHolder aViewHolder = null;
			if (aRow == null) {
				LayoutInflater anInflater = mContext.getLayoutInflater();
				aRow = anInflater.inflate(R.layout.session_detail_data_row, null);

				aViewHolder = new SessionsRowItemHolder();
				aViewHolder.aMainMsg = (TextView) aRow.findViewById(R.id.main_msg);
				aViewHolder.aSubMsg = (TextView) aRow.findViewById(R.id.sub_msg);				

				aRow.setTag(aViewHolder);
			} else {
				aViewHolder = (SessionsRowItemHolder) aRow.getTag();
			}

			aViewHolder.aMainMsg.setText(mMainMsg[position]);
			
			// Row 0 shows a string resource instead of the raw value: "0" picks annonymous_ssl and
			// anything else user_ssl. Other rows show the value directly; position 1, for example,
			// shows mSessionDetailInfo[1].
			if(position == 0 ){
				if("0".equals(mSessionDetailInfo[0])){
					aViewHolder.aSubMsg.setText(R.string.annonymous_ssl);
				}else {
					aViewHolder.aSubMsg.setText(R.string.user_ssl);
				}				
			}else {
				aViewHolder.aSubMsg.setText(mSessionDetailInfo[position]);
			}						
			return aRow;
		}
	}
}
