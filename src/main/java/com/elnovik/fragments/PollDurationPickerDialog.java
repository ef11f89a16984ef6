package com.elnovik.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.elnovik.R;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.utilities.CommonUtilities;

import java.util.concurrent.TimeUnit;

/**
 * Lets the user pick how long a poll stays open, in days and hours, up to 7 days. The chosen
 * length in milliseconds goes to the hosting activity, which must implement OnPollLengthValueSet.
 */
public class PollDurationPickerDialog extends DialogFragment {

    public static final String TAG = "PollDurationPickerDialog";

    private static final int MAX_DAYS = 7;
    private static final int DEFAULT_DAYS = 3;

    public interface OnPollLengthValueSet {
        void onPollLengthSet(long length);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int padding = CommonUtilities.getSizeInDp(getContext(), 16);
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(padding, padding, padding, 0);

        final NumberPicker days = picker(MAX_DAYS, DEFAULT_DAYS, R.plurals.duration_days);
        final NumberPicker hours = picker(23, 0, R.plurals.duration_hours);
        content.addView(days);
        content.addView(hours);

        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.poll_length)
                .setView(content)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A full week is the longest poll, so hours past 7 days are dropped.
                        long length = Math.min(TimeUnit.DAYS.toMillis(MAX_DAYS),
                                TimeUnit.DAYS.toMillis(days.getValue()) + TimeUnit.HOURS.toMillis(hours.getValue()));
                        // A length of zero is no poll length; the previous value stays.
                        if (SoapboxManager.isValidPollLength(length) && getActivity() instanceof OnPollLengthValueSet) {
                            ((OnPollLengthValueSet) getActivity()).onPollLengthSet(length);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * A picker from 0 to max whose values read as durations, such as "3 days".
     */
    private NumberPicker picker(int max, int value, int pluralsRes) {
        NumberPicker picker = new NumberPicker(getContext());
        String[] labels = new String[max + 1];
        for (int i = 0; i <= max; i++) {
            labels[i] = getResources().getQuantityString(pluralsRes, i, i);
        }
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setDisplayedValues(labels);
        picker.setValue(value);
        picker.setWrapSelectorWheel(false);
        return picker;
    }
}
