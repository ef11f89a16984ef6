/*
 * Screen for writing a new answer to a Soapbox question or editing an existing one, chosen in
 * onCreate from the intent's "parent_id" and "itemID" extras. onCreate binds the views and starts
 * initCreate or initEdit, which load a view model asynchronously, fill in the title and restore a
 * saved draft. The publish button then routes to doCreate or doEdit, which hand the text to
 * SoapboxManager. Results come back through the listener, which is attached only between onStart
 * and onStop; it closes the screen on success or shows a Snackbar on error.
 */
package com.elnovik;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elnovik.features.soapbox.QuestionViewModel;
import com.elnovik.features.soapbox.SoapboxAnswer;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.fragments.DismissAnswerComposeDialog;
import com.elnovik.utilities.LengthValidatorTextWatcher;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.UIUtils;

import io.reactivex.observers.DisposableSingleObserver;

/**
 * A {@link BaseActivity} used to create or edit an answer to a Soapbox question.
 */
public class ComposeSoapboxAnswerActivity extends BaseActivity {

    SoapboxManager soapboxManager;
    View actionClose;
    EditText editBody;
    TextView textTitle;
    View buttonPublish;

    QuestionViewModel questionViewModel;
    SoapboxViewModel answerViewModel;

    private static final String TAG = ComposeSoapboxAnswerActivity.class.getCanonicalName();
    /**
     * mode holds one of these two values; it is set once in onCreate and read by the publish
     * button to choose between doCreate and doEdit.
     */
    private static final int MODE_CREATE = 0;
    private static final int MODE_EDIT = 1;

    int mode;

    /**
     * Both IDs default to -1 when the extra is absent; a questionID of -1 ends the activity, and
     * an answerID above 0 selects edit mode.
     */
    long questionID;
    long answerID;

    /**
     * A successful create or edit closes the screen through onBackPressed, which also hides the
     * keyboard.
     */
    private SoapboxManager.SoapboxListener listener = new SoapboxManager.SoapboxListener() {
        @Override
        public void onSoapboxEntryCreated(SoapboxEntry entry) {
            onBackPressed();
        }

        @Override
        public void onEntryEdited(SoapboxEntry entry) {
            onBackPressed();
        }

        @Override
        public void onError(int errorType, Object... errorData) {
            // 6: the text contains bad words
            if (errorType == 6) {
                Snackbar.make(buttonPublish, getString(R.string.error_soapbox_bad_words), Snackbar.LENGTH_LONG).show();
            } else {
                // Every other error type gets one generic message, and errorData is not read.
                Snackbar.make(buttonPublish, R.string.unknown_error, Snackbar.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compose_answer);

        soapboxManager = managersProvider.getSoapboxManager();

        actionClose = findViewById(R.id.action_close);
        editBody = (EditText) findViewById(R.id.edit_body);
        textTitle = (TextView) findViewById(R.id.text_title);
        buttonPublish = findViewById(R.id.text_publish);

        questionID = getIntent().getLongExtra("parent_id", -1);
        answerID = getIntent().getLongExtra("itemID", -1);

        // Without a question there is nothing to answer, so the activity finishes and returns
        // before any watcher, load or click handler is set up.
        if (questionID == -1) {
            LogUtils.LOGW(ComposeSoapboxAnswerActivity.class.getCanonicalName(), "Started activity without questionID");
            finish();
            return;
        }

        // Publish starts disabled, and the watcher is given the bounds 0 and 4000 together with
        // the publish button.
        buttonPublish.setEnabled(false);
        editBody.addTextChangedListener(new LengthValidatorTextWatcher(0, 4000, buttonPublish));

        // An answerID of 0 or -1 means create mode; for example, itemID 17 loads answer 17 for
        // editing.
        if (answerID > 0) {
            mode = MODE_EDIT;
            initEdit();
        } else {
            mode = MODE_CREATE;
            initCreate();
        }

        actionClose.setOnClickListener(v -> {
            String body = editBody.getText().toString();
            // Empty text leaves at once; otherwise a DismissAnswerComposeDialog built from both
            // IDs is shown instead of leaving.
            if (TextUtils.isEmpty(body)) {
                onBackPressed();
            } else {
                DismissAnswerComposeDialog
                        .newInstance(questionID, answerID)
                        .show(getSupportFragmentManager(), DismissAnswerComposeDialog.class.getCanonicalName());
            }
        });

        buttonPublish.setOnClickListener(v -> {
            String answer = editBody.getText().toString();
            UIUtils.hideKeyboard(buttonPublish);
            // Storing an empty draft clears it before sending, even when the send step then does
            // nothing. Because both init methods ignore empty drafts, reopening the screen shows
            // the published body or a blank field.
            soapboxManager.saveAnswerDraft("", questionID, answerID);
            if (mode == MODE_CREATE) {
                doCreate(answer);
            } else if (mode == MODE_EDIT) {
                doEdit(answer);
            }
        });
    }

    /**
     * Needs questionViewModel from initCreate to be loaded; an empty answer sends nothing and
     * shows no message. Before the question has loaded, the screen only asks to try again later.
     */
    public void doCreate(String answer) {
        if (!TextUtils.isEmpty(answer) && questionViewModel == null) {
            Snackbar.make(actionClose, R.string.error_try_again_later, Snackbar.LENGTH_LONG).show();
        } else if (!TextUtils.isEmpty(answer)) {
            // create answer
            soapboxManager.createQuestionAnswer(questionViewModel.entry.mailbox, questionViewModel.entry, answer);
            // The screen stays open until the listener reports the created entry or an error.
            Snackbar.make(actionClose, R.string.please_wait, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Needs answerViewModel from initEdit to be loaded; an empty answer sends nothing. Before the
     * answer has loaded, the screen only asks to try again later.
     */
    public void doEdit(String answer) {
        if (!TextUtils.isEmpty(answer) && answerViewModel == null) {
            Snackbar.make(actionClose, R.string.error_try_again_later, Snackbar.LENGTH_LONG).show();
        } else if (!TextUtils.isEmpty(answer)) {
            // edit answer
            soapboxManager.editQuestionAnswer((SoapboxAnswer) answerViewModel.entry, answer, questionID);
            // As with creation, closing waits for the listener's onEntryEdited or onError.
            Snackbar.make(actionClose, R.string.please_wait, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Takes only the first emission of the answer's view model. A stream that completes without
     * one, or fails, goes to onError and leaves both view models null.
     */
    private void initEdit() {
        disposables.add(
                soapboxManager.getViewModel(SoapboxViewModel.class, SoapboxEntry.TYPE_ANSWER, answerID, questionID, true)
                        .firstOrError()
                        .subscribeWith(new DisposableSingleObserver<SoapboxViewModel>() {

                            @Override
                            public void onSuccess(@NonNull SoapboxViewModel answerModel) {
                                // The parent model is cast to QuestionViewModel and may be null,
                                // in which case the title is left unchanged.
                                questionViewModel = (QuestionViewModel) answerModel.parentModel;
                                answerViewModel = answerModel;

                                if (questionViewModel != null) {
                                    textTitle.setText(questionViewModel.entry.getTitle());
                                }

                                String existingDraft = soapboxManager.getAnswerDraft(questionID, answerID);
                                // A non-empty draft takes precedence over the published body, so
                                // unsent edits are shown on reopening.
                                if (!TextUtils.isEmpty(existingDraft)) {
                                    editBody.setText(existingDraft);
                                } else {
                                    editBody.setText(answerViewModel.entry.getBody());
                                }
                            }

                            @Override
                            public void onError(@NonNull Throwable e) {
                                Snackbar.make(actionClose, R.string.error_try_again_later, Snackbar.LENGTH_LONG).show();
                            }
                        })
        );
    }

    /**
     * Loads only the question, passing 0 as the parent ID and false as the final flag, unlike the
     * answer lookup in initEdit.
     */
    private void initCreate() {
        disposables.add(
                soapboxManager.getViewModel(QuestionViewModel.class, SoapboxEntry.TYPE_QUESTION, questionID, 0L, false)
                        .firstOrError()
                        .subscribeWith(new DisposableSingleObserver<QuestionViewModel>() {
                            @Override
                            public void onSuccess(@NonNull QuestionViewModel questionViewModel) {
                                // The parameter shadows the field, so the outer instance is named
                                // explicitly.
                                ComposeSoapboxAnswerActivity.this.questionViewModel = questionViewModel;
                                textTitle.setText(questionViewModel.entry.getTitle());

                                String existingDraft = soapboxManager.getAnswerDraft(questionID, answerID);
                                // Without a draft the body stays empty, so a new answer starts
                                // blank.
                                if (!TextUtils.isEmpty(existingDraft)) {
                                    editBody.setText(existingDraft);
                                }
                            }

                            @Override
                            public void onError(@NonNull Throwable e) {
                                Snackbar.make(actionClose, R.string.error_try_again_later, Snackbar.LENGTH_LONG).show();
                                LogUtils.LOGIP(TAG, String.format("Error fetching question view model : %s", e.getMessage()));
                            }
                        })
        );
    }


    @Override
    public void onBackPressed() {
        // The close action and the listener's success callbacks both come through here, so the
        // keyboard is hidden on every exit path.
        UIUtils.hideKeyboard(actionClose);
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so this screen receives callbacks only while it is
        // started.
        soapboxManager.addListener(listener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        soapboxManager.removeListener(listener);
    }
}
