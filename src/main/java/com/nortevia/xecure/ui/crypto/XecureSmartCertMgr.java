/*
 * Shows a three-entry menu of certificate lists and opens the screen for the tapped entry. Labels
 * and target activity classes sit in two parallel arrays, so the list position from
 * onListItemClick indexes both and the arrays must keep the same length and order.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * 인증서 관리 첫 화면: 사용자 / 공인 / 최상위 인증서 목록 중 하나를 연다.
 */
public class XecureSmartCertMgr extends ListActivity {
	private static final String[] mMenuNames = { "사용자 인증서", "공인 인증서", "최상위 인증서" };
	private static final Class<?>[] mMenuActivities = {
		XecureSmartCertMgrUser.class, XecureSmartCertMgrPublic.class, XecureSmartCertMgrRoot.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle("인증서 관리");
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mMenuNames));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		startActivity(new Intent(this, mMenuActivities[position]));
	}
}
