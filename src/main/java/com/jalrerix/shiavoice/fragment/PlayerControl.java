/*
 * A player bar fragment that mirrors playback state and sends the user's commands to the player.
 * State arrives through the local broadcast "shiavoice-player-receiver": PLAY and RESUME show the
 * pause icon and read song info from the extras, PAUSE shows the play icon, UPDATE moves the seek
 * bar and times, and STOP resets the bar. The play/pause button, seek bar and stop button act
 * directly on MainActivity's MediaPlayer or call stopAudio. The button's tag records the state it
 * shows: "0" means the play icon (paused), and "1" means the pause icon (playing). Category also
 * calls setCurrentSongInfo with an item whose URL is still loading.
 */
package com.jalrerix.shiavoice.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrerix.shiavoice.MainActivity;
import com.jalrerix.shiavoice.MyApp;
import com.jalrerix.shiavoice.R;
import com.jalrerix.shiavoice.constant.MediaStatus;
import com.jalrerix.shiavoice.utils.SVType;

public class PlayerControl extends Fragment implements SeekBar.OnSeekBarChangeListener {

    private ImageButton playpause;
    private SeekBar pr;
    private TextView ctime, etime, ctitle;
    private SVType mFile = null;
    private ProgressBar loadingtrack;
    private LinearLayout trackinfo;
    /**
     * Milliseconds of the track buffered at the last update; seeking by the user is capped at this
     * value.
     */
    private int buffered = 0;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PlayerControl() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment PlayerControl.
     */
    public static PlayerControl newInstance() {
        return new PlayerControl();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver lives as long as the fragment, from onCreate until onDestroy, not only
        // while the view exists.
        if (getContext() != null)
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver, new IntentFilter("shiavoice-player-receiver"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMessageReceiver != null && getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
            // Cleared so a repeated onDestroy does not unregister it twice.
            mMessageReceiver = null;
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_player_control, container, false);
        ctime = rootView.findViewById(R.id.txtCurrent);
        etime = rootView.findViewById(R.id.txtEnd);
        ctitle = rootView.findViewById(R.id.title);
        loadingtrack = rootView.findViewById(R.id.loadingtrack);
        trackinfo = rootView.findViewById(R.id.trackinfo);
        playpause = rootView.findViewById(R.id.btnCmd);
        pr = rootView.findViewById(R.id.seekBar1);
        // Stays disabled until the first UPDATE broadcast enables it.
        pr.setEnabled(false);
        pr.setOnSeekBarChangeListener(this);
        playpause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button must carry a tag from the layout before the first tap, because the
                // tag is read without a null check.
                if (v.getTag().toString().equals("0")) {
                    ((ImageView) v).setImageResource(R.drawable.ic_media_pause);
                    v.setTag("1");
                    play();
                } else {
                    ((ImageView) v).setImageResource(R.drawable.ic_media_play);
                    v.setTag("0");
                    pause();
                }
            }
        });
        rootView.findViewById(R.id.btnStop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stop();
            }
        });


        return rootView;
    }

    /**
     * Shows the title and the loading spinner but does not enable the button; that happens when a
     * broadcast arrives.
     */
    public void setCurrentSongInfo(SVType file) {
        mFile = file;
        ctitle.setText(mFile.title);
        trackinfo.setVisibility(View.VISIBLE);
        loadingtrack.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds an SVType from the broadcast extras, so the title shown is the one the player
     * reports, then enables the button.
     */
    public void setCurrentSongInfo(Intent intent) {
        mFile = new SVType();
        mFile.file = intent.getStringExtra("file");
        mFile.title = intent.getStringExtra("title");
        mFile.title2 = intent.getStringExtra("title2");
        mFile.title3 = intent.getStringExtra("title3");
        mFile.page = intent.getStringExtra("page");
        mFile.image = intent.getStringExtra("image");
        mFile.category = intent.getStringExtra("category");
        mFile.tape_image = intent.getStringExtra("tape_image");
        ctitle.setText(mFile.title);
        trackinfo.setVisibility(View.VISIBLE);
        loadingtrack.setVisibility(View.VISIBLE);
        playpause.setEnabled(true);
    }

    /**
     * Restores the idle look: empty title, 00:00 times, a zeroed and disabled seek bar, and a
     * disabled button showing play with tag "0". Track info visibility is left as it is.
     */
    public void resetCurrentSongInfo() {
        ctitle.setText("");
        ctime.setText(getTime(0));
        etime.setText(getTime(0));
        pr.setProgress(0);
        pr.setSecondaryProgress(0);
        pr.setEnabled(false);
        playpause.setEnabled(false);

        playpause.setImageResource(R.drawable.ic_media_play);
        playpause.setTag("0");
    }

    /**
     * Example: 125000 ms gives 125 s, so mins is 2 and secs is 5, giving "02:05". Values under 10
     * get a leading zero, and 100 minutes or more print three digits.
     */
    public String getTime(int ms) {
        ms = ms / 1000;
        int mins = ms / 60, secs = 0;
        if (mins != 0)
            secs = ms - (mins * 60);
        else
            secs = ms;
        return (mins < 10 ? "0" + mins : mins) + ":" + (secs < 10 ? "0" + secs : secs);
    }

    public void updatePlayer(Intent intent) {
        int percent = intent.getIntExtra("percent", 0);
        int duration = intent.getIntExtra("duration", 0);
        int cp = intent.getIntExtra("current_position", 0);
        pr.setMax(duration);
        pr.setProgress(cp);
        ctime.setText(getTime(cp));
        etime.setText(getTime(duration));
        pr.setEnabled(true);
        // Example: duration 200000 and percent 40 give buffered 80000, which is drawn as the
        // secondary progress.
        buffered = (duration * percent) / 100;
        pr.setSecondaryProgress(buffered);
        // The loading spinner is hidden only while the player is actually playing.
        if (player() != null && player().isPlaying())
            loadingtrack.setVisibility(View.GONE);
        else
            loadingtrack.setVisibility(View.VISIBLE);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags act here; the setProgress calls made in updatePlayer and below arrive
        // with fromUser false and are ignored.
        if (fromUser) {
            // Play
            playpause.setImageResource(R.drawable.ic_media_pause);
            playpause.setTag("1");
            // Pauses, seeks, then starts again, and sets the pause icon because playback resumes.
            pause();
            // Example: dragging to 90000 with 80000 buffered moves the thumb back and seeks to
            // 80000.
            if (progress > buffered) {
                progress = buffered;
                seekBar.setProgress(buffered);
            }
            ctime.setText(getTime(progress));
            seekTo(progress);
            play();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            switch (intent.getStringExtra(MediaStatus.MEDIA_STATUS)) {
                case MediaStatus.MEDIA_PLAY:
                    playpause.setImageResource(R.drawable.ic_media_pause);
                    playpause.setTag("1");
                    // PLAY and RESUME both refresh the song info from the intent, so a resume also
                    // restores the title.
                    setCurrentSongInfo(intent);
                    break;
                case MediaStatus.MEDIA_RESUME:
                    playpause.setImageResource(R.drawable.ic_media_pause);
                    playpause.setTag("1");
                    setCurrentSongInfo(intent);
                    break;
                case MediaStatus.MEDIA_PAUSE:
                    playpause.setImageResource(R.drawable.ic_media_play);
                    playpause.setTag("0");
                    break;
                case MediaStatus.MEDIA_UPDATE:
                    updatePlayer(intent);
                    break;
                case MediaStatus.MEDIA_STOP:
                    resetCurrentSongInfo();
                    break;
            }
        }
    };

    /**
     * Play, pause and seekTo do nothing when there is no player, but their analytics events are
     * still sent.
     */
    private void play() {
        MyApp.gaSendEvent("Control", "Play");
        if (player() == null) return;
        player().start();
    }

    private void pause() {
        MyApp.gaSendEvent("Control", "Pause");
        if (player() == null) return;
        player().pause();
    }

    /**
     * Delegates to MainActivity.stopAudio; the bar itself is reset only when a MEDIA_STOP
     * broadcast arrives.
     */
    private void stop() {
        MyApp.gaSendEvent("Control", "Stop");
        if (getActivity() == null) return;

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).stopAudio();
        }
    }

    private void seekTo(int position) {
        MyApp.gaSendEvent("Control", "Seek");
        if (player() == null) return;
        player().seekTo(position);
    }

    /**
     * Returns MainActivity's MediaPlayer; null when detached or hosted by another activity, so
     * every caller checks the result.
     */
    private MediaPlayer player() {
        if (getActivity() == null) return null;
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            return activity.getMediaPlayer();
        }
        return null;
    }
}
