/*
 * Shows the page given by the url intent extra in a WebView with JavaScript on, zoom off and
 * caching disabled. The Back key steps through the WebView's history and closes the screen only
 * when no history is left.
 */
package com.cyvazo.gumione;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebActivity extends Activity
{
	WebView webView = null;
	
  @Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.web );

		Intent i = getIntent();
		String aUrl = i.getStringExtra("url");
		
		Log.e("Web", "Url:"+aUrl);
    
		webView = (WebView) findViewById( R.id.wv_Web );
		
    webView.clearHistory();
    webView.clearCache(true);
    
    webView.getSettings().setJavaScriptEnabled(true);
    

    webView.getSettings().setBuiltInZoomControls(false);    
    webView.getSettings().setSupportZoom(false);				
    
    

    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    webView.getSettings().setAppCacheEnabled(false);
  
    webView.setBackgroundColor( Color.WHITE );    
    
    webView.setVerticalScrollBarEnabled(false);
    
    // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
    // another app.
    webView.setWebViewClient(new WebViewClient());

    webView.loadUrl(aUrl);    
	}
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) 
  {
  	// Until the WebView exists, every key is consumed.
  	if(webView == null)
  		return true;
  	
      // Only the first Back press is handled here; repeats from holding the key go to super. Back
      // walks the page history and closes the activity only when none is left.
      if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) 
      {
          // webview의 back 기능을 이용해서 이전 페이지
          if (webView.canGoBack()) 
          {
              webView.goBack();
          } 
          else // history 없을 때만 exit
          {
          	webView.clearCache(false);
          	finish();
          }
          return true;
      }

      return super.onKeyDown(keyCode, event);
  }
}
