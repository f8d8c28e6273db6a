/*
 * Compound header view that inflates xtop_view into itself and fills its subject, description,
 * icon and right button from XML attributes. Text attributes may be literal strings or
 * '@type/name' references, which getString resolves through Resources.getIdentifier. The public
 * setters accept the same forms, so code can change the header text later.
 */
package com.nortevia.xecure.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mw.Android_KidsLove2.R;

public class XTopView extends LinearLayout {
	/**
	 * attrs is dereferenced without a check, so this constructor expects to be inflated from XML.
	 */
	public XTopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = 
				(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		addView(inflater.inflate(R.layout.xtop_view, this, false));
		
		// Lookups use a null namespace, so attributes are written without a prefix, e.g.
		// subject="@string/title".
		String subjectString = attrs.getAttributeValue(null, "subject");
		String descriptionString = attrs.getAttributeValue(null, "description");
		// Yields -1 when icon is absent, and setIcon ignores ids that are not positive, leaving
		// the layout's own image in place.
		int idInt = attrs.getAttributeResourceValue(null, "icon", -1);
		String buttonString = attrs.getAttributeValue(null, "button_text");
		
		setSubject(subjectString);
		setDescription(descriptionString);
		setIcon(idInt);
		setButton(buttonString);
		
		findViewById(R.id.top_subject_text).requestFocus();
	}
	
	private String getString(String resString) {
		String returnVal = "";
		if (resString == null || "".equals(resString)) {
			return returnVal;
		}
		if (resString.charAt(0) == '@') {	// res 파일에서 읽어와야 함.
			int resId = getResources().getIdentifier(resString.substring(1), null, getContext().getPackageName());
			returnVal = getResources().getString(resId);
		} else {
			returnVal = resString;
		}
		return returnVal;
	}
	
	private void setButton(String buttonString) {
		Button button = (Button) findViewById(R.id.top_right_button);
		if (buttonString == null || "".equals(buttonString)) {
			// INVISIBLE hides the button but keeps its space in the row, unlike GONE.
			button.setVisibility(INVISIBLE);
		} else {
			buttonString = getString(buttonString);
			button.setText(buttonString);
		}
	}

	private void setIcon(int idInt) {
		ImageView imageView = (ImageView) findViewById(R.id.top_icon_image);
		if (idInt > 0) {
			imageView.setImageResource(idInt);
		}
	}

	public void setDescription(String descriptionString) {
		descriptionString = getString(descriptionString);
		TextView textView = (TextView) findViewById(R.id.top_desc_text);
		textView.setText(descriptionString);
	}
	public void setSubject(String subjectString) {
		subjectString = getString(subjectString);
		TextView textView = (TextView) findViewById(R.id.top_subject_text);
		textView.setText(subjectString);
	}
}
