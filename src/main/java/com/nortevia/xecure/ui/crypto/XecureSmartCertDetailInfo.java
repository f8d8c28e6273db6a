/*
 * Shows certificate detail fields as a two-line list. The string array extra is wrapped in an
 * XDetailData, and each list item is just a row index. getView looks up that index to fill the key
 * text and value lines.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nortevia.xecure.util.XDetailData;

/**
 * 인증서 상세 정보 (상세 형식 0 의 값들을 "항목 : 값" 으로 보여 준다)
 * 엑스트라: parsed_xdetail_data_key (String[]), cert_location_key (저장매체 아이디)
 */
public class XecureSmartCertDetailInfo extends ListActivity {
	public static final String mDetailDataKey = "parsed_xdetail_data_key";
	public static final String mCertLocationKey = "cert_location_key";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final XDetailData data = new XDetailData(getIntent().getStringArrayExtra(mDetailDataKey), 0);
		String[] values = data.getValueArray();
		// The items are indices 0 to n-1, so each position maps directly into data; for example, 3
		// values give rows {0,1,2}.
		Integer[] rows = new Integer[values.length];
		for (int i = 0; i < rows.length; i++) rows[i] = i;

		setTitle("인증서 상세 정보");
		setListAdapter(new ArrayAdapter<Integer>(this, android.R.layout.simple_list_item_2, android.R.id.text1, rows) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super inflates or recycles simple_list_item_2 and puts the Integer's text in
				// text1, which the next lines overwrite.
				View row = super.getView(position, convertView, parent);
				((TextView) row.findViewById(android.R.id.text1)).setText(data.getKeyText(position));
				((TextView) row.findViewById(android.R.id.text2)).setText(data.getValue(position));
				return row;
			}
		});
	}
}
