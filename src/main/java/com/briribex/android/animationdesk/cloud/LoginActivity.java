/*
 * Shows the web login page in a WebView. When the page redirects to the app's callback address,
 * the authorization code is taken from that URL and passed to an AccessTokenRequest. That request
 * reports back through startCallback, which tells the sync service to refresh its S3 client and
 * opens ProjectManager. The back button goes to ProjectManager without logging in.
 */
package com.briribex.android.animationdesk.cloud;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.desktop.MyApplication;
import com.briribex.android.animationdesk.model.KdanAdBaseActivity;
import com.briribex.android.animationdesk.model.ScreenSize;
import com.briribex.android.animationdesk.projectmanager.ProjectManager;

/** 該界面是登入的界面
 */
public class LoginActivity extends KdanAdBaseActivity implements AccessTokenRequest.AccessTokenHandle {
	
	private ImageView cloudBack, webViewBackg;
	private String[] urlParts = null;
	private String code = null;
	private WebView loginWebView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_login_activity);
		
		cloudBack = (ImageView) findViewById(R.id.cloudBackId);
		webViewBackg = (ImageView) findViewById(R.id.webViewBackgId);
		loginWebView = (WebView) findViewById(R.id.webViewId);
		loginWebView.setBackgroundColor(Color.TRANSPARENT);
		// Password saving is off, and cache, history and all cookies are cleared, so the login
		// page starts with no earlier session.
		loginWebView.getSettings().setSavePassword(false);
		loginWebView.clearCache(true);
		loginWebView.clearHistory();
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();

		loginWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.v("webLogin", "返回URL=" + url);
				// Returning true below means the WebView never loads a URL on its own. Callback
				// URLs are consumed here, and every other URL is loaded explicitly in the same
				// view.
				if (url.startsWith("http://app.webview.example:5438/animation_desk/callback")) {
					// code is the piece between the first and second '='. For example, a URL
					// ending in ?code=abc splits into two parts, and code becomes abc. With no
					// '=', code keeps its earlier value, which is null at first.
					urlParts = url.split("=");
					if (urlParts.length >= 2) {
						code = urlParts[1];
					}
					Log.v("webLogin", "code received");
					AccessTokenRequest accessToken = new AccessTokenRequest(LoginActivity.this);
					accessToken.execute(code);
					view.stopLoading();
				} else {
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageFinished(final WebView view, final String url) {
				Log.v("webLogin", "url=" + url);
				// Callback pages are also stopped here, which covers loads that did not pass
				// through shouldOverrideUrlLoading.
				if (url.startsWith("http://app.webview.example:5438/animation_desk/callback")) {
					view.stopLoading();
				}
				super.onPageFinished(view, url);
			}
		});
		
		loginWebView.loadUrl(Constants.getURL());
		Log.v("webLogin", "登录初始地址=" + Constants.getURL());
		
		matchScreen();
		
		cloudBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, ProjectManager.class);
				LoginActivity.this.startActivity(intent);
				LoginActivity.this.finish();
			}
		});
		
	}
	
	/**
	 * Passes each view's layout params to ScreenSize with fixed design dimensions. The web
	 * background and the WebView are also centred in their parent.
	 */
	public void matchScreen() {//实现具体的屏幕适配
		RelativeLayout.LayoutParams cloudBackLayoutParams = (RelativeLayout.LayoutParams) cloudBack.getLayoutParams();
		ScreenSize.shareScreenSize().matchSize(cloudBackLayoutParams, 400, 88);
		
		RelativeLayout.LayoutParams webViewBackgParams = (RelativeLayout.LayoutParams) webViewBackg.getLayoutParams();
		webViewBackgParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		ScreenSize.shareScreenSize().matchSize(webViewBackgParams, 1332, 619);
		
		RelativeLayout.LayoutParams loginWebViewLayoutParams = (RelativeLayout.LayoutParams) loginWebView.getLayoutParams();
		loginWebViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		ScreenSize.shareScreenSize().matchSize(loginWebViewLayoutParams, 1296, 582);
	}

	@Override
	protected void onStop() {
		cloudBack = null;
		loginWebView = null;
		super.onStop();
	}

	@Override
	public void startCallback() {
		// The sync service's S3 session may be the previous user's.
		if (MyApplication.getS3ServiceHandler() != null) {
			MyApplication.getS3ServiceHandler().sendEmptyMessage(DataSyncService.MSG_UPDATE_S3CLIENT);
		}
		Intent intent = new Intent(LoginActivity.this, ProjectManager.class);
		LoginActivity.this.startActivity(intent);
		LoginActivity.this.finish();
	}
	
}
