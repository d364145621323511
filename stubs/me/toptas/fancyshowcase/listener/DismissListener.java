// Stand-in for FancyShowCaseView 1.3.0 (com.github.faruktoptas:FancyShowCaseView), which no registry serves: the
// listener told when a showcase is dismissed or skipped.
package me.toptas.fancyshowcase.listener;

public interface DismissListener {

    void onDismiss(String id);

    void onSkipped(String id);
}
