/*
 * Exercises MainActivity's five home tabs under Robolectric against one of two fake servers: a
 * BackendServer built from the catalogue and set as the JVM proxy, or a MockWebServer that
 * Host.serve builds from the responses map. Each test starts the activity and reaches a tab as the
 * fragment at that index in the support fragment manager. It then finds the tab's RecyclerView and
 * waits with Host.waitFor for an adapter count before it taps rows or drags the refresh layout. A
 * tap is checked through the next PlayActivity intent, and the @After method stops whichever
 * server the test made.
 */
package com.peldano.yuebo.home;

import static com.peldano.yuebo.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.peldano.yuebo.Host;
import com.peldano.yuebo.MainActivity;
import com.peldano.yuebo.PlayActivity;
import com.peldano.yuebo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {
    /**
     * Thirteen paths: the five without c/ are the recommendation tab's chain, and the eight under
     * c/ are two per category tab, a banner list and a video list (5 + 4 × 2 = 13, the count the
     * retry test expects).
     */
    private static final String[] ENDPOINTS = {"getHomeBan", "getHomeMovie", "getHomeTv", "getHomeDm", "getHomeZy",
            "c/getHomeMBan", "c/getHomeMovie", "c/getHomeTBan", "c/getHomeTv", "c/getHomeDBan", "c/getHomeDm",
            "c/getHomeZBan", "c/getHomeZy"};
    /**
     * Keyed by full request path, e.g. "/api/getHomeTv.php". Tests change entries after Host.serve
     * and after start, and expect later requests to get the new bodies.
     */
    private final Map<String, MockResponse> responses = new HashMap<>();
    private BackendServer backend;
    private MockWebServer server;
    private MainActivity activity;

    /**
     * Each test creates at most one of the two servers, so both are null-checked.
     */
    @After
    public void stop() throws Exception {
        if (backend != null) {
            backend.stop();
        }
        if (server != null) {
            server.shutdown();
        }
    }

    /**
     * The proxy is set before the activity exists because the tabs send their first requests while
     * setupActivity runs.
     */
    private MainActivity startWithCatalogue() throws Exception {
        backend = new BackendServer(BackendServer.CATALOGUE);
        backend.useAsProxy();
        return start();
    }

    /**
     * Replaces the activity field, so a test that calls start again makes tab, list and playedId
     * work on the newest activity.
     */
    private MainActivity start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        // Drops any activity started during setup, so a later getNextStartedActivity returns one
        // started by a tap in the test.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    /**
     * Relies on the fragment manager listing the tab fragments in tab order. Index 0 is the
     * recommendation tab and 1 to 4 are the category tabs.
     */
    private Fragment tab(int index) {
        return activity.getSupportFragmentManager().getFragments().get(index);
    }

    private RecyclerView list(int index) {
        View view = tab(index).getView();
        // Each tab's layout names its list differently, so every known id is tried and the first
        // one found is returned.
        for (int id : new int[]{R.id.rc_home, R.id.rc_homemovie, R.id.rc_hometv, R.id.rc_homedm, R.id.rc_homezy}) {
            if (view.findViewById(id) != null) {
                return (RecyclerView) view.findViewById(id);
            }
        }
        throw new AssertionError("no list in tab " + index);
    }

    /**
     * The holder exists only once the row is laid out, so the main looper is idled 100 ms after
     * scrolling. If the row is still unbound, findViewHolderForAdapterPosition gives null and
     * itemView throws.
     */
    private View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        Host.idle(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Consumes one started intent per call, so two taps need two calls, and it fails if the tap
     * started nothing.
     */
    private String playedId() {
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        return play.getStringExtra("v_id");
    }

    @Test
    public void recommendationTabShowsEachCategoryAndOpensItsVideos() throws Exception {
        startWithCatalogue();
        RecyclerView list = list(0);
        // Nine rows: the banner, then a title row and a picture row for each of four categories (1
        // + 4 × 2). So row 2 holds movie pictures, row 3 the TV title and row 4 the TV pictures.
        waitFor(() -> list.getAdapter().getItemCount() == 9);
        row(list, 0).findViewById(R.id.banner).performClick();
        // Any of the five banner ids is accepted because the test does not fix which banner is in
        // front when it is clicked.
        assertTrue(Arrays.asList("101", "104", "201", "301", "401").contains(playedId()));

        View movies = row(list, 2);
        assertEquals("长河落日", text(movies, R.id.tv_name1));
        assertEquals("完结", text(movies, R.id.tv_des1));
        movies.findViewById(R.id.iv_pic2).performClick();
        assertEquals("102", playedId());
        View tv = row(list, 4);
        assertEquals("山海人家", text(tv, R.id.tv_name1));
        assertEquals("更新至12", text(tv, R.id.tv_des1));

        View tvTitle = row(list, 3);
        assertEquals("电视剧推荐", text(tvTitle, R.id.tv_smalltitle));
        tvTitle.findViewById(R.id.tv_gomore).performClick();
        // The TV title's "more" link should switch the pager to page 2, the same index tvTab uses
        // for the TV tab.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
    }

    /** A category tab: banner row, title row, then rows of three; taps play the video tapped. */
    private void checkCategoryTab(int index, String firstName, String firstState, String thirdId, String bannerId) throws Exception {
        // Four rows means banner (0), title (1) and grid rows 2 and 3. Row 2 is the first grid
        // row, and its third picture is expected to play thirdId.
        startWithCatalogue();
        RecyclerView list = list(index);
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        View grid = row(list, 2);
        assertEquals(firstName, text(grid, R.id.tv_namec1));
        assertEquals(firstState, text(grid, R.id.tv_desc1));
        grid.findViewById(R.id.iv_picc3).performClick();
        assertEquals(thirdId, playedId());
        row(list, 0).findViewById(R.id.banner).performClick();
        assertEquals(bannerId, playedId());
    }

    @Test
    public void movieTab() throws Exception {
        checkCategoryTab(1, "长河落日", "完结", "103", "101");
    }

    @Test
    public void tvTab() throws Exception {
        checkCategoryTab(2, "山海人家", "更新至12", "203", "201");
    }

    @Test
    public void animeTab() throws Exception {
        checkCategoryTab(3, "星际小队", "更新至24", "303", "301");
    }

    @Test
    public void varietyTab() throws Exception {
        checkCategoryTab(4, "欢乐周末", "更新至15", "403", "401");
    }

    /**
     * Sends down, move and up straight to the view, 100 ms apart, from y = 300 to 300 + dy. A
     * negative dy drags up (pull-up) and a positive dy pulls down.
     */
    private void drag(View view, float dy) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 300 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 300 + dy, 0));
    }

    /**
     * The one MockResponse object is put under every path, replacing any earlier entry.
     */
    private void serveEveryEndpoint(MockResponse response) {
        for (String endpoint : ENDPOINTS) {
            responses.put("/api/" + endpoint + ".php", response);
        }
    }

    @Test
    public void everyTabReplacesItsListsOnPullUpAndPullDown() throws Exception {
        serveEveryEndpoint(new MockResponse().setBody(videos(6)));
        server = Host.serve(responses);
        start();
        // The first load uses six videos per endpoint, so the tabs reach 9 and 4 rows. Only then
        // are the answers switched to three, so each gesture must produce the smaller layout.
        waitFor(() -> list(0).getAdapter().getItemCount() == 9 && list(4).getAdapter().getItemCount() == 4);
        serveEveryEndpoint(new MockResponse().setBody(videos(3)));
        // the recommendation tab's four categories of three make five rows, the others three
        int[] rows = {5, 3, 3, 3, 3};
        for (int i = 0; i < rows.length; i++) {
            RecyclerView list = list(i);
            // The list is read once by reflection. The wait then watches that same object, so the
            // fragment is expected to refill it in place rather than swap in a new list.
            List<?> bannerImages = ReflectionHelpers.getField(tab(i), "bannerImages");
            int count = rows[i];
            View refresh = tab(i).getView().findViewById(R.id.smartll);
            // Scrolls to the last row so the drag at 191 is a pull-up at the list's end. The
            // scroll at 194 back to row 0 puts the pull-down at 195 at the top.
            row(list, list.getAdapter().getItemCount() - 1);
            drag(refresh, -300);
            waitFor(() -> bannerImages.size() == 3 && list.getAdapter().getItemCount() == count);
            // Idles two seconds of main-looper time between the pull-up and the pull-down.
            Host.idle(Duration.ofSeconds(2));
            row(list, 0);
            drag(refresh, 300);
            waitFor(() -> bannerImages.size() == 3 && list.getAdapter().getItemCount() == count);
        }
    }

    @Test
    public void aScrollRightAfterAPullDownBindsNoRowOfTheClearedLists() throws Exception {
        serveEveryEndpoint(new MockResponse().setBody(videos(30)));
        server = Host.serve(responses);
        start();
        // Later answers arrive after a one-second header delay. Each pull-down's reload therefore
        // stays pending while scrollBy moves the list, and no toast with that text may have been
        // shown.
        serveEveryEndpoint(new MockResponse().setBody(videos(30)).setHeadersDelay(1, TimeUnit.SECONDS));
        for (int i = 0; i < 5; i++) {
            RecyclerView list = list(i);
            waitFor(() -> list.getAdapter().getItemCount() >= 9);
            row(list, 0);
            drag(tab(i).getView().findViewById(R.id.smartll), 300);
            list.scrollBy(0, 2000);
        }
        assertFalse(ShadowToast.showedToast("服务器数据异常"));
    }

    @Test
    public void aBodyThatIsNotJsonShowsEachTabsToastAndItsRetryRequestsAgain() throws Exception {
        serveEveryEndpoint(new MockResponse().setBody("<html>busy</html>"));
        server = Host.serve(responses);
        start();
        // After the requests, idling a second lets the failure handlers post their toasts. Each of
        // the five texts must appear, one per tab.
        waitFor(() -> server.getRequestCount() >= ENDPOINTS.length + 1);
        Host.idle(Duration.ofSeconds(1));
        for (String toast : new String[]{"数据异常，确认网络环境，服务器端数据返回失败", "拉取数据异常", "网络异常，服务器数据未下发",
                "数据获取失败，服务器通信失败", "数据获取失败，与服务器通信失败"}) {
            assertTrue(toast, ShadowToast.showedToast(toast));
        }
        // The count is taken after the first round, so the wait below counts only retry requests:
        // 13 = 5 + 4 × 2.
        int before = server.getRequestCount();
        for (int i = 0; i < 5; i++) {
            View retry = tab(i).getView().findViewById(R.id.tv_refreash);
            assertEquals(View.VISIBLE, retry.getVisibility());
            retry.performClick();
        }
        // the recommendation chain asks its five endpoints again, each category tab its two
        waitFor(() -> server.getRequestCount() == before + 13);
    }

    @Test
    public void repliesThatComeAfterTheScreenIsClosedAreDropped() throws Exception {
        serveEveryEndpoint(new MockResponse().setBody("<html>busy</html>"));
        server = Host.serve(responses);
        // The latch is handed to Host.holdReplies and counted down only after the activity has
        // been paused, stopped and destroyed.
        CountDownLatch closed = new CountDownLatch(1);
        Host.holdReplies(server, closed);
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        closed.countDown();
        // the version check, the recommendation chain's first endpoint and each category tab's two
        waitFor(() -> server.getRequestCount() == 10);
        // Real sleep lets background threads deliver their replies. The idle then runs anything
        // they posted, and no toast may have been shown.
        Thread.sleep(1500);
        Host.idle(Duration.ofSeconds(1));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void recommendationRowsFollowTheBannerAndCategoryCounts() throws Exception {
        String six = videos(6);
        responses.put("/api/getHomeBan.php", new MockResponse().setBody("[]"));
        responses.put("/api/getHomeMovie.php", new MockResponse().setBody(six));
        responses.put("/api/getHomeTv.php", new MockResponse().setBody(six));
        server = Host.serve(responses);
        start();
        // Only three paths are mapped here, and getHomeBan answers an empty array.
        waitFor(() -> server.getRequestCount() >= 6);
        Host.idle(Duration.ofSeconds(1));
        // no banner data: no rows at all, and the retry text
        assertEquals(0, list(0).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, tab(0).getView().findViewById(R.id.tv_refreash).getVisibility());

        // a banner and two categories of six: the banner, then a title and a picture row each
        responses.put("/api/getHomeBan.php", new MockResponse().setBody(videos(1)));
        // The second start reuses the running server, so the changed banner entry applies: 1 + 2 ×
        // 2 = 5 rows.
        start();
        waitFor(() -> list(0).getAdapter().getItemCount() == 5);
        assertEquals(View.GONE, tab(0).getView().findViewById(R.id.tv_refreash).getVisibility());

        // a third category adds its title and picture row
        responses.put("/api/getHomeDm.php", new MockResponse().setBody(six));
        start();
        // Waits for at least 7 rows, then idles before asserting exactly 7, so a late extra row
        // would fail the test.
        waitFor(() -> list(0).getAdapter().getItemCount() >= 7);
        Host.idle(Duration.ofSeconds(1));
        assertEquals(7, list(0).getAdapter().getItemCount());
        assertFalse(ShadowToast.showedToast("服务器数据异常"));
    }

    /**
     * Builds a JSON array of count videos with ids "1" to "count", names ending in the index,
     * state "0" and fixed picture strings. For example, videos(2) gives two objects with v_id "1"
     * and "2", and videos(0) gives "[]".
     */
    private static String videos(int count) {
        StringBuilder json = new StringBuilder("[");
        for (int i = 1; i <= count; i++) {
            json.append(i > 1 ? "," : "").append("{\"v_id\":\"").append(i).append("\",\"v_name\":\"片").append(i)
                    .append("\",\"v_state\":\"0\",\"v_spic\":\"s\",\"v_pic\":\"p\"}");
        }
        return json.append("]").toString();
    }
}
