package app.menu;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * A circular menu of item views around a center point, laid out in a container view. The
 * animation handlers in app.menu.animation move its items between the center and their x/y.
 */
public class FloatingActionMenu {
    private final ViewGroup containerView;
    private final Point center;
    private final List<FloatingActionMenuItem> items;

    public FloatingActionMenu(ViewGroup containerView, Point center, List<FloatingActionMenuItem> items) {
        this.containerView = containerView;
        this.center = center;
        this.items = items;
    }

    public List<FloatingActionMenuItem> getItems() {
        return items;
    }

    /** The point the items open from and close to. */
    public Point getCenter() {
        return center;
    }

    /** The view the item views are added to (a FrameLayout, as the handlers cast their params). */
    public ViewGroup getContainerView() {
        return containerView;
    }

    /** One item: its view, its size and its open position (top-left x/y in the container). */
    public static class FloatingActionMenuItem {
        public View view;
        public int x;
        public int y;
        public int width;
        public int height;

        public FloatingActionMenuItem(View view, int x, int y, int width, int height) {
            this.view = view;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }
}
