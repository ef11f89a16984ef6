/*
 * Runs off the main thread and sends a DELETE with JSON {deviceHash, deviceToken}, read from
 * shared preferences, to api7/<subsystem>/delete_android_device_token.do under the given content
 * host. A 200 resets the stored values, a 404 leaves them, and other outcomes are only logged. The
 * task's result string is always empty.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

import okhttp3.Response;

/**
 * Deletes the stored GCM token of this device from the server.
 */
public class DeleteRegistrationTaskV7 extends AsyncTask<String, String, String> {
    private HTTPSConnection client;

    public DeleteRegistrationTaskV7(Context mContext) {
        client = new HTTPSConnection(mContext);
    }

    @Override
    protected String doInBackground(String... params) {
        // -1 and "" are the stored "not registered" values; either one stops the request.
        long hash = SharedPreference.readLong("dev_hash", -1);
        String regId = SharedPreference.readString("gcm_reg_id", "");
        if (TextUtils.isEmpty(regId) || hash == -1) {
            LogUtils.LOGI("GCM DelTask", "regId and hash must be valid, " +
                    "deletion wont be executed");
        } else if (params != null && params.length == 2) {
            // The host is concatenated with no separator, so it must end in "/": host "X/" and
            // subsystem "s" give "X/api7/s/delete_android_device_token.do".
            String webServiceUrl = params[0]
                    + String.format("api7/%s/delete_android_device_token.do", params[1]);
            Gson gson = new Gson();
            JsonObject jo = new JsonObject();
            jo.add("deviceHash", new JsonPrimitive(hash));
            jo.add("deviceToken", new JsonPrimitive(regId));
            String entity = gson.toJson(jo);

            // A null response means the request got no answer and is only logged.
            Response response = client.delete(webServiceUrl, entity);
            if (response == null) {
                LogUtils.LOGI("GCM DelTask", "Error occurred");
            } else {
                int responseCode = response.code();
                if (responseCode == 200) {
                    LogUtils.LOGI("GCM DelTask", "Deleted successfully");
                    // clear hash id and token from preferences
                    SharedPreference.writeLong("dev_hash", -1);
                    SharedPreference.writeString("gcm_reg_id", "");
                    SharedPreference.writeString("noti_dev_hash", "");
                } else if (responseCode == 404) {
                    LogUtils.LOGI("GCM DelTask", "Already deleted...");
                } else {
                    LogUtils.LOGI("GCM DelTask", "boom something else went wrong");
                }
            }
        } else {
            LogUtils.LOGE("GCM DelTask", "wrong usage\n param#0 = contentHost , " +
                    "param#1 = subsystem");
        }
        return "";
    }

}
