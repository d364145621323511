/*
 * Opens and closes a floating action menu by animating each item between the given point and its
 * own position while spinning, scaling and fading it. All items use the same 500 ms duration, and
 * start delays are staggered so item 0 starts last and finishes last. Only that animator carries
 * the listener that ends the animating state; each item's own listener calls resetItem when it
 * finishes, which places it at its final margins when opening or removes it from the container
 * when closing. setMenu must be called before either transition, because both check the menu for
 * null first.
 */
package app.menu.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Point;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import app.menu.FloatingActionMenu;

public class ScaleMenuAnimationHandler extends MenuAnimationHandler {
    /**
     * True from the moment a transition starts until item 0's animator ends or is cancelled.
     */
    private boolean animating;

    public ScaleMenuAnimationHandler() {
        setAnimating(false);
    }

    @Override
    public void prepareAnimation(Point position) {
        // The base call checks only that a menu is set; the opening transition itself follows.
        super.prepareAnimation(position);

        setAnimating(true);

        Animator longestAnimator = null;

        // Every item starts invisible at scale 0, then grows and fades in.
        for (int i = 0; i < (menu.getItems()).size(); i++) {

            ((menu.getItems()).get(i)).view.setScaleX(0f);
            ((menu.getItems()).get(i)).view.setScaleY(0f);
            ((menu.getItems()).get(i)).view.setAlpha(0f);

            // The target offset is item x minus point x plus half the width, using integer
            // division; for example x 300, point 200 and width 61 give 300 - 200 + 30 = 130.
            PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, ((menu.getItems()).get(i)).x - position.x + ((menu.getItems()).get(i)).width / 2);
            PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, ((menu.getItems()).get(i)).y - position.y + ((menu.getItems()).get(i)).height / 2);
            // 720 degrees is two full turns while the item travels.
            PropertyValuesHolder pvhRot = PropertyValuesHolder.ofFloat(View.ROTATION, 720f);
            PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f);
            PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f);
            PropertyValuesHolder pvhA = PropertyValuesHolder.ofFloat(View.ALPHA, 1f);

            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(((menu.getItems()).get(i)).view, pvhX, pvhY, pvhRot, pvhScaleX, pvhScaleY, pvhA);
            animator.setDuration(500);
            // The overshoot interpolator lets items pass their target slightly before settling.
            animator.setInterpolator(new OvershootInterpolator(0.9f));
            // When this animator ends or is cancelled, the item's translation, rotation, scale and
            // alpha are reset and its margins become (x, y).
            animator.addListener(new ItemAnimationListener((menu.getItems()).get(i), AnimationDirection.OPENING));

            if (i == 0) {
                longestAnimator = animator;
            }
            // The delay is (count - i) * 20 ms; with 3 items the delays are 60, 40 and 20 ms, so
            // item 0 ends last, at 560 ms.
            animator.setStartDelay((menu.getItems().size() - i) * 20);
            animator.start();
        }

        // Only the last-finishing animator clears the animating flag; it is null only when the
        // menu has no items, and the flag then stays true.
        if (longestAnimator != null) {
            longestAnimator.addListener(new AnimationStateListener());
        }
    }

    @Override
    public void close(Point position) {
        // Calls the base class check directly, because this class's own prepareAnimation would
        // start the opening transition.
        super.prepareAnimation(position);

        setAnimating(true);

        Animator longestAnimator = null;

        for (int i = 0; i < (menu.getItems()).size(); i++) {

            // Each item travels to the negated opening offset while rotating back two turns and
            // shrinking and fading to zero.
            PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, -(((menu.getItems()).get(i)).x - position.x + ((menu.getItems()).get(i)).width / 2));
            PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -(((menu.getItems()).get(i)).y - position.y + ((menu.getItems()).get(i)).height / 2));
            PropertyValuesHolder pvhRot = PropertyValuesHolder.ofFloat(View.ROTATION, -720f);
            PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0);
            PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0);
            PropertyValuesHolder pvhA = PropertyValuesHolder.ofFloat(View.ALPHA, 0);

            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(((menu.getItems()).get(i)).view, pvhX, pvhY, pvhRot, pvhScaleX, pvhScaleY, pvhA);
            animator.setDuration(500);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            // When a closing animator ends, resetItem moves the item to the menu centre and
            // removes its view from the container.
            animator.addListener(new ItemAnimationListener((menu.getItems()).get(i), AnimationDirection.CLOSING));

            if (i == 0) {
                longestAnimator = animator;
            }
            // Uses the same stagger as opening, so item 0 again finishes last and carries the
            // state listener.
            animator.setStartDelay((menu.getItems().size() - i) * 20);
            animator.start();
        }

        if (longestAnimator != null) {
            longestAnimator.addListener(new AnimationStateListener());
        }
    }

    @Override
    public boolean isAnimating() {
        return animating;
    }

    @Override
    protected void setAnimating(boolean state) {
        animating = state;
    }

    /**
     * Listens to care of logic/house keeping after post-animation, including resetting
     * the state of a menu item.
     */
    protected class ItemAnimationListener implements Animator.AnimatorListener {
        private FloatingActionMenu.FloatingActionMenuItem item;
        private AnimationDirection direction;

        public ItemAnimationListener(FloatingActionMenu.FloatingActionMenuItem item, AnimationDirection direction) {
            this.item = item;
            this.direction = direction;
        }

        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // Cancelled animators are reset the same way as finished ones, so an item never stays
            // half-scaled or rotated.
            resetItem(item, direction);
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            resetItem(item, direction);
        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    }
}
