/*
 * Entry screen that either skips straight to FeatureList when a non-empty token is already stored,
 * or shows a login form. Sign-in posts the trimmed username, password and organisation to
 * Constants.LOGIN_URL with Ion. A reply carrying a token goes to onComplete, which stores the
 * token, the upper-cased username and the camp name, then opens FeatureList. Every other outcome
 * goes to onError, which clears the token and unlocks the form. Runtime permissions are requested
 * one at a time. Each result callback asks for the next missing permission, and any denial shows a
 * toast and finishes the activity.
 */
package com.dramebex.manager;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.dramebex.manager.db.DatabaseManager;
import com.dramebex.manager.utils.Constants;
import com.dramebex.manager.utils.PreferenceStore;
import com.dramebex.manager.utils.Utility;

public class LoginActivity extends Activity {
    /**
     * Request codes tell onRequestPermissionsResult which single permission a callback answers,
     * since checkForPermission only ever asks for one at a time.
     */
    private static final int PERMISSION_CODE_ACCESS_NETWORK_STATE = 0;
    private static final int PERMISSION_CODE_READ_EXTERNAL_STORAGE = 1;
    private static final int PERMISSION_CODE_READ_PHONE_STATE = 2;

    private EditText editEmail;
    private EditText editPassword;
    private EditText editOrg;
    private TextView mBaseLine;

    private Button btnSignIn;
    private ProgressBar mProgressBar;
    private ProgressDialog barProgressDialog;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_CODE_ACCESS_NETWORK_STATE: {
                // An empty grant array is treated as a denial, the same as an explicit refusal.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast.makeText(this, "All Permissions have to be granted!", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            }
            case PERMISSION_CODE_READ_EXTERNAL_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast.makeText(this, "All Permissions have to be granted!", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            }
            case PERMISSION_CODE_READ_PHONE_STATE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast.makeText(this, "All Permissions have to be granted!", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            }
        }
        // Re-running the chain asks for the next missing permission. Once all three are granted it
        // returns true and requests nothing more, which ends the loop.
        checkForPermission();
    }

    /**
     * Checks the permissions in a fixed order (network state, external storage, phone state) and
     * requests only the first one missing. It returns true only when all three are already granted
     * and false while a request is outstanding.
     */
    private boolean checkForPermission() {
        boolean result = false;
        if (ContextCompat.checkSelfPermission(LoginActivity.this,
                Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(LoginActivity.this,
                    new String[]{Manifest.permission.ACCESS_NETWORK_STATE},
                    PERMISSION_CODE_ACCESS_NETWORK_STATE);
        } else if (ContextCompat.checkSelfPermission(LoginActivity.this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(LoginActivity.this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSION_CODE_READ_EXTERNAL_STORAGE);
        } else if (ContextCompat.checkSelfPermission(LoginActivity.this,
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(LoginActivity.this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    PERMISSION_CODE_READ_PHONE_STATE);
        } else {
            result = true;
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The request is asynchronous, so the rest of onCreate runs and builds the form while the
        // permission dialog is showing.
        checkForPermission();

        DatabaseManager.init(this);
        // A null or empty token both count as logged out. onError and SettingsActivity's logout
        // store null to force the form on the next start.
        if (PreferenceStore.getToken(getApplicationContext()) == null || PreferenceStore.getToken(this).isEmpty()) {
            mProgressBar = (ProgressBar) findViewById(R.id.progressSpinner);
            barProgressDialog = new ProgressDialog(LoginActivity.this);
            barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            barProgressDialog.setProgress(0);
            barProgressDialog.setMax(100);
            barProgressDialog.setCanceledOnTouchOutside(false);
            barProgressDialog.setCancelable(false);

            editEmail = (EditText) findViewById(R.id.editEmail);
            editPassword = (EditText) findViewById(R.id.editPassword);
            editOrg = (EditText) findViewById(R.id.editOrg);

            String versionNum = Utility.getVersionNumber(this);

            mBaseLine = (TextView) findViewById(R.id.baseline);
            mBaseLine.setText("Software Version : " + versionNum
                    + "\nCopyright \u00a9 2018 Acme Corp. All rights reserved.");
            btnSignIn = (Button) findViewById(R.id.btnSignIn);
            btnSignIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Validations
                    if (!TextUtils.isEmpty(editEmail.getText().toString().trim()) &&
                            !TextUtils.isEmpty(editPassword.getText().toString().trim()) &&
                            !TextUtils.isEmpty(editOrg.getText().toString().trim())) {
                        // The button and fields stay disabled while the request is in flight,
                        // which blocks a second submission. onError re-enables them, and
                        // onComplete finishes the activity instead.
                        btnSignIn.setEnabled(false);

                        editEmail.setEnabled(false);
                        editOrg.setEnabled(false);
                        editPassword.setEnabled(false);
                        mProgressBar.setVisibility(View.VISIBLE);

                        // The three values go as form body parameters, and the reply is parsed
                        // into a JSON object for the callback.
                        Ion.with(LoginActivity.this)
                                .load("POST", Constants.LOGIN_URL)
                                .setBodyParameter("loginUsername", editEmail.getText().toString().trim())
                                .setBodyParameter("loginPassword", editPassword.getText().toString().trim())
                                .setBodyParameter("loginOrgName", editOrg.getText().toString().trim())
                                .asJsonObject()
                                .setCallback(new FutureCallback<JsonObject>() {
                                    @Override
                                    public void onCompleted(Exception e, JsonObject result) {
                                        // The result is null when the request fails or the reply
                                        // cannot be parsed as JSON. The exception is not
                                        // inspected, and every failure path reports the same
                                        // message.
                                        if (result != null) {
                                            if (result.get("token") != null) {
                                                // A reply with a token is expected to carry campName
                                                // as well, and both are read as strings.
                                                String token = result.get("token").getAsString();
                                                String campName = result.get("campName").getAsString();
                                                // The username is stored upper-cased from the
                                                // field's current text, for example " abc " becomes
                                                // "ABC".
                                                LoginActivity.this.onComplete(token, editEmail.getText().toString().trim().toUpperCase(), campName);
                                            } else if (result.get("error") != null) {
                                                LoginActivity.this.onError("Unknown Error");
                                            } else {
                                                LoginActivity.this.onError("Unknown Error");
                                            }
                                        } else {
                                            LoginActivity.this.onError("Unknown Error");
                                        }
                                    }
                                });
                    } else {
                        Toast.makeText(LoginActivity.this, "Please enter complete details and retry", Toast.LENGTH_LONG).show();
                        // Hides the spinner so a failed validation leaves the screen in its idle
                        // state.
                        mProgressBar.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            // Finishing after starting FeatureList removes the login screen from the back stack,
            // so back from the home screen leaves the app.
            Intent intent = new Intent(this, FeatureList.class);
            startActivity(intent);
            finish();
            return;
        }
    }

    public void onComplete(String token, String emailId, String campName) {
        // The token, username and camp name are saved before navigation, because FeatureList reads
        // the camp name from PreferenceStore in its onCreate.
        PreferenceStore.saveToken(getApplicationContext(), token);
        PreferenceStore.saveUserName(getApplicationContext(), emailId);
        PreferenceStore.saveCampName(getApplicationContext(), campName);
        mProgressBar.setVisibility(View.GONE);
        Intent intent = new Intent(this, FeatureList.class);
        startActivity(intent);
        finish();
    }

    public void onError(String message) {
        Toast.makeText(this, "Login Failed: " + message, Toast.LENGTH_LONG).show();
        // Storing null clears any earlier token, so the next launch shows the form again instead
        // of skipping to FeatureList.
        PreferenceStore.saveToken(getApplicationContext(), null);
        btnSignIn.setEnabled(true);

        editEmail.setEnabled(true);
        editOrg.setEnabled(true);
        editPassword.setEnabled(true);
        mProgressBar.setVisibility(View.GONE );
    }
}
