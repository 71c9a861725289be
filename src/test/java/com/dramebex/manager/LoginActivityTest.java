/*
 * Drives LoginActivity from the app's launch intent. One test checks that a good sign-in stores
 * the token, upper-cased user name and camp name and opens FeatureList, and that a stored token
 * skips sign-in. Another checks that empty or refused input keeps the screen usable, and the last
 * that a refused permission closes it.
 */
package com.dramebex.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dramebex.manager.utils.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTest {

    private LoginActivity launch() {
        // Launching through the package's launch intent also checks that the manifest makes
        // LoginActivity the entry screen.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    private void grantAll() {
        // These three permissions are granted in advance so that the screen's permission request
        // does not stop the sign-in tests.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Fills the three fields and taps sign in. The server answers later, so callers wait before
     * asserting on the result.
     */
    private void signIn(LoginActivity activity, String email, String password, String org) {
        ((EditText) activity.findViewById(R.id.editEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.editPassword)).setText(password);
        ((EditText) activity.findViewById(R.id.editOrg)).setText(org);
        activity.findViewById(R.id.btnSignIn).performClick();
    }

    @Test
    public void signInStoresTheUserAndOpensFeatureList() throws Exception {
        grantAll();
        final LoginActivity activity = launch();
        assertTrue(((TextView) activity.findViewById(R.id.baseline)).getText().toString()
                .startsWith("Software Version : 1.0\nCopyright"));

        // The leading space and lower-case letters check that the app trims and upper-cases the
        // email before storing it as the user name.
        signIn(activity, " supervisor@example.com", "secret", "Acme");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        // Only the activity that opened FeatureList is finished, so Back cannot return to sign-in.
        assertEquals(FeatureList.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(PreferenceStore.getToken(app).length() > 0);
        assertEquals("SUPERVISOR@EXAMPLE.COM", PreferenceStore.getUserName(app));
        // The camp name is never typed; it is expected to come back from the server with the
        // sign-in answer for this user.
        assertEquals("North Camp", PreferenceStore.getCampName(app));

        // with a stored token the launcher goes straight to the feature list
        LoginActivity again = launch();
        assertEquals(FeatureList.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void emptyFieldOrRefusedSignInKeepsTheScreen() throws Exception {
        grantAll();
        final LoginActivity activity = launch();
        // An empty password is enough to stop the request and show the missing-details toast.
        signIn(activity, "supervisor@example.com", "", "Acme");
        assertEquals("Please enter complete details and retry", ShadowToast.getTextOfLatestToast());

        signIn(activity, "supervisor@example.com", "wrong", "Acme");
        // The fields are disabled while the request is in flight and enabled again once the
        // refusal arrives.
        assertTrue(!activity.findViewById(R.id.editEmail).isEnabled());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Login Failed: Unknown Error".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // A refused sign-in must store no token.
        assertNull(PreferenceStore.getToken(app));
        assertTrue(activity.findViewById(R.id.editEmail).isEnabled());
        assertTrue(activity.findViewById(R.id.btnSignIn).isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refusedPermissionClosesTheScreen() {
        // No permissions are granted here, so the screen asks for them, beginning with
        // ACCESS_NETWORK_STATE.
        LoginActivity activity = launch();
        assertEquals(Manifest.permission.ACCESS_NETWORK_STATE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // the answer as the system hands it back
        Intent refusal = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.ACCESS_NETWORK_STATE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED});
        // Dispatching the result under the permission-request key makes the framework deliver the
        // denial to the activity's permission callback.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 0, Activity.RESULT_OK, refusal);
        assertEquals("All Permissions have to be granted!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
