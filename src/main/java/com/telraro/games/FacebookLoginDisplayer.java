/*
 * Implemented by an activity that can show the Facebook login screen.
 */
package com.telraro.games;

public interface FacebookLoginDisplayer {
	public void showFBConnect();
}
