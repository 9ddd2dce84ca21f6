/*
 * Spins the animated view about its vertical centre line over 600 ms, easing in and out. At the
 * half-way point it swaps which of two views is visible, so the second half shows the other face.
 * Build it with the face now showing and the face to reveal, call reverse() if it should turn the
 * other way, then start it on the view that holds both faces.
 */
package com.briratro.redbull.utilities.ui;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a card over around its vertical axis: the view holding both faces is rotated by 180
 * degrees, and half way, when the card is edge on, the front face is hidden and the back face
 * shown. reverse() turns it the other way, from the back face to the front face.
 */
public class FlipAnimation extends Animation {

    private static final long DURATION_MILLIS = 600;

    private View fromView;
    private View toView;
    private boolean forward = true;
    private Camera camera;
    private float centerX;
    private float centerY;

    public FlipAnimation(View fromView, View toView) {
        this.fromView = fromView;
        this.toView = toView;
        setDuration(DURATION_MILLIS);
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * Flips back: the view given as "to" is hidden and the one given as "from" is shown.
     */
    public void reverse() {
        forward = false;
        View front = toView;
        toView = fromView;
        fromView = front;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // initialize receives the animated view's own size, so the pivot is that view's centre; a
        // 300 by 200 view turns about (150, 100).
        centerX = width / 2f;
        centerY = height / 2f;
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Forward example: at 0.25 the angle is 45, negated to -45; at 0.75 it is 135 - 180 = -45,
        // negated to 45. So the view turns to -90 (edge on), jumps to 90 with the faces swapped,
        // and comes back to 0.
        float degrees = 180f * interpolatedTime;
        // Past the half way point the other face is up; it is drawn from -90 back to 0 degrees so
        // that it is not shown mirrored.
        if (interpolatedTime >= 0.5f) {
            degrees -= 180f;
            fromView.setVisibility(View.GONE);
            toView.setVisibility(View.VISIBLE);
        }
        if (forward) {
            degrees = -degrees;
        }

        Matrix matrix = t.getMatrix();
        // save and restore stop the Camera's rotation from adding up across frames; only the
        // copied matrix holds this frame's angle.
        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // The camera rotates about the origin, so the view's centre is moved to the origin first
        // and moved back afterwards.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
