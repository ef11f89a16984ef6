package com.elnovik;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: delivers a push message as the system does and reads what it posted. */
public final class Pushes {
    private Pushes() {
    }

    /** Broadcasts the message ("key=value;..."), then runs the service that the receiver started on a worker thread. */
    public static void push(String payload) {
        Context context = RuntimeEnvironment.getApplication();
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName());
        for (String pair : payload.split(";")) {
            message.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        context.sendBroadcast(message);
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("GCMBroadcastReceiver started no service", started);
        GCMIntentService service = Robolectric.buildIntentService(GCMIntentService.class, started).create().get();
        Thread worker = new Thread(() -> service.onHandleIntent(started));
        worker.start();
        Screens.idleUntil(() -> !worker.isAlive());
    }

    /** Installs apps that take a shared text (ACTION_SEND text/plain), as a device has them. */
    public static void installShareApps(String... packages) throws Exception {
        for (String p : packages) {
            android.content.ComponentName app = new android.content.ComponentName(p, p + ".Share");
            android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_SEND);
            filter.addDataType("text/plain");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
        }
    }

    public static Notification posted(int id) {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    public static int count() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    /** The intents that a tap on the notification starts, the shown screen last. */
    public static List<Intent> opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntents() == null ? null
                : java.util.Arrays.asList(shadowOf(notification.contentIntent).getSavedIntents());
    }

    /** Title and text as shown, without directional marks. */
    public static String shown(Notification notification) {
        return (notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT)).replaceAll("[\u200e\u200f\u202a-\u202e\u2066-\u2069]", "");
    }
}
