/*
 * A WebView that passes every scroll position change on to a single public listener, so other code
 * can react to scrolling.
 */
package com.mw.Android_KidsLove2.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ObservableWebView extends WebView {

	public ScrollListener scrollListener = null;

	public ObservableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// scrollListener has to be assigned before the view can scroll, because it is called here
		// without a check.
		scrollListener.onScrolled(l, t, oldl, oldt);
	}

	public interface ScrollListener {
		public void onScrolled(int l, int t, int oldl, int oldt);
	}
}
