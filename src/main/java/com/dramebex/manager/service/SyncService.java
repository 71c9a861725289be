/*
 * Uploads saved records to the server one at a time as a chain of asynchronous requests.
 * pushRecords, run on the service thread, clears already-synced rows, picks the first unsynced
 * record and posts it; each accepted response marks that record synced and calls pushRecords again
 * until nothing is left. The static flag isSomeonePushing keeps a single chain running, and the
 * static callback receives progress and the one final result of each chain.
 */
package com.dramebex.manager.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.dramebex.manager.db.DatabaseManager;
import com.dramebex.manager.pojo.SavedRecord;
import com.dramebex.manager.utils.Constants;
import com.dramebex.manager.utils.PreferenceStore;
import com.dramebex.manager.utils.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *
 * Service to Upload The Data Logs which is not yet uploaded to server.
 */
public class SyncService extends IntentService {

    private static final String TAG = "SyncService";
    private static final String ACTION_PUSH_RECORDS = "com.dramebex.fuel.service.action.FOO";
    private static final String ACTION_BAZ = "com.dramebex.fuel.service.action.BAZ";

    private static final String EXTRA_PARAM1 = "com.dramebex.fuel.service.extra.PARAM1";
    private static final String EXTRA_PARAM2 = "com.dramebex.fuel.service.extra.PARAM2";

    /**
     * Set while one record's upload is in flight and cleared on every exit path, so a start during
     * an upload finds it true and does nothing.
     */
    public static final AtomicBoolean isSomeonePushing = new AtomicBoolean(false);

    /**
     * Shared by every start: each startActionPushRecords call replaces it, so only the latest
     * caller hears progress and the result, even of a chain started earlier.
     */
    static IPushToServerDone workCallback;

    public SyncService() {
        super("SyncServiceForFuel");
    }

    /**
     * Starts this service to push the saved records. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     * @param callback receives the upload progress and completion
     */
    public static void startActionPushRecords(Context context, IPushToServerDone callback) {
        workCallback = callback;
        Log.i(TAG,"Starting SyncService");
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_PUSH_RECORDS);
        context.startService(intent);
        Log.i(TAG,"Started SyncService");
    }

    public static void startActionBaz(Context context, String param1, String param2) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_BAZ);
        intent.putExtra(EXTRA_PARAM1, param1);
        intent.putExtra(EXTRA_PARAM2, param2);
        context.startService(intent);
    }

    private void pushRecords() {

        // A stored token counts as logged in; with no token, or with another chain running, the
        // method returns without calling the callback.
        boolean isUserLoggedIn = PreferenceStore.getToken(SyncService.this) != null;
        if (isUserLoggedIn && isSomeonePushing.compareAndSet(false, true)) {
            //start the process of uploading data
            // delete dispatched records
            if(DatabaseManager.getInstance() == null)
                DatabaseManager.init(getApplicationContext());
            // Deleting synced rows first leaves the query below with only waiting records, so its
            // size is the remaining count shown to the user.
            DatabaseManager.getInstance().deleteSyncedSavedDataRecords();

            List<SavedRecord> records = DatabaseManager.getInstance().getAllUnSyncedSavedRecords();
            // Only the first record is sent; each accepted response calls pushRecords again for
            // the next. Example: three unsynced records give messages with 3, 2 and 1 remaining,
            // then an empty query ends the chain with finishedWork(true).
            if (records != null && records.size() > 0) {
                // report the user about the ongoing process
                workCallback.updateProgress(0,0, true,
                        "Uploading", "Sending Saved data to Server, \nRemain Records :" + records.size());
                try {
                    pushSavedRecordsToServer(records.get(0));
                } catch (Exception e1) {
                    Log.i(TAG, "Failed fetching Saved Data Record");
                    isSomeonePushing.set(false);
                    workCallback.finishedWork(false);
                }
            } else {
                // delete dispatched records
                DatabaseManager.getInstance().deleteSyncedSavedDataRecords();
                // A null result from a failed query also lands here and ends the chain as
                // successful.
                isSomeonePushing.set(false);
                workCallback.finishedWork(true);
            }
        }

    }

    private void pushSavedRecordsToServer(SavedRecord savedRecord) throws UnsupportedEncodingException {
        Log.i(TAG,"===================Sending record ======================");
        // Send the record to the server by appending URL
        final long id = savedRecord.getId();
        int type= savedRecord.getType();
        String data= savedRecord.getData();

        Gson gson = new Gson();
        final JsonObject newObj = gson.fromJson(data, JsonObject.class);

        System.out.println(newObj);
        // The token goes straight after the token= that ends PUSH_DATA_SERVER_URL; token, PO
        // number and unique code are percent-encoded (a token "a b" becomes "a+b"), while type,
        // IMEI and version are appended as they are.
        String requestURL = Constants.PUSH_DATA_SERVER_URL.concat(URLEncoder.encode(PreferenceStore.getToken(getApplicationContext()), "UTF-8"));
        requestURL += "&po_number="+URLEncoder.encode(savedRecord.getPoNum(), "UTF-8");
        requestURL += "&type="+type;
        requestURL += "&imei="+ Utility.getIMEINumber(this);
        requestURL += "&version="+ Utility.getVersionNumber(this);
        requestURL += "&uniqueCode="+URLEncoder.encode(savedRecord.getUniqueCode(), "UTF-8");

        //post the record to the server
        Ion.with(getApplicationContext()) //
                .load("POST", requestURL) //
                .setJsonObjectBody(newObj)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // A request that failed without an answer ends the chain as failed and
                        // leaves the record unsynced for the next start.
                        if (e != null) {
                            isSomeonePushing.set(false);
                            Log.i(TAG, "Oops! Server seems to down....try after some time"+e);
                            Toast.makeText(SyncService.this,"Error in Uploading Saved data, Please try Later", Toast.LENGTH_LONG).show();
                            workCallback.finishedWork(false);
                            return;
                        }
                        /*
                        The server answers "true" when the record was stored, then the next record
                        is sent; no answer or any other answer ends the sync as failed. The push is
                        released only once the record is marked synced, so no second sync can send
                        it again.
                        */
                        if (result != null && result.contentEquals("true")) {
                            Log.i(TAG, "Successfully Saved uploaded to server "+result);
                            DatabaseManager.getInstance().updateSavedDataRecSyncStatus(id);
                            // Cleared before the call because pushRecords must win
                            // compareAndSet(false, true) again; otherwise the chain would stop
                            // after one record.
                            isSomeonePushing.set(false);
                            pushRecords();
                        }
                        else {
                            isSomeonePushing.set(false);
                            Toast.makeText(SyncService.this,"Error in Uploading Saved data, Please try Later", Toast.LENGTH_LONG).show();
                            Log.i(TAG,"Oops! Server seems to down....try after some time");
                            workCallback.finishedWork(false);
                        }
                    }
                });
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PUSH_RECORDS.equals(action)) {
                pushRecords();
            } else if (ACTION_BAZ.equals(action)) {
                final String param1 = intent.getStringExtra(EXTRA_PARAM1);
                final String param2 = intent.getStringExtra(EXTRA_PARAM2);
                handleActionBaz(param1, param2);
            }
        }
    }

    private void handleActionBaz(String param1, String param2) {
        // TODO: Handle action Baz
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG,"===================onDestroy============");

    }

    /**
     * finishedWork is called once when a chain ends; updateProgress is called before each record
     * with both sizes 0, a title and a message carrying the remaining count.
     */
    public interface IPushToServerDone {
        public void finishedWork(final boolean isUploadingSuccessful);

        public void updateProgress(int fileSizeSent, int totalFileSize, boolean uploadingDataStatus,
                                   String statusTitle, String message);
    }
}
