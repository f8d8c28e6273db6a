/*
 * Lists the user's certificates so one can be chosen for a password change, then reports how that
 * change ended. Media selection and listing work as in the certificate manager: onCreate picks the
 * media ID from EnvironmentConfig, shows the spinner when both media are allowed, and fills the
 * list through setUserCertItems. A tap re-queries CertMgr, picks the certificate at the tapped
 * position and starts XecureSmartChangePasswordWithXecureKeypad for a result. onActivityResult
 * turns the result code into an alert whose confirm button closes this screen, and finish releases
 * the blocker taken in onCreate.
 */
package com.nortevia.xecure.ui.webcall;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.ui.xkeypad.XecureSmartChangePasswordWithXecureKeypad;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.ImageTextSpinnerAdapter;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecure.util.XDetailDataRowAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class XecureSmartChangePasswordCertificate extends ListActivity {
    /** 작업을 구분하기 위한 식별자 */
    public static final int mXecureSmartChangePasswordCertificateID = 99112;
    /** 사용자 비밀번호 변경 작업 수행 결과를 전달하기 위한 식별자  */
    public static final String mOperationResultKey = "xecure_smart_cert_mgr_result_key";

    private byte[] mRandomValue = null;
    private String mEncryptedData = null;
    private String mNewEncryptedData = null;
    /** 사용자가 선택한 인증서의 RDN **/
    private String mSelectedSubjectRDN;	
    /**	SDK 전역 변수로 설정된 멀티미디어 저장 형태 식별자(SDCARD or Application Data) **/
    private int mMediaID = XecureSmart.mDefaultMediaID;
    /**	사용자가 입력한 비밀번호 **/
    private byte[] mInputedPassword;
    /**	사용자가 입력한 기존의 비밀번호 **/    
    private byte[] mInputedOldPassword;
    
    
    /**	멀티미디어 저장 형태 식별자인 MEDIA_SDCARD는 인증서가 위치한 SDCARD를 의미함
     */
    public static final int MEDIA_SDCARD = 0;
    /** 멀티미디어 저장 형태 식별자인 MEDIA_APPDATA는 인증서가 위치한 응용프로그램의 내부디렉터리를 의미함.
     */
    public static final int MEDIA_APPDATA = 1;

    private BlockerActivityResult mBlockerParam;
    
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        if (data != null) {
            data.getIntExtra (mOperationResultKey, -1);
        }

        // Maps the result code to a message: RESULT_OK means success, RESULT_CANCELED cancellation
        // and 2 failure. Any other code returns without a dialog and leaves this screen open.
        String title = "";

        if (resultCode == RESULT_OK) {
            title = getString (R.string.xecure_smart_cert_mgr_change_password_success);
        } else if (resultCode == RESULT_CANCELED) {
            title = getString (R.string.requested_task_canceled);
        } else if (resultCode == 2) {
            title = getString (R.string.requested_task_fail);
        } else {
            return;
        }


        // The screen closes only after the user confirms the alert, so the list stays visible
        // behind the message.
        if (title.length () > 0) {
            new AlertDialog.Builder (this)
                    .setTitle ("알림")
                    .setMessage (title)
                    .setPositiveButton ("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            XecureSmartChangePasswordCertificate.this.finish ();
                        }
                    })
                    .show ();
            
            
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.crypto_sign_cert_select_window);
        // Kept so finish can release the blocker tied to the launching intent.
        mBlockerParam = BlockerActivityUtil.getParam(this, getIntent());

        /** 상단 타이틀 설정 부분  **/
        XTopView topView = (XTopView)findViewById (R.id.top_view);
        topView.setDescription (getString (R.string.sign_cert_select_window_title));

        /** SDK 전역 변수로 설정된 멀티미디어 저장 형태에 따라 적절한 멀티미디어 id 설정함  **/
        if (EnvironmentConfig.mSDCardOnlyUse) {
            // Forces SDCard (101) or app data (1401) when the configuration allows only one;
            // otherwise the SDK default stays until the spinner picks a medium.
            mMediaID = 101;
        } else if (EnvironmentConfig.mAppDataOnlyUse) {
            mMediaID = 1401;
        }

        setSpinner ();
        /**
         *  인증서가 SDCARD 및 Application Data 저장 공간에 모두 존재하는 경우는 Spinner 에 의한 처리가 필요함 
         */      
        if (EnvironmentConfig.mSDCardAppDataUse != true) {
            setUserCertItems (mMediaID);

            View media_and_copy_layout = findViewById (R.id.media_and_copy_layout);
            // Zero-size params plus INVISIBLE remove the media area from the layout entirely.
            media_and_copy_layout.setLayoutParams (new LinearLayout.LayoutParams (0, 0));
            media_and_copy_layout.setVisibility (View.INVISIBLE);
        }
    }

    @Override
    public void finish() {
		// Releases the blocker before the activity closes, whether closed from the alert or by the
		// system.
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
        super.finish();
    }

    private void setSpinner ()
    {
        // Only when neither only-flag is set does the user choose a medium; otherwise the spinner
        // is collapsed like the media area.
        if (EnvironmentConfig.mSDCardOnlyUse != true && EnvironmentConfig.mAppDataOnlyUse != true) {
            Spinner select_media = (Spinner)findViewById (R.id.select_media);
            ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
            HashMap<String, Object> temp = new HashMap<String, Object>();
            final XecureSmartChangePasswordCertificate activity = this;

            temp.put ("image", R.drawable.sdcard);
            temp.put ("text", "SDCard");
            data.add (temp);

            temp = new HashMap<String, Object>();
            temp.put ("image", R.drawable.icon);
            temp.put ("text", "앱데이터");
            data.add (temp);
            SpinnerAdapter adapter = new ImageTextSpinnerAdapter (this, data);
            select_media.setAdapter (adapter);
            select_media.setOnItemSelectedListener (new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected (AdapterView<?> parent, View v, int position, long id) {

                    // The spinner positions equal MEDIA_SDCARD (0) and MEDIA_APPDATA (1), which
                    // map to media IDs 101 and 1401.
                    switch (position) {
                        case MEDIA_SDCARD:
                            mMediaID = 101;
                            break;
                        case MEDIA_APPDATA:
                            mMediaID = 1401;
                            break;
                    }

                    // Each selection change reloads the list for the newly chosen medium.
                    activity.setUserCertItems (mMediaID);
                }

                public void onNothingSelected (AdapterView<?> parent) { }
            } );
        } else {
            View select_media = findViewById (R.id.select_media);
            select_media.setLayoutParams (new LinearLayout.LayoutParams (0, 0));
            select_media.setVisibility (View.INVISIBLE);
        }
    }
    
    private void setUserCertItems (int mediaID)
    {
        ArrayList<XDetailData> cert_items = new ArrayList<XDetailData>();
        CertMgr certMgr = CertMgr.getInstance ();
        // CertMgr is queried with the media ID minus one, e.g. 1401 becomes 1400, and returns
        // indexes separated by tabs or newlines; an empty string gives an empty list.
        String indexes = certMgr.getMediaList (mediaID - 1, 1, 1);
        StringTokenizer tokens = new StringTokenizer (indexes, "\t\n");

        while (tokens.hasMoreTokens ()) {
            int index = Integer.parseInt (tokens.nextToken ());
            // Every index can yield several rows, each tagged with its index by XDetailDataParser.
            String data = certMgr.getCertTree (index, 2, 0, 5, "", null);

            cert_items.addAll (XDetailDataParser.parse (data, 3, index));
        }

        setListAdapter (new XDetailDataRowAdapter (this, cert_items));
    }

    @Override
    protected void onListItemClick (ListView l, View v, int position, long id)
    {
        super.onListItemClick (l, v, position, id);

        ArrayList<XDetailData> cert_items = new ArrayList<XDetailData> ();
		int mediaID = mMediaID;
        CertMgr certMgr = CertMgr.getInstance();
        // A second query with different arguments; the tapped position must point at the same
        // certificate here as in the displayed list, or get fails or picks another certificate.
        String indexes = certMgr.getMediaList(mediaID -  1, 1, 0);
        StringTokenizer tokens = new StringTokenizer(indexes, "\t\n");
        
        while (tokens.hasMoreTokens ()) {
            int index = Integer.parseInt (tokens.nextToken ());
            String data = certMgr.getCertTree(index, 2, 0, 0, "", null);
            
            cert_items.addAll (XDetailDataParser.parse (data, 0, index));
        }
        
        XDetailData selectedData = (XDetailData)cert_items.get (position);
        Intent intent;

        intent = new Intent(this, XecureSmartChangePasswordWithXecureKeypad.class);
        // Passes this screen's current media ID, not the selected row's own media ID.
        intent.putExtra ("xecure_smart_changepw_media_id_key", mMediaID);
        // The receiving screen gets the certificate's full value array rather than the XDetailData
        // object.
        intent.putExtra ("xecure_smart_changepw_data_key", selectedData.getValueArray ());
        /** 패스워드 변경  Activity 호출 **/
        startActivityForResult (intent, mXecureSmartChangePasswordCertificateID);
    }
}
