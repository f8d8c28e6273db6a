package com.daou.smartpush.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import java.util.HashMap;

/**
 * 푸시 다이얼로그 화면의 바탕. 푸시 extras 를 HashMap 으로 모아 onPushMessage(type, data) 로 넘긴다.
 */
public abstract class DialogView extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HashMap<String, Object> data = new HashMap<String, Object>();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				data.put(key, extras.get(key));
			}
		}
		String category = getIntent().getStringExtra("type");
		onPushMessage(category != null ? category : "", data);
	}

	public abstract void onPushMessage(String category, HashMap data);

	/** 잠금 화면 위에 보이고 화면을 켠다. */
	public void applyWindowFlags() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	/** 같은 푸시 extras 로 target 화면을 연다. */
	public void startTargetActivity(Class<?> target) {
		Intent intent = new Intent(this, target);
		if (getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}
		startActivity(intent);
	}
}
