/*
 * Holds poll vote counts keyed by option, a read token and up/down totals, and can be passed
 * through a Parcel. The totals and per-option counts treat a null vote map as zero votes.
 * percentOf turns the counts into whole percentages and hands the truncation loss back to options
 * in sorted order.
 */
package com.elnovik.features.soapbox;

import android.os.Parcel;
import android.os.Parcelable;

import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class PollResult implements Parcelable {
    public HashMap<String, Integer> votes;
    public String readToken;
    public int downVotes;
    public int upVotes;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The HashMap goes through Java serialization; the Parcel constructor casts it back,
        // unchecked.
        dest.writeSerializable(this.votes);
        dest.writeString(this.readToken);
        dest.writeInt(this.downVotes);
        dest.writeInt(this.upVotes);
    }

    public PollResult() {
    }

    protected PollResult(Parcel in) {
        this.votes = (HashMap<String, Integer>) in.readSerializable();
        this.readToken = in.readString();
        this.downVotes = in.readInt();
        this.upVotes = in.readInt();
    }

    public static final Parcelable.Creator<PollResult> CREATOR = new Parcelable.Creator<PollResult>() {
        @Override
        public PollResult createFromParcel(Parcel source) {
            return new PollResult(source);
        }

        @Override
        public PollResult[] newArray(int size) {
            return new PollResult[size];
        }
    };

    /**
     * Adds up every option's count, and a null map gives 0.
     */
    public int getTotalVotes() {
        int result;

        if (votes == null) {
            result = 0;
        } else {
            int numVotes = 0;

            for (Integer numOption : votes.values())
                numVotes += numOption;

            result = numVotes;
        }

        return result;
    }

    /**
     * An option missing from the map counts as 0 and logs a warning.
     */
    public int countOf(String option) {
        int result;

        if (votes == null) {
            result = 0;
        } else {
            Integer numOption = votes.get(option);

            if (numOption == null) {
                result = 0;
                LogUtils.LOGW("PollResult", String.format("Could not find count for option %s", option));
            } else
                result = numOption;
        }

        return result;
    }

    /**
     * Every option's share is truncated toward zero. The points lost to truncation then go back
     * one each to the first options in sorted order.
     */
    public int percentOf(String option) {
        int result;

        int totalVotes = getTotalVotes();

        if (totalVotes == 0)
            result = 0;
        else {
            int[] tempCount = new int[votes.size()];
            int totalTempCount = 0;

            ArrayList<String> options = new ArrayList<>();
            Set<String> keys = votes.keySet();
            for (String key : keys)
                options.add(key);

            // HashMap iteration order is not fixed. Sorting makes both the index positions and the
            // option that gets each extra point the same on every call.
            Collections.sort(options);

            int index = 0;
            for (String sOption : options) {
                int optionCount = countOf(sOption);
                int percentage = (int) (((float) optionCount / totalVotes) * 100);

                totalTempCount = totalTempCount + percentage;
                tempCount[index] = percentage;
                index++;
            }

            // Example with votes {a:2, b:1}, total 3: a gives (int)66.6 = 66 and b gives 33, so
            // the total is 99 and the remainder is 1. At i=0 a has a non-zero share and becomes
            // 67, so the result sums to 100.
            int remainder = 100 - totalTempCount;

            // hand the rounding remainder to the leading non-zero options
            for (int i = 0; i < remainder; i++) {
                // Each index below the remainder gets at most one extra point, and only when its
                // truncated share is above zero.
                if ((i < tempCount.length) && (tempCount[i] > 0))
                    tempCount[i] = tempCount[i] + 1;
            }

            // When the option is not a key, countOf returns 0 and logs, so this fallback yields 0.
            int position = options.indexOf(option);
            if (position < 0) {
                LogUtils.LOGW("PollResult", "Could not get accurate poll result");
                result = (int) ((float) countOf(option) / totalVotes * 100);
            } else
                result = tempCount[position];
        }

        return result;
    }

    public boolean isValid() {
        return votes != null;
    }
}
