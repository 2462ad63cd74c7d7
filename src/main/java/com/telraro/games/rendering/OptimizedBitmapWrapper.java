/*
 * Wraps a decoded bitmap. Any bitmap over 1048576 bytes, or every bitmap when FORCE_OPTIMIZE_ALL
 * is set, is replaced by a half-size copy with densityRatio 2. Callers multiply by the ratio to
 * get the original size and divide by it to address stored pixels. getSize reports the stored
 * bytes for cache accounting.
 */
package com.telraro.games.rendering;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

public class OptimizedBitmapWrapper {
    //we force all images to be optimized if true
    protected static boolean FORCE_OPTIMIZE_ALL = false;

    //>1MB will be optimized
    private static final int MAX_BYTES = 1048576;

    //down sample scale
    private static final float OPTIMIZATION_SCALE = 0.5f;

    private Bitmap bitmap;
    private boolean optimized = false;

    private float densityRatio = 1;

    private OptimizedBitmapWrapper(Bitmap bitmap, boolean preOptimized){
        this.bitmap = bitmap;

        if (preOptimized) {
            densityRatio = 1/OPTIMIZATION_SCALE;
            optimized = true;
        } else if (FORCE_OPTIMIZE_ALL || bitmap.getByteCount() > MAX_BYTES){
            optimize();
        }
    }

    public OptimizedBitmapWrapper(Bitmap bitmap){
        this(bitmap, false);
    }

    public Bitmap getBitmap(){
        return bitmap;
    }

    public boolean isOptimized(){
        return optimized;
    }

    public float getDensityRatio(){
        return densityRatio;
    }

    public int getSize(){
        return bitmap.getByteCount();
    }

    public int getOriginalWidth(){
        return Math.round(bitmap.getWidth()*densityRatio);
    }

    public int getOriginalHeight(){
        return Math.round(bitmap.getHeight()*densityRatio);
    }

    private void optimize(){
        Log.i("Bitmap", "Optimize is called");
        Matrix matrix = new Matrix();
        matrix.postScale(OPTIMIZATION_SCALE, OPTIMIZATION_SCALE);

        Bitmap temp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The input bitmap is recycled, so any other reference to it can no longer be drawn.
        bitmap.recycle();
        bitmap = temp;

        densityRatio = 1/OPTIMIZATION_SCALE;
        optimized = true;
    }




}
