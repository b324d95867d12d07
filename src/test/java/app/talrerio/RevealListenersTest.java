/*
 * Checks two reveal animation listeners against plain widget objects. The end listener must leave
 * the sheet's radius at Float.MAX_VALUE, and the overlay listener must set the overlay when the
 * animation starts and clear it to null when it ends.
 */
package app.talrerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.animation.ValueAnimator;
import android.graphics.drawable.ColorDrawable;

import app.circularreveal.CircularRevealWidget;

import com.google.android.material.transformation.FabTransformationSheetBehavior;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RevealListenersTest {
    @Test
    public void animationEndRevealsFully() {
        LegacyFabTransformationSheetBehavior sheet = new LegacyFabTransformationSheetBehavior();
        CircularRevealWidget.RevealInfo info = new CircularRevealWidget.RevealInfo();
        // A finite starting radius, so the assertion shows that the listener replaced it.
        info.radius = 12f;
        sheet.setRevealInfo(info);

        new RevealEndListener(new FabTransformationSheetBehavior(), sheet).onAnimationEnd(new ValueAnimator());
        // As the test name says, Float.MAX_VALUE marks a full reveal; delta 0 requires exactly
        // that value.
        assertEquals(Float.MAX_VALUE, sheet.getRevealInfo().radius, 0f);
    }

    @Test
    public void overlayLastsForTheAnimation() {
        LegacyFabTransformationBehavior fab = new LegacyFabTransformationBehavior();
        // Any drawable works here; assertSame below checks that this very object is handed over,
        // not a copy.
        ColorDrawable overlay = new ColorDrawable(0xff00796b);
        RevealOverlayListener listener = new RevealOverlayListener(new FabTransformationSheetBehavior(), fab, overlay);

        listener.onAnimationStart(new ValueAnimator());
        assertSame(overlay, fab.overlayDrawable);
        // Ending must clear the overlay back to null rather than leave it drawn over the revealed
        // content.
        listener.onAnimationEnd(new ValueAnimator());
        assertNull(fab.overlayDrawable);
    }
}
