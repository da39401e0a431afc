/*
 * Runs a watchdog service that starts and binds the filtering service and hands binders a
 * Messenger backed by its own handler. On creation it starts a daemon log-reading thread if the OS
 * is supported, otherwise it stops itself. Each start command binds the filtering service again
 * and returns START_STICKY. On destruction it unbinds, then destroys the thread's process if one
 * exists.
 */
package com.zenrivio.android.familyprotection.services;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.Messenger;

import com.zenrivio.android.util.Logger;
import com.zenrivio.android.util.SystemInfo;

public class MFPWatchDogService  extends Service {

    Messenger serviceMessenger = null;
    boolean bound = false;

    private ServiceConnection connection = new WatchDogConnection(this);
    final Messenger incomingMessenger = new Messenger(new WatchDogHandler(this));

    LogcatEventsThread watchdogThread = new LogcatEventsThread(this);

    final void bindFilteringService() {
        Intent intent = new Intent(this.getApplicationContext(), FilteringAndMonitoringService.class);
        intent.putExtra("sb", "sbwd");		// special case input

        // Starting the service before binding keeps it running even after this connection is
        // unbound, and BIND_AUTO_CREATE creates it if it is not yet running.
        this.startService(intent);
        this.bindService(intent, connection, BIND_IMPORTANT | BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
          return this.incomingMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        if (SystemInfo.isSupportedOs()) {
            // As a daemon thread, it does not keep the process alive once the other threads
            // finish.
            this.watchdogThread.setDaemon(true);
            this.watchdogThread.start();
        } else {
            Logger.logError("Family Protection is not supported on this OS version (" + Build.VERSION.RELEASE + ") - Exiting.");
            this.stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // unbindService throws if this connection was never bound, for example when no start
            // command ran.
            this.unbindService(connection);
        } catch (Exception e) {
            // connection already closed
        }
        // stop reading the log, so a recreated watchdog has the only reader
        Process logcat = watchdogThread.process;
        if (logcat != null) logcat.destroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        bindFilteringService();
        // START_STICKY asks the system to recreate this service after it is killed; the intent
        // passed in is not read here.
        return START_STICKY;
    }
}
