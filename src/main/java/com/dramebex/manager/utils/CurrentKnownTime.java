/*
 * Fetches the server's current time with the stored token and caches it in PreferenceStore;
 * getCurrentKnownTime only reads that cache and never contacts the server.
 */
package com.dramebex.manager.utils;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

public class CurrentKnownTime {

    /**
     * update the current known time to the server time
     * @param context
     */
    public static void updateCurrentKnownTime(final Context context) {
        // The token is appended without encoding; with no stored token, concat throws
        // NullPointerException before any request starts.
        String sURL = Constants.CURRENT_TIME_URL.concat(PreferenceStore.getToken(context));
        Ion.with(context)
                .load(sURL)
                .asJsonArray().withResponse().setCallback(new FutureCallback<Response<JsonArray>>() {
            @Override
            public void onCompleted(Exception e, Response<JsonArray> result) {
                // A failed request or any status other than 200 leaves the cached time unchanged.
                if(e!=null || result.getHeaders().code() != 200) {
                    return;
                }
                JsonArray resultJSONArray = result.getResult();
                if (resultJSONArray != null) {
                    // Each element overwrites the stored value, so the last one wins:
                    // [{currentTime:5},{currentTime:9}] stores 9.
                    for(int i=0; i<resultJSONArray.size(); i++){
                        //found the current time
                        JsonObject asJsonObject = resultJSONArray.get(i).getAsJsonObject();
                        long currentTime = asJsonObject.get("currentTime").getAsLong();
                        PreferenceStore.setCurrentKnownTime(context, currentTime);
                    }
                }
            }
        });
    }

    /**
     * Returns 0 until an update has succeeded at least once.
     */
    public static long getCurrentKnownTime(final Context context) {
        return PreferenceStore.getCurrentKnownTime(context);
    }

}
