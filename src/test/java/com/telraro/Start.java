package com.telraro;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity as the launcher does, under Robolectric, and prints what came up. It asserts
 * nothing, so the plain test run leaves it out: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		WebView webView = (WebView) controller.get().findViewById(R.id.webView);
		System.out.println(controller.get().getTitle() + " created; the WebView loaded " + shadowOf(webView).getLastLoadedUrl());
		for (String name : new String[] {"javascriptCommunicator", "audioInterface", "facebookInterface",
				"notificationsInterface", "canvasInterface"}) {
			System.out.println("bridge " + name + ": " + shadowOf(webView).getJavascriptInterface(name));
		}
		controller.start().postCreate(null).resume().visible();
		System.out.println("resumed; the game was sent " + shadowOf(webView).getLastLoadedUrl());
	}
}
