/*
 * Stores two unsent records, starts SyncService through startActionPushRecords and runs its intent
 * by hand. The tests check that a good token sends both records and empties the table, and that
 * without a token nothing is sent. They also check that a stopped server, a refused token or a
 * record that is not JSON ends the sync as failed, keeps the unsent rows and clears the push flag.
 */
package com.dramebex.manager.service;

import android.Manifest;
import android.content.Intent;

import com.dramebex.manager.AppTest;
import com.dramebex.manager.db.DatabaseHelper;
import com.dramebex.manager.db.DatabaseManager;
import com.dramebex.manager.pojo.SavedRecord;
import com.dramebex.manager.utils.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SyncServiceTest extends AppTest {
    /**
     * A one-element array lets the anonymous callback store a result the test can read; null means
     * finishedWork was never called.
     */
    private final Boolean[] finished = new Boolean[1];

    @Before
    public void saveRecords() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        DatabaseManager.init(app);
        // The server keeps records across tests, so hashCode() makes each test's remarks text
        // distinct.
        DatabaseManager.getInstance().addSavedRecord(new SavedRecord(1, "", "{\"remarks\":\"first " + hashCode() + "\"}", false, "1"));
        DatabaseManager.getInstance().addSavedRecord(new SavedRecord(1, "", "{\"remarks\":\"second " + hashCode() + "\"}", false, "2"));
    }

    private void sync() throws Exception {
        SyncService.startActionPushRecords(app, new SyncService.IPushToServerDone() {
            public void finishedWork(boolean isUploadingSuccessful) {
                finished[0] = isUploadingSuccessful;
            }

            public void updateProgress(int fileSizeSent, int totalFileSize, boolean uploadingDataStatus, String statusTitle, String message) {
            }
        });
        Intent intent = shadowOf(app).getNextStartedService();
        // Robolectric only records the started service, so its intent is handled here on the test
        // thread.
        Robolectric.buildIntentService(SyncService.class, intent).create().handleIntent();
    }

    private void waitForFinishedWork() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return finished[0] != null;
            }
        });
    }

    @Test
    public void postsEachRecordThenDeletesThem() throws Exception {
        PreferenceStore.saveToken(app, signInAtServer());
        sync();
        waitForFinishedWork();
        // The server keeps every record it has received, so each test's two records are looked up
        // by their unique text.
        assertTrue(server.getRecords().contains("{\"remarks\":\"first " + hashCode() + "\"}"));
        assertTrue(server.getRecords().contains("{\"remarks\":\"second " + hashCode() + "\"}"));
        // A fresh helper counts every row in the table, synced or not, so 0 shows the records were
        // deleted.
        assertEquals(0, new DatabaseHelper(app).getSavedRecordRuntimeDao().countOf());
    }

    @Test
    public void withoutTokenNothingIsSent() throws Exception {
        int received = server.getRecords().size();
        sync();
        // Without a token the sync is expected to stop before any callback, so finished stays null
        // and the server receives nothing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(finished[0]);
        assertEquals(received, server.getRecords().size());
        assertEquals(2, DatabaseManager.getInstance().getAllUnSyncedSavedRecords().size());
    }

    @Test
    public void failedPostKeepsTheRecordsAndReportsTheError() throws Exception {
        PreferenceStore.saveToken(app, signInAtServer());
        int port = server.getPort();
        server.stop();
        try {
            sync();
            waitForFinishedWork();
        } finally {
            // The server is restarted on the same port in finally, so the base.url already in use
            // stays valid for later tests.
            server = startServer(port);
        }
        assertEquals("Error in Uploading Saved data, Please try Later", ShadowToast.getTextOfLatestToast());
        assertEquals(2, DatabaseManager.getInstance().getAllUnSyncedSavedRecords().size());
    }

    @Test
    public void refusedOrUnreadableRecordEndsTheSyncAsFailed() throws Exception {
        // the server answers "false" to a token it does not know
        PreferenceStore.saveToken(app, "unknown");
        sync();
        waitForFinishedWork();
        assertEquals(Boolean.FALSE, finished[0]);
        assertEquals("Error in Uploading Saved data, Please try Later", ShadowToast.getTextOfLatestToast());
        assertEquals(2, DatabaseManager.getInstance().getAllUnSyncedSavedRecords().size());

        // a record whose data is not JSON ends the sync after the others are sent, and a new sync may start
        DatabaseManager.getInstance().addSavedRecord(new SavedRecord(1, "", "not json", false, "3"));
        PreferenceStore.saveToken(app, signInAtServer());
        // Cleared so that waitForFinishedWork waits for the new run rather than the earlier
        // result.
        finished[0] = null;
        sync();
        waitForFinishedWork();
        assertEquals(Boolean.FALSE, finished[0]);
        // Only the record that is not JSON remains, because the two readable ones were sent and
        // removed.
        assertEquals(1, DatabaseManager.getInstance().getAllUnSyncedSavedRecords().size());
        // The push flag must be cleared even after a failed run, or the next sync could not start.
        assertFalse(SyncService.isSomeonePushing.get());
    }
}
