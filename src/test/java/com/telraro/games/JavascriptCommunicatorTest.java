/*
 * Tests the JavascriptCommunicator bridge of a started MainActivity: connectivity answers, the
 * environment chosen by the signing signature, purchases through a recording billing helper, video
 * placement, pause and resume, the routing of activity results, and the constructor's checks of
 * its activity. Most tests call startGame, which runs the whole lifecycle and reads the bridge off
 * the WebView; each call replaces the fields it sets.
 */
package com.telraro.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.telraro.MainActivity;
import com.telraro.R;
import com.telraro.util.IabHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class JavascriptCommunicatorTest {

	private ActivityController<MainActivity> controller;
	private WebView webView;
	private JavascriptCommunicator communicator;

	private MainActivity startGame() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		webView = (WebView) controller.get().findViewById(R.id.webView);
		communicator = (JavascriptCommunicator) shadowOf(webView).getJavascriptInterface("javascriptCommunicator");
		return controller.get();
	}

	private static void setActiveNetwork(Integer type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null type removes the active network; any other type makes a connected network of that
		// type the active one.
		shadowOf(cm).setActiveNetworkInfo(type == null ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void connectivityFollowsTheActiveNetwork() {
		setActiveNetwork(null);
		// Created under no network, the game URL's online flag is false.
		ActivityController<MainActivity> created = Robolectric.buildActivity(MainActivity.class).create();
		WebView view = (WebView) created.get().findViewById(R.id.webView);
		assertTrue(shadowOf(view).getLastLoadedUrl().contains("&online=false&platform=android"));
		startGame();
		assertFalse(communicator.isConnected());
		communicator.isNetworkAvailable("cb");
		// isNetworkAvailable answers through the page callback named by its argument, as
		// game['cb'] with a response flag.
		assertEquals("javascript:game['cb']({\"response\":false})", shadowOf(webView).getLastLoadedUrl());
		setActiveNetwork(ConnectivityManager.TYPE_MOBILE);
		assertTrue(communicator.isConnected());
		assertFalse(communicator.isConnectedWifi());
		setActiveNetwork(ConnectivityManager.TYPE_WIFI);
		assertTrue(communicator.isConnectedWifi());
		communicator.isNetworkAvailable("cb");
		assertEquals("javascript:game['cb']({\"response\":true})", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void theEnvironmentFollowsTheReleaseSignature() {
		Context app = RuntimeEnvironment.getApplication();
		// The package info is mutable here, so changing its signatures before each startGame
		// decides what the newly built communicator sees.
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.signatures = new Signature[] {new Signature(app.getString(R.string.release_signature))};
		startGame();
		assertTrue(communicator.isProduction());
		assertEquals("production", communicator.getEnvironment());
		// Any signature other than the release one gives trunk.
		info.signatures = new Signature[] {new Signature("0a0b0c")};
		startGame();
		assertFalse(communicator.isProduction());
		assertEquals("trunk", communicator.getEnvironment());
	}

	/** The one billing helper that answers paid: it lies among the tests alone. */
	private static class PaidHelper extends IabHelper {
		/**
		 * Holds the calls that the bridge and the activity make, in order, and is compared as one
		 * string.
		 */
		final List<String> calls = new ArrayList<String>();

		PaidHelper(Context context) {
			super(context, "");
		}

		@Override
		protected int pay(Activity act, String sku) {
			calls.add("pay " + sku);
			// Reports success without calling the parent's pay.
			return BILLING_RESPONSE_RESULT_OK;
		}

		@Override
		public void consumeAsync(com.telraro.util.Purchase purchase, OnConsumeFinishedListener listener) {
			calls.add("consume " + purchase.getSku());
			super.consumeAsync(purchase, listener);
		}

		@Override
		public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
			boolean handled = super.handleActivityResult(requestCode, resultCode, data);
			calls.add("result " + requestCode + " " + handled);
			return handled;
		}

		@Override
		public void dispose() {
			// Only records the call; the parent's dispose does not run.
			calls.add("dispose");
		}
	}

	@Test
	public void buyingPaysTheGameAndConsumesWhatIsOwned() {
		MainActivity activity = startGame();
		String before = shadowOf(webView).getLastLoadedUrl();
		communicator.buyWithGooglePlay("Coins", "Pack1");
		// The activity's own billing helper does not answer paid, so the page is not told of a
		// purchase.
		assertEquals("the stand-in answers unpaid", before, shadowOf(webView).getLastLoadedUrl());

		PaidHelper helper = new PaidHelper(activity);
		// A communicator built by hand with the recording helper still sends to the activity's
		// WebView, as the next assertion shows.
		JavascriptCommunicator paid = new JavascriptCommunicator(activity, null, helper, false);
		paid.buyWithGooglePlay("Coins", "Pack1");
		assertEquals("javascript:game.GPPaymentSuccess()", shadowOf(webView).getLastLoadedUrl());
		// Catalogue Coins and pack Pack1 become the SKU coins_pack1_gp_1, which is paid for and
		// then consumed.
		assertEquals("[pay coins_pack1_gp_1, consume coins_pack1_gp_1]", helper.calls.toString());

		helper.calls.clear();
		// Leaves a purchase owned before the next buy. That buy still completes, and the call list
		// grows to two pay and two consume calls.
		helper.launchPurchaseFlow(activity, "coins_pack1_gp_1", 1, (result, purchase) -> { }, "");
		paid.buyWithGooglePlay("Coins", "Pack1");
		assertEquals("[pay coins_pack1_gp_1, consume coins_pack1_gp_1, pay coins_pack1_gp_1, consume coins_pack1_gp_1]",
				helper.calls.toString());
		// The inventory query confirms that no purchase of the SKU stays owned.
		helper.queryInventoryAsync((result, inventory) -> assertNull(inventory.getPurchase("coins_pack1_gp_1")));
	}

	@Test
	public void videoShowsAtThePixelRatioAndStops() {
		MainActivity activity = startGame();
		Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.youtube_fragment);
		communicator.loadVideo("abc", 10, 20, 300, 200, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(fragment.isHidden());
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) fragment.getView().getLayoutParams();
		// Position and size are multiplied by the ratio 2, so 10,20,300,200 gives margins 20,40
		// and a size of 600x400.
		assertEquals("20 40 600 400", params.leftMargin + " " + params.topMargin + " " + params.width + " " + params.height);
		// The video view here is a TextView that shows the video id.
		assertEquals("abc", ((TextView) fragment.getView()).getText().toString());

		communicator.stopVideo();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(fragment.isHidden());
		// Stopping hides the fragment and empties the id, and a later load shows the new id again,
		// checked without idling.
		assertEquals("", ((TextView) fragment.getView()).getText().toString());
		communicator.loadVideo("def", 0, 0, 10, 10, 1);
		assertEquals("def", ((TextView) fragment.getView()).getText().toString());
	}

	@Test
	public void pauseAndResumeReachTheGameTheWebViewAndTheVideo() {
		MainActivity activity = startGame();
		Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.youtube_fragment);
		communicator.loadVideo("abc", 0, 0, 10, 10, 1);
		// Pausing pauses the WebView, turns off JavaScript, tells the page to hide its halftime
		// window, and hides and clears the video. Resuming restores the WebView and JavaScript and
		// resumes the scene.
		controller.pause();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(webView).wasOnPauseCalled());
		assertFalse(webView.getSettings().getJavaScriptEnabled());
		assertTrue(shadowOf(webView).getLastLoadedUrl().contains("halftimeWindow.hide()"));
		assertTrue(fragment.isHidden());
		assertEquals("", ((TextView) fragment.getView()).getText().toString());

		controller.resume();
		assertTrue(shadowOf(webView).wasOnResumeCalled());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(shadowOf(webView).getLastLoadedUrl().contains("game.scene.resume()"));
		communicator.loadVideo("def", 0, 0, 10, 10, 1);
		assertEquals("def", ((TextView) fragment.getView()).getText().toString());
	}

	/** Records the results that reach it past the billing helper. */
	public static class ResultFragment extends android.support.v4.app.Fragment {
		/**
		 * Request code of the last result that reached this fragment.
		 */
		int requestCode;

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			this.requestCode = requestCode;
		}
	}

	@Test
	public void activityResultsGoToTheBillingHelperFirstAndDestroyDisposesIt() {
		MainActivity activity = startGame();
		PaidHelper helper = new PaidHelper(activity);
		// Swaps the activity's billing helper for the recording one through its private field.
		ReflectionHelpers.setField(activity, "mHelper", helper);
		helper.launchPurchaseFlow(activity, "coins_pack1_gp_1", 10001, (result, purchase) -> { }, "");
		// The helper handles its own request, 10001, which is recorded as true.
		activity.onActivityResult(10001, Activity.RESULT_OK, null);

		ResultFragment fragment = new ResultFragment();
		activity.getSupportFragmentManager().beginTransaction().add(fragment, "result").commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		fragment.startActivityForResult(new Intent("pick"), 7);
		// The support library marks a fragment's request with the fragment's index plus one in the
		// upper 16 bits. The helper therefore sees (1 << 16) | 7 = 65543 and declines it, and the
		// fragment still receives 7.
		shadowOf(activity).receiveResult(new Intent("pick"), Activity.RESULT_OK, null);
		assertEquals(7, fragment.requestCode);

		// Destroying the activity ends with the helper's dispose, the last of the recorded calls.
		controller.pause().stop().destroy();
		assertEquals("[pay coins_pack1_gp_1, result 10001 true, result " + ((1 << 16) | 7) + " false, dispose]",
				helper.calls.toString());
	}

	/**
	 * Implements only the client interface, and the constructor still rejects it, just as it
	 * rejects a plain Activity.
	 */
	static class ClientOnly extends Activity implements JavascriptClient {
		public void dispatchToJS(String data, String callback) { }
		public void dispatchToJS(String javascriptString) { }
	}

	@Test
	public void theCommunicatorRefusesAnActivityThatIsNotAClient() {
		Activity plain = Robolectric.buildActivity(Activity.class).get();
		assertThrows(IllegalArgumentException.class, () -> new JavascriptCommunicator(plain, null, null, false));
		Activity clientOnly = Robolectric.buildActivity(ClientOnly.class).get();
		assertThrows(IllegalArgumentException.class, () -> new JavascriptCommunicator(clientOnly, null, null, false));
	}
}
