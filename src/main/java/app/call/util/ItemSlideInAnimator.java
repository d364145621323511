/*
 * Slides RecyclerView items up into place from one screen height below, using Rebound springs, and
 * starts each item passed to animateItem 70 ms after the one before it. When the first spring
 * comes to rest, shouldAnimate is switched off, so items passed in after that are left where they
 * are.
 */
package app.call.util;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;

public class ItemSlideInAnimator {

    private RecyclerView recyclerView;
    private SpringSystem animator;
    private int nextDelay;
    private int screenHeight;
    private boolean shouldAnimate = true;

    public ItemSlideInAnimator(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        animator = SpringSystem.create();
        screenHeight = this.recyclerView.getResources().getDisplayMetrics().heightPixels;
        nextDelay = 0;
    }

    private void slideIn(final View view, int delay, final int duration, final int interpolationFactor) {
        // Moves the view a full screen down straight away, so it stays hidden during the delay
        // before its spring starts.
        view.setTranslationY(screenHeight);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // SpringConfig takes tension, then friction, so animateItem's 250 and 18 become a
                // tension of 250 and a friction of 18.
                SpringConfig params = new SpringConfig(duration, interpolationFactor);
                Spring animation = animator.createSpring();
                animation.setSpringConfig(params);
                animation.addListener(new SimpleSpringListener() {
                    @Override
                    public void onSpringAtRest(Spring animation) {
                        shouldAnimate = false;
                    }

                    @Override
                    public void onSpringUpdate(Spring animation) {
                        // 'currentY' is the current vertical translation of the item
                        float currentY = (float) (screenHeight - animation.getCurrentValue());
                        view.setTranslationY(currentY);
                    }
                });
                // A new spring starts at 0, so moving it to screenHeight brings the translation
                // from screenHeight down to 0; on a 2000 px screen, a value of 500 puts the item
                // 1500 px down.
                animation.setEndValue(screenHeight);
            }
        };
        recyclerView.postDelayed(runnable, delay);
    }

    public void animateItem(View view) {
        if (shouldAnimate) {
            // The smaller delay the number is, the faster items appear
            int delay = 70;
            int factor = 18;
            int duration = 250;
            slideIn(view, nextDelay, duration, factor);
            // nextDelay is never reset, so the fourth animated item waits 210 ms.
            nextDelay += delay;
        }
    }
}
