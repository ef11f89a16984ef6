package com.elnovik;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elnovik.features.comments.BaseCommentsListener;
import com.elnovik.fragments.ChooseIdentityDialog;
import com.elnovik.model.LoginIdentity;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.utilities.BaseErrorHandler;
import com.elnovik.utilities.UIUtils;

import java.util.ArrayList;

/**
 * The login screen: the user types a name and signs in with Facebook, Twitter or Google, or takes
 * the name as a nickname. The app then logs in with its backend; when the account has several
 * identities the user picks one. Finishes with RESULT_OK and the caller's action type.
 */
public class LoginActivity extends BaseActivity {
    private static final String TAG = LoginActivity.class.getCanonicalName();

    private CommentsManager commentsManager;
    private BaseErrorHandler errorHandler;
    private EditText nameEdit;
    private TextView errorView;
    private ProgressBar progressBar;
    private View[] buttons;
    private int actionType;

    private final CommentsManager.CommentsListener loginListener = new BaseCommentsListener() {
        @Override
        public void onLogin(boolean isSilentLogin, boolean isUserLogin, @Nullable ArrayList<LoginIdentity> identities) {
            if (isSilentLogin) {
                return;
            }
            if (identities != null && identities.size() > 1) {
                ChooseIdentityDialog.newInstance(identities).show(getSupportFragmentManager(), "choose_identity");
            } else {
                onLoggedIn();
            }
        }

        @Override
        public void onLoginIdentityChosen(@NonNull LoginIdentity identity, boolean isAutoLogin) {
            onLoggedIn();
        }

        @Override
        public void onError(int errorCode, Object... args) {
            showProgress(false);
            if (errorCode == 3 && args != null && args.length > 0 && args[0] instanceof String) {
                errorView.setVisibility(View.VISIBLE);
                errorView.setText(getString(R.string.error_nickname_in_use, args[0]));
                UIUtils.nope(errorView).start();
            } else {
                errorHandler.onError(errorCode, args);
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        UIUtils.initToolbar(this, getToolbar(), R.string.sign_in, true);
        actionType = getIntent().getIntExtra("login_activity_action_type", 0);
        commentsManager = CommentsManager.getInstance(this);
        errorHandler = new BaseErrorHandler(this);

        nameEdit = (EditText) findViewById(R.id.edit_login_name);
        errorView = (TextView) findViewById(R.id.text_error);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        errorView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        View facebook = findViewById(R.id.login_facebook);
        View twitter = findViewById(R.id.login_twitter);
        View google = findViewById(R.id.login_google);
        View nickname = findViewById(R.id.login_nickname);
        buttons = new View[]{facebook, twitter, google, nickname};

        facebook.setOnClickListener(v -> signIn("Facebook"));
        twitter.setOnClickListener(v -> signIn("Twitter"));
        google.setOnClickListener(v -> signIn("Google"));
        nickname.setOnClickListener(v -> signIn(CommentsManager.NETWORK_ANONYMOUS));
    }

    @Override
    protected void onStart() {
        super.onStart();
        commentsManager.addListener(loginListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        commentsManager.removeListener(loginListener);
    }

    private void signIn(String networkName) {
        String name = nameEdit.getText().toString().trim();
        boolean isNickname = CommentsManager.NETWORK_ANONYMOUS.equals(networkName);
        // A nickname needs more than 2 characters, as in the nickname dialog.
        if (name.isEmpty() || (isNickname && name.length() <= 2)) {
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(R.string.login_enter_name);
            UIUtils.nope(errorView).start();
            return;
        }
        errorView.setVisibility(View.GONE);
        UIUtils.hideKeyboard(nameEdit);
        showProgress(true);
        if (isNickname) {
            commentsManager.loginAnonymously(name);
        } else {
            SocialNetwork network = SocialManager.getInstance().signIn(networkName, name);
            commentsManager.login(networkName, network.getUserId(), network.getDisplayName(),
                    network.getAccessToken(), network.getAccessSecret());
        }
    }

    private void showProgress(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        for (View button : buttons) {
            button.setEnabled(!show);
        }
    }

    private void onLoggedIn() {
        if (isFinishing()) {
            return;
        }
        // Community actions refused for the missing login run now.
        managersProvider.getSoapboxManager().executePendingRetries();
        Intent result = new Intent();
        result.putExtra("login_activity_action_type", actionType);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
