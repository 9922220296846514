/*
 * Animates a view's layout height from whatever height it has on the first frame to a fixed
 * target, rewriting LayoutParams.height and requesting a layout on every frame.
 */
package ca.vallania.gpsiris.services.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FluidAnimation extends Animation {
    View view;
    int originalHeight;
    int targetHeight;

    public FluidAnimation(View v, int targetHeight) {
        this.view = v;
        this.targetHeight = targetHeight;
        originalHeight = -1;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // -1 marks the start height as not yet read; reading it on the first frame rather than in
        // the constructor uses the height the view has when the animation runs.
        if(originalHeight == -1) {
            originalHeight = this.view.getHeight();
        }

        // Both branches work out original + (target - original) * time, truncated by the int cast;
        // from 200 to 50 at time 0.5 this gives 200 - 75 = 125.
        if(targetHeight < originalHeight) {
            this.view.getLayoutParams().height = originalHeight - (int)(((originalHeight - targetHeight) * interpolatedTime));
        }
        else {
            this.view.getLayoutParams().height = originalHeight + (int)(((targetHeight - originalHeight) * interpolatedTime));
        }
        this.view.requestLayout();

    }

    @Override
    public void initialize(int width, int height, int parentWidth,
                           int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
