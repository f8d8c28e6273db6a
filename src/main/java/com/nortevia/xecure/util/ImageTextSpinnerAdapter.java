/*
 * Binds each row map's "image" value to the icon view and its "text" value to text1 of the
 * platform activity_list_item layout, for both the closed and the drop-down spinner views.
 */
package com.nortevia.xecure.util;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 아이콘("image")과 글자("text")로 된 스피너 항목 어댑터
 */
public class ImageTextSpinnerAdapter extends SimpleAdapter {

	public ImageTextSpinnerAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
		super(context, data, android.R.layout.activity_list_item,
				new String[] { "image", "text" }, new int[] { android.R.id.icon, android.R.id.text1 });
		setDropDownViewResource(android.R.layout.activity_list_item);
	}
}
