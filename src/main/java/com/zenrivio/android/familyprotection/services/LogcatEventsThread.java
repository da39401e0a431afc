package com.zenrivio.android.familyprotection.services;

import com.zenrivio.android.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Rebinds the filtering service whenever the events log reports it destroyed.
 */
class LogcatEventsThread extends Thread {
    final MFPWatchDogService watchDogService;
    /** The logcat process; destroying it ends the reading loop. */
    volatile Process process;

    LogcatEventsThread(MFPWatchDogService s) {
        this.watchDogService = s;
    }

    @Override
    public void run() {
        try {
            ArrayList<String> commandLine = new ArrayList<>();
            // LOGCAT
            commandLine.add("logcat");
            // -v time
            commandLine.add("-v");
            commandLine.add("time");
            // -b events
            commandLine.add("-b");
            commandLine.add("events");
            // am_destroy_service verbose, everything else silent
            commandLine.add("am_destroy_service:V");
            // "*:S" silences every other tag, so only am_destroy_service lines arrive.
            commandLine.add("*:S");

            Logger.logDebugTag("FAM Service eventsLogcatThread:", "Logcat events Command Line: " + commandLine.toString());
            Thread.currentThread().setName("Logcat events Command Line: " + commandLine.toString());

            final String[] str = new String[commandLine.size()];
            process = Runtime.getRuntime().exec(commandLine.toArray(str));
            BufferedReader bufferedReader = new BufferedReader( new InputStreamReader( process.getInputStream()));

            String line;
            // Blocks until logcat prints; the loop ends only when its output closes, then the
            // process is destroyed and the thread exits.
            while ((line = bufferedReader.readLine()) != null) {
                try {
                    // Both substrings must match, so destroy events of other services are ignored;
                    // an error skips just this line.
                    if (line.contains("am_destroy_service") && line.contains("com.zenrivio.android.familyprotection/.services.FilteringAndMonitoringService")) {
                        watchDogService.bindFilteringService();
                    }
                } catch (Exception e) {
                    // Skip the line in error.
                    Logger.logDebugTag("FAM Service eventsLogcatThread:", "Error parsing line for date - throwing it away." + e);
                }
            }
        } catch (IOException e) {
            Logger.logDebugTag("FAM Service eventsLogcatThread:", "IOException reading input - log collection failed." + e);
        } finally {
            // also closes the reader's stream
            if (process != null) process.destroy();
        }

    }
}
