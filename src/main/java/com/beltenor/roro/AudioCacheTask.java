package com.beltenor.roro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Works on one audio cache file per intent, on a worker thread, and answers with a local broadcast
 * that carries the request's extras back. A task destroyed mid-work answers CANCELLED.
 */
abstract class AudioCacheTask extends IntentService {
    private static final int NOTIFICATION_ID = 2;

    volatile boolean cancelled;

    AudioCacheTask(String name) {
        super(name);
    }

    /**
     * For tasks started with startForegroundService, on the channel AudioCacheService creates.
     */
    final void startForeground() {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    final void reply(String action, String cancelledAction, Intent request) {
        Intent intent = new Intent(cancelled ? cancelledAction : action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
