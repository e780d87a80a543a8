/*
 * Flips between two stacked views like a card: the visible side rotates edge-on, then the other
 * side rotates in from the opposite edge. When showFront is true the front view turns away and the
 * back view turns in.
 */
package com.dallavan.callrecorder.storage;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;

public class FlipAnimator {
    private static final long HALF_DURATION = 150;

    // Card flip: the shown side turns away to 90 degrees, then the other side turns in from -90
    public static void flip(Context context, View back, View front, boolean showFront) {
        View out = showFront ? front : back;
        View in = showFront ? back : front;
        // A large camera distance, scaled by screen density, keeps the 3D rotation from looking
        // stretched near 90 degrees.
        float distance = 8000 * context.getResources().getDisplayMetrics().density;
        out.setCameraDistance(distance);
        in.setCameraDistance(distance);
        // The incoming view starts hidden and edge-on so it cannot be seen during the first half.
        in.setAlpha(0);
        in.setRotationY(-90);

        ObjectAnimator turnOut = ObjectAnimator.ofFloat(out, View.ROTATION_Y, 0f, 90f).setDuration(HALF_DURATION);
        ObjectAnimator turnIn = ObjectAnimator.ofFloat(in, View.ROTATION_Y, -90f, 0f).setDuration(HALF_DURATION);
        ObjectAnimator hideOut = ObjectAnimator.ofFloat(out, View.ALPHA, 0f).setDuration(0);
        ObjectAnimator showIn = ObjectAnimator.ofFloat(in, View.ALPHA, 1f).setDuration(0);

        AnimatorSet set = new AnimatorSet();
        set.play(turnOut).before(turnIn);
        // The alpha swaps take zero time and start with turnIn, so the views swap visibility
        // exactly when the outgoing side is edge-on.
        set.play(turnIn).with(hideOut).with(showIn);
        set.start();
    }
}
