/*
 * ListActivity counterpart of MActivity: it applies window insets after each setContentView and
 * registers and unregisters itself with ActivityStack. Tab clicks load a page in the main
 * activity's web view and then finish all stacked activities so the main one is shown again. On
 * resume it marks the cert tab as selected and shows or hides the app and web login/logout buttons
 * from the main activity's static login flags. Unlike MActivity, the block flag and progress
 * dialog belong to each instance, and setTabLoginIcon works on this activity's own views.
 */
package com.ms.android;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.util.WindowInsetsHelper;

import com.mw.Android_KidsLove2.R;
import com.mw.Android_KidsLove2.activity.Android_KidsLove2Activity;

/**
 * 부모 클래스가 ListActivity이다.
 */
public class MListActivity extends ListActivity implements View.OnClickListener {

	protected final String TAG = this.getClass().getSimpleName(); 
	
	/**
	 * Per-instance flag, unlike the static one in MActivity, so setting it here affects only this
	 * activity.
	 */
	protected boolean mIsLoginButtonBlock = false;
	/**
	 * progress dialog.
	 */
	protected ProgressDialog pd;
	
	
	public MListActivity() {}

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
	 * Called after every setContentView overload; it applies insets to the first child of the
	 * content frame and does nothing if that frame is not a ViewGroup or has no children.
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
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult [requestCode:" + requestCode +", resultCode:" + resultCode + "data:" + data + "]");
	}

	
	/**
	 * Each tab id loads its page into the main activity's web view and then finishes every other
	 * registered activity, leaving the main activity in front; ids not matched here are ignored.
	 */
	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		if (id == R.id.btn_tab_menu_home) {
			Android_KidsLove2Activity.getInstance().loadWebView("https://mcis.childcare.go.kr//usr/mLoginView.do", false);
			ActivityStack.getInstance().finishAll();
		} else if (id == R.id.btn_tab_menu_expert) {
			Android_KidsLove2Activity.getInstance().loadWebView("https://mcis.childcare.go.kr//counsel/selectCounselList.do?bbsCd=1005", false);
			ActivityStack.getInstance().finishAll();
		} else if (id == R.id.btn_tab_menu_my) {
			Android_KidsLove2Activity.getInstance().loadWebView("https://mcis.childcare.go.kr//myroom/payment/selectPaymentInfo.do", false);
			ActivityStack.getInstance().finishAll();
		} else if (id == R.id.btn_menu_new_menu) {
			// Here the stacked activities are finished before the page is loaded; both orders end
			// with the main activity showing the new page.
			ActivityStack.getInstance().finishAll();
			Android_KidsLove2Activity.getInstance().loadWebView("https://mcis.childcare.go.kr//customize/customizeMi.jsp?flag=Main&bbsCd=1067", false);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		WindowInsetsHelper.setEdgeToEdge(getWindow());
		
		ActivityStack.getInstance().register(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		
		ActivityStack.getInstance().unregister(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		
		/*
		 * tab bar의 인증 버튼을 선택상태로 만들어 준다.
		 */
		Button tabMain = (Button)findViewById(R.id.btn_tab_menu_cert);
		// Layouts without a cert tab button skip the highlight.
		if(tabMain != null){
			tabMain.setSelected(true);
			// Context.getColor(int) requires API 23 or newer.
			tabMain.setTextColor(getColor(R.color.color_0175E4));
		}
		setTabLoginIcon();
		
	}
	
	public void setLoginButtonBlock(boolean block) {
		mIsLoginButtonBlock = block;
	}

	

	/**
	 * Reads the main activity's static login flags each time, so calling it from onResume brings
	 * the buttons up to date after a login or logout done elsewhere.
	 */
	public void setTabLoginIcon(){
				
				View loginButton = findViewById(R.id.btn_tab_menu_login);
				View logoutButton = findViewById(R.id.btn_tab_menu_logout);
				View webLoginButton = findViewById(R.id.btn_tab_menu_web_login);
				View webLogoutButton = findViewById(R.id.btn_tab_menu_web_logout);
				
				// The app login/logout pair is required; without it the web pair is not touched
				// either.
				if(loginButton == null || logoutButton == null) {
					return;
				}
				
				if(Android_KidsLove2Activity.isLoggedIn || Android_KidsLove2Activity.isLoginSuccess){
					loginButton.setVisibility(View.GONE);
					logoutButton.setVisibility(View.VISIBLE);
				}else{
					loginButton.setVisibility(View.VISIBLE);
					logoutButton.setVisibility(View.GONE);
				}
				
				// The web pair is optional and is checked only after the app pair has already been
				// updated, so a layout with just the app buttons still gets the right state.
				if(webLoginButton == null || webLogoutButton == null) {
					return;
				}
				
				if(Android_KidsLove2Activity.isLoggedIn || Android_KidsLove2Activity.isLoginSuccess){
					webLoginButton.setVisibility(View.GONE);
					webLogoutButton.setVisibility(View.VISIBLE);
				}else{
					webLoginButton.setVisibility(View.VISIBLE);
					webLogoutButton.setVisibility(View.GONE);
				}
				
	}

}
