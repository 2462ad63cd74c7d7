/*
 * Contract for playing a video source in a rectangle and stopping it.
 */
package com.telraro.games;

public interface VideoPlayer {

	public void loadVideo(String source, int x, int y, int w, int h, int callbackId);
	
	public void stopVideo();

}
