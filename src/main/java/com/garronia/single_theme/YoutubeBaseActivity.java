package com.garronia.single_theme;

import android.content.Intent;
import android.widget.Toast;

import com.garronia.application.MyApplication;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

/**
 * Base of the YouTube player screens: handles a failed player start (recovery dialog when the
 * user can fix it, else a message) and starts the player again after recovery.
 */
public abstract class YoutubeBaseActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    private static final int RECOVERY_DIALOG_REQUEST = 1;

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        if (errorReason.isUserRecoverableError()) {
            errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
        } else {
            Toast.makeText(this, "Cannot play the video: " + errorReason.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RECOVERY_DIALOG_REQUEST) {
            getPlayerView().initialize(((MyApplication) getApplicationContext()).youtubeApiKey, this);
        }
    }

    /** The player view of the screen, started again after a recovery. */
    protected abstract YouTubePlayer.Provider getPlayerView();
}
