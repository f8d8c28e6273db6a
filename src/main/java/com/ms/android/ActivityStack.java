package com.ms.android;

import android.app.Activity;
import android.util.Log;

import com.mw.Android_KidsLove2.activity.Android_KidsLove2Activity;

import java.util.ArrayList;

/**
 * Acivity의 관리를 좀더 쉽게 하기 위해서
 */
public class ActivityStack {
    
	private ArrayList activities = null;
    
    private static ActivityStack instance = null;
    
    public static ActivityStack getInstance() {
        if(null == instance) {
            instance = new ActivityStack();
        }
        
        return instance;
    }
    
    private ActivityStack() {
       activities = new ArrayList();
    }
	
	/**
	 * @param activity
	 */
	public void register(Activity activity) {
		activities.add(activity);
	}
	
	/**
	 * 메인 Activity를 제외한 등록된 모든 Activity를 종료한다.
	 */
	public void finishAll() {
		Log.d("KSO","login finashAllActivity");
		for(Object a : activities) {
			if(!(a instanceof Android_KidsLove2Activity)){
				((Activity)a).finish();
			}
		}
	}
	
	/**
	 * 위에 쌓인 Activity를 닫고 메인 Activity로 돌아간다 (finishAll).
	 */
	public void finishTop() {
		finishAll();
	}

	/**
	 * 메인 Activity를 제외한 등록된 모든 Activity를 종료한다 (finishAll).
	 */
	public void clear() {
		finishAll();
	}

	/**
	 * @param activity
	 * @return
	 */
	public boolean unregister(Activity activity) {
		return activities.remove(activity);
	}
}
