package com.quavonex.videocalllivechat.view.rossdeckview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quavonex.videocalllivechat.view.rossdeckview.FlingChief.Direction;

import org.junit.Test;

/** Whether a released card of the profile-search deck is dismissed, and where to, or returns. */
public class FlingChiefTest {

    private static final int W = 1000;
    private static final int H = 1500;
    private static final Direction[] LEFT_ONLY = {Direction.LEFT};

    @Test
    public void dragPastThresholdDismissesOnlyTowardsAllowedDirection() {
        assertEquals(Direction.LEFT, FlingChief.getDismissDirection(-500, 0, 0, 0, W, H, LEFT_ONLY));
        assertNull(FlingChief.getDismissDirection(500, 0, 0, 0, W, H, LEFT_ONLY));
        assertEquals(Direction.RIGHT, FlingChief.getDismissDirection(500, 0, 0, 0, W, H,
                new Direction[] {Direction.LEFT, Direction.RIGHT}));
        // Moved further down than left, relative to the card's size: a downward move, not allowed.
        assertNull(FlingChief.getDismissDirection(-450, 900, 0, 0, W, H, LEFT_ONLY));
    }

    @Test
    public void shortDragReturnsUnlessFlungTheSameWay() {
        assertNull(FlingChief.getDismissDirection(-200, 0, 0, 0, W, H, LEFT_ONLY));
        assertEquals(Direction.LEFT, FlingChief.getDismissDirection(-200, 0, -2000, 0, W, H, LEFT_ONLY));
        assertNull(FlingChief.getDismissDirection(-200, 0, 2000, 0, W, H, LEFT_ONLY));
    }
}
