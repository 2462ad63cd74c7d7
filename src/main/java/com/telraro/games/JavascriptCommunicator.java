/*
 * Main bridge object for page scripts, covering connectivity checks, Google Play purchases, the
 * Facebook login screen, environment flags and video playback. A purchase runs as a chain of
 * asynchronous IabHelper callbacks: query the inventory, consume any copy still owned, launch the
 * purchase flow, notify the page, then consume the new purchase. Results reach the page through
 * the activity's dispatchToJS.
 */
package com.telraro.games;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.telraro.util.Connectivity;
import com.telraro.util.IabHelper;
import com.telraro.util.IabResult;
import com.telraro.util.Inventory;
import com.telraro.util.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

public class JavascriptCommunicator {

  private static final String TAG = "JavascriptCommunicator";
  private VideoPlayer videoPlayer;
  private JavascriptClient javascriptClient;
  private Activity activity;
  private IabHelper iabHelper;
  private boolean isProduction;

  public JavascriptCommunicator(Activity activity, VideoPlayer videoPlayer, IabHelper iabHelper, boolean isProduction) {
    this.activity = activity;
    // The activity is checked once here, so the later casts to JavascriptClient and
    // FacebookLoginDisplayer cannot fail.
    if (!(activity instanceof JavascriptClient)) {
      throw new IllegalArgumentException("Activity is expected to implement JavascriptClient");
    }
    if (!(activity instanceof FacebookLoginDisplayer)) {
      throw new IllegalArgumentException("Activity is expected to implement FacebookLoginDisplayer");
    }
    this.videoPlayer = videoPlayer;
    this.javascriptClient = (JavascriptClient) activity;
    this.iabHelper = iabHelper;
    this.isProduction = isProduction;
  }

  @Override
  @JavascriptInterface
  public String toString() {
    return "JavascriptCommunicator";
  }

  @JavascriptInterface
  public boolean isConnected() {
    return Connectivity.isConnected(activity.getApplicationContext());
  }

  @JavascriptInterface
  public boolean isConnectedWifi() {
    return Connectivity.isConnectedWifi(activity.getApplicationContext());
  }

  @JavascriptInterface
  public void buyWithGooglePlay(String productCategory, String productID) {
    // For example, category Coins and id Pack5 give the SKU coins_pack5_gp_1.
    final String productSKU = (productCategory + "_" + productID + "_gp_1").toLowerCase();
    final JavascriptCommunicator communicator = this;
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
      @Override
      public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        if (result.isFailure()) {
          Log.d("JavascriptCommunicator", "Error querying the inventory " + result.toString());
        } else {
          // Google Play will not sell a managed product that is still owned. An owned copy is
          // therefore consumed first, and the purchase starts only if consuming succeeds.
          if (inventory.getPurchase(productSKU) == null) {
            communicator.purchase(productSKU);
          } else {
            // The product is still owned; consume it before buying it again.
            IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
              @Override
              public void onConsumeFinished(Purchase purchase, IabResult result) {
                if (result.isSuccess()) {
                  Log.d("JavascriptCommunicator", "Finished consuming " + result);
                  communicator.purchase(productSKU);
                } else {
                  Log.d("JavascriptCommunicator", "Failed to consume " + result);
                }
              }
            };
            communicator.iabHelper.consumeAsync(inventory.getPurchase(productSKU), mConsumeFinishedListener);
          }
        }
      }
    };
    // The query runs asynchronously, so nothing further happens here until the listener fires.
    iabHelper.queryInventoryAsync(mGotInventoryListener);
  }

  private void purchase(final String productSKU) {
    final JavascriptCommunicator communicator = this;
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
        = new IabHelper.OnIabPurchaseFinishedListener() {
      @Override
      public void onIabPurchaseFinished(IabResult result,
                                        Purchase purchase) {
        if (result.isFailure()) {
          if (result.getResponse() == 7) {
          }
          else {
          }
        } else {
          // The page learns of success as soon as the purchase finishes. The purchase is then
          // consumed so the same SKU can be bought again.
          communicator.javascriptClient.dispatchToJS("javascript:game.GPPaymentSuccess()");
          IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
              if (result.isSuccess()) {
              } else {
              }
            }
          };
          communicator.iabHelper.consumeAsync(purchase, mConsumeFinishedListener);
        }

      }
    };
    // The result of the flow comes back through the activity's onActivityResult, which hands it to
    // this same IabHelper; the empty string is the developer payload.
    iabHelper.launchPurchaseFlow(activity, productSKU, 10001, mPurchaseFinishedListener, "");
  }

  @JavascriptInterface
  public void showFBConnect() {
    ((FacebookLoginDisplayer) activity).showFBConnect();
  }

  @JavascriptInterface
  public boolean isProduction() {
    return isProduction;
  }

  @JavascriptInterface
  public String getEnvironment() {
    // Any environment not flagged as production is reported as trunk.
    return isProduction ? "production" : "trunk";
  }

  @JavascriptInterface
  public void isNetworkAvailable(String callback) {
    try {
      ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo netInfo = cm.getActiveNetworkInfo();
      JSONObject out = new JSONObject();
      // The page receives an object such as {"response":true}, passed to game[callback]; when
      // there is no active network, the response is false.
      out.put("response", netInfo != null && netInfo.isConnected());
      this.javascriptClient.dispatchToJS(out.toString(), callback);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @JavascriptInterface
  public void loadVideo(String videoId, int x, int y, int w, int h, int dpr) {
    try {
      // Failures from the player are printed instead of being thrown back into the page's script.
      videoPlayer.loadVideo(videoId, x, y, w, h, dpr);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @JavascriptInterface
  public void stopVideo() {
    videoPlayer.stopVideo();
  }
}
