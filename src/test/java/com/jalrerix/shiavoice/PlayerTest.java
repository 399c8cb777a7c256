/*
 * Checks playback end to end: MainActivity handing tracks to MusicService, the player bar, the
 * media session and notification, interruptions, failures, the full-screen video player and
 * downloads. setUp gives Robolectric's media player a one-minute decode for each test track. It
 * creates one MusicService whose binder answers every bind and opens the page of audio tracks.
 * Robolectric does not run a started service by itself, so deliverStart hands queued starts to the
 * service, and playing repeats that until the bar, session and player agree the named track plays.
 * Session and notification commands reach the service the way the system would send them.
 */
package com.jalrerix.shiavoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.jalrerix.shiavoice.constant.MediaStatus;
import com.jalrerix.shiavoice.utils.Api;
import com.jalrerix.shiavoice.utils.SVType;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

public class PlayerTest extends Host {

    private ServiceController<MusicService> service;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The device decodes the stand-in's audio: a minute each, half of it buffered as it starts.
        for (String name : new String[] {"patience-1.mp3", "patience-2.mp3"}) {
            // A duration of 60000 ms, so the bar's end time reads 01:00, with a preparation delay
            // of 0.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
            // One millisecond in, the buffering listener the app set on the player hears 50
            // percent, so 30000 of the 60000 ms count as buffered.
            info.scheduleEventAtOffset(1, (player, shadow) -> ReflectionHelpers
                    .<MediaPlayer.OnBufferingUpdateListener>getField(player, "mOnBufferingUpdateListener")
                    .onBufferingUpdate(player, 50));
            // Keyed by the address the site's file pages give, so the player the service opens
            // gets this info.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Api.URL + "media/" + name), info);
        }
        // The system creates the service and hands its binder to whoever binds to it.
        service = Robolectric.buildService(MusicService.class).create();
        // Every bind from MainActivity.playAudio is answered with this one instance's binder, so
        // the test and the app act on the same service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), service.get().onBind(null));
        main = launch();
        // Opens the lectures category and then the page whose first two rows are the audio tracks.
        tap(main, "محاضرات");
        tap(main, "الصبر والأمل");
        shows(main, "الصبر الجزء الأول;");
    }

    View bar() {
        return main.getSupportFragmentManager().findFragmentById(R.id.player_content).getView();
    }

    String barTitle() {
        return ((TextView) bar().findViewById(R.id.title)).getText().toString();
    }

    /**
     * Taps a row and then waits until it plays.
     */
    void play(String title) throws Exception {
        tap(main, title);
        playing(title);
    }

    /** As the system would, delivers a start of the service. */
    void deliverStart() {
        // Robolectric lists the service's binding among its starts too.
        Intent start = shadowOf(app).getNextStartedService();
        // Cleared so the same start is not delivered twice on the next poll.
        shadowOf(app).clearStartedServices();
        // Flags 0 and start id 1, as a first start would carry.
        if (start != null)
            service.withIntent(start).startCommand(0, 1);
        // Advances main-looper time by 10 ms so posted work and the player's timed events run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Waits for the track to play, delivering the service's start. */
    void playing(String title) throws Exception {
        waitFor(() -> {
            deliverStart();
            // The tag "1" marks the bar's playing state (a cleared bar has "0"), and 01:00 comes
            // from the 60000 ms duration.
            return main.getMediaPlayer() != null && main.getMediaPlayer().isPlaying()
                    && title.equals(metadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
                    && "1".equals(bar().findViewById(R.id.btnCmd).getTag()) && barTitle().equals(title)
                    && ((TextView) bar().findViewById(R.id.txtEnd)).getText().toString().equals("01:00");
        });
    }

    /** What the session shows the system, as the system's session service would read it. */
    MediaMetadataCompat metadata() {
        // Reaches into MediaSessionCompat's inner implementation, where the metadata last set by
        // the service is kept.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(service.get(), "mSession"), "mImpl"), "mMetadata");
    }

    Notification notification() {
        // The notification the service posts under id 101.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
    }

    /** A notification action reaches the service; the system's session service then calls the session. */
    void press(Notification.Action action, String dispatch) throws Exception {
        // Start id 2 follows the first start's 1; the saved intent is what the notification button
        // sends.
        service.withIntent(shadowOf(action.actionIntent).getSavedIntent()).startCommand(0, 2);
        MediaSessionCompat session = ReflectionHelpers.getField(service.get(), "mSession");
        // Calls the framework session's dispatch method with the app as the caller, so the
        // session's callback runs as it would for a system request.
        ReflectionHelpers.callInstanceMethod((MediaSession) session.getMediaSession(), dispatch,
                ClassParameter.from(MediaSessionManager.RemoteUserInfo.class,
                        new MediaSessionManager.RemoteUserInfo(app.getPackageName(), 0, 0)));
        // Lets the callbacks this posts run.
        waitFor(() -> true);
    }

    @Test
    public void anAudioRowPlaysInTheServiceWithTitlesInBarSessionAndNotification() throws Exception {
        tap(main, "الصبر الجزء الأول");
        assertEquals("الصبر الجزء الأول", barTitle());
        // The bar takes the title at once and shows the loading view until the track plays.
        assertEquals(View.VISIBLE, bar().findViewById(R.id.loadingtrack).getVisibility());
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent start = shadowOf(app).peekNextStartedService();
        assertEquals(MediaStatus.MEDIA_NEW_AUDIO, start.getAction());
        // The first track starts the service with MEDIA_NEW_AUDIO and the looked-up address in the
        // "file" extra.
        assertEquals(Api.URL + "media/patience-1.mp3", start.getStringExtra("file"));
        playing("الصبر الجزء الأول");
        // MainActivity.getMediaPlayer hands out the service's own player object.
        assertSame(ReflectionHelpers.getField(service.get(), "mPlayer"), main.getMediaPlayer());
        assertEquals("01:00", ((TextView) bar().findViewById(R.id.txtEnd)).getText().toString());
        // Secondary progress is the buffered part: 50 percent of 60000 ms is 30000.
        assertEquals(30000, ((SeekBar) bar().findViewById(R.id.seekBar1)).getSecondaryProgress());
        assertEquals(View.GONE, bar().findViewById(R.id.loadingtrack).getVisibility());
        // The session's title is the page's title, while its artist is the track's.
        assertEquals("الصبر والأمل", metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("السيد علي", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("الصبر الجزء الأول", notification().extras.getString(Notification.EXTRA_TEXT));
        // The same notification keeps the service in the foreground.
        assertSame(notification(), shadowOf(service.get()).getLastForegroundNotification());

        // Bound, a new track goes over as a broadcast, with no start; an address once looked up
        // needs no site.
        for (String title : new String[] {"الصبر الجزء الثاني", "الصبر الجزء الأول"}) {
            tap(main, title);
            waitFor(() -> title.equals(metadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST)));
            // While bound, playAudio sends a broadcast instead, so no start is queued.
            assertNull(shadowOf(app).peekNextStartedService());
            // Once the site stops after the first pass, the second track can play only from the
            // address its row already holds.
            stopSite();
        }
    }

    @Test
    public void theBarPausesResumesSeeksWithinTheBufferAndStops() throws Exception {
        play("الصبر الجزء الأول");
        ImageButton command = bar().findViewById(R.id.btnCmd);
        // Each tap toggles playback and swaps the button's image.
        command.performClick();
        assertFalse(main.getMediaPlayer().isPlaying());
        assertEquals(R.drawable.ic_media_play, shadowOf(command.getDrawable()).getCreatedFromResId());
        command.performClick();
        assertTrue(main.getMediaPlayer().isPlaying());
        assertEquals(R.drawable.ic_media_pause, shadowOf(command.getDrawable()).getCreatedFromResId());

        SeekBar seek = bar().findViewById(R.id.seekBar1);
        // Pairs of dragged and expected positions: 20000 lies inside the 30000 ms buffered and is
        // kept, while 50000 lies beyond it and ends at 30000.
        for (int[] drag : new int[][] {{20000, 20000}, {50000, 30000}}) {
            // Sets the progress as a user drag would (fromUser true), so the bar's seek listener
            // acts on it.
            ReflectionHelpers.callInstanceMethod(seek, "setProgressInternal", ClassParameter.from(int.class, drag[0]),
                    ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
            waitFor(() -> true);
            assertEquals(drag[1], main.getMediaPlayer().getCurrentPosition());
            // A seek leaves the player playing and the button in its playing state.
            assertTrue(main.getMediaPlayer().isPlaying());
            assertEquals("1", command.getTag());
            assertEquals(R.drawable.ic_media_pause, shadowOf(command.getDrawable()).getCreatedFromResId());
        }

        bar().findViewById(R.id.btnStop).performClick();
        // The stop button reaches MainActivity.stopAudio's stopService.
        assertEquals(MusicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Robolectric does not destroy a stopped service by itself, so the test does so, as the
        // system would.
        service.destroy();
        // The bar empties, its button goes back to "0" and is disabled, and the notification goes.
        waitFor(() -> barTitle().isEmpty());
        assertEquals("0", command.getTag());
        assertFalse(command.isEnabled());
        assertNull(notification());
    }

    @Test
    public void notificationAndSessionPauseResumeAndStop() throws Exception {
        play("الصبر الجزء الأول");
        // actions[0] is the pause button, and dispatchPause follows as the session service would
        // call it.
        press(notification().actions[0], "dispatchPause");
        assertFalse(main.getMediaPlayer().isPlaying());
        // After a pause, the first action sends MEDIA_RESUME.
        assertEquals(MediaStatus.MEDIA_RESUME, shadowOf(notification().actions[0].actionIntent).getSavedIntent().getAction());
        press(notification().actions[0], "dispatchPlay");
        assertTrue(main.getMediaPlayer().isPlaying());
        assertEquals("الصبر الجزء الأول", barTitle());
        // A pause keeps the service in the foreground.
        assertFalse(shadowOf(service.get()).isForegroundStopped());
        // actions[1] stops playback: the notification goes, and the service leaves the foreground
        // and stops itself.
        press(notification().actions[1], "dispatchStop");
        assertFalse(main.getMediaPlayer().isPlaying());
        assertNull(notification());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void focusLossNoisyOutputAndCallsPauseAndAFinishedTrackStops() throws Exception {
        play("الصبر الجزء الأول");
        MediaPlayer player = main.getMediaPlayer();
        // The listener the service gave with its last audio focus request.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // A transient loss pauses playback and a gain resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // A loss that allows ducking lowers the volume to 0.1, and the gain that follows restores
        // 1.0.
        assertEquals(0.1f, shadowOf(player).getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, shadowOf(player).getLeftVolume(), 0.001f);

        // This pause arrives through a broadcast receiver, so the test waits for it.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitFor(() -> !player.isPlaying());
        // Resumes playback from the bar.
        bar().findViewById(R.id.btnCmd).performClick();

        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses playback, and an idle state afterwards resumes it.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        waitFor(() -> !player.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitFor(player::isPlaying);
        // A pause of the user's own outlasts a call, which takes the audio focus for a while.
        bar().findViewById(R.id.btnCmd).performClick();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitFor(() -> true);
        // The user's pause outlasts both the call and the focus loss and gain during it.
        assertFalse(player.isPlaying());
        // Resumes playback for the next step.
        bar().findViewById(R.id.btnCmd).performClick();

        // Focus lost for good releases the player; regained, the track plays again.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // The service releases its player, so getMediaPlayer gives null.
        assertNull(main.getMediaPlayer());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitFor(() -> main.getMediaPlayer().isPlaying());
        // 61 s of main-looper time passes the end of the 60 s track, whose completion stops the
        // service and clears the notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(notification());
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsAndClearsTheBarAndNotification() throws Exception {
        // Makes the player fail with an IOException when it opens the first track's address.
        ShadowMediaPlayer.addException(DataSource.toDataSource(Api.URL + "media/patience-1.mp3"), new IOException());
        tap(main, "الصبر الجزء الأول");
        waitFor(() -> {
            // The start is delivered on each poll until the bar empties.
            deliverStart();
            return barTitle().isEmpty();
        });
        assertNull(notification());
        // The failure makes the service stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void eachLookedUpAddressStaysWithTheRowThatAskedForIt() throws Exception {
        SVType first = (SVType) list(main).getAdapter().getItem(0), second = (SVType) list(main).getAdapter().getItem(1);
        // Both lookups run at once, and each answer must land on the row that asked for it.
        rowView(main, 0, null).findViewById(R.id.titleView).performClick();
        rowView(main, 1, null).findViewById(R.id.titleView).performClick();
        waitFor(() -> first.file != null && second.file != null);
        // The first row gets patience-1 and the second gets patience-2.
        assertEquals(Api.URL + "media/patience-1.mp3", first.file);
        assertEquals(Api.URL + "media/patience-2.mp3", second.file);
    }

    @Test
    public void aVideoRowOpensTheFullScreenPlayerUntilLeft() throws Exception {
        // Goes back to the lectures page to reach the category holding the video.
        main.getOnBackPressedDispatcher().onBackPressed();
        tap(main, "دروس في الأخلاق");
        tap(main, "الأخلاق مرئي");
        // The video row starts a screen rather than the service, and its intent carries the row's
        // title.
        Intent video = nextStarted();
        assertEquals("الأخلاق مرئي", video.getStringExtra("title"));
        // Resolved and started as the system would.
        ActivityController<?> player = start(video);
        assertTrue(player.get() instanceof NPPlayer);
        // The player's window has the full-screen flag set.
        assertTrue((player.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        VideoView view = player.get().findViewById(R.id.vdVw);
        // The video view plays the address from the row's file page.
        assertEquals(Api.URL + "media/ethics-1.mp4", shadowOf(view).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
        // Leaving the screen stops the video.
        player.pause().stop().destroy();
        assertEquals(ShadowVideoView.STOP, shadowOf(view).getCurrentVideoState());
        // An intent with a title but no url extra makes the player finish at once.
        assertTrue(start(new Intent(app, NPPlayer.class).putExtra("title", "بلا عنوان")).get().isFinishing());
    }

    @Test
    public void theDownloadButtonSavesToDownloadsOnceAndTellsOfFailures() throws Exception {
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Row 0's address is looked up before the download is queued, so the request arrives
        // asynchronously.
        rowView(main, 0, null).findViewById(R.id.btnDownload).performClick();
        waitFor(() -> shadowOf(downloads).getRequestCount() == 1);
        Cursor queued = downloads.query(new DownloadManager.Query());
        queued.moveToFirst();
        DownloadManager.Request request = shadowOf(downloads).getRequest(queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID)));
        assertEquals(Api.URL + "media/patience-1.mp3", shadowOf(request).getUri().toString());
        // The file goes under the public Downloads folder, in Shiavoice, named by the row's title
        // with .mp3.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Shiavoice/الصبر الجزء الأول.mp3");
        assertEquals(saved.getPath(), shadowOf(request).getDestination().getPath());

        // With the file already present, a second tap gives the file_exists toast and queues
        // nothing.
        saved.getParentFile().mkdirs();
        saved.createNewFile();
        rowView(main, 0, null).findViewById(R.id.btnDownload).performClick();
        assertEquals(app.getString(R.string.file_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(downloads).getRequestCount());

        // A failed lookup is told of even after its page is left.
        stopSite();
        // Row 1's address has not been looked up in this test, so with the site stopped its lookup
        // fails.
        rowView(main, 1, null).findViewById(R.id.btnDownload).performClick();
        // Leaves the page before the failure arrives.
        back(main);
        waitFor(() -> app.getString(R.string.error_loading).equals(ShadowToast.getTextOfLatestToast()));
    }
}
