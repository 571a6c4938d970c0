package com.quavonex.videocalllivechat.view.rossdeckview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * A deck of cards: shows the first VISIBLE_CARDS views of its adapter stacked, item 0 on top.
 * Only the top card can be dragged (see FlingChief). The deck is rebuilt whenever the adapter's
 * data changes; removing a dismissed item is up to the Actions listener.
 */
public class RossDeckView extends FrameLayout {

    private static final int VISIBLE_CARDS = 3;
    /** Each card below the top one is drawn this much smaller than the card above it. */
    private static final float SCALE_STEP = 0.05f;

    private Adapter adapter;
    FlingChief.Direction[] directions = new FlingChief.Direction[0];
    FlingChiefListener.Actions actionsListener;
    FlingChiefListener.Proximity proximityListener;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    public RossDeckView(Context context) {
        super(context);
    }

    public RossDeckView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RossDeckView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        rebuild();
    }

    /** The directions a card may be dismissed to; none by default. */
    public void setDirections(FlingChief.Direction[] directions) {
        this.directions = directions;
    }

    public void setActionsListener(FlingChiefListener.Actions listener) {
        actionsListener = listener;
    }

    public void setProximityListener(FlingChiefListener.Proximity listener) {
        proximityListener = listener;
    }

    private void rebuild() {
        removeAllViews();
        int count = adapter == null ? 0 : Math.min(adapter.getCount(), VISIBLE_CARDS);
        for (int i = count - 1; i >= 0; i--) {
            View card = adapter.getView(i, null, this);
            card.setScaleX(1f - SCALE_STEP * i);
            card.setScaleY(1f - SCALE_STEP * i);
            addView(card);
        }
        if (count > 0) {
            View top = getChildAt(count - 1);
            top.setOnTouchListener(new FlingChief(top, this));
        }
    }
}
