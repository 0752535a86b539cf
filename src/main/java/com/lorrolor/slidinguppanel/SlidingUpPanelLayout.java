/*
 * Lays out a content layer and a bottom panel whose place depends on panelState. setPanelState
 * stores the state, syncs the panel's visibility and asks for a new measure and layout. onMeasure
 * sizes the panel first because in COLLAPSED its height is taken from the content's height.
 * onLayout then puts every other child at the top and the panel at the top, at the bottom or just
 * below the bottom edge. The layout-params overrides make sure every child has MarginLayoutParams,
 * which measure and layout cast to.
 */
package com.lorrolor.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The app's sliding panel layout. The first child is the main content, the second child the
 * panel. COLLAPSED shows the panel at the bottom at its measured height with the content above
 * it; EXPANDED lets the panel cover the whole layout; HIDDEN hides the panel and gives the content
 * the full height. Children beyond the second are laid out like the content.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    public enum PanelState {
        EXPANDED,
        COLLAPSED,
        HIDDEN
    }

    /**
     * Starts COLLAPSED.
     */
    private PanelState panelState = PanelState.COLLAPSED;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PanelState getPanelState() {
        return panelState;
    }

    public void setPanelState(PanelState state) {
        // A null state is ignored and the current state is kept.
        if (state == null) {
            return;
        }
        panelState = state;
        applyPanelVisibility();
        requestLayout();
        invalidate();
    }

    private View getPanel() {
        // The panel is the child at index 1; with a single child there is no panel and that child
        // is laid out as content.
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    /**
     * The panel is INVISIBLE while HIDDEN and VISIBLE otherwise; a GONE panel is left alone.
     */
    private void applyPanelVisibility() {
        View panel = getPanel();
        // A GONE panel reserves no space and isn't laid out, so a caller that removed it keeps it
        // removed.
        if (panel == null || panel.getVisibility() == GONE) {
            return;
        }
        int visibility = panelState == PanelState.HIDDEN ? INVISIBLE : VISIBLE;
        if (panel.getVisibility() != visibility) {
            panel.setVisibility(visibility);
        }
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Runs for every added child, so a panel added while the state is HIDDEN starts INVISIBLE.
        applyPanelVisibility();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int innerHeight = Math.max(0, heightSize - getPaddingTop() - getPaddingBottom());

        View panel = getPanel();
        int panelSpace = 0;
        if (panel != null && panel.getVisibility() != GONE) {
            MarginLayoutParams lp = (MarginLayoutParams) panel.getLayoutParams();
            // EXPANDED with a bounded height forces the panel to exactly the inner height minus
            // its margins; with an unbounded height the panel is measured from its own params.
            if (panelState == PanelState.EXPANDED && heightMode != MeasureSpec.UNSPECIFIED) {
                int childWidthSpec = getChildMeasureSpec(widthMeasureSpec,
                        getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin, lp.width);
                int childHeightSpec = MeasureSpec.makeMeasureSpec(
                        Math.max(0, innerHeight - lp.topMargin - lp.bottomMargin), MeasureSpec.EXACTLY);
                panel.measure(childWidthSpec, childHeightSpec);
            } else {
                measureChildWithMargins(panel, widthMeasureSpec, 0, heightMeasureSpec, 0);
            }
            // Only COLLAPSED takes space from the content; EXPANDED overlays it, and HIDDEN leaves
            // the content the full height.
            if (panelState == PanelState.COLLAPSED) {
                // Example: a 1000 px tall layout with no padding and a 120 px panel without
                // margins gives the content an exact 880 px.
                panelSpace = panel.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            }
        }

        int maxContentHeight = 0;
        // The panel's width counts toward the layout's width even when it is INVISIBLE.
        int maxWidth = panel != null && panel.getVisibility() != GONE ? panel.getMeasuredWidth() : 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == panel || child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidthSpec = getChildMeasureSpec(widthMeasureSpec,
                    getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin, lp.width);
            int childHeightSpec;
            // With an unbounded height, content children choose their own height and the layout's
            // height is summed below.
            if (heightMode == MeasureSpec.UNSPECIFIED) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            } else {
                childHeightSpec = MeasureSpec.makeMeasureSpec(
                        Math.max(0, innerHeight - panelSpace - lp.topMargin - lp.bottomMargin), MeasureSpec.EXACTLY);
            }
            child.measure(childWidthSpec, childHeightSpec);
            maxContentHeight = Math.max(maxContentHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            maxWidth = Math.max(maxWidth, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
        }

        int width = resolveSize(maxWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height;
        if (heightMode == MeasureSpec.UNSPECIFIED) {
            // Example: content 500 px tall plus a 120 px collapsed panel plus 16 px padding in all
            // gives 636 px.
            height = maxContentHeight + panelSpace + getPaddingTop() + getPaddingBottom();
        } else {
            // With a bounded height the layout always takes the full given size, even under
            // AT_MOST.
            height = heightSize;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        View panel = getPanel();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int left = getPaddingLeft() + lp.leftMargin;
            int childTop;
            // Content children start at the top; in COLLAPSED their measured height already leaves
            // out the panel space, so they end where the panel begins.
            if (child != panel) {
                childTop = getPaddingTop() + lp.topMargin;
            } else if (panelState == PanelState.EXPANDED) {
                childTop = getPaddingTop() + lp.topMargin;
            } else if (panelState == PanelState.COLLAPSED) {
                // Bottom-aligned: height 1000, no padding or margin, panel 120 tall gives a top of
                // 880.
                childTop = height - getPaddingBottom() - lp.bottomMargin - child.getMeasuredHeight();
            } else {
                // HIDDEN: below the bottom edge, out of sight.
                childTop = height;
            }
            // Children are aligned left only; there is no gravity, so a narrower child stays at
            // the left edge.
            child.layout(left, childTop, left + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children without params fill the layout in both directions.
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Rejecting other params makes addView convert them through
        // generateLayoutParams(LayoutParams), so the casts in onMeasure and onLayout always
        // succeed.
        return p instanceof MarginLayoutParams;
    }
}
