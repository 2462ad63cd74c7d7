/*
 * Replays a frame of text drawing commands. setFrame stores the string; onDraw splits it on "~"
 * into commands, and executeDrawInstruction splits each command on ";" and dispatches on the first
 * part. Drawing uses a shared paint and path, plus fill, stroke and alpha fields that carry across
 * commands and frames. save and restr pair the Android canvas stack with a stack of
 * GameCanvasState snapshots. loadImage reads local assets synchronously into a byte-bounded LRU
 * cache and fetches http sources on an AsyncTask into a plain map, telling JavaScript through
 * jsClient when the download is ready.
 */
package com.telraro.games.rendering;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.util.LruCache;
import android.view.View;

import com.telraro.games.JavascriptClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Stack;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressLint("NewApi")
public class GameCanvas extends View {
	
	private static final String TAG = "GameCanvas";
	
	/**
	 * For example "fillStyle;#ff0000~fillRect;0;0;10;10" sets a colour and fills a 10 by 10
	 * square; text arguments therefore can't contain either separator.
	 */
	private static final String COMMAND_SEP = "~";
	private static final String ARG_SEP = ";";

    private static final boolean DEBUG = false;

	private Context context;
	private Paint paint = new Paint();
	private int globalAlpha = 255;
	private int fillColor = 0;
	private int strokeColor = 0;
	private boolean highlight = false;
	private Path path = new Path();
	private Typeface font;
	private String drawInstructions;
	/**
	 * Starts with one default entry; each save pushes and each restr pops, and popping an empty
	 * stack throws EmptyStackException.
	 */
	private Stack<GameCanvasState> canvasStack;
	
	// image loading fields
	private HashMap<String, String> references = new HashMap<String, String>();
	private LruCache<String, OptimizedBitmapWrapper> images;
	private String gameDirectory;
	private float pxRatio = 1.0f;
	/**
	 * Downloaded images are kept here, outside the cache, so they are never evicted.
	 */
	private HashMap<String, OptimizedBitmapWrapper> externalImages = new HashMap<String, OptimizedBitmapWrapper>();
	private JavascriptClient jsClient;
	
	
	public GameCanvas(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
        this.setLayerType(LAYER_TYPE_HARDWARE, null);
		// init canvas stack
		canvasStack = new Stack<GameCanvasState>();
		canvasStack.push(new GameCanvasState());
		
		// Maximum memory available to the VM, in kilobytes.
        final int maxMemory = (int)(Runtime.getRuntime().maxMemory()/1024);

        final int cacheSize = maxMemory / 8;
        images = new LruCache<String, OptimizedBitmapWrapper>(cacheSize * 1024) {
            @Override
            protected int sizeOf(String key, OptimizedBitmapWrapper image) {
                // The cache size will be measured in bytes rather than
                // number of items.
                return image.getSize();
            }
        };
        Log.i(TAG, "use cache of size " + cacheSize / 1024 + " MB");
	}
	
	public void setJavaScriptClient(JavascriptClient jsClient){
		this.jsClient = jsClient;
	}
	
	public void setFont(Typeface font){
		this.font = font;
	}
	
	public void setGameDirectory(String gameDir){
		this.gameDirectory = gameDir;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Null until setFrame is first called; after that the same frame replays on every redraw,
		// and setFrame itself doesn't request one.
		if (drawInstructions != null){
			String[] commands = drawInstructions.split(COMMAND_SEP);
			for (String command: commands){
				executeDrawInstruction(canvas, command);
			}
		}
		
	}
	
	public void setPxRatio(float pxRatio){
		this.pxRatio = pxRatio;
	}
	
	public void setFrame(String drawInstructions){
		this.drawInstructions = drawInstructions;
	}
	
	/**
	 * Unknown names match no case and are ignored. A missing argument throws
	 * ArrayIndexOutOfBoundsException and a malformed number throws NumberFormatException, and
	 * either exception propagates out of onDraw.
	 */
	public void executeDrawInstruction(Canvas canvas, String instruction){
		String[] cmd = instruction.split(ARG_SEP);
		String type = cmd[0];
		switch(type){
			case "clr": {
                canvas.drawColor(Color.BLACK);
                break;
            }
			case "img": {

                // Arguments are the image id; the source x, y, width and height in original image
                // pixels; the destination x, y, width and height; and an optional screen-blend
                // alpha.
                OptimizedBitmapWrapper image = getImageById(cmd[1]);
                if (image != null){
                    Rect srcRect = new Rect();
                    Rect destRect = new Rect();
                    // Source values are divided by the density ratio to address the stored bitmap:
                    // x 200 in a halved image (ratio 2) becomes 100.
                    srcRect.left = Math.round(toF(cmd[2])/image.getDensityRatio());
                    srcRect.top = Math.round(toF(cmd[3])/image.getDensityRatio());
                    srcRect.right = Math.round(toF(cmd[4])/image.getDensityRatio()) + srcRect.left;
                    srcRect.bottom = Math.round(toF(cmd[5])/image.getDensityRatio()) + srcRect.top;
                    destRect.left = toInt(cmd[6]);
                    destRect.top = toInt(cmd[7]);
                    destRect.right = toInt(cmd[8]) + destRect.left;
                    destRect.bottom = toInt(cmd[9]) + destRect.top;

                    paint.reset();
                    paint.setAlpha(globalAlpha);
                    canvas.drawBitmap(image.getBitmap(), srcRect, destRect, paint);

                    // An eleventh argument draws the same pixels again with SCREEN blending at
                    // that alpha, which lightens the result.
                    if (cmd.length > 10){
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
                        paint.setAlpha(toInt(cmd[10]));
                        canvas.drawBitmap(image.getBitmap(), srcRect, destRect, paint);
                    }
                }

                break;
            }
			case "restr": {
                canvas.restore();
                restoreState();
                break;
            }
			case "scale": {
                // pxRatio multiplies scale only, not translate; "scale;1;1" with pxRatio 2 doubles
                // everything drawn after it.
                canvas.scale(toF(cmd[1])*pxRatio, toF(cmd[2])*pxRatio);
                break;
            }
			case "trans": {
                canvas.translate(toF(cmd[1]), toF(cmd[2]));
                break;
            }
			case "grad": {
				int x = toInt(cmd[1]);
				int y = toInt(cmd[2]);
				int radius = toInt(cmd[3]);
				RadialGradient rGradient = new RadialGradient(x, y, radius, parseColor(cmd[4]), parseColor(cmd[5]),Shader.TileMode.CLAMP);
				paint.reset();
				paint.setShader(rGradient);
				canvas.drawCircle(x, y, radius, paint);
				
				break;
			}
			case "composite": {
				// Only "lighter" changes highlight, and only to true; other values leave it as it
				// is, and only restoreState sets it back.
				if (cmd[1].equals("lighter")){
					highlight = true;
				}
				break;
			}
			case "strokeStyle": strokeColor = parseColor(cmd[1]); break;
			case "fillStyle": fillColor = parseColor(cmd[1]); break;
			case "save": {
                canvas.save();
                saveState();
                break;
            }
			// Read as an integer from 0 to 255; a value such as "0.5" throws NumberFormatException
			// in toInt.
			case "globalAlpha": globalAlpha = toInt(cmd[1]); break;
			// Accepted and ignored; the typeface comes only from setFont.
			case "font": { break; }
			case "strokeText": {
				
				paint.reset();
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(1.0f);
				paint.setColor(strokeColor);
				// setAlpha after setColor replaces the colour's own alpha with the product from
				// compositeAlpha.
				paint.setAlpha(compositeAlpha(strokeColor, globalAlpha));
				
				if (font != null) paint.setTypeface(font);

				// cmd[1] is the text, so text containing ";" pushes its tail into the coordinate
				// fields, which then fail to parse.
				canvas.drawText(cmd[1], toInt(cmd[2]), toInt(cmd[3]), paint);
				
			
				break;
			}
			case "fillText": {
				
				paint.reset();
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(fillColor);
				paint.setAlpha(compositeAlpha(fillColor, globalAlpha));
				
				if (font != null) paint.setTypeface(font);

				canvas.drawText(cmd[1], toInt(cmd[2]), toInt(cmd[3]), paint);

				break;
			}
			case "fillRect": {
                Rect rect = new Rect();
                rect.left = toInt(cmd[1]);
                rect.top = toInt(cmd[2]);
                // Width and height become right and bottom edges: x 10 with width 30 gives right
                // 40.
                rect.right = toInt(cmd[3]) + rect.left;
                rect.bottom = toInt(cmd[4]) + rect.top;
                paint.reset();
                paint.setColor(fillColor);
                paint.setAlpha(compositeAlpha(fillColor, globalAlpha));
                canvas.drawRect(rect, paint);
                break;
            }
			case "arc": {

                paint.reset();
                paint.setColor(fillColor);
                paint.setAlpha(compositeAlpha(fillColor, globalAlpha));
                // Draws a full filled circle of radius cmd[3] centred at cmd[1], cmd[2]; any
                // further arguments are not read.
                canvas.drawCircle(toInt(cmd[1]), toInt(cmd[2]), toInt(cmd[3]), paint);
                break;
            }
			case "beginPath": {
                // The path is shared across commands and frames, so beginPath is what clears
                // segments left by earlier shapes.
                path.reset();
                break;
            }
			case "moveTo": {
                path.moveTo(toInt(cmd[1]), toInt(cmd[2]));
                break;
            }
			case "lineTo": {
                path.lineTo(toInt(cmd[1]), toInt(cmd[2]));
                break;
            }
			case "fill": {
                // Unlike the other drawing cases, this keeps the paint from the previous command,
                // so a lineWidth, shader or blend mode left there still applies; the colour keeps
                // its own alpha, and globalAlpha is not applied.
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fillColor);
                canvas.drawPath(path, paint);
                break;
            }
			case "stroke": {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(strokeColor);
                canvas.drawPath(path, paint);
                break;
            }
			// Cases that call paint.reset clear this width, so it reaches a stroke only if none of
			// them runs in between.
			case "lineWidth": paint.setStrokeWidth(toInt(cmd[1])); break;
		}
	}
	
	/*
	 * Util
	 */
	
	private int parseColor(String val){
		int color;
		// Handles the rgb and rgba forms. Splitting on runs of non-digits leaves an empty first
		// element, so "rgba(255,0,0,0.5)" gives 255, 0, 0 and an alpha of (int)(0.5*255) = 127; an
		// rgb string gets alpha 255.
		if (val.startsWith("rgb")){
			String[] arr = val.split("[^0-9\\.]+");
			int r = Integer.parseInt(arr[1]);
			int g = Integer.parseInt(arr[2]);
			int b = Integer.parseInt(arr[3]);
			int a = val.charAt(3) == 'a'? (int) (Float.parseFloat(arr[4])*255) : 255;
			color = Color.argb(a, r, g, b);
		} else {
			// Other strings go to Color.parseColor, which accepts forms such as "#RRGGBB" and
			// throws IllegalArgumentException for anything it doesn't recognise.
			color = Color.parseColor(val);
		}
		return color;
	}
	
	private int toInt(String number){
		// Accepts integers only: "10.5" throws NumberFormatException, so coordinates and sizes
		// read with toInt must be whole numbers.
		return Integer.valueOf(number);
	}
	
	private float toF(String number){
		return Float.valueOf(number);
	}
	
	/*
    * Image Loading
    */

    private String load(final String src, final String id){
        // Returns "W-H" in original pixels for a local image, "async" for an http source, and
        // "0-0" when an asset read fails; the reference is recorded first, even if loading then
        // fails.
        String result;
        try {
            //load bitmap
            addReference(id, src);

            // Any source starting with "http", https included, is downloaded; everything else is
            // treated as an asset path.
            if (src.startsWith("http")){

                AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {
                    String id;
                    String src;
                    @Override
                    protected Bitmap doInBackground(String... params) {
                        id = params[0];
                        src = params[1];
                        Bitmap bitmap;
                        try {
                            HttpGet httpRequest =new HttpGet(URI.create(src));
                            //send get  request
                            HttpClient httpclient = new DefaultHttpClient();
                            HttpResponse response = httpclient.execute(httpRequest);
                            HttpEntity entity = response.getEntity();
                            BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
                            // decodeStream yields null for data it can't decode, and any exception
                            // also yields null.
                            bitmap= BitmapFactory.decodeStream(bufHttpEntity.getContent());
                            httpRequest.abort();
                        } catch (Exception e) {
                            e.printStackTrace();
                            bitmap = null;
                        }
                        return bitmap;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bmp){
                        OptimizedBitmapWrapper image = new OptimizedBitmapWrapper(bmp);
                        putExternalImageById(id, image);
                        // Reports the id and original size to JavaScript after the image is
                        // stored, so getImageById can already find it.
                        jsClient.dispatchToJS("javascript:NE.Loader.onAsyncLoad(" + id +", " +
                                image.getOriginalWidth() + ", " + image.getOriginalHeight() + ")");
                    }
                };

                task.execute(id, src);

                result = "async";

            } else {
                //local - sync
                String imageURL = getImageURL(src);
                // gameDirectory and src are joined with no separator, so "game/" and "hero.png"
                // give "game/hero.png"; setGameDirectory must run first.
                InputStream stream = context.getAssets().open(imageURL);
                Bitmap bmp = BitmapFactory.decodeStream(stream);
                stream.close();
                OptimizedBitmapWrapper image = new OptimizedBitmapWrapper(bmp);

                images.put(id, image);
                // A 2000x1000 ARGB_8888 bitmap is 8000000 bytes, so it is halved to 1000x500 with
                // ratio 2, yet "2000-1000" is still reported.
                result = image.getOriginalWidth() + "-" + image.getOriginalHeight();
            }
        } catch (IOException e) {
            Log.e(TAG, "failed to load " + src);
            result = "0-0";
        }

        return result;
    }

    public String loadImage(String src, String id){
        return load(src, id);
    }

	public String getImageURL(String imageSrc){
		return gameDirectory + imageSrc;
	}
	
	public void addReference(String id, String src){
		references.put(id, src);
	}
	
	public void addLoadedImage(String id, OptimizedBitmapWrapper wrapper){
		images.put(id, wrapper);
	}
	
	/*
	 * States manipulation
	 */
	
	public void saveState(){
		// Only these four values are snapshotted; the paint, path, font and line width are not,
		// while canvas.save covers transforms.
		GameCanvasState state = new GameCanvasState(globalAlpha, highlight, fillColor, strokeColor);
		canvasStack.push(state);
	}
	
	public void restoreState(){
		GameCanvasState state = canvasStack.pop();
		globalAlpha = state.globalAlpha;
		highlight = state.highlight;
		fillColor = state.fillColor;
		strokeColor = state.strokeColor;
	}
	
	/*
	 * Images
	 */
	
	public OptimizedBitmapWrapper getImageById(String id){
		// References outlive cache entries, so an evicted local image is reloaded here. Downloaded
		// images never evict and stay null until their download finishes, so "img" skips them
		// until then. An image given through addLoadedImage has no reference and isn't reloaded.
		String src = references.get(id);
        OptimizedBitmapWrapper wrapper;
		if (src == null){
            wrapper = images.get(id);
		} else if (src.startsWith("http")){
            wrapper = externalImages.get(id);
		} else {
            if (images.get(id) == null){
                // The return value of load is ignored; if loading fails the cache stays empty and
                // null is returned, so "img" draws nothing.
                load(src, id);
            }
            wrapper = images.get(id);
		}
		return wrapper;
	}
	
	public synchronized void putExternalImageById(String id, OptimizedBitmapWrapper image){
		
		externalImages.put(id, image);
	}
	
	/**
	 * Scales the colour's alpha by globalAlpha: colour alpha 255 with 128 gives 128, and colour
	 * alpha 128 with 128 gives round(64.25) = 64.
	 */
	public int compositeAlpha(int color, int alpha){
		int colorAlpha = Color.alpha(color);
		return Math.round(colorAlpha*alpha/255.0f);
	}
	

}
