package com.elnovik.social;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elnovik.LoginActivity;
import com.elnovik.R;
import com.elnovik.Screens;
import com.google.gson.JsonObject;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import backend.StandInBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private StandInBackend backend;
    private final People people = new People();

    @Before
    public void setUp() throws Exception {
        backend = People.backend();
    }

    @After
    public void tearDown() {
        people.closeAll();
        backend.stop();
    }

    @Test
    public void aNicknameLoginIsLinkedToTheFacebookLoginAfterIt() throws Exception {
        LoginActivity nickname = people.signIn(R.id.login_nickname, "Ann Nick");
        assertTrue(Screens.idleUntil(nickname::isFinishing));
        // A nickname login counts as an anonymous login.
        assertTrue(CommentsManager.isLoggedInAnonymously());

        LoginActivity facebook = people.signIn(R.id.login_facebook, "Ann");
        assertTrue(Screens.idleUntil(facebook::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(facebook).getResultCode());
        assertTrue(CommentsManager.isAnonymousLinkedToSocial());
        // After linking, two identities are stored and the display name stays the nickname.
        assertEquals(2, CommentsManager.readIdentities().size());
        assertEquals("Ann Nick", CommentsManager.getCurrentDisplayName());

        // The Facebook login works with the server and comments under the nickname.
        long[] ids = People.questionWithAnswer();
        CommentsManager.getInstance(RuntimeEnvironment.getApplication()).acceptTermsOfService(null);
        assertTrue(Screens.idleUntil(() -> CommentsManager.getLoginErrorCode() == 0));
        // This posts through the server with the current base JSON, so the reply shows which name
        // and network the server records.
        JsonObject comment = People.comment(CommentsManager.getBaseJsonObject(), ids[1], "Hi");
        assertEquals("Ann Nick Facebook", comment.get("displayName").getAsString() + " " + comment.get("authorNetwork").getAsString());
    }

    @Test
    public void aLinkedAccountSignsInWithTheChosenIdentity() throws Exception {
        // On her other device Ann took the nickname "Ann Nick" and linked it to her Facebook login.
        JsonObject device = People.person(CommentsManager.NETWORK_ANONYMOUS, "other-device", "Ann Nick");
        // The link is created on the server beforehand, pairing the other device's anonymous
        // person with the social user id that `signIn` returns.
        People.call("api3/link_identity.json", People.json("{anonymous:%s,social:{networkName:'Facebook',userID:'%s'}}",
                device, SocialManager.getInstance().signIn("Facebook", "Ann").getUserId()));

        LoginActivity login = people.signIn(R.id.login_facebook, "Ann");
        assertTrue(Screens.idleUntil(() -> People.dialog(login, "choose_identity") != null));
        ListView identities = ((AlertDialog) People.dialog(login, "choose_identity")).getListView();
        assertEquals(2, identities.getCount());
        // The anonymous entry may be in either position, so its index is found by its text before
        // clicking.
        int nickname = identities.getItemAtPosition(0).toString().contains(CommentsManager.NETWORK_ANONYMOUS) ? 0 : 1;
        identities.performItemClick(null, nickname, nickname);

        assertTrue(Screens.idleUntil(login::isFinishing));
        // The result intent carries action type 3 for this path.
        assertEquals(3, shadowOf(login).getResultIntent().getIntExtra("login_activity_action_type", 0));
        assertTrue(CommentsManager.isLoggedInAnonymously());
        assertEquals("Ann Nick", CommentsManager.getCurrentDisplayName());
        // The server key becomes that of the anonymous person created for the other device.
        assertEquals(device.get("serverKey").getAsString(), CommentsManager.getServerKey());
    }

    @Test
    public void aLinkAnsweredWithAnErrorStatusLinksNothing() throws Exception {
        // The callback is fed a hand-built 500 response with an HTML body, so no request is
        // actually sent.
        Request request = new Request.Builder().url("http://127.0.0.1:8089/c/api3/link_identity.json").build();
        new LinkIdentityCallback(CommentsManager.getInstance(RuntimeEnvironment.getApplication()), SocialManager.getInstance().getSocial("Facebook"))
                .onResponse(new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(500)
                        .body(ResponseBody.create(MediaType.parse("text/html"), "<html>Server Error</html>")).build());
        assertFalse(CommentsManager.isAnonymousLinkedToSocial());
    }

    @Test
    public void aNicknameInUseIsRefusedOnTheLoginScreen() throws Exception {
        // A user whose display name differs from the requested nickname only in case already
        // exists.
        People.person("Twitter", "bob2", "Bob");
        LoginActivity login = people.signIn(R.id.login_nickname, "bob");
        TextView error = (TextView) login.findViewById(R.id.text_error);
        assertTrue(Screens.idleUntil(() -> error.getText().toString().equals(login.getString(R.string.error_nickname_in_use, "bob"))));
        // The login screen stays open with the error and nobody is signed in.
        assertFalse(login.isFinishing());
        assertFalse(CommentsManager.isLoggedIn());
    }

    @Test
    public void aNicknameRefusedAfterTheAcceptedOneIsNotTakenIntoALink() throws Exception {
        People.person("Twitter", "bob2", "Bob");
        assertTrue(Screens.idleUntil(people.signIn(R.id.login_nickname, "Ann Nick")::isFinishing));
        LoginActivity refused = people.signIn(R.id.login_nickname, "bob");
        // The refused nickname must not replace the accepted one.
        assertTrue(Screens.idleUntil(() -> refused.findViewById(R.id.text_error).getVisibility() == View.VISIBLE));

        assertTrue(Screens.idleUntil(people.signIn(R.id.login_facebook, "Ann")::isFinishing));
        assertTrue(CommentsManager.isAnonymousLinkedToSocial());
        // The later link keeps the nickname accepted first.
        assertEquals("Ann Nick", CommentsManager.getCurrentDisplayName());
    }
}
