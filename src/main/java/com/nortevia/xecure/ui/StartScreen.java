/*
 * Shows a splash layout and, after a fixed delay, initializes the native and certificate-sharing
 * libraries, then replaces itself with TBrowser. When XUtil.checkResourcesUpdate reports an
 * update, a progress dialog that cannot be cancelled stays up for the whole delay. The delayed
 * task dismisses it only after the core config has been rewritten.
 */
package com.nortevia.xecure.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.ui.browser.TBrowser;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecurecertshare.client.XCSInitialize;
import com.nortevia.xecurekeypad.XKCoreWrapperToJni;

public class StartScreen extends Activity {
	/**
	 * Delay in milliseconds before the delayed task runs, so 2000 gives a two-second splash.
	 */
	protected int mSplashTime = 2000;
	static final int RESOURCE_UPDATE_DIALOG = 1;
	
	public void onBackPressed() {	/*버튼으로 뒤로가기 무시*/ };
	private void initializeLibrary() {
		XCSInitialize mXCSInitialize = new XCSInitialize();
		mXCSInitialize.setPackageName(this.getPackageName());
		mXCSInitialize.initializeLibrary();
	}
	
	private void postInitialize() {
		Intent intent = new Intent(this, TBrowser.class);
		startActivity(intent);
		// Calling finish() removes the splash from the back stack, so leaving the browser never
		// returns here.
		finish();
	}
	
	/** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.start_screen);
        
        // The flag is final so the Runnable can read it, and one flag decides both showDialog and
        // dismissDialog, which keeps the two calls paired.
        final boolean needUpdate = XUtil.checkResourcesUpdate(getApplicationContext());
        if( needUpdate ) showDialog(RESOURCE_UPDATE_DIALOG);
        
        // The Handler is created on the main thread, so run() executes there once mSplashTime has
        // passed.
        new Handler().postDelayed(new Runnable(){ 
        	@Override 
            public void run(){ 
            	if (needUpdate) {
    				XUtil.initializeXecureCoreConfig(getApplicationContext(), false);
    				dismissDialog(RESOURCE_UPDATE_DIALOG);
    			}
            	// Both library initializations finish before postInitialize starts TBrowser.
            	XKCoreWrapperToJni.initializeLibrary(StartScreen.this);
            	
            	initializeLibrary();
            	postInitialize();
            } 
        }, mSplashTime);
    }
	
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        // Any id other than RESOURCE_UPDATE_DIALOG falls through and returns null.
        switch (id) {
       		case RESOURCE_UPDATE_DIALOG:
	            ProgressDialog workingProg = new ProgressDialog(this, R.style.ResourceUpdateDialog);
				workingProg.setMessage(getString(R.string.resource_initialize));
				workingProg.setIndeterminate(true);
				workingProg.setCancelable(false);
				dialog = workingProg;
				break;
        }
        return dialog;
    }
	
}
