/*
 * Hosts the main screen: a Category page fills main_content, the PlayerControl bar fills
 * player_content, and resources are built in the user's chosen language. Search intents and the
 * favourites menu item go to whichever Category currently fills main_content. Audio runs in
 * MusicService. The first playAudio starts and binds it, later tracks go to it as a broadcast
 * limited to this package, and stopAudio unbinds and stops it. getMediaPlayer reaches the
 * service's player only once the connection has delivered the service.
 */
package com.jalrerix.shiavoice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.jalrerix.shiavoice.constant.MediaStatus;
import com.jalrerix.shiavoice.fragment.Category;
import com.jalrerix.shiavoice.fragment.PlayerControl;
import com.jalrerix.shiavoice.utils.SMContextWrapper;
import com.jalrerix.shiavoice.utils.SVType;
import com.jalrerix.shiavoice.utils.Utils;

/**
 * The main screen: the pages in main_content, the player bar in player_content, and the audio
 * player, which is MusicService, started and bound on the first track.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set by onServiceConnected, which arrives asynchronously after bindService, so it stays null
     * for a while after the first playAudio; getMediaPlayer returns null until then.
     */
    private MusicService mService = null;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ((MusicService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };
    /**
     * Holds bindService's result; while it is false, playAudio takes the start-and-bind path
     * again.
     */
    private boolean mBound = false;

    @Override
    protected void attachBaseContext(Context base) {
        // The locale is fixed when the activity is created, so a language change shows only on
        // screens created afterwards.
        super.attachBaseContext(SMContextWrapper.wrap(base, MyApp.getUserSettings().getLanguage()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Utils.forceRTLIfSupported(this);
        // On recreation the fragment manager restores both fragments itself, and replacing them
        // again would drop the restored pages.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_content, new Category())
                    .replace(R.id.player_content, PlayerControl.newInstance())
                    .commit();
        }
    }

    /**
     * A search from the search box's suggestions arrives here, as this is the searchable activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
            currentPage().search(intent.getStringExtra(android.app.SearchManager.QUERY));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_favorites) {
            currentPage().openCategory("fav", getString(R.string.favorites));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Assumes main_content always holds a Category; any other fragment there would make the cast
     * throw.
     */
    private Category currentPage() {
        return (Category) getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /**
     * The first track starts and binds the service; later ones go to it as a broadcast.
     */
    public void playAudio(SVType file) {
        if (!mBound) {
            Intent intent = putTrack(new Intent(this, MusicService.class), file);
            intent.setAction(MediaStatus.MEDIA_NEW_AUDIO);
            // The service is started as well as bound, so it can outlive the binding until
            // stopAudio stops it.
            startService(intent);
            mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } else {
            Intent intent = putTrack(new Intent("com.jalrerix.shiavoice.audioplayer.PlayNewAudio"), file);
            // setPackage keeps the broadcast to this app's own receivers.
            sendBroadcast(intent.setPackage(getPackageName()));
        }
    }

    public void stopAudio() {
        if (!mBound)
            return;
        unbindService(mConnection);
        // Cleared before stopService so that the next playAudio starts and binds the service
        // afresh.
        mBound = false;
        mService = null;
        stopService(new Intent(this, MusicService.class));
    }

    public MediaPlayer getMediaPlayer() {
        return mService == null ? null : mService.getMediaPlayer();
    }

    private Intent putTrack(Intent intent, SVType file) {
        return file.putDescription(intent.putExtra("file", file.file));
    }
}
