/*
 * Plays the video at the "url" extra full screen in a VideoView with the standard playback
 * controls, and closes at once when that extra is missing. Three seconds after playback starts it
 * hides the status and navigation bars. Its context is wrapped with the language from the user
 * settings, and the screen name is reported on create and cleared on destroy.
 */
package com.jalrerix.shiavoice;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.jalrerix.shiavoice.utils.SMContextWrapper;

public class NPPlayer extends Activity  implements View.OnClickListener
{
    /**
     * Posted with a delay by hideUI to hide the system bars.
     */
    Runnable mNavHider = new Runnable() {
        @Override public void run() {
            setNavVisibility(false);
        }
    };
    private VideoView mVideoView;
    private TextView loadRateView;
    private TextView downloadRateView;
    private String path;
    private String name;
    private ProgressBar pb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            path = extras.getString("url");
            name = extras.getString("title");
        }

        mVideoView = findViewById(R.id.vdVw);

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(mVideoView);

        // Nothing to play without a "url" extra.
        if (path == null) {
            finish();
            return;
        }
        Uri video = Uri.parse(path);

        mVideoView.setMediaController(mediaController);
        mVideoView.setVideoURI(video);
        mVideoView.requestFocus();
        mVideoView.start();
        hideUI();

        // set the screen name for google analytics
        MyApp.gaSendScreenName("Video Player");
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context before any resources load makes this activity's strings follow
        // the user's language setting.
        super.attachBaseContext(SMContextWrapper.wrap(base, MyApp.getUserSettings().getLanguage()));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stops playback and frees the video's resources.
        mVideoView.stopPlayback();

        // Clear the screen name for google analytics
        MyApp.gaSendClearScreen();
    }

    public void hideUI() {

        // Hide UI later
        new Handler().postDelayed(mNavHider, 3000);
    }

    void setNavVisibility(boolean visible) {
        // The layout flags are set in both states, so the content is laid out as if the bars were
        // hidden and does not shift when they toggle. Hiding adds low profile, fullscreen and
        // hidden navigation.
        int newVis = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (!visible) {
            newVis |= View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        getWindow().getDecorView().setSystemUiVisibility(newVis);
    }

    public void onClick(View v) {

    }
}
