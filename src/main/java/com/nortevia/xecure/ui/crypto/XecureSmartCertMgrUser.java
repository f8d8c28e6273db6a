/*
 * Shows the certificates of one storage medium as a list and opens a slide-out menu of certificate
 * operations for a tapped row. onCreate picks the medium id from the static EnvironmentConfig
 * flags. It then either builds a two-entry medium spinner whose selection reloads the list, or
 * loads the list directly. setUserCertItems and onListItemClick both rebuild certificate data from
 * CertMgr for the medium held in mMediaID. Operations started from the menu report back through
 * onActivityResult, which shows a result dialog and, for some results, reloads the list via
 * refreshCertList.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.menu.XSlideMenuPanel;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.ImageTextSpinnerAdapter;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecure.util.XDetailDataRowAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class XecureSmartCertMgrUser extends ListActivity
{
    public static final int     mXecureSmartCertMgrUserID   = 72100;
    public static final String  mOperationResultKey         = "xecure_smart_cert_mgr_result_key";
    public static final int     MEDIA_SDCARD                = 0;
    public static final int     MEDIA_APPDATA               = 1;
    private XSlideMenuPanel     mXSlideMenuPanel;
    private int                 mMediaID                    = XecureSmart.mDefaultMediaID;
    /**
     * Last clicked row, or -1 before any click, so the first click always counts as a new row in
     * onListItemClick.
     */
    private int                 mSelectedPostion            = -1;

    /**
     * The spinner is used only when neither single-medium flag is set; otherwise its view is
     * collapsed and the medium stays as chosen in onCreate.
     */
    private void setSpinner()
    {
        if(EnvironmentConfig.mSDCardOnlyUse==false && EnvironmentConfig.mAppDataOnlyUse==false)
        {
            Spinner spinner = (Spinner) findViewById(R.id.select_media);
            ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
            HashMap<String, Object> map;
            map = new HashMap<String, Object>();
            map.put("image", R.drawable.sdcard);
            map.put("text", "SDCard");
            list.add(map);
            map = new HashMap<String, Object>();
            map.put("image", R.drawable.icon);
            map.put("text", "앱데이터");
            list.add(map);

            spinner.setAdapter(new ImageTextSpinnerAdapter(this, list));

            final XecureSmartCertMgrUser activity = this;

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // Row 0 maps to medium 101 and row 1 to 1401, the same values onCreate uses
                    // for the single-medium flags; any other position keeps the previous id but
                    // still reloads.
                    switch(position)
                    {
                    case 0:
                        mMediaID = 101;
                        break;
                    case 1:
                        mMediaID = 1401;
                        break;
                    }

                    activity.setUserCertItems(mMediaID);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {

                }
            });
        }
        else
        {
            View selectMediaContainer = findViewById(R.id.select_media);
            
            // Zero width and height stop the hidden view from taking layout space, and INVISIBLE
            // stops it from being drawn.
            selectMediaContainer.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            selectMediaContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Asks CertMgr for the medium list, expecting numeric ids separated by tabs or newlines. It
     * fetches each id's certificate tree, parses it with type 3 and concatenates the rows into one
     * adapter. An empty list string gives an empty list, and a non-numeric token throws
     * NumberFormatException.
     */
    private void setUserCertItems(int mediaID)
    {
        ArrayList<XDetailData> ddList = new ArrayList<XDetailData>();
        CertMgr cm = CertMgr.getInstance();
        // The list call takes the medium id minus one, so medium 101 queries 100 and 1401 queries
        // 1400.
        String certMediaList = cm.getMediaList(mediaID - 1, 1, 1);
        StringTokenizer tokenizer = new StringTokenizer(certMediaList, "\t\n");

        while(tokenizer.hasMoreTokens())
        {
            int id = Integer.parseInt(tokenizer.nextToken());
            String certTree = cm.getCertTree(id, 2, 0, 5, "", null);

            ddList.addAll(XDetailDataParser.parse(certTree, 3, id));
        }

        setListAdapter(new XDetailDataRowAdapter(this, ddList));
    }

    /**
     * The failure and cancel result codes are checked before the integer extra, so they win even
     * if an extra is present. With no data the extra defaults to -1, which ends in the silent
     * return. For example, a successful password change arrives as RESULT_OK with extra 1, which
     * shows the success message and reloads the list.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        int result = -1;
        if(data != null)
        {
            result = data.getIntExtra(mOperationResultKey, -1);
        }

        String msg = "";
        if(XecureSmartChangePassword.RESULT_PASSWD_FAIL==resultCode)
        {
            msg = getString(R.string.requested_task_fail);
        }
        else if(RESULT_CANCELED==resultCode)
        {
            msg = getString(R.string.requested_task_canceled);
        }
        else if(0==result)
        {
            msg = getString(R.string.xecure_smart_cert_mgr_verify_vid_success);
        }
        else if(1==result)
        {
            msg = getString(R.string.xecure_smart_cert_mgr_change_password_success);

            refreshCertList();
        }
        else if(3==result)
        {
            msg = getString(R.string.xecure_smart_cert_mgr_movetoappdata_certificate_success);

            refreshCertList();
        }
        else
        {
            // Results other than 0, 1 and 3 show no dialog.
            return;
        }

        if(msg.length() > 0)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("알림").setPositiveButton("확인", null).setMessage(msg).show();
        }

    }

    /**
     * mMediaID must be fixed from the flags before setSpinner runs. When both media are in use,
     * the list is not loaded here but by the spinner's selection listener.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crypto_xecure_smart_cert_mgr_user);

        mXSlideMenuPanel = (XSlideMenuPanel) findViewById(R.id.xslide_panel_menu);
        
        if(EnvironmentConfig.mSDCardOnlyUse==true)
            mMediaID = 101;
        else if(EnvironmentConfig.mAppDataOnlyUse==true)
            mMediaID = 1401;
        
        setSpinner();
        
        // When the combined-media flag is off, the list is loaded at once and the copy section is
        // collapsed the same way as the spinner.
        if(EnvironmentConfig.mSDCardAppDataUse==false)
        {
            setUserCertItems(mMediaID);
            View copyContainer = findViewById(R.id.media_and_copy_layout);
            
            copyContainer.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            copyContainer.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first closes an open slide menu and consumes the key; the default handling runs
        // only when the menu is hidden.
        if(KeyEvent.KEYCODE_BACK == keyCode)
        {
            XSlideMenuPanel panel = (XSlideMenuPanel) findViewById(R.id.xslide_panel_menu);

            if(!panel.isHide())
            {
                panel.untoggle();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Rebuilds certificate data with CertMgr arguments that differ from setUserCertItems: list
     * argument 0 instead of 1, and tree and parse arguments 0 instead of 5 and 3. The clicked
     * position is used as an index into this rebuilt list.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        ArrayList<XDetailData> ddList = new ArrayList<XDetailData>();
        
        super.onListItemClick(l, v, position, id);

        int certMediaID = mMediaID;
        CertMgr cm = CertMgr.getInstance();
        String certMediaList = cm.getMediaList(certMediaID - 1, 1, 0);
        StringTokenizer tokenizer = new StringTokenizer(certMediaList, "\t\n");

        while(tokenizer.hasMoreTokens())
        {
            int mediaType = Integer.parseInt(tokenizer.nextToken());
            String certTree = cm.getCertTree(mediaType, 2, 0, 0, "", null);

            ddList.addAll(XDetailDataParser.parse(certTree, 0, mediaType));
        }

        XDetailData data = ddList.get(position);
        
        // The menu gets mode 0 for medium 101 and mode 3 for any other medium, together with the
        // row's own medium id.
        if(mMediaID == 101)
            XecureSmartCertMgrMenu.getInstance(this).setCertOperationMenu(data.getMediaID(), data, 0, mXSlideMenuPanel);
        else
            XecureSmartCertMgrMenu.getInstance(this).setCertOperationMenu(data.getMediaID(), data, 3, mXSlideMenuPanel);
        
        // Clicking a different row hides the panel first so toggle starts from the hidden state;
        // clicking the same row again only toggles it.
        if(mSelectedPostion != position)
        {
            mXSlideMenuPanel.hide();
        }
        
        mXSlideMenuPanel.toggle();
        mSelectedPostion = position;
    }

    /**
     * Hides the slide menu whenever the screen leaves the foreground.
     */
    protected void onPause()
    {
        mXSlideMenuPanel.hide();
        super.onPause();
    }

    /**
     * Reloads the list for the current medium; onActivityResult calls it after results 1 and 3.
     */
    public void refreshCertList()
    {
        setUserCertItems(mMediaID);
    }
}
