/*
 * Lets callers read and replace a widget's reveal radius as a RevealInfo value and hand it an
 * overlay drawable.
 */
package app.circularreveal;

import android.graphics.drawable.Drawable;

/**
 * Something that can be revealed in a circle, with a drawable laid over it while it animates.
 */
public interface CircularRevealWidget {
    class RevealInfo {
        /**
         * Float.MAX_VALUE is what the reveal end listener leaves here once the animation ends.
         */
        public float radius;
    }

    RevealInfo getRevealInfo();

    void setRevealInfo(RevealInfo revealInfo);

    void setCircularRevealOverlayDrawable(Drawable drawable);
}
