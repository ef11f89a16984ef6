package com.elnovik.grow;

import android.app.ActivityManager;
import android.content.Context;

import com.elnovik.extras.ElnoVikApplication;

import java.util.List;

/**
 * State of the user's session with the app.
 */
public class SessionManager {

    /**
     * True while this app's process is in the foreground, i.e. one of its screens is shown.
     */
    public static boolean isAppOnForeground() {
        Context context = ElnoVikApplication.getInstance();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        // The app's main process is named after its package.
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (packageName.equals(process.processName)) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }
}
