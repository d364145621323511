package com.rallevo.callyzerbiz.activity;

import static app.dialer.HistoryHost.settle;
import static com.rallevo.callyzerbiz.activity.StartHost.shot;
import static app.dialer.HistoryHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.rallevo.callyzerbiz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import server.BackendServer;

/**
 * The start command (README, "The start"): the stand-in backend runs, the launcher opens under
 * Robolectric, and the app goes from a fresh install through onboarding and SIM setup (company code
 * 101-2020-3030) and its first call-log import to the main screen; then a second launch goes through
 * the splash screen. Every screen reached is printed (its visible texts) and written as a PNG under
 * <buildDir>/start/. The harness only does the host's part: the phone's SIM, call log and contacts,
 * the user's taps, typing and permission answers, and starting the services the app starts.
 *
 *     mvn -B test -Dtest=StartTry -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTry {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendServer server = StartHost.freshInstall(app);
        try {

            // First launch: the launcher's onboarding slides, each asking for its permissions.
            Activity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
            shot(welcome, "01-welcome-call-log");
            welcome.findViewById(R.id.btn_allow_call_log_permission).performClick();
            StartHost.allowRequestedPermissions(welcome);
            settle(300);
            shot(welcome, "02-welcome-notifications");
            welcome.findViewById(R.id.btn_allow_notification_permission).performClick();
            StartHost.allowRequestedPermissions(welcome);
            settle(300);
            shot(welcome, "03-welcome-contacts");
            welcome.findViewById(R.id.btn_slide1).performClick();
            StartHost.allowRequestedPermissions(welcome);
            waitFor(() -> StartHost.peekStarted(welcome) != null);

            // SIM setup: one page for the phone's SIM.
            GetSimInfoActivity simInfo = StartHost.follow(welcome, GetSimInfoActivity.class).get();
            waitFor(() -> !GetSimInfoActivity.callLogs.isEmpty());
            shot(simInfo, "04-sim-setup");
            StartHost.fillSimPage(simInfo, "Ravi Kumar", "91", StartHost.SIM_NUMBER, StartHost.COMPANY_CODE);
            shot(simInfo, "05-sim-setup-filled");
            simInfo.findViewById(R.id.btn_connect).performClick();
            settle(200);

            // The SIM is identified by picking one of its calls from the call log.
            ShadowActivity.IntentForResult verifyRequest = shadowOf(simInfo).getNextStartedActivityForResult();
            shadowOf(simInfo).getNextStartedActivity();
            SimVerificationActivity verify = Robolectric.buildActivity(SimVerificationActivity.class, verifyRequest.intent).setup().get();
            shot(verify, "06-sim-verification");
            ListView options = verify.findViewById(R.id.lv_sim_verification_option);
            options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
            settle(500);
            RecyclerView calls = verify.findViewById(R.id.rv_call_history);
            StartHost.layOut(verify);
            calls.findViewHolderForAdapterPosition(0).itemView.performClick();
            settle(300);
            shot(verify, "07-sim-verification-call-log");
            verify.findViewById(R.id.btn_done).performClick();
            settle(100);
            shadowOf(simInfo).receiveResult(verifyRequest.intent, shadowOf(verify).getResultCode(), shadowOf(verify).getResultIntent());

            // Company code check and device registration at the stand-in; the page then shows "Next".
            waitFor(() -> server.state().devices().size() > 0 && StartHost.buttonText(simInfo).equals(simInfo.getString(R.string.next)));
            settle(1_500);
            shot(simInfo, "08-sim-connected");
            simInfo.findViewById(R.id.btn_connect).performClick();
            waitFor(() -> StartHost.peekStarted(simInfo) != null);

            // The first import of the call log, then the main screen.
            Activity sync = StartHost.follow(simInfo, SyncCallActivity.class).get();
            shot(sync, "09-first-import");
            waitFor(() -> StartHost.peekStarted(sync) != null);
            MainActivity main = StartHost.follow(sync, MainActivity.class).get();
            settle(2_000);
            shot(main, "10-main");
            DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
            drawer.openDrawer(GravityCompat.START, false);
            settle(300);
            shot(main, "11-main-menu");

            // A later launch: the launcher hands over to the splash screen, which opens the main screen.
            Activity again = Robolectric.buildActivity(WelcomeActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
            Activity splash = StartHost.follow(again, SplashActivity.class).get();
            settle(500);
            shot(splash, "12-splash");
            StartHost.runHostUntil(app, 30_000, () -> StartHost.peekStarted(splash) != null);
            Intent next = StartHost.peekStarted(splash);
            System.out.println("=== the splash screen opened " + (next == null ? "nothing" : next.getComponent().getShortClassName()));
            if (next != null && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                MainActivity main2 = StartHost.follow(splash, MainActivity.class).get();
                settle(2_000);
                shot(main2, "13-main-again");
            }
        } finally {
            server.stop();
        }
    }
}
