/*
 * Reads the stored user name and camp name from PreferenceStore once, in onCreate, and puts them
 * into the two text views of its layout. Values saved after the screen is created are not shown
 * until it is created again.
 */
package com.dramebex.manager;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.dramebex.manager.utils.PreferenceStore;

/**
 * Shows the details of the signed-in supervisor that the app holds.
 */
public class SupervisorDetailsActivity extends AppCompatActivity {
    TextView userName;
    TextView campName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supervisor_details);
        userName = (TextView) findViewById(R.id.userName);
        campName = (TextView) findViewById(R.id.campName);
        // The application context is used for the lookups, so the values do not depend on this
        // activity's lifetime.
        userName.setText(PreferenceStore.getUserName(getApplicationContext()));
        campName.setText(PreferenceStore.getCampName(getApplicationContext()));
    }
}
