/*
 * Plays a YouTube video whose id comes from the "videoID" extra. onCreate initializes the player
 * view with the application's API key and passes this activity as the listener. On success,
 * onInitializationSuccess cues the video, which loads it without starting playback.
 */
package com.garronia.single_theme;

import android.os.Bundle;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;

public class YoutubePlayerActivity extends YoutubeBaseActivity {

    private String videoId;

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        // Only a freshly created player is given the video; a restored player keeps the state it
        // already had.
        if(!wasRestored) {
            //Set video id
            youTubePlayer.cueVideo(videoId);
        }
    }

    @Override
    protected YouTubePlayer.Provider getPlayerView() {
        // Returns the same player view that onCreate initializes, typed as the Provider the base
        // class expects.
        return (YouTubePlayerView)findViewById(R.id.youtube_view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_player);

        Bundle extras = getIntent().getExtras();
        videoId = extras.getString("videoID");

        MyApplication app = (MyApplication)getApplicationContext();

        YouTubePlayerView youTubePlayerView = (YouTubePlayerView)findViewById(R.id.youtube_view);
        youTubePlayerView.initialize(app.youtubeApiKey, this);
    }
}
