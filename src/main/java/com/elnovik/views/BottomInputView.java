/*
 * Provides a composite input bar, inflated from one layout, holding an edit field, a send button,
 * a progress indicator and the signed-in user's avatar. The send button is enabled only while the
 * field holds text, and its taps go to an OnSendActionListener. The host reads the text with
 * getInput, swaps the button for the spinner with showProgress while sending, and empties the
 * field with clearInput. XML attributes can set the hint, background and text colour. The avatar
 * is loaded only when init(ImageLoader) is called.
 */
package com.elnovik.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.elnovik.R;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;

public class BottomInputView extends ConstraintLayout {
    private EditText inputEdit;
    private ImageView inputSend;
    private OnSendActionListener listener;
    private ContentLoadingProgressBar progressBar;
    private ImageView userAvatar;

    public BottomInputView(Context context) {
        super(context);
        init(context, null);
    }

    public BottomInputView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BottomInputView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * All three constructors end here; the lookups expect bottom_input to contain these four ids.
     */
    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.bottom_input, this);
        inputEdit = (EditText) findViewById(R.id.edit_input);
        inputSend = (ImageView) findViewById(R.id.input_send);
        progressBar = (ContentLoadingProgressBar) findViewById(R.id.input_progress);
        userAvatar = (ImageView) findViewById(R.id.user_avatar);

        setMinHeight(CommonUtilities.getSizeInDp(context, 56));
        ViewCompat.setElevation(this, CommonUtilities.getSizeInDp(context, 4));

        // With null attrs, as from the one-argument constructor, none of this styling runs,
        // including the default background.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BottomInputView);
            final String inputHint = a.getString(R.styleable.BottomInputView_bottomInputHint);
            if (!TextUtils.isEmpty(inputHint)) {
                inputEdit.setHint(inputHint);
            }

            final Drawable background = a.getDrawable(R.styleable.BottomInputView_bottomInputBackground);
            if (background != null) {
                setBackground(background);
            } else {
                setBackground(ContextCompat.getDrawable(context, R.drawable.bottom_input_background));
            }

            // One colour serves both the hint and the typed text, defaulting to
            // default_text_color_lighter when the attribute is unset.
            int textColor = a.getColor(R.styleable.BottomInputView_bottomInputTextColor, ContextCompat.getColor(context, R.color.default_text_color_lighter));
            inputEdit.setHintTextColor(textColor);
            inputEdit.setTextColor(textColor);


            // recycle returns the TypedArray to the system, so it must come after every read from
            // it.
            a.recycle();
        }

        // The button starts disabled because the field starts empty. afterTextChanged re-checks
        // after each edit, so clearInput disables it again.
        inputSend.setEnabled(false);
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                inputSend.setEnabled(editable.length() > 0);
            }
        });

        inputSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps with no listener are dropped; the callback carries no text, so the listener
                // must call getInput.
                if (listener != null) {
                    listener.onSend();
                }
            }
        });
    }

    /**
     * Kept separate from the constructors because it needs an ImageLoader; when no one is logged
     * in, the avatar keeps whatever the layout gives it.
     */
    public void init(ImageLoader imageLoader) {
        if (CommentsManager.isLoggedIn()) {
            imageLoader.loadUserAvatar(userAvatar, CommentsManager.getNetworkName(), CommentsManager.getUserName());
        }
    }

    public String getInput() {
        return inputEdit.getText().toString();
    }

    public OnSendActionListener getListener() {
        return listener;
    }

    public void setListener(OnSendActionListener listener) {
        this.listener = listener;
    }

    public EditText getInputEditText() {
        return inputEdit;
    }

    public void clearInput() {
        inputEdit.setText("");
    }

    /**
     * ContentLoadingProgressBar may delay showing and keep itself visible for a minimum time on
     * hide, while the send button switches at once.
     */
    public void showProgress(boolean toShow) {
        if (toShow) {
            progressBar.show();
            inputSend.setVisibility(View.GONE);
        } else {
            progressBar.hide();
            inputSend.setVisibility(View.VISIBLE);
        }
    }

    public interface OnSendActionListener {
        void onSend();
    }
}
