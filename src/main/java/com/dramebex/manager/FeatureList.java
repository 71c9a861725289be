/*
 * Home screen shown after login: it displays the stored camp name, opens the supervisor-details
 * and work-progress screens, and opens settings from the action-bar menu. On create and on every
 * resume it first refreshes the known time through CurrentKnownTime, then compares the device
 * clock with it. When the clock looks wrong, only the work-progress button is disabled and a long
 * toast explains why. On resume the check also adds a "nowMillis#knownMillis" record to the
 * time-error set kept in PreferenceStore.
 */
package com.dramebex.manager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dramebex.manager.db.DatabaseManager;
import com.dramebex.manager.utils.CurrentKnownTime;
import com.dramebex.manager.utils.PreferenceStore;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class FeatureList extends AppCompatActivity {
    Button btnSupplierDetails;
    Button btnWorkProgress;
    TextView campName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialised before the layout and before any screen launched from here can reach the
        // database through DatabaseManager.
        DatabaseManager.init(this);
        setContentView(R.layout.activity_feature_list);
        String campNameStr = PreferenceStore.getCampName(getApplicationContext());
        campName = (TextView) findViewById(R.id.campName);
        campName.setText(campNameStr);

        btnSupplierDetails = (Button) findViewById(R.id.btnSupplierDetails);
        btnWorkProgress = (Button) findViewById(R.id.btnWorkProgress);

        // The known time must be refreshed before enableDisableButtons runs, so the clock
        // comparison uses the latest stored value.
        CurrentKnownTime.updateCurrentKnownTime(this);
        enableDisableButtons();
        btnSupplierDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(FeatureList.this, SupervisorDetailsActivity.class);
                FeatureList.this.startActivity(myIntent);
            }
        });

        btnWorkProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(FeatureList.this, WorkProgress.class);
                FeatureList.this.startActivity(myIntent);
            }
        });
    }

    /**
     * Only the work-progress entry is gated on the clock; supplier details stays usable whatever
     * the device time.
     */
    private void enableDisableButtons() {
        if(checkForInvalidTimeAndSendToServer(false)) {
            btnWorkProgress.setEnabled(false);
            Toast.makeText(this, "Your Device time is wrong, You cannot enter any data! . Please correct the time first.", Toast.LENGTH_LONG).show();
        } else {
            btnWorkProgress.setEnabled(true);
        }
    }

    // Time is invalid if the clock is behind, no known time exists, or it is more than 12 hours past the last known time
    private boolean checkForInvalidTimeAndSendToServer(boolean sendToServer) {
        boolean result = false;
        // Each clause reads the stored time separately and 43200000 ms is 12 hours. For example,
        // with a known time of 10:00, a clock of 23:00 gives 46,800,000 ms and is invalid, a clock
        // of 09:59 gives a negative difference and is invalid, and 21:00 passes.
        if ((Calendar.getInstance().getTime().getTime() - CurrentKnownTime.getCurrentKnownTime(this) < 0)
                || (CurrentKnownTime.getCurrentKnownTime(this) == 0)
                || (Calendar.getInstance().getTime().getTime() - CurrentKnownTime.getCurrentKnownTime(this) > 43200000L)) {
            result = true;
            if (sendToServer) {
                // The record keeps both raw millisecond values joined by '#'. Because it goes into
                // a Set, two identical records are stored once.
                String errorRecord = "" + Calendar.getInstance().getTime().getTime() + "#" + CurrentKnownTime.getCurrentKnownTime(this);
                Set<String> timeErrors = PreferenceStore.getTimeErrors(this);
                // Null when no time error has been stored yet, so the first error starts a fresh
                // set.
                if (timeErrors == null)
                    timeErrors = new HashSet<>();
                timeErrors.add(errorRecord);
                PreferenceStore.setTimeErrors(this, timeErrors);
            }
        }

        return result;
    }
    @Override
    protected void onResume() {
        super.onResume();
        CurrentKnownTime.updateCurrentKnownTime(this);
        // This call records the error, and enableDisableButtons then repeats the check without
        // recording. Each resume with a bad clock therefore adds at most one record, while
        // onCreate never adds one.
        checkForInvalidTimeAndSendToServer(true);
        enableDisableButtons();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_create_po, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings screen is pushed on top of this one, so pressing back from it returns
            // here.
            Intent myIntent = new Intent(this, SettingsActivity.class);
            startActivity(myIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
