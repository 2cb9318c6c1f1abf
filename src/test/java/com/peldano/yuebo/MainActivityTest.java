/*
 * Exercises MainActivity under Robolectric. It covers the toolbar and five category tabs, the
 * permission request at start, the version check against the backend, toolbar and bottom-menu
 * navigation, and page events logged under the MiStat tag. The version test holds the replies of
 * Host's MockWebServer to show that a reply reaching a destroyed screen opens no dialog.
 * VipFragment is checked on its own inside a bare FragmentActivity.
 */
package com.peldano.yuebo;

import static com.peldano.yuebo.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.peldano.yuebo.home.VipFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Map<String, MockResponse> responses = new HashMap<>();
    private MockWebServer server;

    @After
    public void stop() throws Exception {
        // Only the version test starts a server.
        if (server != null) {
            server.shutdown();
        }
    }

    @Test
    public void startShowsTheToolbarAndTheFiveTabs() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The action bar's show-title flag must be cleared.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tb_dh);
        String[] titles = {"推荐", "电影", "电视剧", "动漫", "综艺"};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        }
    }

    @Test
    public void startAsksForTheMissingPermissions() {
        // With phone-state access already granted, the request covers only the two permissions
        // still missing, in this order.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void onlyAVersionOtherThanSixShowsTheUpdateDialogWhoseButtonsOpenTheDownloadPage() throws Exception {
        // a reply that comes after the screen is closed shows nothing: the server holds it until then
        responses.put("/version.php", new MockResponse().setBody("7"));
        // The reply is "7", a version that would open the update dialog if the screen were still
        // alive.
        server = Host.serve(responses);
        CountDownLatch closed = new CountDownLatch(1);
        Host.holdReplies(server, closed);
        // The activity runs through its whole life to destroyed while the server holds the reply;
        // the latch opens only afterwards.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        closed.countDown();
        waitFor(() -> server.getRequestCount() > 0);
        // Real time lets the reply travel back, then looper time lets whatever it posts run.
        Thread.sleep(1000);
        Host.idle(Duration.ofSeconds(1));
        assertNull(ShadowDialog.getLatestDialog());

        // "6" is the version that shows no dialog.
        responses.put("/version.php", new MockResponse().setBody("6"));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Clears the intents started during setup, so later checks see only the dialog buttons'
        // intents.
        shadowOf(activity).clearNextStartedActivities();
        // A count above one means the second screen's check has reached the server.
        waitFor(() -> server.getRequestCount() > 1);
        Host.idle(Duration.ofSeconds(1));
        assertNull(ShadowDialog.getLatestDialog());

        responses.put("/version.php", new MockResponse().setBody("7"));
        // checkVersion is called again directly, and this time it receives "7".
        activity.checkVersion();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("有新版本可以更新，请下载安装最新版本", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Both the positive and the negative button open the download page on the backend host
        // with ACTION_VIEW.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            dialog.getButton(button).performClick();
            // Runs any click handling the dialog posts to the looper before the started intent is
            // read.
            Host.idle(Duration.ZERO);
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("http://backend.example/download.php", view.getDataString());
        }
    }

    @Test
    public void toolbarIconsAndTheBottomItemOpenTheirScreens() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.iv_searchlo).performClick();
        assertEquals(SearActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btnRight).performClick();
        assertEquals(LocalMovieActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        BottomNavigationView navigation = (BottomNavigationView) activity.findViewById(R.id.navigation);
        // Dashboard and home stay inside this screen and start nothing; only the notifications
        // item opens UserActivity.
        navigation.getMenu().performIdentifierAction(R.id.navigation_dashboard, 0);
        navigation.getMenu().performIdentifierAction(R.id.navigation_home, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        navigation.getMenu().performIdentifierAction(R.id.navigation_notifications, 0);
        assertEquals(UserActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void analyticsRecordsThePagesStartOnResumeAndEndOnPause() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Setup logs five "page start" entries named 主界面.
        assertEquals(5, ShadowLog.getLogsForTag("MiStat").stream().filter(log -> log.msg.equals("page start: 主界面")).count());
        controller.pause();
        // the five tab pages and the activity itself
        assertEquals(6, ShadowLog.getLogsForTag("MiStat").stream().filter(log -> log.msg.equals("page end")).count());
    }

    @Test
    public void vipFragmentCanBeHosted() {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        VipFragment vip = new VipFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, vip).commitNow();
        // The fragment's whole view is one TextView.
        assertEquals("VIP会员", ((TextView) vip.getView()).getText().toString());
    }
}
