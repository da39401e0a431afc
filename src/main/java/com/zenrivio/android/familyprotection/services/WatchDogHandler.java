/*
 * Receives messages for the watchdog service; the switch has no case for any message code, so
 * every message goes straight on to the base Handler's handling.
 */
package com.zenrivio.android.familyprotection.services;

import android.os.Handler;
import android.os.Message;

class WatchDogHandler extends Handler {
    final MFPWatchDogService watchDogService;

    WatchDogHandler(MFPWatchDogService s) {
        this.watchDogService = s;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {

            default:
                break;

        }

        super.handleMessage(message);
    }

}
