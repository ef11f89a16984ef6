package com.elnovik.social;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.elnovik.LoginActivity;
import com.elnovik.R;
import com.elnovik.Screens;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import backend.StandInBackend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** Test helper: people on other devices (plain HTTP to the stand-in), and screens closed after a test. */
final class People {
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** Starts the stand-in; the port of the one stopped before may take a moment to free. */
    static StandInBackend backend() throws Exception {
        for (int i = 0; ; i++) {
            try {
                return StandInBackend.start(8089);
            } catch (java.net.BindException e) {
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** POSTs the body (GETs without one) to the content host. */
    static JsonObject call(String path, JsonObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8089/c/" + path).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JsonParser().parse(s.next()).getAsJsonObject();
        }
    }

    static JsonObject json(String text, Object... args) {
        return new JsonParser().parse(String.format(text, args)).getAsJsonObject();
    }

    /** Logs a person in on their own device and accepts the terms; returns the credentials. */
    static JsonObject person(String network, String userID, String displayName) throws Exception {
        JsonObject answer = call("api3/login_for_comments.json",
                json("{networkName:'%s',userID:'%s',displayName:'%s'}", network, userID, displayName));
        JsonObject creds = json("{networkName:'%s',userName:'%s',serverKey:'%s'}", network,
                answer.get("userName").getAsString(), answer.get("serverKey").getAsString());
        call("api3/accept_tos.json", creds);
        return creds;
    }

    static JsonObject bob;

    /** Bob asks "How?", answers "Do X" and comments "Nice one" on the answer: {question, answer, comment}. */
    static long[] questionWithAnswer() throws Exception {
        bob = person("Twitter", "bob2", "Bob");
        long question = call("api/community/root/question/create.json?mailbox=general",
                json("{question:{title:'How?',body:'Details'},author:%s}", bob)).get("questionID").getAsLong();
        long answer = call("api/community/question/" + question + "/create_answer.json",
                json("{answer:'Do X',author:%s}", bob)).get("answerID").getAsLong();
        return new long[]{question, answer, comment(bob, answer, "Nice one").get("id").getAsLong()};
    }

    /** The person comments on the answer; returns the comment as the server keeps it. */
    static JsonObject comment(JsonObject creds, long answerID, String body) throws Exception {
        JsonObject comment = creds.deepCopy();
        comment.addProperty("body", body);
        comment.addProperty("commentType", 4);
        comment.addProperty("itemID", answerID);
        return call("api3/post_comment.json", comment).getAsJsonObject("comment");
    }

    <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Types the name on the login screen and presses the button. */
    LoginActivity signIn(int button, String name) {
        LoginActivity login = open(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("login_activity_action_type", 3));
        ((EditText) login.findViewById(R.id.edit_login_name)).setText(name);
        login.findViewById(button).performClick();
        return login;
    }

    /** The shown dialog of the dialog fragment of that tag, or null. */
    static Dialog dialog(FragmentActivity screen, String tag) {
        DialogFragment f = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : f.getDialog();
    }

    /** Presses the dialog's positive button; false while it doesn't show. */
    static boolean press(FragmentActivity screen, String tag) {
        Dialog dialog = dialog(screen, tag);
        if (dialog != null) ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog != null;
    }

    static void settle() {
        long end = System.currentTimeMillis() + 1000;
        Screens.idleUntil(() -> System.currentTimeMillis() > end);
    }

    void closeAll() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
    }
}
