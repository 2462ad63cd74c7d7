/*
 * Plain holder for the style values GameCanvas pushes on save and restores on restr; the
 * no-argument form gives the base defaults of full alpha, no highlight and transparent colours.
 */
package com.telraro.games.rendering;

import android.graphics.Color;

public class GameCanvasState {

    public int globalAlpha;
    public boolean highlight;
    public int fillColor;
    public int strokeColor;

    public GameCanvasState(int globalAlpha, boolean highlight, int fillColor, int strokeColor){
        this.globalAlpha = globalAlpha;
        this.highlight = highlight;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
    }

    public GameCanvasState(){
        this.globalAlpha = 255;
        this.highlight = false;
        this.fillColor = Color.TRANSPARENT;
        this.strokeColor = Color.TRANSPARENT;
    }
}
