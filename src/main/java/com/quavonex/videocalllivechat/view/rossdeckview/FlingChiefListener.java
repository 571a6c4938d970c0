package com.quavonex.videocalllivechat.view.rossdeckview;

import android.view.View;

/**
 * Callbacks of the card deck (RossDeckView) about its top card.
 */
public interface FlingChiefListener {

    interface Actions {
        /**
         * The card was released past the threshold, or flung, towards an allowed direction.
         * True lets it fly out, false sends it back.
         */
        boolean onDismiss(FlingChief.Direction direction, View view);

        /**
         * The card has flown out. The deck removes nothing itself: the listener removes the item
         * from the adapter and calls notifyDataSetChanged, which rebuilds the deck.
         */
        boolean onDismissed(View view);

        /** The card starts moving back to its place. */
        boolean onReturn(View view);

        /** The card is back in its place. */
        boolean onReturned(View view);

        boolean onTapped();

        boolean onDoubleTapped();
    }

    interface Proximity {
        /**
         * While the card moves: progress holds its offset as fractions of its width and height,
         * {x, y}, each in [-1, 1] (negative = left / up).
         */
        void onProximityUpdate(float[] progress, View view);
    }
}
