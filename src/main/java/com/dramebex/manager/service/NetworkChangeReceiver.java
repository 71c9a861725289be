package com.dramebex.manager.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dramebex.manager.db.DatabaseManager;

/**
 * A {@link BroadcastReceiver} to listen to network connectivity status {@link #isNetworkAvailable()}  and
 * start the {@link SyncService} if a network connection is available.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    Context mContext;

    public NetworkChangeReceiver() {
    }

    /**
     * Check whether connection is available
     * @return true if there is a active connection
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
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
                    DatabaseManager.getInstance().deleteSyncedSavedDataRecords();
                }
            });
        }
    }
}
