/*
 * Base activity that registers itself with ActivityStack and keeps static references to the most
 * recently created or resumed activity, so the static logout and setTabLoginIcon can act on
 * whatever is on screen. Every setContentView overload applies window insets to the new root view.
 * logout shows a progress dialog, runs LogoutHelper on a worker thread, then returns to the UI
 * thread to dismiss the dialog, refresh the tab login buttons and finish every stacked activity
 * except the main one.
 */
package com.ms.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import app.util.LogoutHelper;
import app.util.WindowInsetsHelper;

import com.mw.Android_KidsLove2.R;
import com.mw.Android_KidsLove2.activity.Android_KidsLove2Activity;

public class MActivity extends AppCompatActivity implements View.OnClickListener {

	protected final String TAG = this.getClass().getSimpleName();
	
	/**
	 * Static, so setLoginButtonBlock on any instance stops logout for every MActivity subclass
	 * until it is cleared.
	 */
	protected static boolean mIsLoginButtonBlock = false;
	/**
	 * Set in onCreate and onResume and moved to the main activity in onDestroy; logout and
	 * setTabLoginIcon dereference it, so an MActivity must have been created before either is
	 * called.
	 */
	static Activity mActivity;
	static Context mContext;
	private Button btn_tab_menu_home;
	private Button btn_tab_menu_expert;
	private Button btn_tab_menu_my;
	private Button btn_tab_menu_cert;

	/**
	 * progress dialog.
	 */
	protected static ProgressDialog pd = null;
	
	public MActivity() {}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		styleContentView();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		styleContentView();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		styleContentView();
	}

	/**
	 * Runs after every setContentView overload; it gives insets only to the first child of the
	 * content frame and does nothing when that frame is not a ViewGroup or is still empty.
	 */
	private void styleContentView() {
		View contentView = findViewById(android.R.id.content);
		if (!(contentView instanceof ViewGroup)) {
			return;
		}
		ViewGroup root = (ViewGroup) contentView;
		if (root.getChildCount() > 0) {
			WindowInsetsHelper.applyViewInsets(root.getChildAt(0));
		}
	}
	
	public static void logout() {
		if(mIsLoginButtonBlock)
			return;
		
		// The dialog is stored in the static pd so that the UI runnable posted from the worker
		// thread can dismiss it.
		pd = ProgressDialog.show(mContext, "", "로그아웃 중입니다.", true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				LogoutHelper.logout(mActivity);
				// LogoutHelper runs off the main thread, so dialog and view changes have to be
				// posted back to the UI thread.
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if(pd!=null)pd.dismiss();
						setTabLoginIcon();
					ActivityStack.getInstance().finishAll();
					}
				});
			}
		}).start();
		
		// Runs right after the thread starts, without waiting for LogoutHelper to finish.
		Android_KidsLove2Activity.getInstance().loadMainPage();
		
	}
	
	public static void setTabLoginIcon(){
		
		 Log.d("KSO", "setTabLoginIcon start");
		
		// Both buttons are looked up in the current static activity; layouts that lack either one
		// are left unchanged.
		View loginButton = mActivity.findViewById(R.id.btn_tab_menu_login);
		View logoutButton = mActivity.findViewById(R.id.btn_tab_menu_logout);
		
		if(loginButton == null || logoutButton == null) {
			Log.d("KSO", "setTabLoginIcon null");
			return;
		}
		// runOnUiThread runs the change at once on the main thread and posts it from any other
		// thread.
		mActivity.runOnUiThread(new Runnable() {  
			      public void run() {
						// Either flag alone is enough for the logged-in look.
						if(Android_KidsLove2Activity.isLoggedIn || Android_KidsLove2Activity.isLoginSuccess){
							loginButton.setVisibility(View.GONE);
							logoutButton.setVisibility(View.VISIBLE);
							logoutButton.setSelected(true);
						}else{
							loginButton.setVisibility(View.VISIBLE);
							logoutButton.setVisibility(View.GONE);
							logoutButton.setSelected(false);
						}
					}
			    }); 
		
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult [requestCode:" + requestCode +", resultCode:" + resultCode + "data:" + data + "]");
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		WindowInsetsHelper.setEdgeToEdge(getWindow());
		
		ActivityStack.getInstance().register(this);
		mActivity = this;
		mContext = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
		
		ActivityStack.getInstance().unregister(this);
		// Only when the dying activity is the static target is it replaced by the main activity,
		// so later static calls do not reach a destroyed activity.
		if (mActivity == this && Android_KidsLove2Activity.getInstance() != null) {
			mActivity = Android_KidsLove2Activity.getInstance();
			mContext = mActivity;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		// The resumed activity becomes the target for logout and for the tab refresh below.
		mActivity = this;
		mContext = this;
		setTabLoginIcon();
	}

	public void setLoginButtonBlock(boolean block) {
		mIsLoginButtonBlock = block;
	}
	
}
