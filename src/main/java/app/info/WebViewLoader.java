/*
 * Sets up a WebView with JavaScript on, a white background and a hardware layer, then loads a URL.
 * ProgressWebViewClient shows a given view while each page loads, hides it when the page finishes,
 * and loads followed links in the same WebView.
 */
package app.info;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewLoader
{
	public static void setupWebView(WebView webView, View loadingView, String url)
	{
        ProgressWebViewClient client = new ProgressWebViewClient(loadingView);
        
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        
        //important!! enable webview run javascript
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(false);
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(false);
        
        // The client is attached before loadUrl, so the first page's start and finish callbacks
        // already reach the loading view.
        webView.setWebViewClient(client);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setBackgroundColor(Color.WHITE);

        //important!! load url
        webView.loadUrl(url);
        webView.requestFocus();
	}
	
	// shows the loading view while a page loads
	public static class ProgressWebViewClient extends WebViewClient
	{
		View loadingView;
		public ProgressWebViewClient(View loadingView)
		{
			this.loadingView = loadingView;
		}
		@Override
		public void onLoadResource(WebView view, String url)
		{
		}
		/**
		 * Errors are ignored here; the loading view is hidden only through onPageFinished.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// The link is loaded in this WebView and true is returned, so the navigation stays
			// inside the app instead of going to another handler.
			view.loadUrl(url);
			return true;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			loadingView.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			loadingView.setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}
	}
}
