package app.call.util;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import g.d.a.d_2;
import g.d.a.e_2;
import g.d.a.f_2;
import g.d.a.i_2;

/**
 * Delays each bound item so that successive items slide up from the bottom of the screen one after
 * another.
 */
public class ItemSlideInAnimator {

    private RecyclerView recyclerView;
    private i_2 animator;
    private int nextDelay;
    private int screenHeight;
    /**
     * Cleared once the first slide finishes, so later items skip the animation.
     */
    private boolean shouldAnimate = true;

    public ItemSlideInAnimator(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        animator = i_2.g();
        screenHeight = this.recyclerView.getResources().getDisplayMetrics().heightPixels;
        nextDelay = 0;
    }

    /**
     * The view starts a full screen height below its place and moves back to zero as the animation
     * value climbs to screenHeight.
     */
    private void slideIn(final View view, int delay, final int duration, final int interpolationFactor) {
        view.setTranslationY(screenHeight);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                f_2 params = new f_2(duration, interpolationFactor);
                e_2 animation = animator.c();
                animation.j(params);
                animation.a(new d_2() {
                    @Override
                    public void a(e_2 animation) {
                        shouldAnimate = false;
                    }

                    @Override
                    public void c(e_2 animation) {
                        // 'currentY' is the current vertical translation of the item
                        float currentY = (float) (screenHeight - animation.c());
                        view.setTranslationY(currentY);
                    }
                });
                animation.i(screenHeight);
            }
        };
        // Posting on the RecyclerView keeps the work on the UI thread after the staggered delay.
        recyclerView.postDelayed(runnable, delay);
    }

    /**
     * Every call adds 70 ms to the next delay, so the first item starts at 0 ms, the second at 70
     * ms and the third at 140 ms.
     */
    public void animateItem(View view) {
        if (shouldAnimate) {
            // The smaller delay the number is, the faster items appear
            int delay = 70;
            int factor = 18;
            int duration = 250;
            slideIn(view, nextDelay, duration, factor);
            nextDelay += delay;
        }
    }
}
