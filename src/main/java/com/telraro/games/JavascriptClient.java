/*
 * Sends JavaScript into the game page, either raw or as a named callback call.
 */
package com.telraro.games;

public interface JavascriptClient {

	public void dispatchToJS(String data, String callback);

	public void dispatchToJS(String javascriptString);
}
