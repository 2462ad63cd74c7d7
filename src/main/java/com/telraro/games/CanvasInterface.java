/*
 * Lets page scripts drive the native GameCanvas: they set the pixel ratio, load images by id and
 * send the draw instructions for each frame, which are stored and redrawn while the FPS view
 * counts frames.
 */
package com.telraro.games;

import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;

import com.telraro.games.rendering.FPSMeasureView;
import com.telraro.games.rendering.GameCanvas;

public class CanvasInterface {

	private GameCanvas gameCanvas;
	private FPSMeasureView fpsMeasureView;

	public CanvasInterface(GameCanvas gameCanvas, FPSMeasureView fpsMeasureView) {
		this.gameCanvas = gameCanvas;
		this.fpsMeasureView = fpsMeasureView;
	}

	@JavascriptInterface
	public void setDevicePixelRatio(float pxRatio) {
		gameCanvas.setPxRatio(pxRatio);
	}

	@JavascriptInterface
	public String load(String src, String id) {
		return gameCanvas.loadImage(src, id);
	}

	@JavascriptInterface
	public void drawFrame(String drawInstructions) {
		gameCanvas.setFrame(drawInstructions);
		// postInvalidate is used because bridge calls arrive off the UI thread.
		gameCanvas.postInvalidate();
		fpsMeasureView.onDrawFrame();
	}

	public Bitmap getBitmap(String id) {
		return gameCanvas.getImageById(id).getBitmap();
	}

}
