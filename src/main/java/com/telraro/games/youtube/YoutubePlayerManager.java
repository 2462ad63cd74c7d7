/*
 * Embeds a YouTube player fragment as a VideoPlayer. The fragment is initialized with the
 * developer key, and the success callback stores the player in minimal style. loadVideo places and
 * sizes the fragment's view on the UI thread, loads the video if a player exists, and shows the
 * fragment. stopVideo hides the fragment, releases the player and starts a fresh initialization so
 * a later load can get a new player. setYouTubePlayerFragment must run before loadVideo, stopVideo
 * or initialize, since all of them use the fragment.
 */
package com.telraro.games.youtube;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.telraro.games.VideoPlayer;

public class YoutubePlayerManager implements VideoPlayer, YouTubePlayer.OnInitializedListener {
	private static final String TAG = "YoutubePlayerManager";
	private Activity activity;
	private YouTubePlayer youTubePlayer;
	private String developerKey;
	/**
	 * Null until setYouTubePlayerFragment runs.
	 */
	private YouTubePlayerFragment youTubePlayerFragment;
	
	public YoutubePlayerManager(Activity activity, String developerKey) {
		this.activity = activity;
		this.developerKey = developerKey;
	}
	
	public void setYouTubePlayerFragment(YouTubePlayerFragment youTubePlayerFragment) {
		this.youTubePlayerFragment = youTubePlayerFragment;
		// Initialization starts at once; its outcome arrives later through this object's
		// callbacks.
		this.youTubePlayerFragment.initialize(this.developerKey, this);
	}
	
	public void initialize() {
		this.youTubePlayerFragment.initialize(this.developerKey, this);
	}
	
	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
		player.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
		// Set only on success, so loadVideo skips loading until this runs.
		this.youTubePlayer = player;
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
		// The result is not inspected and youTubePlayer stays null, so later loadVideo calls show
		// the fragment without loading a video.
		Log.d(TAG, "error initializing the player");
	}

	@Override
	public void loadVideo(String videoUri, final int x, final int y, final int w, final int h, final int devicePixelRatio) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Position and size are given in CSS pixels; scale them to device pixels
		        View youTubePlayerView = youTubePlayerFragment.getView();
		        // The cast assumes the parent layout gives the view margin-based params; for
		        // example x=10 with ratio 2 gives a 20-pixel left margin.
		        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) youTubePlayerView.getLayoutParams();
		        params.leftMargin = x * devicePixelRatio;
		        params.topMargin = y * devicePixelRatio;
		        params.width = w * devicePixelRatio;
		        params.height = h * devicePixelRatio;
		        youTubePlayerView.setLayoutParams(params);
			}
		});
		
		// The player is null until initialization succeeds and again after stopVideo, so the video
		// is not loaded then. The fragment is still shown. stopVideo clears the field on the UI
		// thread, so it is read once.
		YouTubePlayer player = youTubePlayer;
		if (player != null) {
			player.loadVideo(videoUri);
		}
		FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        ft.show(this.youTubePlayerFragment);
        ft.commit();

	}

	@Override
	public void stopVideo() {
		try {
			FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
	        ft.hide(this.youTubePlayerFragment);
	        ft.commit();
	        activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (youTubePlayer != null) {
						// Releasing and then reinitializing lets the next success callback supply
						// a fresh player; loads before that callback show the fragment without a
						// video.
						youTubePlayer.release();
						youTubePlayer = null;
					}
					youTubePlayerFragment.initialize(developerKey, YoutubePlayerManager.this);
				}
	        });
		} catch (Exception e) {
			// Any exception is printed and swallowed, so stopVideo never throws.
			e.printStackTrace();
		}
	}

}
