/*
 * Sends the connectivity-change broadcast to the app twice: with a network present it expects
 * SyncService to be started, and with the active network cleared it expects no service.
 */
package com.dramebex.manager.service;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dramebex.manager.AppTest;

import org.junit.Test;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class NetworkChangeReceiverTest extends AppTest {

    @Test
    public void connectivityChangeStartsTheSyncWhenConnected() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered on the main looper, so it must be idled before the started
        // services are read.
        shadowOf(getMainLooper()).idle();
        assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A null active network makes Utility.isInternetAvailable report offline for the second
        // broadcast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
