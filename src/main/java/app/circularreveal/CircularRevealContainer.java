/*
 * Keeps a reveal radius and an overlay drawable for a circular-reveal widget. Reads hand out a
 * fresh RevealInfo holding the radius, while setRevealInfo and the overlay setter store whatever
 * object they are given.
 */
package app.circularreveal;

import android.graphics.drawable.Drawable;

/**
 * Holds a widget's reveal info and overlay drawable.
 */
public class CircularRevealContainer implements CircularRevealWidget {
    /**
     * Starts as a fresh RevealInfo whose radius is 0 until setRevealInfo replaces it.
     */
    public RevealInfo revealInfo = new RevealInfo();
    public Drawable overlayDrawable;

    /** Hands out a copy, so a change reaches the container only through setRevealInfo. */
    @Override
    public RevealInfo getRevealInfo() {
        RevealInfo copy = new RevealInfo();
        // Radius is the only field RevealInfo has, so copying it copies everything.
        copy.radius = revealInfo.radius;
        return copy;
    }

    @Override
    public void setRevealInfo(RevealInfo revealInfo) {
        // Stores the caller's object itself, so later changes the caller makes to it show up in
        // later getRevealInfo copies.
        this.revealInfo = revealInfo;
    }

    @Override
    public void setCircularRevealOverlayDrawable(Drawable drawable) {
        overlayDrawable = drawable;
    }
}
