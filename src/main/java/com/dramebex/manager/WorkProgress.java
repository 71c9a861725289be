/*
 * Lets a signed-in user record a work-progress entry made of remarks, a work date picked from a
 * dialog and up to four photos chosen through the system document picker. Each photo button opens
 * the picker with its own request code. onActivityResult hands the result to handleSelectedImage,
 * which downsamples the image and stores it as a string in the matching img field. The view
 * buttons turn that string back into a bitmap for a popup. On a confirmed and valid save, the
 * fields are serialized with Gson into a SavedRecord added through DatabaseManager, and a
 * SyncService push starts only when the internet is reachable.
 */
package com.dramebex.manager;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dramebex.manager.db.DatabaseManager;
import com.dramebex.manager.pojo.SavedRecord;
import com.dramebex.manager.request.WorkProgressModel;
import com.dramebex.manager.service.SyncService;
import com.dramebex.manager.utils.PreferenceStore;
import com.dramebex.manager.utils.Utility;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements SyncService.IPushToServerDone so the activity itself can be passed as the callback
 * when a push is started from savePO.
 */
public class WorkProgress extends AppCompatActivity implements View.OnClickListener, SyncService.IPushToServerDone {

    /**
     * Request codes, one per photo slot. Each must be distinct and must match the cases in
     * onActivityResult and handleSelectedImage, or a picked image lands in no slot.
     */
    private static final int READ_REQUEST_CODE_PHOTO_1 = 1111;
    private static final int READ_REQUEST_CODE_PHOTO_2 = 2222;
    private static final int READ_REQUEST_CODE_PHOTO_3 = 3333;
    private static final int READ_REQUEST_CODE_PHOTO_4 = 4444;
    // A chosen photo is decoded at most this many pixels wide and high.
    private static final int MAX_PHOTO_SIDE = 1024;
    private EditText remarks;
    Button photo1, photo2, photo3, photo4;
    Button viewPhoto1, viewPhoto2, viewPhoto3, viewPhoto4;
    private Button workDate;
    /**
     * Initial selection for the date picker, filled in at the end of onCreate; month is zero-based
     * as Calendar.MONTH returns it.
     */
    private int year;
    private int month;
    private int day;
    static final int DATE_DIALOG_ID = 0;
    private String txtDate;
    String mCurrentPhotoPath;
    /**
     * Each img field stays null until a photo is picked for that slot. The view buttons and
     * validatePO test for that null.
     */
    private String img4;
    private String img3;
    private String img2;
    private String img1;
    private byte[] imageBytes = null;

    /**
     * File.createTempFile adds generated characters between the prefix and ".jpg", so repeated
     * calls give distinct files in the app's pictures directory. The absolute path is kept in
     * mCurrentPhotoPath.
     */
    private File createImageFile() throws IOException {
        String imageFileName = "IMG_WorkProgress";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * CATEGORY_OPENABLE limits the picker to documents that can be opened as streams, which
     * handleSelectedImage needs because it opens the chosen uri twice. The request code comes back
     * unchanged in onActivityResult and selects the slot.
     */
    public void performFileSearch(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        intent.setType("image/*");
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialised before any screen action can run, because savePO and finishedWork use
        // DatabaseManager.getInstance().
        DatabaseManager.init(this);
        setContentView(R.layout.activity_work_progress);

        Button btnSave = (Button) findViewById(R.id.btnSave);

        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                savePO();
            }
        });


        remarks = (EditText) findViewById(R.id.remarks);

        photo1 = (Button) findViewById(R.id.photo1);
        viewPhoto1 = (Button) findViewById(R.id.viewphoto1);
        photo2 = (Button) findViewById(R.id.photo2);
        viewPhoto2 = (Button) findViewById(R.id.viewphoto2);
        photo3 = (Button) findViewById(R.id.photo3);
        viewPhoto3 = (Button) findViewById(R.id.viewphoto3);
        photo4 = (Button) findViewById(R.id.photo4);
        viewPhoto4 = (Button) findViewById(R.id.viewphoto4);
        workDate = (Button) findViewById(R.id.workDate);

        workDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first showDialog call with this id builds the dialog in onCreateDialog.
                // Later calls reuse that same dialog.
                showDialog(DATE_DIALOG_ID);
            }
        });

        photo1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performFileSearch(READ_REQUEST_CODE_PHOTO_1);
            }
        });

        photo2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performFileSearch(READ_REQUEST_CODE_PHOTO_2);
            }
        });

        photo3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performFileSearch(READ_REQUEST_CODE_PHOTO_3);
            }
        });

        photo4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performFileSearch(READ_REQUEST_CODE_PHOTO_4);
            }
        });

        viewPhoto1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the photo in slot 1 in an untitled popup, or a toast if no photo has been
                // picked for that slot yet.
                if (img1 == null) {
                    Toast.makeText(WorkProgress.this, "Image not available yet", Toast.LENGTH_LONG).show();
                } else {
                    final Dialog imageDialog = new Dialog(WorkProgress.this);
                    imageDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    View dialogView = View.inflate(WorkProgress.this, R.layout.image_resize_popup, null);
                    imageDialog.setContentView(dialogView);
                    imageDialog.show();

                    final ImageView originalImage = (ImageView) dialogView.findViewById(R.id.originalImage);
                    originalImage.setImageBitmap(Utility.stringToBitMap(img1));

                    imageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Each view decodes a new bitmap from the stored string, so it is
                            // recycled when the popup closes to free its memory. The string in
                            // img1 is unaffected, and the photo can be viewed again.
                            Drawable drawable = originalImage.getDrawable();
                            if (drawable instanceof BitmapDrawable) {
                                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                                Bitmap bitmap = bitmapDrawable.getBitmap();
                                bitmap.recycle();
                                System.gc();
                            }
                        }
                    });
                }
            }
        });

        viewPhoto2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as slot 1, reading img2.
                if (img2 == null) {
                    Toast.makeText(WorkProgress.this, "Image not available yet", Toast.LENGTH_LONG).show();
                } else {
                    final Dialog imageDialog = new Dialog(WorkProgress.this);
                    imageDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    View dialogView = View.inflate(WorkProgress.this, R.layout.image_resize_popup, null);
                    imageDialog.setContentView(dialogView);
                    imageDialog.show();

                    final ImageView originalImage = (ImageView) dialogView.findViewById(R.id.originalImage);
                    originalImage.setImageBitmap(Utility.stringToBitMap(img2));

                    imageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Drawable drawable = originalImage.getDrawable();
                            if (drawable instanceof BitmapDrawable) {
                                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                                Bitmap bitmap = bitmapDrawable.getBitmap();
                                bitmap.recycle();
                                System.gc();
                            }
                        }
                    });
                }
            }
        });

        viewPhoto3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as slot 1, reading img3.
                if (img3 == null) {
                    Toast.makeText(WorkProgress.this, "Image not available yet", Toast.LENGTH_LONG).show();
                } else {
                    final Dialog imageDialog = new Dialog(WorkProgress.this);
                    imageDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    View dialogView = View.inflate(WorkProgress.this, R.layout.image_resize_popup, null);
                    imageDialog.setContentView(dialogView);
                    imageDialog.show();

                    final ImageView originalImage = (ImageView) dialogView.findViewById(R.id.originalImage);
                    originalImage.setImageBitmap(Utility.stringToBitMap(img3));

                    imageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Drawable drawable = originalImage.getDrawable();
                            if (drawable instanceof BitmapDrawable) {
                                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                                Bitmap bitmap = bitmapDrawable.getBitmap();
                                bitmap.recycle();
                                System.gc();
                            }
                        }
                    });
                }
            }
        });

        viewPhoto4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as slot 1, reading img4.
                if (img4 == null) {
                    Toast.makeText(WorkProgress.this, "Image not available yet", Toast.LENGTH_LONG).show();
                } else {
                    final Dialog imageDialog = new Dialog(WorkProgress.this);
                    imageDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    View dialogView = View.inflate(WorkProgress.this, R.layout.image_resize_popup, null);
                    imageDialog.setContentView(dialogView);
                    imageDialog.show();

                    final ImageView originalImage = (ImageView) dialogView.findViewById(R.id.originalImage);
                    originalImage.setImageBitmap(Utility.stringToBitMap(img4));

                    imageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Drawable drawable = originalImage.getDrawable();
                            if (drawable instanceof BitmapDrawable) {
                                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                                Bitmap bitmap = bitmapDrawable.getBitmap();
                                bitmap.recycle();
                                System.gc();
                            }
                        }
                    });
                }
            }
        });

        // get the current date
        final Calendar c = Calendar.getInstance();
        // Today's date becomes the picker's starting selection. It is read once here, so the first
        // opening of the dialog uses the date from when the screen was created.
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);

    }

    private void savePO() {

        // Asks for confirmation first. Nothing is validated or stored unless the positive button
        // is pressed.
        new AlertDialog.Builder(this)
                .setTitle("Save Work Progress?")
                .setMessage("Do you really want to Save the Work Progress?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        // If validation fails, the error is shown and the confirmation dialog
                        // still closes, so the user must press Save again after correcting the
                        // input.
                        if (validatePO()) {
                            Gson gson = new Gson();
                            WorkProgressModel po
                                    = new WorkProgressModel(img1, img2, img3, img4,
                                    remarks.getText().toString(),
                                    Utility.parseDateToString(new Date(), "ddMMyyyyHHmm"),
                                    workDate.getText().toString(),
                                    "", "", "", "");

                            // The whole entry, photo strings included, becomes one JSON string
                            // that is stored as the record's payload.
                            String json = gson.toJson(po);
                            SavedRecord savedRecord = new SavedRecord(1, "", json, false, "" + Calendar.getInstance().getTimeInMillis());
                            DatabaseManager.getInstance().addSavedRecord(savedRecord);
                            // The record is already stored at this point, so it stays in the
                            // database whether or not a push is started now.
                            if (Utility.isInternetAvailable(getApplicationContext())) {
                                SyncService.startActionPushRecords(getApplicationContext(),WorkProgress.this);
                            }
                            Toast.makeText(getApplicationContext(), "Data is saved, Will be sent to server if Internet is available!",
                                    Toast.LENGTH_LONG)
                                    .show();
                            // The screen closes right after saving, whether or not a push was
                            // started.
                            finish();
                        }

                    }
                }).setNegativeButton(android.R.string.no, null).show();
    }

    private boolean validatePO() {
        // Only the first failing check is reported, in this order: remarks, then at least one
        // photo, then the work date. The result is true only when all three pass.
        boolean validation = false;

        if (TextUtils.isEmpty(remarks.getText().toString())) {
            Utility.showError(this, remarks, "Remarks cannot be empty");
        } else if (img1 == null && img2 == null && img3 == null && img4 == null) {
            Utility.showError(this, null, "Please take Atleast one Photo!!");
        } else if (!workDate.getText().toString().contains("-")) {
            Utility.showError(this, workDate, "Please give Work Date");
        } else {
            validation = true;
        }

        return validation;

    }


    /**
     * Every button has its own anonymous listener set in onCreate, so this interface method has
     * nothing to handle.
     */
    @Override
    public void onClick(View v) {
    }


    protected Dialog onCreateDialog(int id) {

        DatePickerDialog datePickerDialog = null;

        switch (id) {
            case DATE_DIALOG_ID:
                datePickerDialog = new DatePickerDialog(this, pDateSetListener, year, month, day);
                // The earliest selectable day is two days back: 1000*60*60*24*2 = 172,800,000 ms,
                // which fits in an int. The maximum is now, so future dates cannot be picked.
                // Because showDialog reuses the dialog, both bounds are computed when it is first
                // opened.
                datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 2));
                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                break;
        }
        // Any id other than DATE_DIALOG_ID yields null.
        return datePickerDialog;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and on every return to the screen. Without a stored token, the user
        // is sent to LoginActivity and this screen is finished.
        if (PreferenceStore.getToken(this) == null) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private DatePickerDialog.OnDateSetListener pDateSetListener = new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Builds day-month-year with dashes and no zero padding, adding 1 to the zero-based
            // month. For example, day 7 with monthOfYear 2 gives "7-3-" followed by the year.
            txtDate = (dayOfMonth) + "-" + (monthOfYear + 1) + "-" + (year);
            workDate.setText(txtDate);
        }
    };

    @Override
    public void finishedWork(boolean workDone) {
        // Clears the records marked as synced, whatever value workDone has.
        DatabaseManager.getInstance().deleteSyncedSavedDataRecords();
    }

    @Override
    public void updateProgress(int fileSizeSent, int totalFileSize, boolean show, String msg, String currentSyncingMsg) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the four photo request codes are handled. Any other result is left to the
        // superclass call above.
        switch (requestCode) {
            case READ_REQUEST_CODE_PHOTO_1:
                handleSelectedImage(requestCode, resultCode, data);
                break;
            case READ_REQUEST_CODE_PHOTO_2:
                handleSelectedImage(requestCode, resultCode, data);
                break;
            case READ_REQUEST_CODE_PHOTO_3:
                handleSelectedImage(requestCode, resultCode, data);
                break;
            case READ_REQUEST_CODE_PHOTO_4:
                handleSelectedImage(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * A cancelled pick, or a result without data, leaves every slot unchanged.
     */
    private void handleSelectedImage(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();
                try {
                    ParcelFileDescriptor parcelFileDescriptor =
                            getContentResolver().openFileDescriptor(uri, "r");
                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                    // The size is read first from a stream of its own, then the image is decoded
                    // downsampled by a power of two to at most MAX_PHOTO_SIDE a side.
                    // decodeFileDescriptor returns null if the content cannot be decoded, and the
                    // null then throws below and is caught by the generic handler.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    InputStream bounds = getContentResolver().openInputStream(uri);
                    BitmapFactory.decodeStream(bounds, null, options);
                    bounds.close();
                    // Example: a 4000x3000 image gives a sample size of 1, then 2 (2000 still
                    // above 1024), then 4 (1000), so it decodes at about 1000x750. If the bounds
                    // pass fails, outWidth and outHeight are -1, the loop does not run and the
                    // sample size stays 1.
                    options.inSampleSize = 1;
                    while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_PHOTO_SIDE) {
                        options.inSampleSize *= 2;
                    }
                    options.inJustDecodeBounds = false;
                    // The full decode reads through the file descriptor opened earlier, which is
                    // closed right after.
                    Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                    parcelFileDescriptor.close();


                    switch (requestCode) {
                        case READ_REQUEST_CODE_PHOTO_1:
                            imageBytes = Utility.getBytes(image, true);
                            // Picking again for the same slot overwrites its previous string.
                            img1 = Utility.bitmapToString(image);
                            break;
                        case READ_REQUEST_CODE_PHOTO_2:
                            imageBytes = Utility.getBytes(image, true);
                            img2 = Utility.bitmapToString(image);
                            break;
                        case READ_REQUEST_CODE_PHOTO_3:
                            imageBytes = Utility.getBytes(image, true);
                            img3 = Utility.bitmapToString(image);
                            break;
                        case READ_REQUEST_CODE_PHOTO_4:
                            imageBytes = Utility.getBytes(image, true);
                            img4 = Utility.bitmapToString(image);
                            break;
                    }
                    // The bitmap is no longer needed once it has been turned into a string, so it
                    // is recycled here.
                    image.recycle();
                    System.gc();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "The chosen image could not be read", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
