/*
 * Lists the sessions that SessionMgr reports, one row per session showing its session text and
 * user, and lets the user open a detail screen for one of them. setSessionInfo parses the session
 * string into three parallel arrays that share the list's row positions, and SessionListAdapter
 * draws rows from those arrays. A row tap passes the same position's xgate address to
 * XecureSmartSessionDetail. When that screen returns OK with the delete flag set, the arrays and
 * the adapter are rebuilt from SessionMgr.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.crypto.SessionMgr;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;

import java.util.ArrayList;

public class XecureSmartSessionList extends ListActivity {
	private ListView mListView;
	
	public final static int mXecureSmartSessionListID = 71200;
	
	/**
	 * Parallel arrays: index i in each holds a field of the i-th parsed record. setSessionInfo
	 * replaces all three together, or sets all three to null when there are no sessions.
	 */
	private String[] mSessions;
	private String[] mUsers;
	private String[] mXgateAddr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.crypto_xecure_smart_session_list);
        
        mListView = getListView();        
        setSessionInfo();
	}
	
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter is backed by mSessions, so the item is the session string at this position.
		String identifier = (String) l.getItemAtPosition(position);
		// Rows whose session string is empty do not open the detail screen.
		if (identifier.length() == 0) return;
		
		Intent intent = new Intent(this, XecureSmartSessionDetail.class);			
		// This works because mXgateAddr uses the same ordering as the adapter's rows.
		intent.putExtra("xgate_key", mXgateAddr[position]);
		startActivityForResult(intent, XecureSmartSessionDetail.mXecureSmartSessionDetailID);
	}
	
	public void setSessionInfo() {
    	// An empty string means no sessions; then the adapter is removed and the arrays are set to null.
    	String sessions = SessionMgr.getInstance().getSessionList();
    	if (!"".equals(sessions)) {
    		ArrayList<XDetailData> aData = XDetailDataParser.parse(sessions, 1);
    		
    		mSessions = new String[aData.size()];
    		mUsers  = new String[aData.size()];
    		mXgateAddr = new String[aData.size()];
    		
    		// Each record gives its values by index: 0 is the xgate address, 1 the session and 2
    		// the user.
    		for (int i=0;i<aData.size();i++) {
    			String xgateAddr = aData.get(i).getValue(0);
    			String session = aData.get(i).getValue(1);
    			String user = aData.get(i).getValue(2);
    			
    			mXgateAddr[i] = xgateAddr;
    			mSessions[i] = session;
    			mUsers[i] = user;
    		}
    		
    		// The adapter is created only after the arrays are filled, because its constructor
    		// hands mSessions to ArrayAdapter as the backing array.
    		setListAdapter(new SessionListAdapter(this));
    	} else {
    		mSessions = null;
    		mUsers = null;
    		mXgateAddr = null;
    		setListAdapter(null);
    	}
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == XecureSmartSessionDetail.mXecureSmartSessionDetailID) {
			if (RESULT_OK == resultCode) {
				// The delete flag is read from the returned Intent; other OK results leave the
				// list as it is.
				if (data.getBooleanExtra(mIsDeleteSessionSucceedKey, false)) {
					// Display list again
					mListView.removeAllViewsInLayout();
					// This re-reads SessionMgr, so a deleted session drops out, and an empty
					// result clears the adapter.
					setSessionInfo();
				}
			}
		}
	}
    
    /**
     * Row count comes from mSessions, while getView reads mUsers by the same position, so the two
     * arrays must have equal length.
     */
    private class SessionListAdapter extends ArrayAdapter<String> {
		Activity mContext;
		
		public SessionListAdapter(Activity context) {			
			super(context, R.layout.session_data_row, mSessions);
			this.mContext = context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View aRowView = convertView;
			SessionsRowItemHolder aHolder = null;
			
			// The holder pattern: a newly inflated row keeps its two TextViews in its tag, so
			// recycled rows skip findViewById.
			if (aRowView == null) {
				LayoutInflater inflater = mContext.getLayoutInflater();
				aRowView = inflater.inflate(R.layout.session_data_row, null);
				
				aHolder = new SessionsRowItemHolder();
				aHolder.sessionText = (TextView) aRowView.findViewById(R.id.dn_value);
				aHolder.userText = (TextView) aRowView.findViewById(R.id.user_value);
				aRowView.setTag(aHolder);
			}
			else {
				aHolder = (SessionsRowItemHolder) aRowView.getTag();
			}
			
			aHolder.sessionText.setText(mSessions[position]);
			
			// For example, user "" with session "abc" shows the anonymous-user string, but if both
			// are empty the user field is left empty.
			if (mUsers[position].length() == 0 && mSessions[position].length() != 0) {
				aHolder.userText.setText(R.string.anonymous_user);
			} else {
				aHolder.userText.setText(mUsers[position]);
			}
			
			return aRowView;
		}
		
		private class SessionsRowItemHolder {
			TextView sessionText;
			TextView userText;
		}
	}
    
    /**
     * Extra key read from the result Intent in onActivityResult.
     */
    public static final String mIsDeleteSessionSucceedKey = "is_delete_session_succeed_key";
}
