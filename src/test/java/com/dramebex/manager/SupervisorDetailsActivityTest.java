/*
 * Saves a user name and camp name, then opens SupervisorDetailsActivity and checks that both
 * appear unchanged in their text views.
 */
package com.dramebex.manager;

import android.widget.TextView;

import com.dramebex.manager.utils.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class SupervisorDetailsActivityTest extends AppTest {

    @Test
    public void showsTheSignedInSupervisor() {
        PreferenceStore.saveUserName(app, "SUPERVISOR@EXAMPLE.COM");
        PreferenceStore.saveCampName(app, "North Camp");
        // The values are stored before setup, because the screen reads them only once, in
        // onCreate.
        SupervisorDetailsActivity activity = Robolectric.setupActivity(SupervisorDetailsActivity.class);
        assertEquals("SUPERVISOR@EXAMPLE.COM", ((TextView) activity.findViewById(R.id.userName)).getText().toString());
        assertEquals("North Camp", ((TextView) activity.findViewById(R.id.campName)).getText().toString());
    }
}
