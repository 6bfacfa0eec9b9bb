/*
 * Shows a two-column grid and a store button. At creation it starts the audio cache service and
 * binds to it so that the main cache file gets loaded. It then starts the playlist manager loading
 * the saved playlist.
 */
package com.beltenor.roro;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;

public class MainActivity extends Activity {
    static final String AUDIO_CACHE_FILENAME = "audio_cache";
    static final String PLAYLIST_FILENAME = "playlist";

    /**
     * Called on every connection, so the cache load is asked for again if the binding reconnects
     * to a recreated service.
     */
    private final ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ((ServiceBinder<AudioCacheService>) binder).getService().loadCache(AUDIO_CACHE_FILENAME,
                    false);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        RecyclerView grid = findViewById(R.id.grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        findViewById(R.id.store_button).setOnClickListener(
                view -> new Googleplay_1603216149_d45c0c32f3().runIntent(this));

        Intent audioCacheIntent = new Intent("com.beltenor.roro.AudioCache.action.START", null, this,
                AudioCacheService.class);
        // The service is started as well as bound, so it keeps running after onDestroy unbinds it.
        startService(audioCacheIntent);
        bindService(audioCacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE);
        startService(Audioplayer_1603216083_6cb07ee37b_PlaylistManager.createLoadIntent(this,
                PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        unbindService(audioCacheConnection);
        super.onDestroy();
    }
}
