/*
 * Drives WorkProgress with a server token stored. The tests check that a picked photo, remarks and
 * a picked work date are saved as one unsynced record and that SyncService is then started. They
 * also check that validation reports the first missing field without saving anything, and that a
 * missing token sends the user back to sign-in.
 */
package com.dramebex.manager;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.dramebex.manager.db.DatabaseManager;
import com.dramebex.manager.pojo.SavedRecord;
import com.dramebex.manager.service.SyncService;
import com.dramebex.manager.utils.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WorkProgressTest extends AppTest {
    private WorkProgress activity;

    @Before
    public void openScreen() {
        PreferenceStore.saveToken(app, signInAtServer());
        // The token must be stored before setup, because without it the screen returns to sign-in
        // at once.
        activity = Robolectric.setupActivity(WorkProgress.class);
    }

    /**
     * Taps a photo button and checks that it asks for a document. It then writes a blank PNG of
     * the given size to the cache and returns it as the picker's result with the given result
     * code.
     */
    private void pickPhoto(int button, int resultCode, int width, int height) throws Exception {
        activity.findViewById(button).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        File photo = new File(app.getCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(activity).receiveResult(picker, resultCode, new Intent().setData(Uri.fromFile(photo)));
    }

    /**
     * The confirmation dialog appears before any check runs, so the validation toasts follow the
     * positive answer. The idle lets the work this posts finish before the caller asserts.
     */
    private void saveAndConfirm() {
        activity.findViewById(R.id.btnSave).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private List<SavedRecord> savedRecords() {
        // Only unsynced records are listed, so a record already pushed would not be counted.
        return DatabaseManager.getInstance().getAllUnSyncedSavedRecords();
    }

    @Test
    public void savesPhotoRemarksAndDateAsOneUnsyncedRecord() throws Exception {
        // a camera-sized photo is kept downsampled
        pickPhoto(R.id.photo1, Activity.RESULT_OK, 4000, 3000);
        activity.findViewById(R.id.viewphoto1).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        // The 4000-pixel-wide pick is expected to be shown 1000 wide, a quarter of its size.
        assertEquals(1000, ((BitmapDrawable) ((ImageView) popup.findViewById(R.id.originalImage)).getDrawable()).getBitmap().getWidth());
        popup.dismiss();

        ((EditText) activity.findViewById(R.id.remarks)).setText("Slab cast on level 2");
        activity.findViewById(R.id.workDate).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Two days are 172,800,000 ms. The picker's earliest date must be within one minute of
        // that point in the past.
        long twoDaysBack = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
        assertTrue(Math.abs(datePicker.getDatePicker().getMinDate() - twoDaysBack) < 60000);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        datePicker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Built the way the button is expected to show it: day-month-year without zero padding,
        // adding 1 because Calendar months count from 0.
        String workDate = yesterday.get(Calendar.DAY_OF_MONTH) + "-" + (yesterday.get(Calendar.MONTH) + 1) + "-" + yesterday.get(Calendar.YEAR);
        assertEquals(workDate, ((Button) activity.findViewById(R.id.workDate)).getText().toString());

        // saved in the afternoon, the entry time keeps its hour past noon
        TimeZone zone = TimeZone.getDefault();
        // An offset of (15 - utcHour) hours puts local time near 15:00 whatever the real time is.
        // For example, at 9 UTC the offset is +6 hours.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(new SimpleTimeZone((15 - utcHour) * 3600000, "Afternoon"));
        try {
            saveAndConfirm();
        } finally {
            // The default time zone is global to the JVM, so it is restored even if the save
            // fails.
            TimeZone.setDefault(zone);
        }
        List<SavedRecord> records = savedRecords();
        assertEquals(1, records.size());
        String json = records.get(0).getData();
        assertTrue(json, json.contains("\"remarks\":\"Slab cast on level 2\"") && json.contains("\"workDate\":\"" + workDate + "\""));
        // Only photo1 was picked, so photo2 stays null and is left out of the JSON.
        assertTrue(json.contains("\"photo1\":\"") && !json.contains("\"photo2\""));
        // The key "entryDate":" is 13 characters long, so adding 13 gives the index where its
        // value starts.
        int entryDate = json.indexOf("\"entryDate\":\"") + 13;
        // Characters 8 and 9 of the value are read as the hour, and they can only reach 12 or more
        // if the hour is written on a 24-hour clock.
        assertTrue(json.substring(entryDate, entryDate + 12), Integer.parseInt(json.substring(entryDate + 8, entryDate + 10)) >= 12);
        // After saving, the screen is expected to start SyncService and close.
        assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void validationShowsTheFirstFailureAndSavesNothing() throws Exception {
        // With nothing filled in, the remarks check is expected to fail first.
        saveAndConfirm();
        assertEquals("Remarks cannot be empty", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.remarks)).setText("Slab cast on level 2");

        // a cancelled pick leaves the slot empty
        pickPhoto(R.id.photo2, Activity.RESULT_CANCELED, 8, 8);
        activity.findViewById(R.id.viewphoto2).performClick();
        assertEquals("Image not available yet", ShadowToast.getTextOfLatestToast());
        saveAndConfirm();
        assertEquals("Please take Atleast one Photo!!", ShadowToast.getTextOfLatestToast());

        // With a photo now present, the missing work date is the next check to fail.
        pickPhoto(R.id.photo2, Activity.RESULT_OK, 8, 8);
        saveAndConfirm();
        assertEquals("Please give Work Date", ShadowToast.getTextOfLatestToast());
        assertTrue(savedRecords().isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutTokenReturnsToSignIn() {
        // Clearing the token before setup makes the screen send the user back to sign-in and
        // finish.
        PreferenceStore.saveToken(app, null);
        WorkProgress screen = Robolectric.setupActivity(WorkProgress.class);
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
