// Stand-in for FancyShowCaseView 1.3.0 (com.github.faruktoptas:FancyShowCaseView), which no registry serves: the
// shapes the overlay can cut around the focused view.
package me.toptas.fancyshowcase;

public enum FocusShape {
    CIRCLE, ROUNDED_RECTANGLE
}
