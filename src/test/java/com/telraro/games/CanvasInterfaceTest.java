/*
 * Renders frames through the CanvasInterface bridge into GameCanvas with native graphics and
 * checks single pixels of the result. A frame is a command string, with steps split by "~" and
 * arguments by ";". drawFrame sends the string, then renders the canvas into a bitmap of the
 * canvas's own size. Other tests cover loading images from assets and over HTTP, pixel-ratio
 * transforms, reloading after LRU eviction, and the FPS view.
 */
package com.telraro.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Looper;
import android.util.LruCache;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.telraro.MainActivity;
import com.telraro.R;
import com.telraro.games.rendering.FPSMeasureView;
import com.telraro.games.rendering.GameCanvas;
import com.telraro.games.rendering.OptimizedBitmapWrapper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasInterfaceTest {

	private MainActivity activity;
	private WebView webView;
	private GameCanvas gameCanvas;
	private CanvasInterface canvasInterface;

	@Before
	public void startGame() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		webView = (WebView) activity.findViewById(R.id.webView);
		gameCanvas = (GameCanvas) activity.findViewById(R.id.gameCanvas);
		canvasInterface = (CanvasInterface) shadowOf(webView).getJavascriptInterface("canvasInterface");
	}

	private Bitmap drawFrame(String commands) {
		canvasInterface.drawFrame(commands);
		// Needs the canvas laid out, since Bitmap.createBitmap rejects a width or height of 0;
		// setup() in startGame runs the lifecycle through to visible.
		Bitmap screen = Bitmap.createBitmap(gameCanvas.getWidth(), gameCanvas.getHeight(), Bitmap.Config.ARGB_8888);
		gameCanvas.draw(new Canvas(screen));
		return screen;
	}

	private static void assertPixel(int expected, Bitmap screen, int x, int y) {
		// Comparing hex strings makes a failing pixel readable, for example ff00ff00 for green.
		assertEquals("pixel " + x + "," + y, Integer.toHexString(expected), Integer.toHexString(screen.getPixel(x, y)));
	}

	@Test
	public void loadReportsOriginalSizesAndKeepsTheBitmaps() {
		assertEquals("20-10", canvasInterface.load("small.png", "1"));
		assertEquals(20, canvasInterface.getBitmap("1").getWidth());
		// 600x600 ARGB is over 1 MB: stored halved, reported whole
		assertEquals("600-600", canvasInterface.load("large.png", "2"));
		assertEquals(300, canvasInterface.getBitmap("2").getWidth());
		// A missing asset reports 0-0 and does not throw.
		assertEquals("0-0", canvasInterface.load("missing.png", "3"));
	}

	@Test
	public void loadOverHttpDownloadsThenTellsTheGame() throws Exception {
		byte[] png;
		try (InputStream in = activity.getAssets().open("football_mania/small.png")) {
			png = in.readAllBytes();
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/small.png", exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/small.png";
			// A URL returns "async" at once, and the size arrives later as a javascript: call. The
			// loop polls for it up to 500 times at 10 ms, idling the main looper each time so that
			// posted work runs.
			assertEquals("async", canvasInterface.load(url, "7"));
			String expected = "javascript:NE.Loader.onAsyncLoad(7, 20, 10)";
			for (int i = 0; i < 500 && !expected.equals(shadowOf(webView).getLastLoadedUrl()); i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(expected, shadowOf(webView).getLastLoadedUrl());
			// The downloaded image is kept under id 7 and draws like an asset.
			assertPixel(Color.GREEN, drawFrame("clr~img;7;0;0;20;10;0;0;20;10"), 5, 5);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void fillsFollowColoursAlphaAndSavedState() {
		// Each 10-pixel cell checks one rule over the black clear: red first; green at alpha 128,
		// giving 0,128,0; red again after restr; blue at rgba alpha 0.5, giving 0,0,127; and an
		// untouched cell at 40 to 50 that stays black.
		Bitmap screen = drawFrame("clr~fillStyle;#ff0000~fillRect;0;0;10;10~save~fillStyle;rgb(0,255,0)"
				+ "~globalAlpha;128~fillRect;10;0;10;10~restr~fillRect;20;0;10;10"
				+ "~fillStyle;rgba(0,0,255,0.5)~fillRect;30;0;10;10");
		assertPixel(Color.RED, screen, 5, 5);
		assertPixel(Color.rgb(0, 128, 0), screen, 15, 5);
		assertPixel(Color.RED, screen, 25, 5);
		assertPixel(Color.rgb(0, 0, 127), screen, 35, 5);
		assertPixel(Color.BLACK, screen, 45, 5);
	}

	@Test
	public void transformsScaleByThePixelRatio() {
		canvasInterface.setDevicePixelRatio(2);
		// At ratio 2, the transformed 5x5 rect lands at x 20 to 30, so pixel 15 stays black while
		// 25 and 29 are white. After restr, the same-sized rect at 0;20 covers only x 0 to 5.
		Bitmap screen = drawFrame("clr~fillStyle;#ffffff~save~scale;1;1~trans;10;0~fillRect;0;0;5;5~restr"
				+ "~fillRect;0;20;5;5");
		assertPixel(Color.BLACK, screen, 15, 5);
		assertPixel(Color.WHITE, screen, 25, 5);
		assertPixel(Color.WHITE, screen, 29, 9);
		assertPixel(Color.WHITE, screen, 2, 22);
		assertPixel(Color.BLACK, screen, 7, 22);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void imagesDrawFromOriginalUnitsAndReloadWhenEvicted() throws Exception {
		canvasInterface.load("large.png", "big");
		canvasInterface.load("small.png", "s");
		// Emptying the cache forces both images to be read again from their source when the frame
		// draws them.
		Field images = GameCanvas.class.getDeclaredField("images");
		images.setAccessible(true);
		((LruCache<String, ?>) images.get(gameCanvas)).evictAll();
		// the right half of the halved image is blue; at alpha 0 only the optional screen pass shows
		Bitmap screen = drawFrame("clr~img;big;300;0;300;600;0;0;10;10~globalAlpha;0"
				+ "~img;s;0;0;20;10;20;0;20;10;255~img;s;0;0;20;10;40;0;20;10");
		// Source rectangles are given in the original 600x600 units, so 300;0;300;600 picks the
		// right half of the stored 300x300 bitmap.
		assertPixel(Color.BLUE, screen, 5, 5);
		assertPixel(Color.GREEN, screen, 30, 5);
		assertPixel(Color.BLACK, screen, 50, 5);
		// an image handed in whole has no source to reload from, and draws by its id
		gameCanvas.addLoadedImage("given", new OptimizedBitmapWrapper(canvasInterface.getBitmap("s")));
		assertPixel(Color.GREEN, drawFrame("clr~globalAlpha;255~img;given;0;0;20;10;0;0;20;10"), 5, 5);
	}

	@Test
	public void shapesPathsGradientsAndText() {
		// Checks red inside the arc at 20,20 and black 15 px above it; the triangle 40,0 60,0
		// 60,20 filled inside but not outside; the 4 px green line at y 10, lit at 10 and dark at
		// 14; and the gradient, bright at its centre and dark 7 px out.
		Bitmap screen = drawFrame("clr~fillStyle;#ff0000~arc;20;20;10;0;6.28~beginPath~moveTo;40;0~lineTo;60;0"
				+ "~lineTo;60;20~fill~strokeStyle;#00ff00~lineWidth;4~beginPath~moveTo;70;10~lineTo;90;10~stroke"
				+ "~grad;120;20;10;#ffffff;#000000~fillStyle;#ffffff~fillText;HI;0;80~strokeText;HI;40;80");
		assertPixel(Color.RED, screen, 20, 20);
		assertPixel(Color.BLACK, screen, 20, 5);
		assertPixel(Color.RED, screen, 57, 5);
		assertPixel(Color.BLACK, screen, 43, 15);
		assertPixel(Color.GREEN, screen, 80, 10);
		assertPixel(Color.BLACK, screen, 80, 14);
		assertTrue(Color.red(screen.getPixel(120, 20)) > 200);
		assertTrue(Color.red(screen.getPixel(120, 27)) < 100);
		// fillText draws in the app's font, as a plain paint with that typeface does
		Bitmap text = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(text);
		canvas.drawColor(Color.BLACK);
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setTypeface(Typeface.createFromAsset(activity.getAssets(), activity.getString(R.string.font_path)));
		canvas.drawText("HI", 0, 20, paint);
		assertTrue(countLit(text, Color.WHITE) > 10);
		// The screen crop starts at y 60, so the text baseline at 80 sits at 20 within it,
		// matching the reference drawn at baseline 20.
		assertTrue(text.sameAs(Bitmap.createBitmap(screen, 0, 60, 40, 30)));
		// strokeText keeps the green strokeStyle set earlier in the same frame.
		assertTrue(countLit(Bitmap.createBitmap(screen, 40, 60, 40, 30), Color.GREEN) > 5);
	}

	private static int countLit(Bitmap screen, int colour) {
		// Counts only exact colour matches, so antialiased edge pixels are left out.
		int count = 0;
		for (int x = 0; x < screen.getWidth(); x++) {
			for (int y = 0; y < screen.getHeight(); y++) {
				count += screen.getPixel(x, y) == colour ? 1 : 0;
			}
		}
		return count;
	}

	/**
	 * LEGACY mode lets the shadow canvas record the drawn text event that is read below.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.LEGACY)
	public void framesPerSecondShowAfterASecond() {
		FPSMeasureView fpsView = (FPSMeasureView) activity.findViewById(R.id.fpsView);
		canvasInterface.drawFrame("clr");
		canvasInterface.drawFrame("clr");
		// Idling past one second lets the view show its reading, which counts all three frames.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
		canvasInterface.drawFrame("clr");
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		fpsView.draw(canvas);
		assertEquals("3 fps", shadowOf(canvas).getDrawnTextEvent(0).text);
	}
}
