/*
 * Starts MainActivity under Robolectric and checks, in one test, the URL the WebView first loads,
 * the five JavaScript bridges it registers, the views after the full lifecycle, and that WebView
 * debugging was switched off. A custom WebView shadow replaces setWebContentsDebuggingEnabled so
 * that its argument is recorded.
 */
package com.telraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.DebuggingWebView.class)
public class MainActivityTest {

	/** Records whether WebView debugging was switched on. */
	@Implements(WebView.class)
	public static class DebuggingWebView extends ShadowWebView {
		/**
		 * Stays null until setWebContentsDebuggingEnabled runs, so the final assertion of FALSE
		 * also proves that the call was made.
		 */
		static Boolean debugging;

		@Implementation
		public static void setWebContentsDebuggingEnabled(boolean enabled) {
			debugging = enabled;
		}
	}

	@Test
	public void startLoadsTheGameAndRegistersTheBridges() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		MainActivity activity = controller.get();
		WebView webView = (WebView) activity.findViewById(R.id.webView);
		// After create() alone, the game URL already carries its query: userId 0, Facebook and
		// storyboard off, and the online flag following the active network.
		assertEquals(activity.getString(R.string.game_url)
				+ "?userId=0&facebook=false&storyboard=false&online=true&platform=android",
				shadowOf(webView).getLastLoadedUrl());
		for (String name : new String[] {"javascriptCommunicator", "audioInterface", "facebookInterface",
				"notificationsInterface", "canvasInterface"}) {
			assertNotNull(name, shadowOf(webView).getJavascriptInterface(name));
		}
		// The remaining lifecycle steps must run before the fragment and canvas states are
		// checked.
		controller.start().postCreate(null).resume().visible();
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.youtube_fragment).isHidden());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.gameCanvas).getVisibility());
		assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
		// a build that isn't debuggable keeps its WebView closed to remote debugging
		assertEquals(Boolean.FALSE, DebuggingWebView.debugging);
	}
}
