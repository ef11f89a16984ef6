/*
 * Screen for composing a soapbox poll, post or question: a new one, an existing one loaded by item
 * ID for editing, or one restored from a JSON draft stored under sp_draft. Each entry type has a
 * delegate in the delegates map, keyed by the type constant, and currentMode picks the delegate
 * that supplies hints, titles, validation, draft JSON and the SoapboxManager call. One shared text
 * watcher on the title, body and poll option fields recomputes the post button's enabled state
 * through the current delegate. Results come back through a SoapboxManager listener attached
 * between onStart and onStop, which records the created or edited entry and finishes. Finishing
 * without such an entry saves any non-empty input as a draft and returns RESULT_CANCELED.
 */
package com.elnovik;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.SoapboxPoll;
import com.elnovik.features.soapbox.SoapboxPost;
import com.elnovik.features.soapbox.SoapboxQuestion;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.fragments.CommentTOSDialog;
import com.elnovik.fragments.CreateUserProfileDialog;
import com.elnovik.fragments.PollDurationPickerDialog;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.AppNavigator;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * Implements the poll duration dialog callback so the picked length lands in pollLengthValue and
 * its label.
 */
public class ComposeSoapboxEntryActivity extends BaseActivity implements PollDurationPickerDialog.OnPollLengthValueSet {
    /**
     * The add-option icon hides, and addPollOption stops adding, only when the option row count
     * equals this value.
     */
    private static final int MAX_POLL_OPTIONS = Integer.MAX_VALUE;
    private static final String TAG = ComposeSoapboxEntryActivity.class.getCanonicalName();
    private ImageView pollIcon;
    private ImageView postIcon;
    private ImageView questionIcon;
    private List<ImageView> icons;
    /**
     * Maps each entry type constant to its delegate; filled in onCreate before initViews, which
     * already reads the toolbar title from it.
     */
    private ArrayMap<Integer, Delegate> delegates;
    /**
     * True only when the launching intent gives no entry type; then the three type icons stay
     * visible so the user can switch type.
     */
    private boolean showTypeIcons;
    /**
     * Set by initEdit; makes the post button call editEntry instead of createEntry.
     */
    private boolean isEditMode;
    private TextView buttonPost;

    @Inject SoapboxManager mgr;

    /**
     * Item ID from the intent extra itemID; -1 means a new entry rather than an edit.
     */
    private long editedId;

    private EditText editTitle;
    EditText editBody;
    private EditText editURL;

    /**
     * Type constant of the delegate in use; every delegate lookup goes through it, so it must hold
     * one of the three keys put into delegates.
     */
    private int currentMode;

    private ImageView iconAddOption;
    private TextView pollLength;
    private ViewGroup optionsContainer;
    private ViewGroup pollLengthContainer;

    private TextWatcher textWatcher;
    private EditText editLink;

    /**
     * Per-type behaviour behind the shared title, body, link and poll views; the inner classes
     * read the activity's fields and mgr directly, so each instance works only for the activity
     * that created it.
     */
    public abstract class Delegate<T extends SoapboxEntry> {
        public abstract String getTitleHint();

        public abstract String getBodyHint();

        public abstract String getToolbarTitle();

        public abstract void restoreDraft(T entry);

        /**
         * Default true; the link field is shown and read only for delegates returning true here.
         */
        public boolean supportsLinks(){
            return true;
        }

        /**
         * Returns the trimmed link text only when the whole text matches Patterns.WEB_URL, else an
         * empty string; for example "not a link" fails the match because of its spaces and yields
         * "". Delegates without link support always get "".
         */
        public String getInputLink(){
            if(supportsLinks()){
                String link = editLink.getText().toString().trim();
                if(!TextUtils.isEmpty(link)){
                    boolean isValidLink = Patterns.WEB_URL.matcher(link).matches();
                    if(isValidLink) return link;
                }
            }
            return "";
        }

        /**
         * Default edit-mode fill, used by initEdit once the fetched entry arrives.
         */
        public void updateUI(T entry) {
            editTitle.setText(entry.getTitle());
            editBody.setText(entry.getBody());
        }

        /**
         * Loads the entry being edited, identified by editedId; initEdit subscribes to it on the
         * io scheduler.
         */
        public abstract Observable<? extends SoapboxViewModel> fetchEntry();

        /**
         * Returns null when there is nothing worth saving; saveAsDraft then writes nothing.
         */
        @Nullable
        public abstract JsonObject getDraftObject();

        public abstract boolean isInputValid();

        public abstract void createEntry();

        public abstract void editEntry();
    }

    /**
     * Question: only the title is required, and a valid link is appended to the body on creation.
     */
    public class QuestionDelegate extends Delegate<SoapboxQuestion>{

        @Override
        public void restoreDraft(SoapboxQuestion entry) {
            editTitle.setText(entry.title);
            editBody.setText(entry.body);
        }

        @Override
        public boolean isInputValid() {
            return !TextUtils.isEmpty(editTitle.getText().toString());
        }

        /**
         * Example: body "Why?" with a valid link L is sent as "Why?", a newline, then L; with no
         * valid link the body is sent unchanged. The mailbox comes from getSelectedMailbox.
         */
        @Override
        public void createEntry() {
            String title = editTitle.getText().toString();
            String body = editBody.getText().toString();

            // Add input link to body
            String inputLink = getInputLink();
            if(!TextUtils.isEmpty(inputLink)) {
                body = body.concat("\n").concat(inputLink);
            }

            mgr.createQuestion(title, body, getSelectedMailbox());
        }

        @Override
        public void editEntry() {
            String title = editTitle.getText().toString();
            String body = editBody.getText().toString();
            mgr.editQuestion((SoapboxQuestion) editedEntry, title, body);
        }

        @Override
        public JsonObject getDraftObject() {
            JsonObject obj;
            if(TextUtils.isEmpty(editTitle.getText().toString())
                    && TextUtils.isEmpty(editBody.getText().toString())){
                SharedPreference.writeString("sp_draft", "");
                obj = null;
            } else {
                obj = new JsonObject();
                obj.addProperty("questionID", 1);
                obj.addProperty("type", SoapboxEntry.TYPE_QUESTION);
                obj.addProperty("title", editTitle.getText().toString());
                obj.addProperty("body", editBody.getText().toString());
            }
            return obj;
        }

        @Override
        public String getTitleHint() {
            return getString(R.string.whats_your_question);
        }

        @Override
        public String getBodyHint() {
            return getString(R.string.question_compose_body_hint);
        }

        @Override
        public String getToolbarTitle() {
            return getString(R.string.community_option_question);
        }

        @Override
        @NonNull
        public Observable<SoapboxViewModel> fetchEntry(){
            return mgr.getViewModel(SoapboxViewModel.class, SoapboxEntry.TYPE_QUESTION, editedId, 0, false);
        }
    }

    /**
     * Post: both title and body are required, and a valid link is appended to the body on creation
     * just as for a question.
     */
    public class PostDelegate extends Delegate<SoapboxPost>{
        @Override
        public boolean isInputValid() {
            return !TextUtils.isEmpty(editBody.getText().toString()) &&
                    !TextUtils.isEmpty(editTitle.getText().toString());
        }

        @Override
        public void restoreDraft(SoapboxPost entry) {
            editTitle.setText(entry.title);
            editBody.setText(entry.body);
        }

        @Override
        public void createEntry() {
            String title = editTitle.getText().toString();
            String body = editBody.getText().toString();

            // Add input link to body
            String inputLink = getInputLink();
            if(!TextUtils.isEmpty(inputLink)) {
                body = body.concat("\n").concat(inputLink);
            }

            mgr.createPost(title, body, getSelectedMailbox());
        }

        @Override
        public void editEntry() {
            String title = editTitle.getText().toString();
            String body = editBody.getText().toString();
            mgr.editPost((SoapboxPost) editedEntry, title, body);
        }

        @Override
        public JsonObject getDraftObject() {
            JsonObject obj;
            if(TextUtils.isEmpty(editTitle.getText().toString())
                    && TextUtils.isEmpty(editBody.getText().toString())){
                SharedPreference.writeString("sp_draft", "");
                obj = null;
            } else {
                obj = new JsonObject();
                obj.addProperty("postID", 1);
                obj.addProperty("type", SoapboxEntry.TYPE_POST);
                obj.addProperty("title", editTitle.getText().toString());
                obj.addProperty("body", editBody.getText().toString());
            }
            return obj;
        }

        @Override
        public String getTitleHint() {
            return getString(R.string.title);
        }

        @Override
        public String getBodyHint() {
            return getString(R.string.your_text_here);
        }

        @Override
        public String getToolbarTitle() {
            return getString(R.string.community_option_post);
        }

        @Override
        @NonNull
        public Observable<SoapboxViewModel> fetchEntry(){
            return mgr.getViewModel(SoapboxViewModel.class, SoapboxEntry.TYPE_POST, editedId, 0, false);
        }

    }

    /**
     * Poll: uses the title and the option rows instead of the body, has no link field, and keeps
     * its length in pollLengthValue.
     */
    public class PollDelegate extends Delegate<SoapboxPoll>{
        @Override
        public String getTitleHint() {
            return getString(R.string.title);
        }

        @Override
        public String getBodyHint() {
            // Empty because updateUI hides the body field in poll mode.
            return "";
        }

        @Override
        public String getToolbarTitle() {
            return getString(R.string.community_option_poll);
        }

        /**
         * Adds one row per saved option, then tops the container up to two rows; a draft with one
         * option gets one filled and one empty row, while three saved options add none.
         * expirationDate is read back as the poll length in milliseconds, matching what
         * getDraftObject writes.
         */
        @Override
        public void restoreDraft(SoapboxPoll entry) {
            editTitle.setText(entry.title);
            if(entry.options!=null){
                for(String option:entry.options){
                    addPollOption(option, false);
                }
            }
            pollLengthValue = entry.expirationDate;
            pollLength.setText(DateTimeUtil.formatDuration(entry.expirationDate));

            int optionsCount = optionsContainer.getChildCount();
            for(int i=0; i<(2-optionsCount); i++){
                addPollOption(false);
            }
        }

        @Override
        public boolean supportsLinks() {
            return false;
        }

        @Override
        @NonNull
        public Observable<SoapboxViewModel> fetchEntry(){
            // Poll entries are not fetched for editing here; calling this throws
            // IllegalStateException.
            throw new IllegalStateException("Shouldn't call this method on poll");
        }

        @Override
        public void updateUI(SoapboxPoll entry) {

        }

        @Override
        @Nullable
        public JsonObject getDraftObject() {
            JsonObject obj;
            if(TextUtils.isEmpty(editTitle.getText().toString())
                    && getOptionsStrings().isEmpty()){
                SharedPreference.writeString("sp_draft", "");
                obj = null;
            } else {
                obj = new JsonObject();
                JsonArray optionsArray = new JsonArray();
                ArrayList<String> optionsStrings = getOptionsStrings();
                for(String option:optionsStrings){
                    optionsArray.add(option);
                }
                obj.addProperty("pollID", 1);
                obj.addProperty("title", editTitle.getText().toString());
                obj.add("options", optionsArray);
                obj.addProperty("expirationDate", pollLengthValue);
            }
            return obj;
        }

        @Override
        public boolean isInputValid() {
            return !TextUtils.isEmpty(editTitle.getText().toString())
                    && getOptionsStrings().size() >= 2
                    && SoapboxManager.isValidPollLength(pollLengthValue);
        }

        @Override
        public void createEntry() {
            // Sends only the non-empty option texts in row order, with the length from
            // pollLengthValue.
            ArrayList<String> optionsStrings = getOptionsStrings();
            String title = editTitle.getText().toString();
            mgr.createPoll(title, optionsStrings, pollLengthValue, getSelectedMailbox());
        }

        @Override
        public void editEntry() {
        }
    }


    /**
     * Filled by initEdit's observer; null until the fetched entry arrives, which the post button
     * checks.
     */
    private SoapboxEntry editedEntry;
    /**
     * Set by the listener on create or edit; when non-null, setActivityResult returns it instead
     * of saving a draft.
     */
    private SoapboxEntry createdEntry;
    /**
     * Poll length in milliseconds; defaults to three days, survives recreation through
     * onSaveInstanceState, and is replaced by a restored draft or the duration dialog.
     */
    private long pollLengthValue;
    private TextView pollLengthTitle;
    private ViewGroup pollContainer;
    private Toolbar toolbar;
    private Spinner mailboxSpinner;
    /**
     * Mailbox names from the intent; with more than one the spinner chooses among them.
     */
    private String[] mailboxes;
    /**
     * True when a non-empty draft string is stored at start; initDraft resets it when the draft
     * belongs to another type.
     */
    private boolean isDraft;

    /**
     * Receives SoapboxManager results; attached only between onStart and onStop.
     */
    private SoapboxManager.SoapboxListener listener = new SoapboxManager.SoapboxListener() {
        @Override
        public void onSoapboxEntryCreated(SoapboxEntry entry) {
            super.onSoapboxEntryCreated(entry);
            // Stored before finish so setActivityResult returns this entry with RESULT_OK and
            // clears the draft.
            createdEntry = entry;
            if(entry.getType() == SoapboxEntry.TYPE_QUESTION){
                // For question, open it in detailed mode
                AppNavigator.startDetailedSoapbox(ComposeSoapboxEntryActivity.this, entry, false);
            }
            finish();
        }

        @Override
        public void onEntryEdited(SoapboxEntry entry) {
            // Same path as creation: the edited entry becomes the result and finish returns it.
            createdEntry =entry;
            finish();
        }

        @Override
        public void onError(int error, Object... obj) {
            // Error 6 gets its own message; every code other than 2, 4 and 6 shows the generic error.
            if(error ==2) {
                // Error 2 asks the user to create a profile first.
                showCreateUserProfileDialog();
            }
            else if(error==6) {
                Snackbar.make(buttonPost, getString(R.string.error_soapbox_bad_words), Snackbar.LENGTH_LONG).show();
            }
            else if(error==4) {
                // Accepting the terms runs the refused entry again.
                new CommentTOSDialog().show(getSupportFragmentManager(), "tos");
            }
            else{
                Snackbar.make(buttonPost, R.string.unknown_error, Snackbar.LENGTH_LONG).show();
            }
        }
    };

    private void showCreateUserProfileDialog() {
        new CreateUserProfileDialog().show(getSupportFragmentManager(), CreateUserProfileDialog.TAG);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection fills mgr; it has to run before anything below uses the manager.
        ElnoVikApplication.getInstance().getAppComponent().inject(this);

        setContentView(R.layout.activity_create_soapbox_entry);
        getWindow().getDecorView().setBackgroundColor(Color.parseColor("#dbdbdb"));

        // Delegates must exist before initViews, which reads the current delegate's toolbar title.
        delegates = new ArrayMap<>();
        delegates.put(SoapboxEntry.TYPE_POLL, new PollDelegate());
        delegates.put(SoapboxEntry.TYPE_POST, new PostDelegate());
        delegates.put(SoapboxEntry.TYPE_QUESTION, new QuestionDelegate());

        // Default of three days, replaced by the saved instance state value when the activity is
        // recreated.
        pollLengthValue = TimeUnit.DAYS.toMillis(3);

        if(savedInstanceState!=null){
            pollLengthValue = savedInstanceState.getLong("duration",
                    TimeUnit.DAYS.toMillis(3));
        }

        // Only a non-empty stored string counts as a draft.
        isDraft = hasDraft();
        // A single mailbox may arrive as a plain string extra under the same key; it is wrapped
        // into a one-element array so getSelectedMailbox can always index it.
        mailboxes = getIntent().getExtras().getStringArray("mailbox");
        if(mailboxes==null) {
            mailboxes = new String[1];
            mailboxes[0] = getIntent().getStringExtra("mailbox");
        }
        editedId = getIntent().getLongExtra("itemID", -1);
        // An entry type of -1 means the intent chose none.
        currentMode = getIntent().getIntExtra("bundle_sp_entry_type", -1);

        // With the type icons shown the screen starts as a post until another type is picked.
        if (currentMode == -1) {
            showTypeIcons = true;
            currentMode = SoapboxEntry.TYPE_POST;
        }

        // Views must be bound before initEdit or initDraft write into them; initViews also clicks
        // the current type icon once, which runs updateUI.
        initViews();

        // Edit mode takes precedence: a stored draft is never restored while editing.
        if(editedId != -1){
            initEdit();
        } else if(isDraft) {
            initDraft();
        }

        // Re-applies type icon visibility and clicks the current icon again, so hints, title and
        // poll container match the mode settled by edit or draft handling.
        updateIcons();

        // Two empty rows are added only without a restored draft; a restored poll draft has
        // already topped itself up to two rows in restoreDraft.
        if(!isDraft){
            addPollOption(false);
            addPollOption(false);
        }
    }

    private void initDraft() {
        // Any RuntimeException from parsing or restoring, such as malformed JSON, is logged and
        // the stored draft is cleared, so the next launch starts empty.
        try {
            // Try to parse draft from shared preference
            Gson gson = ElnoVikApplication.getApp(this).getAppComponent().provideGson();
            String draft = SharedPreference.readString("sp_draft", "");
            SoapboxEntry entry = gson.fromJson(draft, SoapboxEntry.class);

            // In case of successful parse, restore fields
            if(currentMode != entry.getType()){
                // Do not show draft if user selected other item
                isDraft = false;
            }
            else {
                // Reached only when the draft type matches currentMode; a draft of another type
                // stays stored but unshown, and isDraft false lets onCreate add the default option
                // rows.
                currentMode = entry.getType();
                delegates.get(currentMode).restoreDraft(entry);
                updateUI();
                // The subtitle marks a restored draft; the clear menu item removes it.
                getSupportActionBar().setSubtitle(R.string.saved_draft);
                updatePostButtonEnableState();
            }
        } catch (RuntimeException e){
            e.printStackTrace();
            LogUtils.LOGI(TAG, "Could not parse draft from SharedPreference");
            SharedPreference.writeString("sp_draft", "");
        }
    }

    /**
     * Fetches the edited entry off the main thread and fills the fields on the main thread. Errors
     * are only logged, leaving editedEntry null, so the post button keeps answering with
     * try-again-later.
     */
    private void initEdit() {
        getSupportActionBar().setTitle(R.string.edit_post);
        isEditMode = true;
        disposables.add((Disposable) delegates.get(currentMode).fetchEntry()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<SoapboxViewModel>() {
                    @Override
                    public void onNext(@NonNull SoapboxViewModel soapboxViewModel) {
                        editedEntry = soapboxViewModel.entry;
                        delegates.get(currentMode).updateUI(editedEntry);
                    }

                    @Override
                    public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                        LogUtils.LOGI(TAG, String.format("Error fetching entry: %s", e.getMessage()));
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    private String getSelectedMailbox() {
        // With one mailbox the spinner is hidden and not consulted.
        if (mailboxes.length > 1) {
            return mailboxes[mailboxSpinner.getSelectedItemPosition()];
        } else {
            return mailboxes[0];
        }
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        mailboxSpinner = (Spinner) findViewById(R.id.spinner_mailbox);
        if(toolbar!=null){
            setSupportActionBar(toolbar);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            getSupportActionBar().setTitle(delegates.get(currentMode).getToolbarTitle());
        }

        pollIcon = (ImageView) findViewById(R.id.icon_poll);
        postIcon = (ImageView) findViewById(R.id.icon_post);
        questionIcon = (ImageView) findViewById(R.id.icon_question);
        pollIcon.setTag(SoapboxEntry.TYPE_POLL);
        postIcon.setTag(SoapboxEntry.TYPE_POST);
        questionIcon.setTag(SoapboxEntry.TYPE_QUESTION);

        editTitle = (EditText) findViewById(R.id.edit_title);
        editBody = (EditText) findViewById(R.id.edit_body);
        editLink = (EditText) findViewById(R.id.edit_link);
        // Underlines web addresses typed into the link field.
        editLink.setAutoLinkMask(Linkify.WEB_URLS);
        UIUtils.tintDrawables(editLink, ContextCompat.getColor(this, R.color.comment_actions_default));
        buttonPost = (TextView) findViewById(R.id.button_post);
        pollLengthContainer = (ViewGroup) findViewById(R.id.container_poll_duration);
        pollLengthTitle = (TextView) findViewById(R.id.text_poll_length_title);
        icons = Arrays.asList(pollIcon, postIcon, questionIcon);

        UIUtils.tintDrawables(pollLengthTitle, ContextCompat.getColor(this, R.color.comment_actions_default));

        pollLength = (TextView) findViewById(R.id.text_poll_length);
        pollLength.setText(DateTimeUtil.formatDuration(pollLengthValue));
        // Opens the duration picker; its choice comes back through onPollLengthSet.
        pollLengthContainer.setOnClickListener((v -> {
            new PollDurationPickerDialog().show(getSupportFragmentManager(),
                    PollDurationPickerDialog.TAG);
        }));
        pollContainer = (ViewGroup) findViewById(R.id.container_poll);

        optionsContainer = (ViewGroup) findViewById(R.id.options_container);

        if ((mailboxes != null) && (mailboxes.length > 1)) {
            List<CharSequence> itemList = new ArrayList<CharSequence>(Arrays.asList(mailboxes));
            ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, itemList);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mailboxSpinner.setAdapter(spinnerAdapter);
            mailboxSpinner.setVisibility(View.VISIBLE);
        } else {
            mailboxSpinner.setVisibility(View.GONE);
        }

        // Shared handler for the three type icons: switches the mode, then tints the picked icon
        // blue and the others disabled; each icon's tag holds its type constant.
        View.OnClickListener iconClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int mode = (int) v.getTag();
                setMode(mode);
                for(ImageView icon:icons){
                    int viewTag = (int) icon.getTag();
                    if(viewTag == mode){
                        UIUtils.tintImageView(icon, ContextCompat.getColor(v.getContext(), R.color.blue));
                    }
                    else {
                        UIUtils.tintImageView(icon, ContextCompat.getColor(v.getContext(), R.color.widget_disabled));
                    }
                }
            }
        };

        // Attaches the handler and clicks the icon of the starting mode; this needs buttonPost and
        // optionsContainer bound above, because setMode ends in updatePostButtonEnableState.
        for(View v:icons){
            int viewTag = (int) v.getTag();
            v.setOnClickListener(iconClickListener);
            if(viewTag == currentMode){
                v.callOnClick();
            }
        }

        // One watcher shared by title, body and every option row, re-evaluating the post button
        // after each edit; it must exist before addPollOption runs.
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                updatePostButtonEnableState();
            }
        };

        iconAddOption = (ImageView) findViewById(R.id.icon_add_option);
        iconAddOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPollOption(true);
                if(optionsContainer.getChildCount() == MAX_POLL_OPTIONS){
                    iconAddOption.setVisibility(View.INVISIBLE);
                }
            }
        });

        editBody.addTextChangedListener(textWatcher);
        editTitle.addTextChangedListener(textWatcher);

        buttonPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wait message shows only for logged-in users, but the request is sent either
                // way. Completion arrives through listener. An edit before its entry has loaded
                // only asks to try again later.
                if(isInputValid()){
                    boolean isLoggedIn = CommentsManager.isLoggedIn();
                    if (isLoggedIn) {
                        Snackbar.make(buttonPost, R.string.please_wait, Snackbar.LENGTH_LONG).show();
                    }

                    if(isEditMode && editedEntry == null) Snackbar.make(buttonPost, R.string.error_try_again_later, Snackbar.LENGTH_LONG).show();
                    else if(isEditMode) delegates.get(currentMode).editEntry();
                    else delegates.get(currentMode).createEntry();
                }
            }
        });
    }

    private void updateIcons() {
        for(View v:icons){
            // callOnClick runs the handler even for a hidden icon, so fixed-type screens still get
            // their mode applied.
            v.setVisibility(showTypeIcons ? View.VISIBLE : View.GONE);
            int viewTag = (int) v.getTag();
            if(viewTag == currentMode){
                v.callOnClick();
            }
        }
    }


    private void setMode(int mode){
        currentMode = mode;
        updateUI();
    }

    /**
     * Called by the text watcher, updateUI and initDraft; the current delegate decides.
     */
    public void updatePostButtonEnableState() {
        boolean validInput = delegates.get(currentMode).isInputValid();
        buttonPost.setEnabled(validInput);
    }

    @NonNull
    public ArrayList<String> getOptionsStrings() {
        ArrayList<String> optionsStrings = new ArrayList<>();
        for(int i = 0; i< optionsContainer.getChildCount(); i++){
            EditText option = (EditText) optionsContainer.getChildAt(i).findViewById(R.id.edit_option);
            if(option != null){
                String input = option.getText().toString();
                if(!TextUtils.isEmpty(input)) {
                    optionsStrings.add(input);
                }
            }
        }
        return optionsStrings;
    }

    /**
     * Poll mode swaps the body field for the poll container; every other mode shows the body.
     * Hints, link visibility and the toolbar title then come from the current delegate.
     */
    private void updateUI() {
        if(currentMode == SoapboxEntry.TYPE_POLL) {
            editBody.setVisibility(View.GONE);
            pollContainer.setVisibility(View.VISIBLE);
        }
        else {
            pollContainer.setVisibility(View.GONE);
            editBody.setVisibility(View.VISIBLE);
        }

        Delegate delegate = delegates.get(currentMode);
        editBody.setHint(delegate.getBodyHint());
        editTitle.setHint(delegate.getTitleHint());
        editLink.setVisibility(delegate.supportsLinks() ? View.VISIBLE : View.GONE);
        getSupportActionBar().setTitle(delegate.getToolbarTitle());

        updatePostButtonEnableState();
    }

    private boolean isInputValid() {
        return delegates.get(currentMode).isInputValid();
    }


    @Override
    public void onPollLengthSet(long length) {
        pollLengthValue = length;
        pollLength.setText(DateTimeUtil.formatDuration(pollLengthValue));
    }

    @Override
    public void finish() {
        setActivityResult();
        hideKeyboard();
        super.finish();
    }

    /**
     * With a result entry, returns its ID and type under the same extra keys the activity was
     * started with and clears the draft; otherwise hands off to saveAsDraft.
     */
    public void setActivityResult() {
        if(createdEntry != null) {
            getIntent().putExtra("itemID", createdEntry.getID());
            getIntent().putExtra("bundle_sp_entry_type", createdEntry.getType());
            setResult(Activity.RESULT_OK, getIntent());
            SharedPreference.writeString("sp_draft", "");
        } else {
            saveAsDraft();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation sets the result and hides the keyboard before leaving, like finish.
        setActivityResult();
        hideKeyboard();
        return super.onSupportNavigateUp();
    }

    private void hideKeyboard() {
        // Clears focus from the body field and closes the soft keyboard for this window.
        editBody.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editBody.getWindowToken(), 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the poll length is kept across recreation; onCreate reads it back under the same
        // key.
        outState.putLong("duration", pollLengthValue);
    }

    @Override
    public void onBackPressed() {
        hideKeyboard();
        super.onBackPressed();
    }

    // region POLL OPTIONS
    public void onClearClicked(View v) {
        // The clicked view's parent is the option row. After removal the hints are renumbered 1 to
        // n; with three rows, clearing the second leaves two rows hinted 1 and 2, and both clear
        // icons become INVISIBLE, so neither of the last two rows can be cleared while the layout
        // keeps their space.
        ViewGroup container = (ViewGroup) v.getParent();
        optionsContainer.removeView(container);
        for(int i = 0; i< optionsContainer.getChildCount(); i++){
            int childCount = optionsContainer.getChildCount();
            EditText editOption = (EditText) optionsContainer.getChildAt(i).findViewById(R.id.edit_option);
            editOption.setHint(getString(R.string.option, i + 1));
            ImageView clearOption = (ImageView) optionsContainer.getChildAt(i).findViewById(R.id.icon_clear_option);
            if(childCount > 2){
                clearOption.setVisibility(View.VISIBLE);
            } else {
                if(i<2){
                    clearOption.setVisibility(View.INVISIBLE);
                }
                else {
                    clearOption.setVisibility(View.VISIBLE);
                }
            }
        }
        // After a removal the count is below the cap, so the add icon shows again; the post button
        // is recomputed because a filled option may have gone.
        iconAddOption.setVisibility(View.VISIBLE);
        buttonPost.setEnabled(isInputValid());
    }

    private void addPollOption(boolean requestFocus) {
        addPollOption(null, requestFocus);
    }

    /**
     * Inflates a row without attaching it, fills it from optionString when non-empty, hooks the
     * shared text watcher and appends it. The hint number is the new row count, so the third row
     * is hinted 3.
     */
    public void addPollOption(String optionString, boolean requestFocus) {
        if(optionsContainer.getChildCount()!= MAX_POLL_OPTIONS){
            LayoutInflater inflater = LayoutInflater.from(this);
            ViewGroup option = (ViewGroup) inflater.inflate(R.layout.create_poll_option_layout, optionsContainer, false);
            EditText editOption = (EditText) option.findViewById(R.id.edit_option);
            if(!TextUtils.isEmpty(optionString)){
                editOption.setText(optionString);
            }
            editOption.addTextChangedListener(textWatcher);
            optionsContainer.addView(option);

            int count = optionsContainer.getChildCount();
            editOption.setHint(getString(R.string.option, count));
            if(requestFocus) editOption.requestFocusFromTouch();
            // From the third row on, every row's clear icon is shown; with two rows or fewer the
            // icons keep the layout's own visibility.
            if(count>2){
                ImageView clearOption = (ImageView) option.findViewById(R.id.icon_clear_option);
                clearOption.setVisibility(View.VISIBLE);
            }

            if(optionsContainer.getChildCount()>2){
                for(int i=0; i<optionsContainer.getChildCount(); i++){
                    ViewGroup optionRow = (ViewGroup) optionsContainer.getChildAt(i);
                    ImageView clearOption = (ImageView) optionRow.findViewById(R.id.icon_clear_option);
                    clearOption.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    // endregion


    @Override
    protected void onStart() {
        super.onStart();
        // The listener is attached only while the activity is started and removed again in onStop.
        mgr.addListener(listener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mgr.removeListener(listener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void saveAsDraft(){
        // When the delegate returns a draft, stores its JSON under sp_draft and returns
        // RESULT_CANCELED with savedDraft true; a null draft leaves the result unset here.
        JsonObject obj = delegates.get(currentMode).getDraftObject();
        if(obj!=null) {
            getIntent().putExtra("savedDraft", true);
            setResult(Activity.RESULT_CANCELED, getIntent());
            SharedPreference.writeString("sp_draft", obj.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.compose_soapbox, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Clear resets the stored draft, the subtitle and the fields, then rebuilds two empty
        // option rows.
        if(item.getItemId()==R.id.menu_clear){
            SharedPreference.writeString("sp_draft", "");
            getSupportActionBar().setSubtitle("");
            editBody.setText("");
            editTitle.setText("");
            optionsContainer.removeAllViews();
            addPollOption(false);
            addPollOption(false);
            handled = true;
        }
        else if(item.getItemId() == android.R.id.home){
            // Home goes through onBackPressed so the keyboard is hidden first.
            onBackPressed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    public boolean hasDraft(){
        return !TextUtils.isEmpty(SharedPreference.readString("sp_draft", ""));
    }
}
