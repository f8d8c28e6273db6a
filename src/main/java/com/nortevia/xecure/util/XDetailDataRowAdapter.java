/*
 * Fills the platform two-line list item for each certificate row. The first line holds the subject
 * CN with an optional renewal or expiry note, and the second joins issuer and expiry date. Rows
 * may come in two field layouts, told apart by their field count.
 */
package com.nortevia.xecure.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 인증서 목록 행 어댑터: 주체 CN, 발급자와 만료일
 */
public class XDetailDataRowAdapter extends ArrayAdapter<XDetailData> {
	private boolean mShowState;

	public XDetailDataRowAdapter(Context context, ArrayList<XDetailData> list) {
		this(context, list, true);
	}

	/**
	 * @param showState - 갱신/만료 상태를 행에 표시할지 여부
	 */
	public XDetailDataRowAdapter(Context context, ArrayList<XDetailData> list, boolean showState) {
		super(context, android.R.layout.simple_list_item_2, list);
		mShowState = showState;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
		XDetailData data = getItem(position);
		// 목록 형식(3)과 상세 형식(0)의 필드 위치가 다르다.
		boolean list = data.getValueArray().length <= 5;
		// Five or fewer fields means the list layout, so subject, issuer and expiry come from
		// fields 2, 3 and 4; longer rows use fields 7, 4 and 6. Only in the longer layout is the
		// issuer reduced with getCNFromRDN.
		String subject = XUtil.getCNFromRDN(data.getValue(list ? 2 : 7));
		String issuer = list ? data.getValue(3) : XUtil.getCNFromRDN(data.getValue(4));
		String expiry = data.getValue(list ? 4 : 6);
		String state = data.getValue(0);
		if (mShowState && "1".equals(state)) subject += " (갱신 필요)";
		if (mShowState && "2".equals(state)) subject += " (만료)";
		((TextView) row.findViewById(android.R.id.text1)).setText(subject);
		((TextView) row.findViewById(android.R.id.text2)).setText(issuer + " / " + expiry);
		return row;
	}
}
