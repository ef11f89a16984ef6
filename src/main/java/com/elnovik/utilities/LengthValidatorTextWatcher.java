package com.elnovik.utilities;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Enables the target view only while the trimmed text is longer than minLength and at most
 * maxLength characters long.
 */
public class LengthValidatorTextWatcher implements TextWatcher {

    private final int minLength;
    private final int maxLength;
    private final View target;

    public LengthValidatorTextWatcher(int minLength, int maxLength, View target) {
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.target = target;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        int length = s.toString().trim().length();
        target.setEnabled(length > minLength && length <= maxLength);
    }
}
