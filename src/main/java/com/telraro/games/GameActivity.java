package com.telraro.games;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.facebook.Session;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.telraro.games.social.FBFragment;
import com.telraro.games.social.FacebookInterface;
import com.telraro.games.youtube.YoutubePlayerManager;
import com.telraro.util.IabHelper;
import com.telraro.util.IabResult;

@SuppressLint({ "NewApi", "JavascriptInterface" })
public abstract class GameActivity extends FragmentActivity implements JavascriptClient, FacebookLoginDisplayer {

	private static final String TAG = "GameActivity";

	private IabHelper mHelper;
	private WebView mWebView;
	private Bundle savedInstanceState;
	private FacebookInterface facebookInterface;
	private AudioInterface audioInterface;
	private YoutubePlayerManager youtubePlayerManager;
	private NotificationsInterface notificationsInterface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.savedInstanceState = savedInstanceState;
		this.setupIabHelper();
		facebookInterface = new FacebookInterface(this);
		// a login fragment restored with the activity tells the game through the new interface
		Fragment restored = getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (restored instanceof FBFragment) {
			((FBFragment) restored).setFacebookInterface(facebookInterface);
		}
		audioInterface = new AudioInterface(getApplicationContext(), this);
		notificationsInterface = new NotificationsInterface(this);

		notificationsInterface.setGameName(getGameName());
		notificationsInterface.setNotificationSmallIcon(getNotificationSmallIcon());
		notificationsInterface.setNotificationLargeIcon(getNotificationLargeIcon());
		notificationsInterface.setNotificationSound(getNotificationSound());
		youtubePlayerManager = new YoutubePlayerManager(this, getYoutubeDeveloperKey());
	}

	@Override
	protected void onPause() {
		super.onPause();
		onPrePauseWebView(mWebView);
		mWebView.onPause();
		mWebView.getSettings().setJavaScriptEnabled(false);
		youtubePlayerManager.stopVideo();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onResume() {
		super.onResume();
		youtubePlayerManager.initialize();
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.onResume();
		onPostResumeWebView(mWebView);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// every sound's key holds the empty path
		audioInterface.release("");
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	private void setupIabHelper() {

		mHelper = new IabHelper(this, getBase64PublicKey());
		mHelper.enableDebugLogging(true, TAG);

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.d(TAG, "Problem setting up In-app Billing: " + result);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
			// Facebook's login activity answers here when the game asks for new permissions.
			Session session = Session.getActiveSession();
			if (session != null) {
				session.onActivityResult(this, requestCode, resultCode, data);
			}
		}
	}

	protected void setupYoutube(YouTubePlayerFragment youTubePlayerFragment) {
		youtubePlayerManager.setYouTubePlayerFragment(youTubePlayerFragment);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.hide(youTubePlayerFragment);
		ft.commit();
	}

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	protected void webViewCreated(WebView webView, CanvasInterface canvasInterface) {
		CookieManager.getInstance().setAcceptCookie(true);
		WebView.setWebContentsDebuggingEnabled(0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		mWebView = webView;
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccessFromFileURLs(true);
		webSettings.setAllowUniversalAccessFromFileURLs(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		String ua = webSettings.getUserAgentString();
		ua += " android-app";
		webSettings.setUserAgentString(ua);

		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.clearCache(true);
		mWebView.setWebViewClient(new UriWebViewClient());
		mWebView.setWebChromeClient(new UriChromeClient());

		JavascriptCommunicator javascriptCommunicator = new JavascriptCommunicator(this, youtubePlayerManager, mHelper, isProduction());
		mWebView.addJavascriptInterface(javascriptCommunicator, "javascriptCommunicator");
		mWebView.addJavascriptInterface(audioInterface, "audioInterface");
		mWebView.addJavascriptInterface(facebookInterface, "facebookInterface");
		mWebView.addJavascriptInterface(notificationsInterface, "notificationsInterface");
		mWebView.addJavascriptInterface(canvasInterface, "canvasInterface");

		mWebView.loadUrl(getGameURL());

	}

	@Override
	public void showFBConnect() {
		FBFragment fbFragment;
		// a recreated game holds the fragment in the content only if it was shown before
		if (savedInstanceState == null || getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
			fbFragment = new FBFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fbFragment).commit();
		} else {
			FragmentManager fm = getSupportFragmentManager();
			fbFragment = (FBFragment) fm.findFragmentById(android.R.id.content);
		}
		fbFragment.setFacebookInterface(facebookInterface);
	}

	@Override
	public void dispatchToJS(final String data, final String callback) {
		runOnUiThread(new Runnable() {
			public void run() {
				String javascriptCallback = "javascript:game['" + callback + "'](" + data + ")";
				mWebView.loadUrl(javascriptCallback);
			}
		});
	}

	@Override
	public void dispatchToJS(final String javascriptString) {
		runOnUiThread(new Runnable() {
			public void run() {
				mWebView.loadUrl(javascriptString);
			}
		});
	}

	class UriChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			return super.onJsAlert(view, url, message, result);
		}
	}

	private class UriWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			String host = Uri.parse(url).getHost();
			if (null == host) {
				Log.e(TAG, "Host is NULL: " + url);
			}

			return false;
		}

		@Override
		public void onReceivedSslError(WebView view, @NonNull SslErrorHandler handler, SslError error) {
			Log.d(TAG, "onReceivedSslError");
		}
	}

	/**
	 * Provides the game's web URL, which is loaded into the web view once it has been created.
	 * 
	 * @return The game URL.
	 */
	protected abstract String getGameURL();

	/**
	 * Provides the application developer key, which will be used in order to access youtube's android library.
	 * 
	 * @return The application developer key.
	 */
	protected abstract String getYoutubeDeveloperKey();

	/**
	 * Provides the application base64 public key, which will be used inside {@link IabHelper}.
	 * 
	 * @return The application base64 public key.
	 */
	protected abstract String getBase64PublicKey();

	/**
	 * Provides the game name, which is handed to the notifications interface for local notifications.
	 * 
	 * @return The game name.
	 */
	protected abstract String getGameName();

	/**
	 * Provides the small icon which can be shown in local notifications.
	 * 
	 * @return The notification's small icon.
	 */
	protected abstract int getNotificationSmallIcon();

	/**
	 * Provides the large icon which can be shown in local notifications.
	 * 
	 * @return The notification's large icon.
	 */
	protected abstract int getNotificationLargeIcon();

	/**
	 * Provides the sound of local notifications.
	 * 
	 * @return The notification's sound.
	 */
	protected abstract int getNotificationSound();

	/**
	 * This method will be called before the game's web view is paused.
	 * 
	 * @param webView
	 *            WebView to be paused.
	 */
	protected abstract void onPrePauseWebView(WebView webView);

	/**
	 * This method will be called after the game's web view has been resumed.
	 * 
	 * @param webView
	 *            WebView that was resumed.
	 */
	protected abstract void onPostResumeWebView(WebView webView);

	/**
	 * Tells which environment the client runs in.
	 * 
	 * @return whether the application is running in production
	 */
	protected abstract boolean isProduction();

}
