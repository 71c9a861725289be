/*
 * Opens SettingsActivity with a server token and one unsent record in the database. One test
 * checks that pushing hands the record to SyncService and that the info text and progress dialog
 * follow the upload, and that logout needs a long press. The other checks that pushing while
 * offline shows the network error and starts no service.
 */
package com.dramebex.manager;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.dramebex.manager.db.DatabaseManager;
import com.dramebex.manager.pojo.SavedRecord;
import com.dramebex.manager.service.SyncService;
import com.dramebex.manager.utils.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsActivityTest extends AppTest {
    private SettingsActivity activity;

    @Before
    public void openScreen() {
        // READ_PHONE_STATE is granted so the screen can read the device id.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        PreferenceStore.saveToken(app, signInAtServer());
        DatabaseManager.init(app);
        // A single unsent record makes the info text count 1 before the push and 0 after it.
        DatabaseManager.getInstance().addSavedRecord(new SavedRecord(1, "", "{\"remarks\":\"from settings\"}", false, "101"));
        activity = Robolectric.setupActivity(SettingsActivity.class);
    }

    private String infoText() {
        return ((TextView) activity.findViewById(R.id.infoText)).getText().toString();
    }

    @Test
    public void pushesUnsentRecordsAndLogsOut() throws Exception {
        // The info text is passed as the failure message so that a mismatch shows what the screen
        // actually displayed.
        assertTrue(infoText(), infoText().contains("total of 1 records") && infoText().endsWith("Software Version No: 1.0"));

        activity.findViewById(R.id.pushToServer).performClick();
        // Robolectric records started services without running them, so the intent is taken here
        // and handled by hand.
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        Robolectric.buildIntentService(SyncService.class, sync).create().handleIntent();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return infoText().contains("total of 0 records");
            }
        });
        // The uploading progress dialog is expected to be closed once the count reaches 0.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Uploading", shadowOf(progress).getTitle().toString());
        assertFalse(progress.isShowing());

        // A short tap only shows a hint and keeps the token; logging out takes a long press, which
        // clears the token and opens sign-in.
        activity.findViewById(R.id.logout).performClick();
        assertEquals(app.getString(R.string.logout_message), ShadowToast.getTextOfLatestToast());
        assertTrue(PreferenceStore.getToken(app) != null);
        activity.findViewById(R.id.logout).performLongClick();
        assertNull(PreferenceStore.getToken(app));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushWithoutConnectionShowsTheNetworkError() {
        // Clearing the active network makes the push give up before any service is started.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.pushToServer).performClick();
        assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
