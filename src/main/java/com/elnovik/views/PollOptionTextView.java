package com.elnovik.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elnovik.R;

/**
 * One option of a poll. Before a vote it is plain text to tap; after it a bar behind the text shows
 * the option's share of the votes, and the option the user chose is bold with a stronger bar.
 */
public class PollOptionTextView extends TextView {

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float share;
    private boolean showResult;

    public PollOptionTextView(Context context) {
        super(context);
    }

    public PollOptionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PollOptionTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPollOption(String option) {
        setText(option);
    }

    /**
     * Back to the tappable state: no bar, normal text.
     */
    public void initPreVote() {
        showResult = false;
        share = 0f;
        setTypeface(null, Typeface.NORMAL);
        invalidate();
    }

    /**
     * @param votes      the option's votes
     * @param totalVotes the poll's votes; with none, the bar is empty
     * @param isUserVote whether this is the option the user voted for
     */
    public void initPostVote(int votes, int totalVotes, boolean isUserVote) {
        showResult = true;
        share = totalVotes > 0 ? Math.max(0f, Math.min(1f, (float) votes / (float) totalVotes)) : 0f;
        setTypeface(null, isUserVote ? Typeface.BOLD : Typeface.NORMAL);
        barPaint.setColor(ContextCompat.getColor(getContext(), isUserVote ? R.color.accent : R.color.widget_disabled));
        barPaint.setAlpha(isUserVote ? 90 : 120);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (showResult && share > 0f) {
            float width = getWidth() * share;
            // The bar grows from the start edge, which is the right edge in RTL.
            if (ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL) {
                canvas.drawRect(getWidth() - width, 0, getWidth(), getHeight(), barPaint);
            } else {
                canvas.drawRect(0, 0, width, getHeight(), barPaint);
            }
        }
        super.onDraw(canvas);
    }
}
