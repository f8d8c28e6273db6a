/*
 * Lists public certificates from CertMgr and opens the shared certificate menu in a slide panel
 * for the tapped row. The list is fetched and parsed in onCreate and again in refreshCertList,
 * which the menu calls after a successful delete. A row tap fetches the tree again in another
 * form, takes the entry at the tapped position and hands it to XecureSmartCertMgrMenu as a PUBLIC
 * certificate, so only detail and delete are offered. The back key and onPause close the panel.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.menu.XSlideMenuPanel;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecure.util.XDetailDataRowAdapter;

import java.util.ArrayList;

public class XecureSmartCertMgrPublic extends ListActivity {
	public final static int mXecureSmartCertMgrPublicID = 72300;
	
	private ArrayList<XDetailData> mPublicCertList = null;
	private XSlideMenuPanel mXSlideMenuPanel = null;
	
	// position of the last selected list item
	private int mSelectedPostion = -1;
	
	/**
	 * Fetches the certificate tree and shows it as rows; the list field is replaced, not merged.
	 */
	private void getPublicCertList() {
		CertMgr cm = CertMgr.getInstance();
		String result_count = cm.getCertTree(1, 1, 30, 5, "",  null);
		
		mPublicCertList = XDetailDataParser.parse(result_count, 3);
		setListAdapter(new XDetailDataRowAdapter(XecureSmartCertMgrPublic.this, mPublicCertList));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.crypto_xecure_smart_cert_mgr_public);
		mXSlideMenuPanel = (XSlideMenuPanel) findViewById(R.id.xslide_panel_menu);

		getPublicCertList();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open panel and consumes the key; otherwise the default handling runs.
		if(KeyEvent.KEYCODE_BACK == keyCode) {
			XSlideMenuPanel panel = (XSlideMenuPanel) findViewById(R.id.xslide_panel_menu);
			
			if(panel.isHide() == false) {
				panel.untoggle();
				
				return true;
			} 
		}

		return super.onKeyDown(keyCode, event);
	}
	

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		CertMgr cm = CertMgr.getInstance();
		// Fetch again with a different fourth argument and parse mode 0 to get the data the menu
		// needs; the tapped position indexes this list, so both queries must return the same
		// certificates in the same order.
		String result_count = cm.getCertTree(1, 1, 30, 0,  "", null);
		
		mPublicCertList = XDetailDataParser.parse(result_count, 0);		
		XDetailData certData = mPublicCertList.get(position);
		
		// Media 1 and type 1 (PUBLIC) select the detail-and-delete menu, and this activity becomes
		// the refresh target.
		XecureSmartCertMgrMenu.getInstance(XecureSmartCertMgrPublic.this).setCertOperationMenu(1, certData, 1, mXSlideMenuPanel);		
		
		// A tap on a new row hides the panel first, so the toggle below opens it for that row; a
		// repeat tap on the same row just toggles it.
		if(mSelectedPostion != position) {
			mXSlideMenuPanel.hide();
		} 
		
		mXSlideMenuPanel.toggle();
		mSelectedPostion = position;		
	}	
	
	@Override
	protected void onPause() {		
		// Hide the panel whenever the screen leaves the foreground.
		mXSlideMenuPanel.hide();
		super.onPause();		
	}
	
	public void refreshCertList() {			
		getPublicCertList();
	}
}
