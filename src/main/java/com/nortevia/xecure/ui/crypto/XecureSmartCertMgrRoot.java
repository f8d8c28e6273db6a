/*
 * Lists root certificates from CertMgr and opens the shared certificate menu in a slide panel for
 * the tapped row. onCreate caches the CertMgr instance before the first fetch, and refreshCertList
 * repeats that fetch. A row tap fetches the tree again in another form, takes the entry at the
 * tapped position and passes it as a ROOT certificate, so the menu offers detail and root
 * verification. The back key and onPause close the panel.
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

public class XecureSmartCertMgrRoot extends ListActivity {
	public final static int mXecureSmartCertMgrRootID = 72400; 
	
	private XSlideMenuPanel mXSlideMenuPanel = null;
	private CertMgr mCertMgr = null;
	
	// position of the last selected list item
	private int mSelectedPostion = -1;

	/**
	 * Fetches and shows the tree; needs mCertMgr set in onCreate first.
	 */
	private void showCertList() {
		String result_count = mCertMgr.getCertTree(1, 0, 30, 5,  "",  null);
		ArrayList<XDetailData> partialList = XDetailDataParser.parse(result_count, 3);
		setListAdapter(new XDetailDataRowAdapter(XecureSmartCertMgrRoot.this, partialList));		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.crypto_xecure_smart_cert_mgr_root);
		mXSlideMenuPanel = (XSlideMenuPanel) findViewById(R.id.xslide_panel_menu);
		
		mCertMgr = CertMgr.getInstance();
		showCertList();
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
		
		// The tapped position indexes this second fetch, so it must list the same certificates in
		// the same order as the displayed one.
		String result_count = mCertMgr.getCertTree(1, 0, 30, 0,  "", null);
		ArrayList<XDetailData> partialList = XDetailDataParser.parse(result_count, 0);		
		XDetailData certData = partialList.get(position);
		
		// Type 2 (ROOT) gives the detail and root-verification buttons.
		XecureSmartCertMgrMenu.getInstance(XecureSmartCertMgrRoot.this).setCertOperationMenu(1, certData, 2, mXSlideMenuPanel);		
		
		// A tap on a new row hides the panel first so the toggle opens it for that row; a repeat
		// tap on the same row just toggles it.
		if(mSelectedPostion != position) {
			mXSlideMenuPanel.hide();
		} 
		
		mXSlideMenuPanel.toggle();
		mSelectedPostion = position;		
	}
	
	@Override
	protected void onPause() {
		mXSlideMenuPanel.hide();
		super.onPause();
	}
	
	public void refreshCertList() {			
		showCertList();
	}
}
