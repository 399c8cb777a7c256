/*
 * Plays one audio track at a time through MediaPlayer as an Android service that can be both
 * started and bound. It reports playback state to the app through local broadcasts and shows a
 * media notification. A track arrives either as a start command with the new-audio action or as a
 * "PlayNewAudio" broadcast. Both routes go through playSoundFile, which stops the old track, fills
 * mFile from the intent extras, requests audio focus and prepares the player asynchronously;
 * onPrepared then starts it. Notification buttons send start commands back here, which pass
 * through the media session's transport controls into its callback. Audio focus changes, unplugged
 * headphones and phone calls pause and resume the same shared mPlayer.
 */
package com.jalrerix.shiavoice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrerix.shiavoice.constant.MediaStatus;
import com.jalrerix.shiavoice.utils.SVType;

import java.io.IOException;

public class MusicService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Set only in playSoundFile, so it stays null until a first track is requested.
     */
    private AudioManager mAudioMgr;
    private TelephonyManager mTelMgr;
    /**
     * Registered in onCreate and switched to LISTEN_NONE in onDestroy.
     */
    private PhoneStateListener mPhoneStateListener;
    /**
     * Created lazily by initMediaPlayer, and released and nulled on a permanent audio focus loss,
     * so every user null-checks it.
     */
    private MediaPlayer mPlayer;
    private MediaSessionCompat mSession;
    /**
     * Controller of mSession; handleIncomingActions sends commands through it, so notification
     * buttons and hardware media buttons end in the same session callback.
     */
    private MediaControllerCompat.TransportControls mTransportCtrl;
    /**
     * The current track: its titles feed the session metadata and the notification, and its file
     * path goes into every status broadcast.
     */
    private SVType mFile;
    /**
     * One id is used for startForeground, notify and cancel, so each rebuild replaces the single
     * notification.
     */
    private static final int NOTIFICATION_ID = 101;
    /**
     * Playback position in milliseconds, saved by pauseMedia and sought to by resumeMedia; it
     * starts at 0.
     */
    private int mResumePos;
    private final IBinder iBinder = new LocalBinder();
    /**
     * Set only when a call pauses a track that was playing, so the end of a call resumes only in
     * that case.
     */
    private boolean mIsCallOngoing = false;
    private boolean mIsFocusLost = false;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Hands the LocalBinder to clients in the same process, which call getService to get this
        // instance.
        return iBinder;
    }

    public class LocalBinder extends Binder {
        MusicService getService() {
            return MusicService.this;
        }
    }

    /**
     * Chooses the notification's icon and button action, whether it is ongoing, and whether the
     * service stays in the foreground.
     */
    public enum PlaybackStatus {
        PLAYING,
        PAUSED
    }

    /**
     * The receivers and the call listener are registered before any track exists, and the session
     * is built here so that mTransportCtrl is ready when the first button command arrives.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        callStateListener();
        registerBecomingNoisyReceiver();
        register_playNewAudio();
        initMediaSession();
    }

    private BroadcastReceiver mNewSongReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            playSoundFile(intent);
        }
    };

    /**
     * stopMedia runs first, so a track already playing sends "stop" before the new one is loaded.
     * A missing extra leaves that field null; a null or empty "file" leaves the player idle, yet
     * the notification is still built.
     */
    private void playSoundFile(Intent intent)
    {
        stopMedia();
        mFile = new SVType();
        mFile.file = intent.getStringExtra("file");
        mFile.title = intent.getStringExtra("title");
        mFile.title2 = intent.getStringExtra("title2");
        mFile.title3 = intent.getStringExtra("title3");
        mFile.page  = intent.getStringExtra("page");
        mFile.image = intent.getStringExtra("image");
        mFile.category = intent.getStringExtra("category");
        mFile.tape_image = intent.getStringExtra("tape_image");
        mAudioMgr = (AudioManager) getSystemService(AUDIO_SERVICE);
        // This service is the focus listener, so later focus changes arrive in onAudioFocusChange.
        mAudioMgr.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        initMediaPlayer();
        updateMetaData();
        buildNotification(PlaybackStatus.PLAYING);
    }

    private void register_playNewAudio() {
        IntentFilter f = new IntentFilter("com.jalrerix.shiavoice.audioplayer.PlayNewAudio");

        // Not exported, so broadcasts from other apps do not reach this receiver.
        ContextCompat.registerReceiver(this, mNewSongReceiver, f, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Gain with no player rebuilds it from mFile and prepares the track again from the start. Gain
     * with a player resumes it only after a focus pause, and restores full volume after ducking.
     * Permanent loss releases the player. Transient loss pauses it, and a duck lowers the volume
     * to 10%.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mPlayer == null)
                    initMediaPlayer();
                else if (!mPlayer.isPlaying() && mIsFocusLost)
                    mPlayer.start();
                // Only a pause caused by the loss resumes; a user pause stays paused.
                mIsFocusLost = false;
                mPlayer.setVolume(1.0f, 1.0f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                if (mPlayer.isPlaying()) mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                    mIsFocusLost = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mPlayer.isPlaying()) mPlayer.setVolume(0.1f, 0.1f);
                break;
        }
    }

    private void removeAudioFocus() {
        if (mAudioMgr != null) mAudioMgr.abandonAudioFocus(this);
    }

    /**
     * Sends the buffered percentage together with the duration and current position in
     * milliseconds as a MEDIA_UPDATE broadcast, so listeners get the position each time the player
     * reports buffering.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        Bundle args = new Bundle();
        args.putInt("percent", percent);
        args.putInt("duration", mPlayer.getDuration());
        args.putInt("current_position", mPlayer.getCurrentPosition());
        broadcastStatus(MediaStatus.MEDIA_UPDATE, args);
    }

    /**
     * Reached at the end of a track, after an error (onError returns false), and after a source
     * fails to open. Each case stops playback, clears the notification and stops the service.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        stopMedia();
        removeNotification();
        stopSelf();
    }

    /**
     * Only logs the error kind. Returning false tells MediaPlayer the error was not handled, so it
     * then calls onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Log.d("MediaPlayer Error", "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK "
                        + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.d("MediaPlayer Error", "MEDIA ERROR SERVER DIED " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.d("MediaPlayer Error", "MEDIA ERROR UNKNOWN " + extra);
                break;
        }
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        return false;
    }

    /**
     * Called once prepareAsync finishes.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        playMedia();
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
    }

    /**
     * May return null before the first track or after a permanent focus loss.
     */
    public MediaPlayer getMediaPlayer()
    {
        return this.mPlayer;
    }

    /**
     * Builds the player once, with a partial wake lock so playback continues with the screen off,
     * and with this service as every listener. reset returns a reused player to the idle state,
     * the only state in which setDataSource is allowed.
     */
    private void initMediaPlayer() {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnBufferingUpdateListener(this);
            mPlayer.setOnSeekCompleteListener(this);
            mPlayer.setOnInfoListener(this);
        }
        mPlayer.reset();
        if (mFile != null && mFile.file != null && !mFile.file.equalsIgnoreCase(""))
        {
            try {
                mPlayer.setDataSource(mFile.file);
                // Returns at once; playback starts later in onPrepared.
                mPlayer.prepareAsync();
            }catch (IOException e)
            {
                // A source that can't be opened ends the track as a player error does, once the
                // caller has finished: "stop" goes out and the notification goes.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onCompletion(mPlayer);
                    }
                });
                e.getStackTrace();
            }
        }
    }

    private void initMediaSession() {
        // The guard keeps a single session if this is called again.
        if (mSession != null) return;

        //Create a new MediaSession
        mSession = new MediaSessionCompat(getApplicationContext(), "AudioPlayer");
        mTransportCtrl = mSession.getController().getTransportControls();
        mSession.setActive(true);
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        /**
        * Set the session's callback. This is where all media button or hardware key events
        * are received. (See {@link android.support.v4.media.session.MediaSessionCompat#setCallback})
        */
        mSession.setCallback(new MediaSessionCompat.Callback() {
            // Resumes from mResumePos instead of restarting, then shows the pause button.
            @Override
            public void onPlay() {
                super.onPlay();
                resumeMedia();
                buildNotification(PlaybackStatus.PLAYING);
            }

            @Override
            public void onPause() {
                super.onPause();
                pauseMedia();
                buildNotification(PlaybackStatus.PAUSED);
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
            }

            @Override
            public void onStop() {
                super.onStop();
                stopMedia();
                removeNotification();
                stopSelf();
            }

            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);
            }

        });
    }

    /**
     * Maps title to artist, title2 to album and title3 to title.
     */
    private void updateMetaData() {
        if (mSession == null) return;

        mSession.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, mFile.title)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, mFile.title2)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, mFile.title3)
                .build());
    }

    /**
     * Starts only when not already playing, and broadcasts "play" with the full track description.
     */
    private void playMedia() {
        if (mPlayer == null) return;

        if (!mPlayer.isPlaying()) {
            mPlayer.start();
            broadcastStatus(MediaStatus.MEDIA_PLAY);
        }
    }

    /**
     * Stop and reset happen only while playing, so a paused player is left as it is. Whenever a
     * player exists, "stop" is still broadcast.
     */
    private void stopMedia() {
        if (mPlayer == null) return;

        if (mPlayer.isPlaying()) {
            mPlayer.stop();
            mPlayer.reset();
        }

        broadcastStatus(MediaStatus.MEDIA_STOP);
    }

    /**
     * Saves the position so that resumeMedia can seek back to it.
     */
    private void pauseMedia() {
        if (mPlayer == null) return;

        if (mPlayer.isPlaying()) {
            mPlayer.pause();
            mResumePos = mPlayer.getCurrentPosition();
            broadcastStatus(MediaStatus.MEDIA_PAUSE);
        }
    }

    /**
     * Seeks to mResumePos before starting; with no earlier pause that is 0, the start of the
     * track.
     */
    private void resumeMedia() {
        if (mPlayer == null) return;

        if (!mPlayer.isPlaying()) {
            mPlayer.seekTo(mResumePos);
            mPlayer.start();
            broadcastStatus(MediaStatus.MEDIA_RESUME);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent arrives when the system restarts the service after killing it; like an
        // intent with no action, it is ignored.
        if (intent == null || intent.getAction() == null)return super.onStartCommand(intent, flags, startId);
        if (intent.getAction().equalsIgnoreCase(MediaStatus.MEDIA_NEW_AUDIO)) {
            playSoundFile(intent);
            return super.onStartCommand(intent, flags, startId);
        }
        handleIncomingActions(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * stopMedia must run before release, because it calls the player. Everything registered in
     * onCreate is then undone, and the notification is cleared.
     */
    @Override
    public void onDestroy() {
        stopMedia();
        if (mPlayer != null) mPlayer.release();
        if (mSession != null) mSession.release();
        removeAudioFocus();
        //Disable the PhoneStateListener
        if (mPhoneStateListener != null) {
            mTelMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        //unregister BroadcastReceivers
        unregisterReceiver(mNoisyReceiver);
        unregisterReceiver(mNewSongReceiver);
        removeNotification();
        super.onDestroy();
    }


    private void broadcastStatus(String status) {
        broadcastStatus(status, null);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process for
     * "shiavoice-player-receiver" get it. The extras from extra are merged into the intent after
     * the status and file.
     */
    private void broadcastStatus(String status, Bundle extra) {
        Intent i = new Intent("shiavoice-player-receiver");
        i.putExtra(MediaStatus.MEDIA_STATUS, status);
        i.putExtra("file", mFile.file);
        // The "play" and "resume" statuses carry the full track description; others carry just
        // the file path.
        if(status.equals(MediaStatus.MEDIA_PLAY)
                || status.equals(MediaStatus.MEDIA_RESUME)) {
            mFile.putDescription(i);
        }
        if (extra != null) i.putExtras(extra);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * PLAYING shows the pause icon wired to action 1 (pause); PAUSED shows the play icon wired to
     * action 4 (resume). The stop button is always action 5. Creating a channel that already
     * exists is allowed, so each call creates it again.
     */
    private void buildNotification(PlaybackStatus state) {
        int playPause, cancel;

        PendingIntent play_pauseAction = null;

        if (state == PlaybackStatus.PLAYING) {
            playPause = R.drawable.ic_pause_white;
            play_pauseAction = playbackAction(1);
        } else if (state == PlaybackStatus.PAUSED) {
            playPause = R.drawable.ic_play_white;
            play_pauseAction = playbackAction(4);
        } else {
            playPause = R.drawable.ic_pause_white;
            play_pauseAction = null;
        }

        cancel = R.drawable.ic_stop_white;

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            NotificationChannel channel = new NotificationChannel("shiavoice_player", "Shiavoice", NotificationManager.IMPORTANCE_LOW);
            channel.enableVibration(false);
            channel.enableLights(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The track's title goes into the content text, title2 into the content title and title3
        // into the info field; the notification cannot be swiped away only while playing.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MusicService.this, "shiavoice_player")
                .setShowWhen(false)
                .setColor(getResources().getColor(R.color.colorPrimary))
                .setSmallIcon(R.drawable.ic_stat_logo)
                .setContentText(mFile.title)
                .setContentTitle(mFile.title2)
                .setContentInfo(mFile.title3)
                .setOngoing(state == PlaybackStatus.PLAYING)
                .addAction(playPause, "pause", play_pauseAction)
                .addAction(cancel, "stop", playbackAction(5));

        Notification notification = mBuilder.build();
        // A playing track keeps the service in the foreground, so the system does not stop it in
        // the background; a paused one leaves it, and its notification can be dismissed.
        if (state == PlaybackStatus.PLAYING)
            startForeground(NOTIFICATION_ID, notification);
        else
            stopForeground(false);
        // Posted even after stopForeground(false), so the paused state with its play button stays
        // visible.
        if (notificationManager != null)
            notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Both MEDIA_PLAY and MEDIA_RESUME map to play, which reaches onPlay and resumes from the
     * saved position.
     */
    private void handleIncomingActions(Intent intent) {
        if (mTransportCtrl == null || intent == null || intent.getAction() == null) return;

        String action = intent.getAction();

        if (action.equalsIgnoreCase(MediaStatus.MEDIA_PLAY)) {
            mTransportCtrl.play();
        } else if (action.equalsIgnoreCase(MediaStatus.MEDIA_PAUSE)) {
            mTransportCtrl.pause();
        } else if (action.equalsIgnoreCase(MediaStatus.MEDIA_NEXT)) {
            mTransportCtrl.skipToNext();
        } else if (action.equalsIgnoreCase(MediaStatus.MEDIA_PREV)) {
            mTransportCtrl.skipToPrevious();
        } else if (action.equalsIgnoreCase(MediaStatus.MEDIA_STOP)) {
            mTransportCtrl.stop();
        } else if (action.equalsIgnoreCase(MediaStatus.MEDIA_RESUME)) {
            mTransportCtrl.play();
        }
    }

    /**
     * Numbers 0 to 5 give play, pause, next, previous, resume and stop intents aimed at this
     * service; any other number gives null. The number also serves as the request code.
     */
    private PendingIntent playbackAction(int action) {
        Intent playback;
        switch (action) {
            case 0: //Play
                playback = new Intent(this, MusicService.class);
                playback.setAction(MediaStatus.MEDIA_PLAY);
                return PendingIntent.getService(this, action, playback, 0);
            case 1:
                playback = new Intent(this, MusicService.class);
                playback.setAction(MediaStatus.MEDIA_PAUSE);
                return PendingIntent.getService(this, action, playback, 0);
            case 2:
                playback = new Intent(this, MusicService.class);
                playback.setAction(MediaStatus.MEDIA_NEXT);
                return PendingIntent.getService(this, action, playback, 0);
            case 3:
                playback = new Intent(this, MusicService.class);
                playback.setAction(MediaStatus.MEDIA_PREV);
                return PendingIntent.getService(this, action, playback, 0);
            case 4:
                playback = new Intent(this, MusicService.class);
                playback.setAction(MediaStatus.MEDIA_RESUME);
                return PendingIntent.getService(this, action, playback, 0);
            case 5:
                playback = new Intent(this, MusicService.class);
                playback.setAction(MediaStatus.MEDIA_STOP);
                return PendingIntent.getService(this, action, playback, 0);
            default:
                break;
        }
        return null;
    }

    /**
     * stopForeground(true) removes the foreground notification, and cancel also clears one that
     * was posted while paused.
     */
    private void removeNotification() {
        stopForeground(true);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * The system sends this when audio output is about to move to the speaker, such as when
     * headphones are unplugged; playback pauses and the notification changes to its paused form.
     */
    private BroadcastReceiver mNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pauseMedia();
            buildNotification(PlaybackStatus.PAUSED);
        }
    };

    private void registerBecomingNoisyReceiver() {
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(mNoisyReceiver, intentFilter);
    }

    /**
     * Ringing or off-hook pauses playback only if it was playing, and marks the flag. Idle resumes
     * only when the flag is set, so a call that comes in while paused leaves the track paused
     * after hanging up.
     */
    private void callStateListener() {
        mTelMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (mPlayer != null && mPlayer.isPlaying()) {
                            pauseMedia();
                            mIsCallOngoing = true;
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (mPlayer != null) {
                            if (mIsCallOngoing) {
                                mIsCallOngoing = false;
                                resumeMedia();
                            }
                        }
                        break;
                }
            }
        };
        mTelMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
}
