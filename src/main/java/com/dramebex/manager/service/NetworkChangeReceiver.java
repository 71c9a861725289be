/*
 * On each broadcast it checks connectivity through Utility and, when online, starts a sync whose
 * completion removes the rows already marked synced.
 */
package com.dramebex.manager.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dramebex.manager.db.DatabaseManager;
import com.dramebex.manager.utils.Utility;

/**
 * A {@link BroadcastReceiver} to listen to network connectivity status {@link #isNetworkAvailable()}  and
 * start the {@link SyncService} if a network connection is available.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    /**
     * Holds the context of the latest broadcast so isNetworkAvailable can use it; onReceive sets
     * it before the check.
     */
    Context mContext;

    public NetworkChangeReceiver() {
    }

    /**
     * Check whether connection is available
     * @return true if there is a active connection
     */
    private boolean isNetworkAvailable() {
        return Utility.isInternetAvailable(mContext);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        if(isNetworkAvailable()) {
            // check if the connectivity is available and start the service
            SyncService.startActionPushRecords(context, new SyncService.IPushToServerDone() {
                @Override
                public void updateProgress(int fileSizeSent, int totalFileSize, boolean uploadingDataStatus, String statusTitle, String message) {

                }

                @Override
                public void finishedWork(boolean isUploadingSuccessful) {
                    // Runs for success and failure alike; either way only rows already marked
                    // synced are removed, so records that failed to upload stay for the next
                    // attempt.
                    DatabaseManager.getInstance().deleteSyncedSavedDataRecords();
                }
            });
        }
    }
}
