/*
 * A custom FrameLayout that puts a browser toolbar (home, back, forward, refresh and a menu
 * toggle) and a slide-out menu of certificate and settings buttons around a WebView that the host
 * supplies. The constructor inflates the layout, reads the start and usage-info URLs from XML
 * attributes, wires the toolbar and builds the menu buttons in the order given by
 * EnvironmentConfig. Navigation methods use mWebView, so setWebView must be called before any
 * toolbar button is pressed. Most menu buttons cast the context to Activity to launch another
 * screen and then hide the panel. XBrowserViewClient dims the back and forward buttons to match
 * history and sends media links to outside apps.
 */
package com.nortevia.xecure.ui.browser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgr;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrCopySimple;
import com.nortevia.xecure.ui.crypto.XecureSmartConfig;
import com.nortevia.xecure.ui.crypto.XecureSmartInfo;
import com.nortevia.xecure.ui.crypto.XecureSmartSessionList;
import com.nortevia.xecure.ui.menu.XSlideMenuPanel;
import com.nortevia.xecure.ui.xcs.XecureSmartCertMgrCopyWithXCS;
import com.nortevia.xecure.ui.xcs.XecureSmartCertMgrExportSelectWithXCS;
import com.nortevia.xecure.ui.xkeypad.XecureSmartCertMgrInputVIDWithXecureKeypad;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.yessign.ConnectToYessignApp;
import com.nortevia.xecure.yessign.SelectExportCertificateList;

import java.util.ArrayList;

public class XNavigator extends FrameLayout {	
	private FrameLayout mMainFrameLayout = null;
	private WebView mWebView = null;	

	// XBrowser 시작 URL
	private String mHomeUrl = null;

	// 인증서 사용 정보 URL
	private String mCertUsageInfoURL = null;

	// main toolbar
	private ImageButton mHomeImgBtn = null;
	private ImageButton mBackwardImgBtn = null;
	private ImageButton mForwardImgBtn = null;
	private ImageButton mRefreshImgBtn = null;
	private ImageButton mClientCSMImgBtn = null;
	
	// menu panel
	private XSlideMenuPanel mXSlideMenuPanel = null;

	// menu buttons
	private ImageButton mCSMMenuSessionImgBtn = null;
	private ImageButton mCSMMenuCertMgrImgBtn = null;
	private ImageButton mCSMMenuConfigImgBtn = null;
	private ImageButton mCSMMenuAboutImgBtn = null;
	private ImageButton mCSMMenuCertCopyImgBtn = null;
	private ImageButton mCSMMenuCertCopySimpleImgBtn = null;
	private ImageButton mCSMMenuCertUsageInfoImgBtn = null;
	
	/**
	 * Must be built from XML with a non-null attribute set, because attrs is read directly. The
	 * inflated layout is added as this view's single child, and all toolbar lookups go through it.
	 */
	public XNavigator(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
        // Inflating with attachToRoot false returns the layout's own root rather than this view,
        // which the cast to FrameLayout and the explicit addView below rely on.
        mMainFrameLayout = (FrameLayout) layoutInflater.inflate(R.layout.xnavigator, this, false);
        addView(mMainFrameLayout);

        // 시작 페이지 URL
        mHomeUrl = attrs.getAttributeValue(null, "homeURL");
        // When the layout gives no homeURL attribute, the test page on the configured server is used instead.
        if (mHomeUrl == null) {
        	mHomeUrl = "http://" + context.getString(R.string.xecure_server_address) + ":8888/xecuresmart/test/xs_test.jsp";
        }               
        
        // 인증서 사용 정보 표시 URL (기본값은 빈 문자열임)
        mCertUsageInfoURL = attrs.getAttributeValue(null, "certUsageInfoURL");
        // navigateUrl skips blank URLs, so the usage-info menu button does nothing until a real
        // URL is given here or through setCertUsageInfoURL.
        if (mCertUsageInfoURL == null) {        	
        	mCertUsageInfoURL = "";
        }
        
        // These ids must exist in the xnavigator layout; a missing id leaves a null field and
        // addListeners then fails.
        mHomeImgBtn = (ImageButton)mMainFrameLayout.findViewById(R.id.xbrowser_toolbar_home);        
        mBackwardImgBtn = (ImageButton)mMainFrameLayout.findViewById(R.id.xbrowser_toolbar_backward);
        mForwardImgBtn = (ImageButton)mMainFrameLayout.findViewById(R.id.xbrowser_toolbar_forward);
        mRefreshImgBtn = (ImageButton)mMainFrameLayout.findViewById(R.id.xbrowser_toolbar_refresh);
        mClientCSMImgBtn = (ImageButton)mMainFrameLayout.findViewById(R.id.xbrowser_toolbar_client_sm);
        mXSlideMenuPanel = (XSlideMenuPanel)mMainFrameLayout.findViewById(R.id.client_sm_panel_menu);
        
		// Listeners come first and the menu second, both after the lookups above, since each one
		// uses the fields those lookups fill.
		addListeners();
		
		initializeMenuPanel();
	}		
	
	/**
	 * The toolbar handlers read mHomeUrl and mWebView when clicked, not when the handler is
	 * attached, so later setHomeURL or setWebView calls take effect.
	 */
	private void addListeners() {
		mHomeImgBtn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				navigateUrl(mHomeUrl);
			}
		});

		mBackwardImgBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goBackward();
			}
		});
		
		mForwardImgBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onForward();
			}
		});
		
		mRefreshImgBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onRefresh();
			}
		});
		
		mClientCSMImgBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pressing up from the toggle button moves focus into the menu; each menu button
				// points focus down back to this toggle, which gives a two-way focus path.
				mClientCSMImgBtn.setNextFocusUpId(R.id.menu_layout);
				mXSlideMenuPanel.toggle();
			}
		});
	}
				
	/**
	 * canGoBack guards against pressing back on the first history entry; onForward applies the
	 * same check going forward.
	 */
	private void goBackward() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		}
	}
	
	/**
	 * Builds the panel's buttons in the order of the configured id array. For example {1, 0, 99}
	 * gives the certificate manager button, then the session button, and 99 is skipped by the
	 * default branch. A repeated id creates a second button and overwrites the matching field.
	 */
	private void initializeMenuPanel() {
		ArrayList<ImageButton> menuButtons = new ArrayList<ImageButton>();
		
		ImageButton menuButton;

		int menuButtonIds[] = EnvironmentConfig.mSlideMenuButtons;
		for(int i=0; i < menuButtonIds.length; i++) {
			switch(menuButtonIds[i]) {
			case 0:
				menuButton = this.makeShowSessionInfoBtn();
				break;
			case 1:
				menuButton = this.makeShowCertMgrBtn();
				break;
			case 2:
				menuButton = this.makeShowInfoBtn();
				break;
			case 3:
				menuButton = this.makeShowAboutBtn();
				break;
			case 13:
				menuButton = this.makeExportCertificateBtn();
				break;
			case 14:
				menuButton = this.makeImportCertificateBtn();
				break;
			case 10:
				menuButton = this.makeShowCertCopyBtn();
				break;
			case 11:
				menuButton = this.makeShowCertCopySimpleBtn();
				break;
			case 12:
				menuButton = this.makeShowCertUsageInfoBtn();
				break;
			case 91:
				menuButton = this.makeShowCertCopyWithXCS();
				break;
			case 92:
				menuButton = this.makeShowCertExportWithXCS();
				break;
			// continue skips the add below, so an unknown id never puts a stale or null menuButton
			// into the list.
			default:
				continue;
			}
			menuButtons.add(menuButton);
		}
				
		// The panel receives the whole list at once, so it must already be found in the
		// constructor.
		mXSlideMenuPanel.setMenuItems(menuButtons);
	}
	
	/**
	 * Unlike most builders here, this one and the import builder keep no field, so no getter
	 * returns these buttons.
	 */
	private ImageButton makeExportCertificateBtn() {
		ImageButton btnExportCertificate = new ImageButton(getContext());		
		btnExportCertificate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onCertExportClick();
			}
		});
		
		btnExportCertificate.setBackgroundResource(R.drawable.cert_export_yessign);
		btnExportCertificate.setContentDescription("인증서 공용앱으로 내보내기");
		btnExportCertificate.setNextFocusDownId(R.id.xbrowser_toolbar_client_sm);		
		
		return btnExportCertificate;
	}
	
	private ImageButton makeImportCertificateBtn() {
		ImageButton btnImportCertificate = new ImageButton(getContext());
		btnImportCertificate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onCertImportClick();
			}
		});
		
		btnImportCertificate.setBackgroundResource(R.drawable.cert_import_yessign);
		btnImportCertificate.setContentDescription("인증서 공용앱으로 부터 가져오기");
		btnImportCertificate.setNextFocusDownId(R.id.xbrowser_toolbar_client_sm);		
		
		return btnImportCertificate;
	}
	
	/**
	 * Sets no content description, unlike most other menu buttons; the usage-info button does the
	 * same.
	 */
	private ImageButton makeShowAboutBtn() {
		ImageButton btnAbout = new ImageButton(getContext());		
		btnAbout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onXecureSmartInfoClick();
			}
		});
		
		btnAbout.setBackgroundResource(R.drawable.shape_csm_menu_button_about);
		btnAbout.setNextFocusDownId(R.id.xbrowser_toolbar_client_sm);
		
		mCSMMenuAboutImgBtn = btnAbout;
		
		return btnAbout;
	}
	
	private ImageButton makeShowCertCopyBtn() {
		ImageButton btnCertCopy = new ImageButton(getContext());		
		btnCertCopy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onCertCopyClick();				
			}
		});
		
		btnCertCopy.setBackgroundResource(R.drawable.shape_csm_menu_button_cert_copy);
		btnCertCopy.setContentDescription("인증서가져오기");
		btnCertCopy.setNextFocusDownId(R.id.xbrowser_toolbar_client_sm);
		
		mCSMMenuCertCopyImgBtn = btnCertCopy;
		
		return btnCertCopy;
	}

	private ImageButton makeShowCertCopySimpleBtn() {
		ImageButton btnCertCopySimple = new ImageButton(getContext());		
		btnCertCopySimple.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onCertCopySimpleClick();
			}
		});
		
		btnCertCopySimple.setBackgroundResource(R.drawable.shape_csm_menu_button_cert_copy_simple);
		btnCertCopySimple.setContentDescription("간편 가져오기");
		btnCertCopySimple.setNextFocusDownId(R.id.xbrowser_toolbar_client_sm);
		
		mCSMMenuCertCopySimpleImgBtn = btnCertCopySimple;
		
		return btnCertCopySimple;
	}
	//XCS 가져오기 버튼 
	private ImageButton makeShowCertCopyWithXCS() {
		ImageButton btnCertCopySimple = new ImageButton(getContext());		
		btnCertCopySimple.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onCertCopyWithXCSClick();
			}
		});
		
		btnCertCopySimple.setBackgroundResource(R.drawable.shape_csm_menu_button_cert_copy_simple);
		btnCertCopySimple.setContentDescription("XCS_가져오기");
		btnCertCopySimple.setNextFocusDownId(R.id.xbrowser_toolbar_client_sm);
		
		// Shares the simple-copy field, and so does the XCS export builder. Whichever of these
		// three buttons is built last is the one getCSMMenuCertCopySimpleImgBtn returns.
		mCSMMenuCertCopySimpleImgBtn = btnCertCopySimple;
		
		return btnCertCopySimple;
	}
	
	private ImageButton makeShowCertExportWithXCS() {
		ImageButton btn = new ImageButton(getContext());		
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onCertExportWithXCSClick();
			}
		});
		
		btn.setBackgroundResource(R.drawable.shape_csm_menu_button_cert_export);
		btn.setContentDescription("XCS_내보내기");
		btn.setNextFocusDownId(R.id.xbrowser_toolbar_client_sm);
		
		mCSMMenuCertCopySimpleImgBtn = btn;
		
		return btn;
	}
	
	private ImageButton makeShowCertMgrBtn() {
		ImageButton btnCertMgr = new ImageButton(getContext());		
		btnCertMgr.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onCertMgrClick();
			}
		});
		
		btnCertMgr.setBackgroundResource(R.drawable.shape_csm_menu_button_certmgr);
		btnCertMgr.setContentDescription("인증서관리자");
		btnCertMgr.setNextFocusDownId(R.id.xbrowser_toolbar_client_sm);
		
		mCSMMenuCertMgrImgBtn = btnCertMgr;
		
		return btnCertMgr;
	}

	private ImageButton makeShowCertUsageInfoBtn() {
		ImageButton btnCertUsageInfo = new ImageButton(getContext());		
		btnCertUsageInfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onCertUsageInfoClick();
			}
		});
		
		btnCertUsageInfo.setBackgroundResource(R.drawable.shape_csm_menu_button_cert_usage_info);
		btnCertUsageInfo.setNextFocusDownId(R.id.xbrowser_toolbar_client_sm);
		
		mCSMMenuCertUsageInfoImgBtn = btnCertUsageInfo;
		
		return btnCertUsageInfo;
	}

	private ImageButton makeShowInfoBtn() {
		ImageButton btnConfig = new ImageButton(getContext());		
		btnConfig.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onConfigClick();
			}
		});
		
		btnConfig.setBackgroundResource(R.drawable.shape_csm_menu_button_config);
		btnConfig.setContentDescription("환경설정");
		btnConfig.setNextFocusDownId(R.id.xbrowser_toolbar_client_sm);
		
		mCSMMenuConfigImgBtn = btnConfig;
		
		return btnConfig;
	}

	private ImageButton makeShowSessionInfoBtn() {
		ImageButton btnCSMMenuSession = new ImageButton(getContext());		
		btnCSMMenuSession.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onShowSessionInfoClick();
			}
		});
		
		btnCSMMenuSession.setBackgroundResource(R.drawable.shape_csm_menu_button_session);
		btnCSMMenuSession.setContentDescription("세션정보보기");
		btnCSMMenuSession.setNextFocusDownId(R.id.xbrowser_toolbar_client_sm);
		
		mCSMMenuSessionImgBtn = btnCSMMenuSession;
		
		return btnCSMMenuSession;
	}

	/**
	 * Ignores null, empty and whitespace-only URLs. For example "  " trims to "" and loads
	 * nothing. Any other string goes to the WebView unchanged.
	 */
	private void navigateUrl(String url) {
		if (url != null && !"".equals(url.trim())) {
			mWebView.loadUrl(url);
		}
	}
		
	/**
	 * The request code comes from the target screen's class, and the result returns to the host
	 * Activity's onActivityResult, not to this view. The cast fails if the view's context is not
	 * an Activity.
	 */
	private void onCertCopyClick() {
		Intent intent = new Intent(this.getContext(), XecureSmartCertMgrInputVIDWithXecureKeypad.class); 
		((Activity)this.getContext()).startActivityForResult(intent, XecureSmartCertMgrInputVIDWithXecureKeypad.mXecureSmartCertMgrInputVidID);
		
		mXSlideMenuPanel.hide();	
	}
	
	private void onCertCopySimpleClick() {
		Intent intent = new Intent(this.getContext(), XecureSmartCertMgrCopySimple.class);	      
	    ((Activity)this.getContext()).startActivityForResult(intent, XecureSmartCertMgrCopySimple.mXecureSmartCertMgrCopySimpleID);
		// The panel is hidden right after the launch request so it is closed when the user comes
		// back.
		mXSlideMenuPanel.hide();	
 	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	//XCS 가져오기 클릭
	private void onCertCopyWithXCSClick() {
		//이곳에 XCS 가져오기 화면 호출 
		Intent intent = new Intent(this.getContext(), XecureSmartCertMgrCopyWithXCS.class);	      
	    ((Activity)this.getContext()).startActivityForResult(intent, XecureSmartCertMgrCopyWithXCS.mXecureSmartCertMgrCopySimpleID);
		mXSlideMenuPanel.hide();
	}
	
	//XCS 내보내기 클릭 
	private void onCertExportWithXCSClick() {
		//이곳에 XCS 내보내기 호출 
		Intent intent = new Intent(this.getContext(), XecureSmartCertMgrExportSelectWithXCS.class);	      
	    ((Activity)this.getContext()).startActivityForResult(intent, XecureSmartCertMgrExportSelectWithXCS.mXecureSmartCertMgrExportID);
		mXSlideMenuPanel.hide();
	}
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	private void onCertExportClick() {
		// The ChoiceAction extra is 0 here and 1 for import, and each target reads it with its own
		// meaning.
		Intent intent = new Intent(this.getContext(), SelectExportCertificateList.class);
		intent.putExtra("ChoiceAction", 0);
	    ((Activity)this.getContext()).startActivityForResult(intent, SelectExportCertificateList.mExportCertificateID);
		
		mXSlideMenuPanel.hide();	
 	}	
	
	private void onCertImportClick() {
			Intent intent = new Intent(this.getContext(), ConnectToYessignApp.class);
			intent.putExtra("ChoiceAction", 1); 
		    ((Activity)this.getContext()).startActivityForResult(intent, ConnectToYessignApp.mImportCertificateID);
			
			mXSlideMenuPanel.hide();	
	}
	
	private void onCertMgrClick() {
		Intent intent = new Intent(this.getContext(), XecureSmartCertMgr.class);	            
    	// The manager, config, session and about screens use startActivity, so they return no
    	// result and need no Activity cast.
    	getContext().startActivity(intent);
    	
		mXSlideMenuPanel.hide();	
	}
	
	private void onCertUsageInfoClick() {
		// Loads in the embedded WebView instead of opening a new screen, and it does nothing while
		// the URL is blank.
		navigateUrl(mCertUsageInfoURL);
		
		mXSlideMenuPanel.hide();	
	}
	
	private void onConfigClick() {
		Intent intent = new Intent(this.getContext(), XecureSmartConfig.class);	            
    	getContext().startActivity(intent);		
		mXSlideMenuPanel.hide();
	}

	private void onForward() {
		if (mWebView.canGoForward()) {
			mWebView.goForward();
		}		
	}
	
	/**
	 * Reloads the current page and has no guard, so mWebView must already be set.
	 */
	private void onRefresh() {
		mWebView.reload();		
	}
	
	private void onShowSessionInfoClick() {
		Intent intent = new Intent(this.getContext(), XecureSmartSessionList.class);	            
    	getContext().startActivity(intent);
		mXSlideMenuPanel.hide();
	}
	
	private void onXecureSmartInfoClick() {
		Intent intent = new Intent(this.getContext(), XecureSmartInfo.class);
    	getContext().startActivity(intent);
		mXSlideMenuPanel.hide();
	}

	/**
	 * Each menu getter returns null when its id was not in the configured button list, because the
	 * field is only filled by its builder.
	 */
	public ImageButton getCSMMenuAboutImgBtn() {
		return mCSMMenuAboutImgBtn;
	}

	public ImageButton getCSMMenuCertCopyImgBtn() {
		return mCSMMenuCertCopyImgBtn;
	}

	public ImageButton getCSMMenuCertCopySimpleImgBtn() {
		return mCSMMenuCertCopySimpleImgBtn;
	}

	public ImageButton getCSMMenuCertMgrImgBtn() {
		return mCSMMenuCertMgrImgBtn;
	}

	public ImageButton getCSMMenuCertUsageInfoImgBtn() {
		return mCSMMenuCertUsageInfoImgBtn;
	}

	public ImageButton getCSMMenuConfigImgBtn() {
		return mCSMMenuConfigImgBtn;
	}

	public ImageButton getCSMMenuSessionImgBtn() {
		return mCSMMenuSessionImgBtn;
	}

	public String getCertUsageInfoURL() {
		return mCertUsageInfoURL;
	}

	public ImageButton getClientCSMImgBtn() {
		return mClientCSMImgBtn;
	}

	public ImageButton getHomeImgBtn() {
		return mHomeImgBtn;
	}
	
	/**
	 * A null argument keeps the old value, so the field never becomes null after construction; an
	 * empty string is stored and then makes the usage-info button do nothing.
	 */
	public void setCertUsageInfoURL(String info) {
		if (info != null) {
			mCertUsageInfoURL = info;
		}		
	}

	/**
	 * Only changes what the home button and later setWebView calls load; the page already showing
	 * is not reloaded.
	 */
	public void setHomeURL(String url) {
		if (url != null) {
			mHomeUrl = url;
		}
	}
	
	/**
	 * The host must call this once the WebView exists. It installs the client before the first
	 * load so the button state and link handling cover the home page too.
	 */
	public void setWebView(WebView webView) {
		mWebView = webView;
	
		mWebView.setWebViewClient(new XBrowserViewClient());
		
		navigateUrl(mHomeUrl);
	}
		
	/**
	 * An inner class that reads the enclosing view's context, so it must be created after this
	 * view is attached to an Activity.
	 */
	private class XBrowserViewClient extends WebViewClient {
		private Activity mContext = null;

		private ImageButton mBackwardButton = null;
		private ImageButton mForwardButton = null;
		
		/**
		 * Finds the toolbar buttons through the Activity's window, not through mMainFrameLayout,
		 * so this view must already be in the Activity's content view when setWebView runs.
		 */
		XBrowserViewClient() {
			mContext = (Activity)XNavigator.this.getContext();
			
			mBackwardButton = (ImageButton) mContext.findViewById(R.id.xbrowser_toolbar_backward);
			mForwardButton = (ImageButton) mContext.findViewById(R.id.xbrowser_toolbar_forward);		}
		
		/**
		 * Alpha uses the 0 to 255 range: 255 is fully opaque, and 128 is about half, used for
		 * disabled buttons. Disabling the button also stops clicks, alongside the checks in
		 * goBackward and onForward.
		 */
		private void updateBackForwardButton(WebView view) {			
			if (view.canGoBack()) {
				mBackwardButton.setAlpha(255);
				mBackwardButton.setEnabled(true);
			} else {
				mBackwardButton.setAlpha(128);
				mBackwardButton.setEnabled(false);
			}
			
			if (view.canGoForward()) {
				mForwardButton.setAlpha(255);
				mForwardButton.setEnabled(true);
			} else {
				mForwardButton.setAlpha(128);
				mForwardButton.setEnabled(false);
			}
		}
		
		@Override
		public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
			// The state is refreshed both on history updates and on page start, so the buttons
			// stay correct after back, forward and in-page navigation.
			updateBackForwardButton(view);
			
			super.doUpdateVisitedHistory(view, url, isReload);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			updateBackForwardButton(view);

			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String extension = MimeTypeMap.getFileExtensionFromUrl(url);
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);			
		
			// 동영상/음성 및 rtsp 스트림은 외부 앱으로 재생
			if ((mimeType != null && (mimeType.startsWith("video") ||  mimeType.startsWith("audio"))) ||
					url.startsWith("rtsp")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);        
				// For an rtsp URL with no known extension, mimeType is null and the intent carries
				// only the data URI.
				intent.setDataAndType(Uri.parse(url), mimeType);
				try {
					mContext.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// 재생할 앱이 없으면 무시
				}
			} else {
				view.loadUrl(url);
			}
	 
			// Returning true for every URL means the WebView never loads a link on its own;
			// ordinary links are loaded by the explicit loadUrl above, and media links are only
			// handed off.
			return true;
		}
	}
}
