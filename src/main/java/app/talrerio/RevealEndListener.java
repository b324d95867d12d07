/*
 * When the animation it listens to ends, sets the reveal radius of the given widget to
 * Float.MAX_VALUE, leaving the reveal at the largest radius a float can hold.
 */
package app.talrerio;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import app.circularreveal.CircularRevealWidget;

import com.google.android.material.transformation.FabTransformationBehavior;

public class RevealEndListener extends AnimatorListenerAdapter {
    public final CircularRevealWidget revealView;

    public RevealEndListener(FabTransformationBehavior fabTransformationBehavior, CircularRevealWidget revealWidget) {
        this.revealView = revealWidget;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // The radius is changed on the info object and then handed back through setRevealInfo
        // rather than left on the read copy.
        CircularRevealWidget.RevealInfo revealInfo = this.revealView.getRevealInfo();
        revealInfo.radius = Float.MAX_VALUE;
        this.revealView.setRevealInfo(revealInfo);
    }
}
