package app.menu.animation;

import android.animation.Animator;
import android.graphics.Point;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.menu.FloatingActionMenu;

import java.util.Objects;

/**
 * Handles open/close transitions for
 * {@link FloatingActionMenu}.
 */
public abstract class MenuAnimationHandler {
    protected FloatingActionMenu menu;

    /**
     * Checks that a menu is set before an open/close transition.
     *
     * @param position The position of the FloatingActionMenu (that the menu will appear to animate from)
     */
    public void prepareAnimation(Point position) {
        // Fails fast with a NullPointerException when setMenu has not been called, before any item
        // is touched.
        Objects.requireNonNull(menu, "MenuAnimationHandler cannot animate without a valid FloatingActionMenu.");
    }

    /**
     * Begins a FloatingActionMenu close animation transition. To signal that the animation provided
     * here has completed, {@link #setAnimating(boolean)}
     * should be invoked with a value of 'false'.
     *
     * @param position The position of the FloatingActionMenu (where it should animate to when closing)
     */
    public abstract void close(Point position);

    /**
     * Returns whether or not the handler is currently animating.
     *
     * @return Whether or not the handler is currently animating.
     */
    public abstract boolean isAnimating();

    /**
     * Sets the current animating state to {@code animating}.
     *
     * @param animating The current state of the animator.
     */
    protected abstract void setAnimating(boolean animating);

    /**
     * Restores a FloatingActionMenuItem to its "default" state.
     *
     * @param item The item to reset-the-state-of.
     */
    protected void resetItem(FloatingActionMenu.FloatingActionMenuItem item, AnimationDirection direction) {
        // The cast assumes item views sit in a FrameLayout; another parent's params would throw
        // ClassCastException.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ((item).view.getLayoutParams());
        (item.view).setTranslationX(0f);
        (item.view).setTranslationY(0);
        (item.view).setRotation(0f);
        (item.view).setScaleX(1f);
        (item.view).setScaleY(1f);
        (item.view).setAlpha(1f);

        // Opening pins the item with margins at its target x/y, replacing the translation the
        // animation used, which was reset above.
        if (direction == AnimationDirection.OPENING) {
            params.setMargins((item).x, (item).y, 0, 0);
            (item).view.setLayoutParams(params);
        } else if (direction == AnimationDirection.CLOSING) {
            // Closing centers the item on the menu center and then detaches it from the container.
            // Example: center x 500, width 40 gives left margin 480.
            Point m = menu.getCenter();
            params.setMargins(m.x - (item).width / 2, m.y - (item).height / 2, 0, 0);
            (item).view.setLayoutParams(params);
            ((ViewGroup) menu.getContainerView()).removeView((item).view);
        }
    }

    public void setMenu(FloatingActionMenu menu) {
        this.menu = menu;
    }

    protected enum AnimationDirection {
        OPENING, CLOSING
    }

    /**
     * Handles animation state transition for an animation (provided an animator finishes or is cancelled).
     */
    public class AnimationStateListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animator) {
            setAnimating(true);
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            setAnimating(false);
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            setAnimating(false);
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
            setAnimating(true);
        }
    }
}
