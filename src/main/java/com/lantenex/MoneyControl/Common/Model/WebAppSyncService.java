/*
 * Bound Android service that gives clients its own instance through a local binder and runs a
 * WebAppSyncManager synchronization with the caller's callback. startSync posts the work to a
 * Handler tied to the calling thread's looper. The sync therefore runs on that thread after the
 * current message instead of at once, and the calling thread needs a looper.
 */
package com.lantenex.MoneyControl.Common.Model;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

public class WebAppSyncService extends Service {

    private final WebAppSyncService.LocalBinder binder = new LocalBinder();
    protected Handler handler;

    public void startSync( final WebAppSyncManager.SyncCallback callback ) {
        // Each call makes a new Handler and replaces the field with it.
        handler = new Handler();

        handler.post( new Runnable() {

            @Override
            public void run() {
                WebAppSyncManager.getInstance().synchronize( true, callback );
            }

        } );

    }

    public class LocalBinder extends Binder {

        /**
         * Works only in-process: clients cast the IBinder from onBind to LocalBinder to reach the
         * service.
         */
        public WebAppSyncService getService() {
            return WebAppSyncService.this;
        }
    }

    @Override
    public IBinder onBind( Intent intent ) {
        return binder;
    }
}
