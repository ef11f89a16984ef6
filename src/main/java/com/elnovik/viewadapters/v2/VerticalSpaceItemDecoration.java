/*
 * Adds a fixed top gap above each list item except the first, optionally letting a supervisor veto
 * the gap per adapter position.
 */
package com.elnovik.viewadapters.v2;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

    protected final int spaceHeight;
    private SpaceItemDecorationSupervisor supervisor;

    public VerticalSpaceItemDecoration(final int spaceHeight) {
        this(spaceHeight, null);
    }

    public VerticalSpaceItemDecoration(final int spaceHeight, SpaceItemDecorationSupervisor supervisor) {
        this.spaceHeight = spaceHeight;
        this.supervisor = supervisor;
    }

    @Override
    public void getItemOffsets(final Rect outRect,
                               final View view,
                               final RecyclerView parent,
                               final RecyclerView.State state) {
        // When the supervisor refuses, the base ItemDecoration sets zero offsets and no gap is
        // added.
        if (supervisor != null) {
            if (!supervisor.isSpaceAllowed(parent.getChildAdapterPosition(view))) {
                super.getItemOffsets(outRect, view, parent, state);
                return;
            }
        }

        // Position 0 gets no gap; with spaceHeight 16, every later item gets 16 pixels on top. A
        // view being removed reports NO_POSITION, -1, and so still gets the gap.
        if (parent.getChildAdapterPosition(view) != 0) {
            outRect.top = spaceHeight;
        }
    }

    /**
     * Decides for each adapter position whether the gap may be applied.
     */
    public interface SpaceItemDecorationSupervisor {
        boolean isSpaceAllowed(int position);
    }
}
