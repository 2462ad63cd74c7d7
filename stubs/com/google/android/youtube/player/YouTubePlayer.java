package com.google.android.youtube.player;

/**
 * Stand-in for the YouTube Android player API, which is not served here: a player that only records
 * which video it holds (see YouTubePlayerFragment).
 */
public interface YouTubePlayer {

    void setPlayerStyle(PlayerStyle style);

    void loadVideo(String videoId);

    void release();

    enum PlayerStyle { DEFAULT, MINIMAL, CHROMELESS }

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }
}
