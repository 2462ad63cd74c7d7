/*
 * Tests the FacebookInterface bridge against a loopback HTTP server that answers Graph requests. A
 * static URL handler sends every https connection to that server, on the port held in a system
 * property. Each request is recorded as method, path, query and body, and replies come from a
 * per-path map with "[]" as the default. Tests open a session with token tok, call the bridge, and
 * wait in answer for the javascript: URL that carries the callback's result; after each test the
 * session is closed and the server stopped.
 */
package com.telraro.games.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.sun.net.httpserver.HttpServer;
import com.telraro.MainActivity;
import com.telraro.R;
import com.telraro.games.JavascriptCommunicator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FacebookInterfaceTest {

	/**
	 * System property holding the current test's server port; it is read at every connection, so
	 * each test's new server is found.
	 */
	private static final String PORT = "telraro.test.graphPort";

	static {
		// The SDK opens https://graph.facebook.com/...: send it to the loopback server of the running test.
		URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
			// A URL stream handler factory can be installed only once per JVM, hence the static
			// block. It returns null for other protocols, leaving them to the default handlers,
			// and for https it opens this loopback connection.
			@Override
			protected URLConnection openConnection(URL url) throws IOException {
				URL local = new URL("http", "127.0.0.1", Integer.getInteger(PORT), url.getFile());
				return new LoopbackConnection(url, (HttpURLConnection) local.openConnection());
			}
		});
	}

	/** The JDK, unlike Android, writes a body for a GET in streaming mode: this one ignores that mode. */
	private static class LoopbackConnection extends HttpURLConnection {
		private final HttpURLConnection local;

		LoopbackConnection(URL url, HttpURLConnection local) {
			super(url);
			this.local = local;
		}

		/**
		 * Left empty so the request is sent whole, without chunking.
		 */
		@Override public void setChunkedStreamingMode(int chunkLength) { }
		@Override public void setRequestMethod(String method) throws ProtocolException { local.setRequestMethod(method); }
		@Override public String getRequestMethod() { return local.getRequestMethod(); }
		@Override public void setRequestProperty(String key, String value) { local.setRequestProperty(key, value); }
		@Override public String getRequestProperty(String key) { return local.getRequestProperty(key); }
		@Override public void setDoOutput(boolean doOutput) { local.setDoOutput(doOutput); }
		@Override public OutputStream getOutputStream() throws IOException { return local.getOutputStream(); }
		@Override public InputStream getInputStream() throws IOException { return local.getInputStream(); }
		@Override public InputStream getErrorStream() { return local.getErrorStream(); }
		@Override public int getResponseCode() throws IOException { return local.getResponseCode(); }
		@Override public void connect() throws IOException { local.connect(); }
		@Override public void disconnect() { local.disconnect(); }
		/**
		 * Every other call shown goes to the local connection; only proxying is answered here.
		 */
		@Override public boolean usingProxy() { return false; }
	}

	private HttpServer server;
	/**
	 * Synchronized because the server thread adds to it while a test reads it.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Reply body for each normalised path; a path without an entry gets "[]".
	 */
	private final Map<String, String> replies = new HashMap<String, String>();
	private MainActivity activity;
	private WebView webView;
	private FacebookInterface facebookInterface;

	@Before
	public void startGameAndGraphServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			// Gunzips a body sent with gzip Content-Encoding so that its text can be matched.
			if (body.length > 0 && "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
				body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
			}
			// the SDK writes a leading slash of a path after its version: /v2.2//me/permissions
			String path = exchange.getRequestURI().getPath().replace("//", "/");
			// Recorded as "METHOD path?query body"; a request with no query records "null" after
			// the question mark.
			requests.add(exchange.getRequestMethod() + " " + path + "?" + exchange.getRequestURI().getQuery() + " "
					+ new String(body, StandardCharsets.UTF_8));
			byte[] reply = replies.getOrDefault(path, "[]").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		// Set before the activity starts, so the first Graph call already finds the port.
		System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		webView = (WebView) activity.findViewById(R.id.webView);
		facebookInterface = (FacebookInterface) shadowOf(webView).getJavascriptInterface("facebookInterface");
	}

	@After
	public void stopGraphServer() {
		// the SDK keeps the first test's context, and with it the cached token, in a static
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().closeAndClearTokenInformation();
		}
		Session.setActiveSession(null);
		server.stop(0);
	}

	private void openSession(String permission) {
		// Opens a test-user token tok holding the single given permission, with no status
		// callback.
		Session.openActiveSessionWithAccessToken(activity, AccessToken.createFromExistingAccessToken("tok", null, null,
				AccessTokenSource.TEST_USER, Arrays.asList(permission)), null);
		// Called directly, since no status callback was passed when the session was opened.
		facebookInterface.refreshConnectionState();
	}

	/** Asserts that a request for this method and path, holding this text, reached the Graph server. */
	private void assertRequest(String methodAndPath, String text) {
		// Iterating over a synchronized list must hold its lock.
		synchronized (requests) {
			for (String request : requests) {
				// The query follows "?", so the method and path must match exactly, while the text
				// may sit in either the query or the body.
				if (request.startsWith(methodAndPath + "?") && request.contains(text)) {
					return;
				}
			}
			fail(methodAndPath + " with " + text + " not in " + requests);
		}
	}

	private String answer(Runnable call) throws InterruptedException {
		String before = shadowOf(webView).getLastLoadedUrl();
		call.run();
		// Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper so
		// posted results reach the WebView. It stops once the last URL changes, so an answer equal
		// to the previous URL would use the whole wait.
		for (int i = 0; i < 500 && before.equals(shadowOf(webView).getLastLoadedUrl()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return shadowOf(webView).getLastLoadedUrl();
	}

	@Test
	public void loginShowsTheButtonAndTellsTheGameOfSessionChanges() throws Exception {
		JavascriptCommunicator communicator = (JavascriptCommunicator) shadowOf(webView).getJavascriptInterface("javascriptCommunicator");
		communicator.showFBConnect();
		shadowOf(Looper.getMainLooper()).idle();
		// showFBConnect puts the login fragment over the activity's content view.
		assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof FBFragment);
		activity.findViewById(R.id.fbLogin).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Clicking the button starts the SDK's LoginActivity.
		assertEquals("com.facebook.LoginActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Opening a session makes the game receive response true along with the token.
		assertEquals("javascript:game['facebookStatusUpdate']({\"response\":true,\"token\":\"tok\"})",
				answer(() -> Session.openActiveSessionWithAccessToken(activity, AccessToken.createFromExistingAccessToken(
						"tok", null, null, AccessTokenSource.TEST_USER, Arrays.asList("public_profile")), null)));
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, closing the session reports response false.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("javascript:game['facebookStatusUpdate']({\"response\": false})",
				answer(() -> Session.getActiveSession().closeAndClearTokenInformation()));
	}

	private static WebView showFBConnect(ActivityController<MainActivity> controller) {
		WebView view = (WebView) controller.get().findViewById(R.id.webView);
		((JavascriptCommunicator) shadowOf(view).getJavascriptInterface("javascriptCommunicator")).showFBConnect();
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	@Test
	public void loginShowsOnceInARecreatedGame() {
		// The controller recreates the activity once before and once after the login is shown, and
		// the restored fragment must stay the only one.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().recreate();
		showFBConnect(controller);
		controller.recreate();
		// the restored login tells the new game of a session change before the game shows it again
		Session.openActiveSessionWithAccessToken(controller.get(), AccessToken.createFromExistingAccessToken("tok", null, null,
				AccessTokenSource.TEST_USER, Arrays.asList("public_profile")), null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:game['facebookStatusUpdate']({\"response\":true,\"token\":\"tok\"})",
				shadowOf(showFBConnect(controller)).getLastLoadedUrl());
		// Showing the login again after recreation leaves a single fragment, the FBFragment, in
		// the content view.
		assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
		assertTrue(controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof FBFragment);
	}

	@Test
	public void graphReadsSendTheirRequestsAndAnswer() throws Exception {
		openSession("public_profile");
		// Reply keys carry the version prefix that the SDK puts in front of each path.
		replies.put("/v2.2/me", "{\"id\":\"1\",\"currency\":{\"user_currency\":\"EUR\"}}");
		replies.put("/v2.2/me/permissions", "{\"data\":[{\"permission\":\"public_profile\",\"status\":\"granted\"}]}");
		replies.put("/v2.2/me/friends", "{\"data\":[{\"id\":\"2\",\"installed\":true},{\"id\":\"3\"}]}");
		replies.put("/v2.2/me/apprequests", "{\"data\":[{\"id\":\"5\"}]}");
		replies.put("/v2.2/me/scores", "{\"data\":[{\"score\":7}]}");
		replies.put("/v2.2/fql", "{\"data\":[{\"uid\":1}]}");

		// Both user info and local currency read /me; the currency call asks for fields=currency,
		// which is checked just after.
		assertEquals("javascript:game['u']({\"id\":\"1\",\"currency\":{\"user_currency\":\"EUR\"}})",
				answer(() -> facebookInterface.getUserInfo("u")));
		assertEquals("javascript:game['c']({\"id\":\"1\",\"currency\":{\"user_currency\":\"EUR\"}})",
				answer(() -> facebookInterface.getUserLocalCurrency("c")));
		assertRequest("GET /v2.2/me", "access_token=tok&fields=currency");
		// Permissions come back as a map from permission to status, built from the data array.
		assertEquals("javascript:game['p']({\"public_profile\":\"granted\"})",
				answer(() -> facebookInterface.getAllowedPermissions("p")));
		// Only friends marked installed are passed on, so id 3, which has no flag, is dropped.
		assertEquals("javascript:game['f']([{\"id\":\"2\",\"installed\":true}])",
				answer(() -> facebookInterface.getFriendsAppUsers("f")));
		assertRequest("GET /v2.2/me/friends", "installed");
		assertEquals("javascript:game['r']({\"data\":[{\"id\":\"5\"}]})", answer(() -> facebookInterface.getAppRequests("r")));
		// The JSON parameters become query arguments, here limit=5.
		assertEquals("javascript:game['g']({\"data\":[{\"score\":7}]})",
				answer(() -> facebookInterface.graphPathRequest("me/scores", "{\"limit\":\"5\"}", "g")));
		assertRequest("GET /v2.2/me/scores", "limit=5");
		assertEquals("javascript:game['q']({\"data\":[{\"uid\":1}]})",
				answer(() -> facebookInterface.query("SELECT uid FROM user", "q")));
		// query sends its text as the q argument of /fql.
		assertRequest("GET /v2.2/fql", "q=SELECT uid FROM user");
	}

	@Test
	public void graphWritesPostAndAnswer() throws Exception {
		openSession("publish_actions");
		replies.put("/v2.2/me/objects/game:trophy", "{\"id\":\"9\"}");
		replies.put("/v2.2/me/game:win", "{\"id\":\"10\"}");
		replies.put("/v2.2/me/feed", "{\"id\":\"11\"}");
		replies.put("/v2.2/9", "{\"success\":true}");

		// createUserObject posts to me/objects/ followed by the object's type, with the title in
		// the body.
		assertEquals("javascript:game['o']({\"id\":\"9\"})", answer(() -> facebookInterface.createUserObject(
				"{\"object\":{\"type\":\"game:trophy\",\"title\":\"Cup\",\"image\":\"cup.png\",\"data\":{\"goals\":3}}}", "o")));
		assertRequest("POST /v2.2/me/objects/game:trophy", "Cup");
		// shareStory posts to me/ followed by the story type, sending the object map.
		assertEquals("javascript:game['s']({\"id\":\"10\"})",
				answer(() -> facebookInterface.shareStory("{\"type\":\"game:win\",\"object\":{\"trophy\":\"9\"}}", "s")));
		assertRequest("POST /v2.2/me/game:win", "trophy");
		// shareWithAll posts the message to me/feed, and deleteObject sends DELETE to the object's
		// id.
		assertEquals("javascript:game['w']({\"id\":\"11\"})", answer(() -> facebookInterface.shareWithAll("hello", "w")));
		assertRequest("POST /v2.2/me/feed", "hello");
		assertEquals("javascript:game['d']({\"success\":true})", answer(() -> facebookInterface.deleteObject("9", "d")));
		assertRequest("DELETE /v2.2/9", "access_token=tok");
	}

	@Test
	public void callsWithoutAGraphObjectOrAServerAnswerEmpty() throws Exception {
		openSession("public_profile");
		// With no reply set, the server answers "[]". Permissions turn that into an empty map, and
		// the other calls pass it on.
		assertEquals("javascript:game['p']({})", answer(() -> facebookInterface.getAllowedPermissions("p")));
		assertEquals("javascript:game['f']([])", answer(() -> facebookInterface.getFriendsAppUsers("f")));
		assertEquals("javascript:game['r']([])", answer(() -> facebookInterface.getAppRequests("r")));
		assertEquals("javascript:game['g']([])", answer(() -> facebookInterface.graphPathRequest("me/scores", "{}", "g")));
		assertEquals("javascript:game['w']([])", answer(() -> facebookInterface.shareWithAll("hello", "w")));
		assertEquals("javascript:game['d']([])", answer(() -> facebookInterface.deleteObject("9", "d")));
		// With the server gone, the connections fail, and the writes still answer with an empty
		// list.
		server.stop(0);
		assertEquals("javascript:game['o']([])", answer(() -> facebookInterface.createUserObject(
				"{\"object\":{\"type\":\"game:trophy\",\"title\":\"Cup\",\"image\":\"cup.png\",\"data\":{}}}", "o")));
		assertEquals("javascript:game['s']([])",
				answer(() -> facebookInterface.shareStory("{\"type\":\"game:win\",\"object\":{}}", "s")));
	}

	@Test
	public void sendRequestFillsItsDefaultsAndOpensTheDialog() throws Exception {
		openSession("public_profile");
		facebookInterface.sendRequest("{\"message\":\"inviteMessage\",\"title\":\"inviteTitle\"}", "i");
		// The dialog is shown on the main looper, which is idled before the dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof WebDialog && dialog.isShowing());
		String url = ReflectionHelpers.getField(dialog, "url");
		// The message argument is replaced by "come play with me.", URL-encoded, and the given
		// title does not appear.
		assertTrue(url.contains("message=come%20play%20with%20me."));
		assertTrue(url.contains("title=") && !url.contains("inviteTitle"));
	}

	@Test
	public void requirePublishPermissionsAnswersByTheSessionsPermissions() throws Exception {
		// With no session open, the answer is an error.
		assertEquals("javascript:game['pn']({'error': 'true'})", answer(() -> facebookInterface.requirePublishPermissions("pn")));
		openSession("public_profile");
		// the player cancels the login that asks for the permission, and the game asks again
		for (String callback : new String[] {"pp0", "pp1"}) {
			assertEquals("javascript:game['" + callback + "']({'error': 'true'})",
					answer(() -> facebookInterface.requirePublishPermissions(callback)));
			// Each try starts the SDK's login for a result; cancelling it lets the next request
			// start a new one.
			Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
			assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
			shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
		}
		openSession("publish_actions");
		// Once the session holds publish_actions, the answer is success.
		assertEquals("javascript:game['ps']({'success': 'true'})", answer(() -> facebookInterface.requirePublishPermissions("ps")));
	}

	@Test
	public void malformedArgumentsAreLoggedAndNothingIsSent() {
		openSession("publish_actions");
		facebookInterface.createUserObject("{\"object\":", "o");
		facebookInterface.shareStory("{\"type\":\"game:win\"}", "s");
		List<String> logged = new ArrayList<String>();
		// Each malformed call logs one message under FBInterface, named after its method.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FBInterface")) {
			logged.add(item.msg);
		}
		assertEquals("[createUserObject, shareStory]", logged.toString());
		// Neither malformed call sent anything, so the server's record stays empty.
		assertTrue(requests.isEmpty());
	}
}
