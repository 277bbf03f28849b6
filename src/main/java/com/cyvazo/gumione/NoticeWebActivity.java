/*
 * Opens a URL passed in the launching intent in a WebView and titles the screen with the app name
 * plus the intent's "title" extra. The "btn" extra decides whether the add button stays visible.
 */
package com.cyvazo.gumione;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class NoticeWebActivity extends BaseActivity
{
	private WebView webView;
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_web);
		
		Intent intentN = getIntent();
		
		String hURL = intentN.getStringExtra("url");
		String hTitle = intentN.getStringExtra("title");
			
		setTitle(getResources().getString(R.string.app_name) + " [" + hTitle + "]");
		this.webView = (WebView)findViewById(R.id.wv_Notice);
		// Kept hidden while it is set up, and shown right after the load starts.
		this.webView.setVisibility(View.INVISIBLE);
		// Clears the history, the cache and the app cache, and uses no-cache mode, so each visit
		// fetches the page fresh.
		this.webView.clearHistory();
		this.webView.clearCache(true);
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setBuiltInZoomControls(false);
		this.webView.getSettings().setSupportZoom(false);
		this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		this.webView.getSettings().setAppCacheEnabled(false);
		this.webView.setBackgroundColor(Color.WHITE);
		this.webView.setVerticalScrollBarEnabled(false);
		this.webView.setWebViewClient(new WebViewClient());
		this.webView.getSettings().setDomStorageEnabled(true);
		this.webView.loadUrl(hURL);
		this.webView.setVisibility(View.VISIBLE);
		
		Button addNFBtn = (Button) this.findViewById(R.id.btnINS);
		// If the "btn" extra is missing, the default is false, so the button is removed from the
		// layout.
		if(!intentN.getBooleanExtra("btn", false)){
			addNFBtn.setVisibility(View.GONE);
		}
		
	}
}
