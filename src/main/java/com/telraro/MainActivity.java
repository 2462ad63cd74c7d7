/*
 * Supplies the shared web-game activity with this game's resources and wires the native canvas
 * into the web view. In onCreate, the base class first builds its audio, Facebook, notification
 * and video helpers. The layout's GameCanvas and FPS view are then wrapped in a CanvasInterface
 * and handed to webViewCreated, which registers the bridges and loads the URL from getGameURL. The
 * pause and resume hooks push small scripts into the page, and isProduction compares the package's
 * signing certificates with a stored release signature.
 */
package com.telraro;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.webkit.WebView;

import com.google.android.youtube.player.YouTubePlayerFragment;
import com.telraro.games.CanvasInterface;
import com.telraro.games.GameActivity;
import com.telraro.games.rendering.FPSMeasureView;
import com.telraro.games.rendering.GameCanvas;
import com.telraro.util.Connectivity;

public class MainActivity extends GameActivity {

  public static final String TAG = "Football_Rush";

  private static Signature releaseSignature;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // This must run first, because the base class creates the helpers that webViewCreated and
    // setupYoutube below depend on.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    GameCanvas gameCanvas = (GameCanvas) findViewById(R.id.gameCanvas);
    gameCanvas.setJavaScriptClient(this);
    gameCanvas.setFont(Typeface.createFromAsset(getAssets(), getString(R.string.font_path)));
    gameCanvas.setGameDirectory(getString(R.string.game_dir));
    CanvasInterface canvasInterface = new CanvasInterface(gameCanvas, (FPSMeasureView) findViewById(R.id.fpsView));
    // Registers canvasInterface with the page and loads the game URL, so the canvas and FPS view
    // must be set up before this call.
    webViewCreated((WebView)findViewById(R.id.webView), canvasInterface);
    setupYoutube((YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.youtube_fragment));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  @Override
  protected String getBase64PublicKey() {
    return getString(R.string.base64_public_key);
  }

  @Override
  protected String getYoutubeDeveloperKey() {
    return getString(R.string.youtube_developer_key);
  }

  @Override
  protected String getGameName() {
    return getString(R.string.app_name);
  }

  @Override
  protected int getNotificationSmallIcon() {
    return R.drawable.ball;
  }

  @Override
  protected int getNotificationLargeIcon() {
    return R.drawable.advisor;
  }

  @Override
  protected int getNotificationSound() {
    return R.raw.whistle;
  }

  @Override
  protected String getGameURL() {
    boolean isInternetConnected = Connectivity.isConnected(getApplicationContext());
    String url = getString(R.string.game_url);
    // With a connection, for example, the result is the configured base URL followed by
    // ?userId=0&facebook=false&storyboard=false&online=true&platform=android.
    url += "?userId=0&facebook=false&storyboard=false";
    url += "&online=" + (isInternetConnected ? "true" : "false");
    url += "&platform=android";
    Log.d(TAG, url);
    return url;
  }

  @Override
  protected void onPrePauseWebView(WebView webView) {
		// The base onPause calls this before the web view is paused and JavaScript is turned off,
		// so the pause script is sent while scripts still run.
		dispatchToJS("javascript:window.game && game.sceneAudio && game.sceneAudio.pauseAll();" +
        "game.scene.pause();");
    dispatchToJS("javascript:window.game && game.sceneDisplay && game.sceneDisplay.halftimeWindow && game.sceneDisplay.halftimeWindow.hide();");
  }

  @Override
  protected void onPostResumeWebView(WebView webView) {
		dispatchToJS("javascript:window.game && game.sceneAudio && game.sceneAudio.resumeAll();" +
        "game.scene.resume() ");
  }

  @Override
  protected boolean isProduction() {
    try {
      // The release signature is parsed once and kept in a static field shared by every instance.
      if (releaseSignature == null) {
        releaseSignature = new Signature(getString(R.string.release_signature));
      }

      PackageManager pm = getApplicationContext().getPackageManager();
      PackageInfo pi = pm.getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
      // Reports production if any certificate the package is signed with equals the release
      // signature; if a lookup throws, the warning is logged and production is assumed.
      for (Signature sig : pi.signatures) {
        if (sig.equals(releaseSignature)) {
          return true;
        }
      }
      return false;
    } catch (Exception e) {
      Log.w("Exception thrown when detecting if app is signed by a release keyStore.", e);
    }
    return true;
  }

}
