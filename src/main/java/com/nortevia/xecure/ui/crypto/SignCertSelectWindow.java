/*
 * Lets the user pick a certificate from a list, collects the password needed to use it, and hands
 * the outcome back through a blocker result. onCreate reads the request from the launching intent,
 * styles the screen by password type, and fills the list through setUserCertItems, which asks
 * CertMgr for media entries and certificate trees. A list tap either returns at once or starts a
 * password window. onActivityResult stores the returned password bytes, and passValuesToParent
 * writes the selection into the blocker result before finish releases the blocker. onResume
 * reloads the list after an import that is flagged through a static field.
 */
package com.nortevia.xecure.ui.crypto;

import com.nortevia.xecure.util.XDetailDataRowAdapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.security.CertificateHelper;

import com.ms.android.MListActivity;
import com.mw.Android_KidsLove2.R;
import com.mw.Android_KidsLove2.activity.Android_KidsLove2Activity;
import com.mw.Android_KidsLove2.activity.PageCert;
import com.mw.Android_KidsLove2.activity.Page_login;
import com.mw.Android_KidsLove2.activity.Page_nonMember_login;
import com.mw.Android_KidsLove2.activity.XecureImportCertificateActivity;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.xkeypad.SignCertPasswordWindowWithXecureKeypad;
import com.nortevia.xecure.ui.xkeypad.XecureSmartChangePasswordWithXecureKeypad;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

public class SignCertSelectWindow extends MListActivity implements View.OnClickListener {

	public static final int		mSignCertSelectWindowID				= 70500;
	public static final int		mSignCertSelectWindowCallBackID		= 70501;

	/**
	 * Intent extra names read in onCreate; the media id key is also written back into the result.
	 */
	public static final String	mPluginSessionIDKey					= "plugin_session_id_key";
	public static final String	mXaddrKey							= "xaddr_key";
	public static final String	mMediaIDKey							= "media_id_key";
	public static final String	mMediaTypeKey						= "media_type_key";
	public static final String	mCertTypeKey						= "cert_type_key";
	public static final String	mSearchValueKey						= "search_value_key";
	public static final String	mCertSerialKey						= "search_serial_key";
	public static final String	mCallModeKey						= "call_mode_key";
	public static final String	mCertPasswordTypeKey				= "cert_password_type";

	/**
	 * Values for the call mode extra; onListItemClick branches on envelop and renew, and
	 * passValuesToParent adds the old password only for renew.
	 */
	public static final String	mCallModeSign						= "call_mode_sign";
	public static final String	mCallModeEnvelop					= "call_mode_envelop";
	public static final String	mCallModeDecryption					= "call_mode_decryption";
	public static final String	mCallModeBlockEncCallBack			= "call_mode_blockenc_callback";
	public static final String	mCallModeRenew						= "call_mode_renew";
	public static final String	mCallModeRevoke						= "call_mode_revoke";

	public static final int		MEDIA_SDCARD						= 0;
	public static final int		MEDIA_APPDATA						= 1;

	private BlockerActivityResult mBlockerParam;
	private long				mPluginSessionID					= -1;
	private String				mXaddr								= null;
	private int					mMediaID							= -1;
	/**
	 * Value index 2 of the tapped row, returned to the caller as subject_rdn_key.
	 */
	private String				mSelectedSubjectRDN					= null;
	private int					mMediaType							= -1;
	private int					mCertType							= -1;
	/**
	 * Chooses the title and which layout sections onCreate shows, and is forwarded to the sign
	 * password window.
	 */
	private int					mCertPasswordType					= -1;

	/**
	 * Search filter from the intent; setUserCertItems may replace it with a fixed value, so the
	 * original is lost after the first load.
	 */
	private String				mSearchValue						= null;
	private String				mSearchSerial						= null;
	private String				mSearchValueList					= null;

	private String				mCallMode							= null;
	/**
	 * Password bytes returned by a keypad window, cleared on every list tap so an earlier attempt
	 * never reaches the next result.
	 */
	private byte[]				mInputedPassword					= null;
	private byte[]				mInputedOldPassword					= null;

	private ArrayList<XDetailData>	mRowData							= null;

	public static boolean		isSingCert = false;

	private LinearLayout layout_cert_list;
	private LinearLayout layout_cert_empty;

	private CertificateHelper mXecureManager = null;

	Intent receivedIntent = null;

	private int		mStorageType = MEDIA_SDCARD;

	private boolean isExport = false;
	private String activityValue = null;
	private byte[] mPasswordKey = null;
	private byte[] mRandomValue = null;
	private String mEncryptedData = null;
	private String mNewEncryptedData = null;

	Context mContext;
	
	private int mContentLevel = 0;

	
	
	/**
	 * Starts the import screen without waiting for a result; onResume detects a finished import
	 * through XecureImportCertificateActivity.certImported and reloads the list.
	 */
	private void doImportCert(){
		Intent goImportPage = new Intent(mContext, XecureImportCertificateActivity.class);
		goImportPage.putExtra("activity", "SignCert");
		startActivity(goImportPage);
	}
	
	/**************************************************************************************************
	 * functin name : passValuesToParent 
	 * description : 선택된 row 데이터를 부모 액티비티에 전달 
	 ***************************************************************************************************/
	private void passValuesToParent() {
		// selectedData[2]-> subjRDN을 넘겨줌
		Intent result = new Intent();
		// Once a row has been tapped, this is the media id read from that row, not the launching
		// intent's value.
		result.putExtra(mMediaIDKey, mMediaID);
		result.putExtra("subject_rdn_key", mSelectedSubjectRDN);
		result.putExtra("password_key", mInputedPassword);
		// Only renew mode carries an old password, which onActivityResult fills from the
		// change-password window.
		if(mCallMode.equals(mCallModeRenew))
			result.putExtra("old_password_key", mInputedOldPassword);
		// The outcome is placed on the blocker parameter rather than passed to setResult.
		mBlockerParam.setBlockerResult(RESULT_OK, result);
	}

	/**
	 * Builds the list for one media id: it asks CertMgr for the media entries, fetches a
	 * certificate tree for each, and drops rows whose first value is "2".
	 */
	private void setUserCertItems(int mediaId) {
		ArrayList<XDetailData> certItems = new ArrayList<XDetailData>();
		CertMgr certMgr = CertMgr.getInstance();
		String certList = null;
		int treeType;
		
		// A flag on the main activity; the value "G" switches the filter to the fixed GPKI search.
		boolean isXsgnIssueCertOnly =  "G".equals(Android_KidsLove2Activity.loginCheckFlag);
		
		// Tree type follows the filter: an empty search gives 0 and leaves the filter unchanged,
		// the G flag gives 21 with "GPKI", and anything else gives 20 with the long list below.
		// Because mSearchValue is overwritten, a reload from onResume stays in a non-empty branch,
		// while an initially empty value keeps type 0.
		if ( mSearchValue.equals("") ) {
			treeType = 0;
		} else if ( isXsgnIssueCertOnly == true ) {
			mSearchValue = "GPKI";
			treeType = 21;
		} else { // PUB 인증서
			// Comma-separated entries, most of them a name followed by colon-separated values,
			// passed unchanged as the search argument to getCertTree.
			mSearchValue = 
					"yessignCA:1.2.410.200005.1.1.1:1.2.410.200005.1.1.2:1.2.410.200005.1.1.4:1.2.410.200005.1.1.5," +
					"yessignCA Class 1:1.2.410.200005.1.1.1:1.2.410.200005.1.1.2:1.2.410.200005.1.1.4:1.2.410.200005.1.1.5," +
					"yessignCA Class 2:1.2.410.200005.1.1.1:1.2.410.200005.1.1.2:1.2.410.200005.1.1.4:1.2.410.200005.1.1.5," +
					"yessignCA Class 3:1.2.410.200005.1.1.1:1.2.410.200005.1.1.2:1.2.410.200005.1.1.4:1.2.410.200005.1.1.5," +
					"signGATE CA:1.2.410.200004.5.2.1.1:1.2.410.200004.5.2.1.2:1.2.410.200004.5.2.1.7.1:1.2.410.200004.5.2.1.7.2," +
					"signGATE CA2:1.2.410.200004.5.2.1.1:1.2.410.200004.5.2.1.2:1.2.410.200004.5.2.1.7.1:1.2.410.200004.5.2.1.7.2," +
					"signGATE CA4:1.2.410.200004.5.2.1.1:1.2.410.200004.5.2.1.2:1.2.410.200004.5.2.1.7.1:1.2.410.200004.5.2.1.7.2," +
					"signGATE FTCA04:1.2.410.200004.5.4.1.1:1.2.410.200004.5.4.1.2:1.2.410.200004.5.4.1.101," +
					"signGATE CA5:1.2.410.200004.5.2.1.1:1.2.410.200004.5.2.1.2:1.2.410.200004.5.2.1.7.1:1.2.410.200004.5.2.1.7.2," +
					"signGATE CA6:1.2.410.200004.5.2.1.1:1.2.410.200004.5.2.1.2:1.2.410.200004.5.2.1.7.1:1.2.410.200004.5.2.1.7.2," +
					"SignKorea CA:1.2.410.200004.5.1.1.5:1.2.410.200004.5.1.1.7:1.2.410.200004.5.1.1.9," +
					"SignKorea CA2:1.2.410.200004.5.1.1.5:1.2.410.200004.5.1.1.7:1.2.410.200004.5.1.1.9," +
					"SignKorea CA3:1.2.410.200004.5.1.1.5:1.2.410.200004.5.1.1.7:1.2.410.200004.5.1.1.9," +
					"SignKorea CA4:1.2.410.200004.5.1.1.5:1.2.410.200004.5.1.1.7:1.2.410.200004.5.1.1.9," +
					"CrossCertCA:1.2.410.200004.5.4.1.1:1.2.410.200004.5.4.1.2:1.2.410.200004.5.4.1.101," +
					"CrossCert Certificate Authority:1.2.410.200004.5.4.1.1:1.2.410.200004.5.4.1.2:1.2.410.200004.5.4.1.101," +
					"CrossCertCA2:1.2.410.200004.5.4.1.1:1.2.410.200004.5.4.1.2:1.2.410.200004.5.4.1.101," +
					"CrossCertCA3:1.2.410.200004.5.4.1.1:1.2.410.200004.5.4.1.2:1.2.410.200004.5.4.1.101," +
					"CrossCertCA4:1.2.410.200004.5.4.1.1:1.2.410.200004.5.4.1.2:1.2.410.200004.5.4.1.101," +
					"TradeSignCA:1.2.410.200012.1.1.1:1.2.410.200012.1.1.3:1.2.410.200012.1.1.101:1.2.410.200012.1.1.103," +
					"TradeSignCA2:1.2.410.200012.1.1.1:1.2.410.200012.1.1.3:1.2.410.200012.1.1.101:1.2.410.200012.1.1.103," +
					"TradeSignCA3:1.2.410.200012.1.1.1:1.2.410.200012.1.1.3:1.2.410.200012.1.1.101:1.2.410.200012.1.1.103," +
					"TradeSignCA4:1.2.410.200012.1.1.1:1.2.410.200012.1.1.3:1.2.410.200012.1.1.101:1.2.410.200012.1.1.103," +
					"NCASign CA:1.2.410.200004.5.3.1.9:1.2.410.200004.5.3.1.2," +
					"NCASignCA:1.2.410.200004.5.3.1.9:1.2.410.200004.5.3.1.2:1.2.410.200004.5.3.1.1," +
					"INIPASS CA:1.2.410.200004.5.5.1.1:1.2.410.200004.5.5.1.2," +
					"CA131000002,CA131000001,CA131100002,CA131100001,"+
					"yessignCA-Test Class 0,yessignCA-Test Class 1,"+
					"CrossCertCA3,"+
					"INIPASS CA";
			treeType = 20;
		}
		
		// The media id is shifted down by one before the lookup, so media id 1 queries 0 and the
		// default -1 would query -2.
		certList = certMgr.getMediaList(mediaId-1, 1, 1);
		

		// Every tab- or newline-separated token must be an integer media type, because parseInt
		// throws NumberFormatException on anything else.
		StringTokenizer st = new StringTokenizer(certList, "\t\n");
		while (st.hasMoreTokens()) {
			int tokenMediaType = Integer.parseInt(st.nextToken());
			String detailString = certMgr.getCertTree(tokenMediaType, 2, treeType, 5, 
					mSearchValue, mSearchSerial);
			// Rows from all media types are gathered into a single list before filtering.
			certItems.addAll(XDetailDataParser
					.parse(detailString, 3, tokenMediaType));
		}

		// Removal goes through the iterator, because removing from the list inside a for-each loop
		// would throw ConcurrentModificationException.
		for (Iterator<XDetailData> iterator = certItems.iterator(); iterator.hasNext();) {
			XDetailData xDetailData = iterator.next();
			if ("2".equals(xDetailData.getValue(0))) {
				iterator.remove();
			}
		}

		// An empty result swaps the list panel for the empty panel and leaves the adapter
		// untouched.
		if (certItems.size() == 0) {
			showEmpty();
		} else {
			setListAdapter(new XDetailDataRowAdapter(this, certItems, false));
 
		}

	}
	
	/**
	 * Hides the list and shows the empty-state layout; onResume reverses this before it reloads.
	 */
	private void showEmpty() {

		layout_cert_list.setVisibility(View.GONE);
		layout_cert_empty.setVisibility(View.VISIBLE);
	}

	/**
	 * Every close path of this window runs through here, so the blocker is released before the
	 * activity itself finishes.
	 */
	public void finish() {
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The sign password window returns a single password; the change-password window returns
		// both the old and the new one.
		if (requestCode == SignCertPasswordWindowWithXecureKeypad.mSignCertPasswordWindowID) {
			if (RESULT_OK == resultCode) {
				mInputedPassword = data.getByteArrayExtra("sign_cert_password_password_key");
			}
		}
		
		if ((requestCode == XecureSmartChangePasswordWithXecureKeypad.mXecureSmartChangePasswordID)) {
			if (RESULT_OK == resultCode) {
				mInputedOldPassword = data.getByteArrayExtra("old_cert_password_password_key");
				mInputedPassword = data.getByteArrayExtra("sign_cert_password_password_key");
			}
		}
		
		// This applies to every request code, including the PKCS#11 window, whose OK result passes
		// the null password left by onListItemClick. Result code 2 marks a blocker timeout and is
		// forwarded as is; any other code, such as a cancel, leaves this window open for another
		// pick.
		if (RESULT_OK == resultCode) {
			passValuesToParent();
			finish();
		} else if (2 == resultCode) {
			// 2: blocker timeout
			mBlockerParam.setBlockerResult(2);
			finish();
		}
	}

	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();

		if (id == R.id.btn_left) {
			finish();
		} else if (id == R.id.btn_cert_confirm) {
		} else if (id == R.id.btn_id_login) {
			// Each login and registration route clears the activity stack, moves on, and then
			// closes this window.
			com.ms.android.ActivityStack.getInstance().clear();
			Intent go_btn = new Intent(SignCertSelectWindow.this, Page_login.class);
			startActivity(go_btn);
			finish();
		} else if (id == R.id.btn_nonmember_login) {
			com.ms.android.ActivityStack.getInstance().clear();
			Intent go_btn = new Intent(SignCertSelectWindow.this, Page_nonMember_login.class);
			startActivity(go_btn);
			finish();


		} else if (id == R.id.btn_regist) {
			com.ms.android.ActivityStack.getInstance().clear();
			// Registration opens in the main activity's web view instead of in a new screen.
			Android_KidsLove2Activity.getInstance().loadWebView("https://portal.example//member/memberJoin.do", true);
			finish();
		} else if (id == R.id.btn_cert_center) {
			com.ms.android.ActivityStack.getInstance().clear();
			Intent go_btn = new Intent(SignCertSelectWindow.this, PageCert.class);
			startActivity(go_btn);
			finish();
		} else if (id == R.id.txt_cert_import) {
			doImportCert();			
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.page_cert_login);

		mContext = this;
		
		mXecureManager=new CertificateHelper();

		layout_cert_list = (LinearLayout) findViewById(R.id.layout_cert_list);
		layout_cert_empty = (LinearLayout) findViewById(R.id.layout_cert_empty);

		// All request parameters come from the launching intent; missing numeric extras fall back
		// to -1.
		receivedIntent = getIntent();
		mPluginSessionID = receivedIntent.getLongExtra(mPluginSessionIDKey, -1);
		mXaddr = receivedIntent.getStringExtra(mXaddrKey);
		mMediaID = receivedIntent.getIntExtra(mMediaIDKey, -1);
		mCertType = receivedIntent.getIntExtra(mCertTypeKey, -1);
		mMediaType = receivedIntent.getIntExtra(mMediaTypeKey, -1);
		mSearchValue = receivedIntent.getStringExtra(mSearchValueKey);
		mSearchSerial = receivedIntent.getStringExtra(mCertSerialKey);
		mCallMode = receivedIntent.getStringExtra(mCallModeKey);
		mCertPasswordType = receivedIntent.getIntExtra(mCertPasswordTypeKey, -1);
		
		// Read before any path can call finish, which hands it to finishBlockerActivity.
		mBlockerParam = BlockerActivityUtil.getParam(this, receivedIntent);

		// Password type picks the screen: 1000 shows the top menu, the bottom buttons and the
		// register button; 1001 drops the top menu; 1003 and 1004 also hide the register button
		// and its divider; any other value hides both the top and bottom bars.
		if ( mCertPasswordType == 1000 ) {

			((TextView)findViewById(R.id.text_title)).setText(R.string.talkback_login);
			findViewById(R.id.top_menu_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.bottom_button_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_regist).setVisibility(View.VISIBLE);
			findViewById(R.id.line_view).setVisibility(View.VISIBLE);
		} else if ( mCertPasswordType == 1001 ) {

			((TextView)findViewById(R.id.text_title)).setText(R.string.talkback_certRegist);
			findViewById(R.id.top_menu_layout).setVisibility(View.GONE);
			findViewById(R.id.bottom_button_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_regist).setVisibility(View.VISIBLE);
			findViewById(R.id.line_view).setVisibility(View.VISIBLE);
		} else if ( mCertPasswordType == 1003 || 
				mCertPasswordType == 1004 ) {

			((TextView)findViewById(R.id.text_title)).setText(R.string.talkback_certlogin);
			findViewById(R.id.top_menu_layout).setVisibility(View.GONE);
			findViewById(R.id.bottom_button_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_regist).setVisibility(View.GONE);
			findViewById(R.id.line_view).setVisibility(View.GONE);
		} else {

			((TextView)findViewById(R.id.text_title)).setText(R.string.talkback_certAuth);
			findViewById(R.id.top_menu_layout).setVisibility(View.GONE);
			findViewById(R.id.bottom_button_layout).setVisibility(View.GONE);
		}
		
		setLoginButtonBlock(true);

		// When app-data storage is in use, the list is not loaded here at all.
		if(!EnvironmentConfig.mSDCardAppDataUse){
			setUserCertItems(mMediaID);
		}
	}

	protected void onListItemClick(ListView l, View v, int pos, long id) {

		// Cleared first so that only a password returned for this row can reach the result.
		mInputedPassword = null;
		XDetailData selectedCert = (XDetailData) l.getItemAtPosition(pos);
		// Row value 2 is the subject name returned to the caller; the media id also comes from the
		// row and replaces the intent's value.
		mSelectedSubjectRDN = selectedCert.getValue(2);

		mMediaID = selectedCert.getMediaID();

		// Media 401 asks for a PKCS#11 password first; envelop mode returns at once with no
		// password; renew opens the change-password keypad; every other mode opens the sign
		// password keypad with the row's values and the password type.
		if (mMediaID == 401) {
			Intent pkcs11PasswordIntent = new Intent(SignCertSelectWindow.this, PKCS11Password.class);
			startActivityForResult(pkcs11PasswordIntent, PKCS11Password.mPKCS11PasswordID);
		} else if (mCallMode.equals(mCallModeEnvelop)) {
			passValuesToParent();
			finish();
		}

		else if (mCallMode.equals(mCallModeRenew)) {
			Intent passwordWithXecureKeypadIntent = new Intent(SignCertSelectWindow.this, XecureSmartChangePasswordWithXecureKeypad.class);
			passwordWithXecureKeypadIntent.putExtra("xecure_smart_changepw_media_id_key", mMediaID);
			passwordWithXecureKeypadIntent.putExtra("xecure_smart_changepw_data_key", selectedCert.getValueArray());
			passwordWithXecureKeypadIntent.putExtra(mCallModeKey, mCallModeRenew);
			startActivityForResult(passwordWithXecureKeypadIntent, XecureSmartChangePasswordWithXecureKeypad.mXecureSmartChangePasswordID);
		} else if ( !(mCallMode.equals(mCallModeEnvelop)) ) {
			Intent signCertPasswordIntent = new Intent(SignCertSelectWindow.this, SignCertPasswordWindowWithXecureKeypad.class);
			signCertPasswordIntent.putExtra(mCallModeKey, mCallMode);

			signCertPasswordIntent.putExtra("sign_cert_password_media_id_key", mMediaID);

			signCertPasswordIntent.putExtra("sign_cert_password_selected_cert_data_key", selectedCert.getValueArray());
			signCertPasswordIntent.putExtra(mCertPasswordTypeKey, mCertPasswordType);
			startActivityForResult(signCertPasswordIntent, SignCertPasswordWindowWithXecureKeypad.mSignCertPasswordWindowID);
		}
	}

	public void onResume() {
		super.onResume();
		
		// The static import flag is cleared only after a reload, so it stays set while app-data
		// storage is in use.
		if(XecureImportCertificateActivity.certImported){
			if(!EnvironmentConfig.mSDCardAppDataUse){
				// Undoes showEmpty in case the previous load found no certificates.
				layout_cert_list.setVisibility(View.VISIBLE);
				layout_cert_empty.setVisibility(View.GONE);
				
				setUserCertItems(mMediaID);
				
				XecureImportCertificateActivity.certImported = false;
			}
		}
	}
}
