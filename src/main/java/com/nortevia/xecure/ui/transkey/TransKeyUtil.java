/*
 * Sets up password-style EditText fields on an activity. When one is completed, it hands the
 * field's bytes to the activity as a TransKeyResultInterface, calls doNext and zeroes the array.
 * Completion comes either from the editor action listener set in setMTransKey or from
 * transKeyActivityResult, and both reach sendResult with the field's position in ids as the index.
 */
package com.nortevia.xecure.ui.transkey;

import android.app.Activity;
import android.content.Intent;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

/**
 * TransKey 입력란 설정과 결과 전달
 * 입력란은 화면의 EditText 이다. 입력을 마치면(완료 키 또는 requestCode 60000+n 의 결과) n 번째 입력란의
 * 바이트를 setTransKeyResult(n, bytes) 로 넘기고 doNext() 를 부른 다음, 자기 사본을 지운다.
 */
public class TransKeyUtil {
	private final static int transKeyID = 60000;

	/** keypadTypes 의 4 는 숫자 키패드 */
	private final static int KEYPAD_TYPE_NUMBER = 4;

	/**
	 * Returns false as soon as any argument is null or holds no bytes; with no arguments at all
	 * the loop never runs and the result is true.
	 */
	public boolean isResultsNotEmpty(byte[]... check) {
		for (int i = 0; i < check.length; i++) {
			if (check[i] == null || check[i].length == 0) {
				return false;
			}
		}
		return true;
	}

	public void setMTransKey(final Activity activity, final int[] ids, int[] hints, int[] maxLens, int[] keypadTypes) {
		for (int i = 0; i < ids.length; i++) {
			EditText editText = (EditText) activity.findViewById(ids[i]);
			final int index = i;

			if (hints != null) editText.setHint(hints[i]);
			if (maxLens != null && maxLens[i] > 0) {
				editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLens[i]) });
			}
			// A missing keypadTypes array, or any value other than 4, gives a text password field
			// instead of a numeric one.
			boolean number = keypadTypes != null && keypadTypes[i] == KEYPAD_TYPE_NUMBER;
			editText.setInputType(number ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD
					: InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					sendResult(activity, index, ids);
					return true;
				}
			});
		}
	}

	public void transKeyActivityResult(Activity activity, int requestCode, int resultCode, Intent data, int[] ids) {
		// Request codes are offset by 60000, so 60002 selects the third id; codes outside the ids
		// range, or any result other than RESULT_OK, are ignored.
		int index = requestCode - transKeyID;
		if (index < 0 || index >= ids.length || resultCode != Activity.RESULT_OK) {
			return;
		}
		sendResult(activity, index, ids);
	}

	private void sendResult(Activity activity, int index, int[] ids) {
		EditText editText = (EditText) activity.findViewById(ids[index]);
		byte[] result = editText.length() > 0 ? editText.getText().toString().getBytes() : null;

		// 화면이 TransKeyResultInterface 를 구현해야 한다
		TransKeyResultInterface aInterface = (TransKeyResultInterface) activity;
		aInterface.setTransKeyResult(index, result);
		aInterface.doNext();

		if (result != null) {
			for (int i = 0; i < result.length; i++) result[i] = 0;
		}
	}
}
