package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the YouTube Android player fragment: no video service is here, so its view is a plain
 * text that names the video the player holds. Every initialize hands out a fresh player.
 */
public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

    private TextView videoView;
    private String videoId = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        videoView = new TextView(getActivity());
        videoView.setText(videoId);
        return videoView;
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, new Player(), false);
    }

    private void show(String id) {
        videoId = id;
        if (videoView != null) {
            videoView.setText(id);
        }
    }

    private class Player implements YouTubePlayer {
        private boolean released;

        @Override
        public void setPlayerStyle(PlayerStyle style) {
            checkNotReleased();
        }

        @Override
        public void loadVideo(String id) {
            checkNotReleased();
            show(id);
        }

        @Override
        public void release() {
            released = true;
            show("");
        }

        private void checkNotReleased() {
            if (released) {
                throw new IllegalStateException("This YouTubePlayer has been released");
            }
        }
    }
}
