/*
 * Settings screen that reports how many saved records are still unsynced, starts a push through
 * SyncService, and logs out. A short press on logout only shows a hint, and a long press actually
 * logs out. As the SyncService.IPushToServerDone listener, the activity receives updateProgress
 * calls that drive the spinner dialog and a finishedWork call that recounts records and hides both
 * dialogs. Both callbacks post their UI work with runOnUiThread.
 */
package com.dramebex.manager;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dramebex.manager.db.DatabaseManager;
import com.dramebex.manager.pojo.SavedRecord;
import com.dramebex.manager.service.SyncService;
import com.dramebex.manager.utils.PreferenceStore;
import com.dramebex.manager.utils.Utility;

import java.util.List;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener, SyncService.IPushToServerDone {
    Button mLogout;
    Button mPushToServer;
    TextView mInfoText;
    ProgressDialog barProgressDialog;
    ProgressDialog barProgressDialogRing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);
        mLogout = (Button) findViewById(R.id.logout);
        mPushToServer = (Button) findViewById(R.id.pushToServer);
        mInfoText = (TextView) findViewById(R.id.infoText);
        mLogout.setOnClickListener(this);
        mPushToServer.setOnClickListener(this);
        barProgressDialog = new ProgressDialog(SettingsActivity.this);
        barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        barProgressDialog.setProgress(0);
        barProgressDialog.setMax(100);
        barProgressDialog.setCanceledOnTouchOutside(false);
        barProgressDialog.setCancelable(false);

        barProgressDialogRing = new ProgressDialog(SettingsActivity.this);
        barProgressDialogRing.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        barProgressDialogRing.setProgress(0);
        barProgressDialogRing.setMax(100);
        barProgressDialogRing.setCanceledOnTouchOutside(false);
        barProgressDialogRing.setCancelable(false);

        // Returning true consumes the long press, so the short-click handler does not also fire.
        mLogout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                logout();
                return true;
            }
        });

        updateInfoText();
    }

    @Override
    public void onClick(View v) {
        if (v == mLogout) {
            Toast.makeText(this, R.string.logout_message, Toast.LENGTH_LONG).show();
        } else if (v == mPushToServer) {
            if (Utility.isInternetAvailable(this)) {
                // This activity is passed as the listener that receives progress and completion
                // callbacks for the push.
                SyncService.startActionPushRecords(getApplicationContext(), this);
            } else {
                Toast.makeText(this, R.string.network_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    public void updateInfoText() {
        // Posted to the UI thread because finishedWork also calls this, and the views must be
        // updated on that thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String versionNum = Utility.getVersionNumber(SettingsActivity.this);
                // getRecordsToBePushed calls DatabaseManager.getInstance() directly, so the
                // manager is initialised first if it has no instance yet.
                if (DatabaseManager.getInstance() == null) {
                    DatabaseManager.init(getApplicationContext());
                }
                mInfoText.setText("There are a total of " + getRecordsToBePushed() + " records which are still not sent to Acme Corp Server, Please Press 'Push to server' when internet is available. \n\nSoftware Version No: " + versionNum);
                // Hiding both dialogs on every refresh is what closes the spinner once
                // finishedWork reports the push as done.
                barProgressDialog.hide();
                barProgressDialog.setProgress(0);
                barProgressDialog.setMax(100);
                barProgressDialogRing.hide();
            }
        });
    }

    private void logout() {
        // Clearing the token makes LoginActivity's null-or-empty check show the login form instead
        // of redirecting back.
        PreferenceStore.saveToken(getApplicationContext(), null);
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        // The unsynced count is recomputed each time the screen returns to the foreground.
        updateInfoText();
        super.onResume();
    }

    @Override
    public void finishedWork(boolean success) {
        updateInfoText();
    }

    @Override
    public void updateProgress(final int max, final int current, final boolean isStarted, final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                barProgressDialogRing.setTitle(title);
                barProgressDialogRing.setMessage(message);
                barProgressDialogRing.setProgress(current);
                // A max of -1 means the current maximum is kept, for example updateProgress(-1, 5,
                // true, t, m) sets the progress to 5 and shows the dialog without changing its
                // maximum.
                if (max != -1) {
                    barProgressDialogRing.setMax(max);
                }
                if (isStarted)
                    barProgressDialogRing.show();
                else
                    barProgressDialogRing.hide();
            }
        });
    }

    /**
     * Returns the count as text for the info message. A null list gives "0", and an empty list
     * also gives "0" through size().
     */
    public String getRecordsToBePushed() {
        String result = "";
        List<SavedRecord> savedRecords = DatabaseManager.getInstance().getAllUnSyncedSavedRecords();
        if (savedRecords == null) {
            result = "0";
        } else {
            result = "" + savedRecords.size();
        }
        return result;
    }
}
