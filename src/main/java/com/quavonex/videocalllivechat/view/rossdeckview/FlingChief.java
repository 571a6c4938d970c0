package com.quavonex.videocalllivechat.view.rossdeckview;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Drags the top card of a RossDeckView. Released past DISMISS_FRACTION of its size, or flung
 * fast enough, towards an allowed direction, the card is offered for dismissal and flies out;
 * otherwise it returns to its place. Taps and double taps are reported as such.
 */
public class FlingChief implements View.OnTouchListener {

    public enum Direction {
        LEFT, RIGHT, TOP, BOTTOM
    }

    /** Part of the card's width (height) a drag must pass to dismiss it. */
    static final float DISMISS_FRACTION = 0.4f;
    /** Speed, in card widths (heights) per second, that makes a release a fling. */
    static final float FLING_SIZES_PER_SECOND = 1.5f;
    private static final long ANIMATION_MS = 200;

    private final View card;
    private final RossDeckView deck;
    private final GestureDetector gestureDetector;
    private final int touchSlop;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private boolean dragging;

    public FlingChief(View card, RossDeckView deck) {
        this.card = card;
        this.deck = deck;
        touchSlop = ViewConfiguration.get(card.getContext()).getScaledTouchSlop();
        gestureDetector = new GestureDetector(card.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return deck.actionsListener != null && deck.actionsListener.onTapped();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return deck.actionsListener != null && deck.actionsListener.onDoubleTapped();
            }
        });
    }

    /**
     * The direction a card released at offset (dx, dy) with velocity (vx, vy), in pixels and
     * pixels per second, is dismissed to, or null when it returns. The axis is the one the card
     * moved further along relative to its size; the card goes when that direction is allowed and
     * the drag passed DISMISS_FRACTION or the card was flung that way.
     */
    public static Direction getDismissDirection(float dx, float dy, float vx, float vy,
                                                int width, int height, Direction[] allowed) {
        if (width <= 0 || height <= 0 || allowed == null || (dx == 0 && dy == 0)) {
            return null;
        }
        boolean horizontal = Math.abs(dx) / width >= Math.abs(dy) / height;
        float offset = horizontal ? dx : dy;
        float velocity = horizontal ? vx : vy;
        int size = horizontal ? width : height;
        Direction direction = horizontal ? (dx < 0 ? Direction.LEFT : Direction.RIGHT)
                : (dy < 0 ? Direction.TOP : Direction.BOTTOM);
        boolean far = Math.abs(offset) > DISMISS_FRACTION * size;
        boolean flung = velocity * offset > 0 && Math.abs(velocity) >= FLING_SIZES_PER_SECOND * size;
        if (!far && !flung) {
            return null;
        }
        for (Direction d : allowed) {
            if (d == direction) {
                return direction;
            }
        }
        return null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                dragging = false;
                velocityTracker = VelocityTracker.obtain();
                addRawMovement(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (velocityTracker == null) {
                    return false;
                }
                addRawMovement(event);
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                    deck.requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    card.setTranslationX(dx);
                    card.setTranslationY(dy);
                    updateProximity(dx, dy);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker == null) {
                    return false;
                }
                addRawMovement(event);
                velocityTracker.computeCurrentVelocity(1000);
                float vx = velocityTracker.getXVelocity();
                float vy = velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (dragging) {
                    release(event.getActionMasked() == MotionEvent.ACTION_UP, vx, vy);
                }
                dragging = false;
                return true;
            default:
                return false;
        }
    }

    private void release(boolean up, float vx, float vy) {
        Direction direction = up ? getDismissDirection(card.getTranslationX(), card.getTranslationY(),
                vx, vy, card.getWidth(), card.getHeight(), deck.directions) : null;
        FlingChiefListener.Actions actions = deck.actionsListener;
        if (direction != null && (actions == null || actions.onDismiss(direction, card))) {
            // The root view's size carries the card past the screen edge from anywhere on it.
            View root = card.getRootView();
            float x = direction == Direction.LEFT ? -root.getWidth()
                    : direction == Direction.RIGHT ? root.getWidth() : card.getTranslationX();
            float y = direction == Direction.TOP ? -root.getHeight()
                    : direction == Direction.BOTTOM ? root.getHeight() : card.getTranslationY();
            card.animate().translationX(x).translationY(y).setDuration(ANIMATION_MS).withEndAction(() -> {
                if (deck.actionsListener != null) {
                    deck.actionsListener.onDismissed(card);
                }
            });
            return;
        }
        if (actions != null) {
            actions.onReturn(card);
        }
        card.animate().translationX(0).translationY(0).setDuration(ANIMATION_MS).withEndAction(() -> {
            updateProximity(0, 0);
            if (deck.actionsListener != null) {
                deck.actionsListener.onReturned(card);
            }
        });
    }

    private void addRawMovement(MotionEvent event) {
        float offsetX = event.getRawX() - event.getX();
        float offsetY = event.getRawY() - event.getY();
        event.offsetLocation(offsetX, offsetY);
        velocityTracker.addMovement(event);
        event.offsetLocation(-offsetX, -offsetY);
    }

    private void updateProximity(float dx, float dy) {
        if (deck.proximityListener == null || card.getWidth() == 0 || card.getHeight() == 0) {
            return;
        }
        float x = Math.max(-1f, Math.min(1f, dx / card.getWidth()));
        float y = Math.max(-1f, Math.min(1f, dy / card.getHeight()));
        deck.proximityListener.onProximityUpdate(new float[] {x, y}, card);
    }
}
