/*
 * Registers the device for push messages in the background and stores its token on a host, unless
 * preferences already hold noti_dev_hash. doInBackground takes the host base and a subsystem. It
 * gets a token from GoogleCloudMessaging and posts a JSON body with a hash of the device id and
 * the token. Only a 200 answer writes the hash and token to SharedPreference, which makes later
 * runs skip registration. Every other outcome is only logged.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

import java.io.IOException;

import okhttp3.Response;

/**
 * Stores the GCM token of this device on the server, when the current host has none of it.
 */
public class RegistrationTaskV7 extends AsyncTask<String, String, String> {
    private HTTPSConnection client;
    private Context context;

    public RegistrationTaskV7(Context mContext) {
        context = mContext;
        client = new HTTPSConnection(mContext);
    }

    @Override
    protected String doInBackground(String... params) {
        // noti_dev_hash is cleared once the token is deleted at a host.
        if (!TextUtils.isEmpty(SharedPreference.readString("noti_dev_hash", ""))) {
            LogUtils.LOGI("GCM RegTask", "Already registered");
        } else if (params != null && params.length == 2) {
            String webServiceUrl = params[0]
                    + String.format("api7/%s/add_android_device_token.do", params[1]);
            try {
                // The register call uses the network, and its IOException goes to the catch below,
                // so no post is sent without a token.
                String regId = GoogleCloudMessaging.getInstance(context)
                        .register(context.getString(R.string.gcm_defaultSenderId));
                // hashCode yields an int, widened to long; this one value is sent and later stored
                // under both dev_hash and noti_dev_hash.
                long hash = CommentsManager.getDeviceId().hashCode();
                JsonObject jo = new JsonObject();
                jo.add("deviceHash", new JsonPrimitive(hash));
                jo.add("deviceToken", new JsonPrimitive(regId));
                String entity = new Gson().toJson(jo);

                Response response = client.post(webServiceUrl, entity);
                if (response == null) {
                    LogUtils.LOGI("GCM RegTask", "Error occurred");
                } else {
                    if (response.code() == 200) {
                        LogUtils.LOGI("GCM RegTask", "Registered successfully");
                        SharedPreference.writeLong("dev_hash", hash);
                        SharedPreference.writeString("gcm_reg_id", regId);
                        // noti_dev_hash is the key the check at the top reads, so after it is
                        // written later runs skip registration.
                        SharedPreference.writeString("noti_dev_hash", String.valueOf(hash));
                    } else {
                        LogUtils.LOGI("GCM RegTask", "boom something else went wrong");
                    }
                    // The response is closed in both status branches, releasing its connection.
                    response.close();
                }
            } catch (IOException e) {
                LogUtils.LOGI("GCM RegTask", "No token: " + e.getMessage());
            }
        } else {
            LogUtils.LOGE("GCM RegTask", "wrong usage\n param#0 = contentHost , " +
                    "param#1 = subsystem");
        }
        // The result is always empty, so callers learn the outcome only from the stored
        // preferences.
        return "";
    }

}
