/*
 * Holds the result code and a parcel-copied Intent from an activity launched by
 * BlockerActivityUtil, plus a finished flag guarded by this object's monitor. The launching thread
 * blocks in waitForFinish until finish sets the flag and calls notifyAll.
 */
package com.nortevia.xecure.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;

/**
 * BlockerActivityUtil 로 띄운 액티비티의 결과.
 * 결과 Intent 는 파셀 복사본으로 보관한다 (호출한 화면이 넣은 byte[] 를 곧바로 지우기 때문).
 */
public class BlockerActivityResult {
	private int mResultCode = Activity.RESULT_CANCELED;
	private Intent mResultData = null;
	private boolean mFinished = false;

	public int getResultCode() {
		return mResultCode;
	}

	public Intent getResultData() {
		return mResultData;
	}

	public void setBlockerResult(int resultCode) {
		setBlockerResult(resultCode, null);
	}

	public void setBlockerResult(int resultCode, Intent data) {
		mResultCode = resultCode;
		// Clears earlier data first, so setBlockerResult(code) without an Intent leaves no stale
		// Intent behind.
		mResultData = null;
		if (data != null) {
			Parcel parcel = Parcel.obtain();
			try {
				data.writeToParcel(parcel, 0);
				parcel.setDataPosition(0);
				mResultData = Intent.CREATOR.createFromParcel(parcel);
			} finally {
				parcel.recycle();
			}
		}
	}

	synchronized void finish() {
		mFinished = true;
		notifyAll();
	}

	synchronized void waitForFinish() {
		while (!mFinished) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
