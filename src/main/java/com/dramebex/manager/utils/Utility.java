/*
 * Stateless static helpers for checking device state, showing errors and converting images to
 * text. bitmapToString and stringToBitMap are used as a pair: a bitmap becomes JPEG bytes through
 * getBytes and then Base64 text, and decoding that text gives a bitmap back.
 */
package com.dramebex.manager.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utility {

    /**
     * @return true if there is an active, connected network
     */
    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network, as when the tests call setActiveNetworkInfo(null), counts as
        // offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Shows the message as a toast, and as the error of the given field when there is one.
     */
    public static void showError(Context context, TextView view, String message) {
        if (view != null) {
            view.setError(message);
        }
        // The toast is shown whether or not a view was given, so callers pass null for errors not
        // tied to one field.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static String parseDateToString(Date date, String pattern) {
        // A new formatter is made per call because SimpleDateFormat keeps mutable state; a
        // malformed pattern throws IllegalArgumentException.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * @param jpeg true for JPEG, false for PNG
     */
    public static byte[] getBytes(Bitmap bitmap, boolean jpeg) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 80 only matters for JPEG; PNG compression is lossless and ignores it.
        bitmap.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 80, stream);
        return stream.toByteArray();
    }

    public static String bitmapToString(Bitmap bitmap) {
        // Always JPEG, so any transparency is lost. Base64.DEFAULT also wraps the text with line
        // breaks, and stringToBitMap decodes it with the same flag.
        return Base64.encodeToString(getBytes(bitmap, true), Base64.DEFAULT);
    }

    public static Bitmap stringToBitMap(String encoded) {
        byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
        // decodeByteArray returns null when the bytes are not an image, while text that is not
        // valid Base64 makes decode throw IllegalArgumentException.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static String getIMEINumber(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId requires the READ_PHONE_STATE permission, so callers must hold it first.
        return telephonyManager.getDeviceId();
    }

    public static String getVersionNumber(Context context) {
        String versionNum = "NA";
        try {
            // Any failure here, such as the package not being found, leaves the "NA" fallback in
            // place.
            versionNum = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ex) {
        }
        return versionNum;
    }
}
