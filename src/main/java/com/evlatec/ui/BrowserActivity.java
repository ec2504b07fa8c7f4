/*
 * Shows a single web page in a full-screen WebView, chosen from the launching Intent: either a
 * given http or https URL, or a Baidu search for the given text. onCreate copies the extras into
 * static fields. showWebView then builds the URL, checks its scheme, loads it, and keeps later
 * link clicks inside the same WebView.
 */
package com.evlatec.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.b5m.mylauncher.R;

public class BrowserActivity extends Activity
{
	private static final String TAG = "[mylauncher][BrowserActivity]";
	
	public WebView mBrowser = null;
	public static int mWebType     = -1;
	public static String mSearchContent = "";
	public static String mUrl = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.browser_activity);
		
    	mBrowser = (WebView) findViewById(R.id.inside_browser);
    	
    	Intent intent   = getIntent();
    	// WEB_TYPE -1, which is also the default when the extra is absent, loads the "url" extra;
    	// 0 searches for SEARCH_CONTENT; any other value leaves the URL empty, so nothing loads.
    	mWebType        = intent.getIntExtra("WEB_TYPE", -1);
    	mSearchContent  = intent.getStringExtra("SEARCH_CONTENT");
    	
    	if (mWebType == -1) {
    		mUrl = intent.getStringExtra("url");
    		Log.d(TAG, "onCreate() : mUrl = " + mUrl);
    	}
    	// loaded once here: a resume keeps the page the user went on to
    	showWebView(mWebType);
    }
	
	@Override
	public void onResume()
	{
		Log.d(TAG, "onResume() : mWebType = " + mWebType);
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	private void showWebView(int type)
    {
    	Log.d(TAG, "showWebView() : mBrowser = " + mBrowser);
    	if (mBrowser == null)
    		return;
    	
    	String url = "";
    	switch (type) {
    	case -1:
    		url = mUrl;
    		break;
    	case 0:
    		// Web search
    		url = "http://www.baidu.com/s?wd=" + Uri.encode(mSearchContent);
    		break;
    	default:
    		break;
    	}
    	
    	Log.d(TAG, "showWebView() : url = " + url);
    	// A null URL, an empty URL or any scheme other than http/https, such as "file:", returns
    	// here before anything loads or any setting is applied.
    	if (!isWebUrl(url))
    		return;
    	mBrowser.loadUrl(url);
    	
    	mBrowser.getSettings().setSupportZoom(true);
    	mBrowser.getSettings().setJavaScriptEnabled(true);
    	mBrowser.getSettings().setBuiltInZoomControls(true);
    	// Loading the link in this view and returning true keeps navigation inside this WebView
    	// instead of passing it to another app.
    	mBrowser.setWebViewClient(new WebViewClient()
    	{
  			@Override
  			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
  				view.loadUrl(url);
  				return true;
  			}
  		});
    }
	
	private static boolean isWebUrl(String url)
	{
		if (url == null)
			return false;
		String scheme = Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}
	
}
