/*
 * Drives FeatureList through Robolectric. One test checks that it shows the stored camp name,
 * stores the server time as the known time, and opens the expected screen from each button and the
 * settings menu. The other checks that a missing, stale or later-than-device known time keeps the
 * work progress button disabled, shows a toast and records the error.
 */
package com.dramebex.manager;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.dramebex.manager.utils.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeatureListTest extends AppTest {

    private String nextScreen(FeatureList activity) {
        // getNextStartedActivity removes the intent it returns, so each call sees the screen
        // opened since the previous call.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void showsTheCampStoresServerTimeAndOpensEachScreen() throws Exception {
        // A token the server accepts lets the time request succeed.
        PreferenceStore.saveToken(app, signInAtServer());
        PreferenceStore.saveCampName(app, "North Camp");
        ActivityController<FeatureList> controller = Robolectric.buildActivity(FeatureList.class).setup();
        FeatureList activity = controller.get();
        assertEquals("North Camp", ((TextView) activity.findViewById(R.id.campName)).getText().toString());

        // The time answer arrives asynchronously; a positive stored value shows it was handled.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PreferenceStore.getCurrentKnownTime(app) > 0;
            }
        });
        // The server runs on the same machine, so its time must lie within one minute of the local
        // clock.
        assertTrue(Math.abs(System.currentTimeMillis() - PreferenceStore.getCurrentKnownTime(app)) < 60000);
        // The test expects that after a pause and resume, with a fresh known time stored, the
        // button is enabled.
        controller.pause().resume();
        assertTrue(activity.findViewById(R.id.btnWorkProgress).isEnabled());

        activity.findViewById(R.id.btnSupplierDetails).performClick();
        assertEquals(SupervisorDetailsActivity.class.getName(), nextScreen(activity));
        activity.findViewById(R.id.btnWorkProgress).performClick();
        assertEquals(WorkProgress.class.getName(), nextScreen(activity));

        // RoboMenu lets the options menu be inflated without a real action bar.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem settings = menu.findItem(R.id.action_settings);
        assertEquals("Settings", settings.getTitle().toString());
        // Returning true means the activity handled the item itself.
        assertTrue(activity.onOptionsItemSelected(settings));
        assertEquals(SettingsActivity.class.getName(), nextScreen(activity));
    }

    @Test
    public void untrustedDeviceTimeDisablesWorkProgressAndIsRecorded() {
        // a token the server does not know: no time comes back
        PreferenceStore.saveToken(app, "expired");
        // The activity is only created here, so the recorded errors can be checked before and
        // after start and resume.
        ActivityController<FeatureList> controller = Robolectric.buildActivity(FeatureList.class).create();
        assertFalse(controller.get().findViewById(R.id.btnWorkProgress).isEnabled());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your Device time is wrong"));
        // Nothing is recorded on create; after start and resume the list is expected to go from
        // null to one entry.
        assertNull(PreferenceStore.getTimeErrors(app));
        controller.start().resume();
        assertEquals(1, PreferenceStore.getTimeErrors(app).size());

        // a known time more than 12 hours old is not trusted either
        PreferenceStore.setCurrentKnownTime(app, System.currentTimeMillis() - 13 * 3600 * 1000L);
        FeatureList stale = Robolectric.buildActivity(FeatureList.class).create().get();
        assertFalse(stale.findViewById(R.id.btnWorkProgress).isEnabled());
        // and a clock behind the last known time is wrong
        PreferenceStore.setCurrentKnownTime(app, System.currentTimeMillis() + 3600 * 1000L);
        FeatureList behind = Robolectric.buildActivity(FeatureList.class).create().get();
        assertFalse(behind.findViewById(R.id.btnWorkProgress).isEnabled());
    }
}
