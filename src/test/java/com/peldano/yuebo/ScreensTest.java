/*
 * Covers PlayActivity, SearActivity and UserActivity under Robolectric, with replies for the
 * getDowndata and getSearch paths served by Host's MockWebServer. Replies arrive on OkHttp's
 * thread, so each network test runs the main looper until the handler's result shows.
 */
package com.peldano.yuebo;

import static com.peldano.yuebo.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import cn.com.video.venvy.param.JjVideoView;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Map<String, MockResponse> responses = new HashMap<>();
    private MockWebServer server;

    @After
    public void stop() throws Exception {
        if (server != null) {
            server.shutdown();
        }
    }

    private PlayActivity play(String id) throws Exception {
        // The server and proxy must be up before setup, because onCreate sends its request at
        // once.
        server = Host.serve(responses);
        return Robolectric.buildActivity(PlayActivity.class, new Intent().putExtra("v_id", id)).setup().get();
    }

    @Test
    public void playShowsTheVideoPlaysItsFirstEpisodeAndOpensItsDownloads() throws Exception {
        // The play data has two episodes, and the player should get the first address.
        responses.put("/api/getDowndata.php?key=202", new MockResponse().setBody(
                "[{\"v_id\":\"202\",\"v_name\":\"青石巷\",\"v_playdata\":\"猫云$$第1集$http://backend.example/m/1.mp4#第2集$http://backend.example/m/2.mp4\"}]"));
        PlayActivity activity = play("202");
        TextView name = (TextView) activity.findViewById(R.id.tv_playname);
        // The name is set only when the handler runs, so the looper runs until it is not empty.
        waitFor(() -> name.getText().length() > 0);
        assertEquals("青石巷", name.getText().toString());
        assertEquals("http://backend.example/m/1.mp4", shadowOf((JjVideoView) activity.findViewById(R.id.video_play)).getVideoPath());

        activity.findViewById(R.id.bt_playdown).performClick();
        Intent downloads = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownlistActivity.class.getName(), downloads.getComponent().getClassName());
        // By now videoName is set, so both extras reach DownlistActivity.
        assertEquals("202", downloads.getStringExtra("v_id"));
        assertEquals("青石巷", downloads.getStringExtra("v_name"));
    }

    @Test
    public void playWithoutDataShowsAToast() throws Exception {
        // An empty array has no element 0, so parsing fails and the toast shows.
        responses.put("/api/getDowndata.php?key=404", new MockResponse().setBody("[]"));
        play("404");
        waitFor(() -> ShadowToast.showedToast("没有获取到播放数据"));
    }

    @Test
    public void searchListsTheVideosFoundAndPlaysOneButAnEmptyWordAsksNothing() throws Exception {
        responses.put("/api/getSearch.php?key=river", new MockResponse().setBody(
                "[{\"v_id\":\"11\",\"v_name\":\"River One\"},{\"v_id\":\"12\",\"v_name\":\"River Two\"}]"));
        server = Host.serve(responses);
        SearActivity activity = Robolectric.setupActivity(SearActivity.class);
        EditText word = (EditText) activity.findViewById(R.id.et_search);
        ListView results = (ListView) activity.findViewById(R.id.lv_search);

        // Spaces trim to an empty word, which gives a toast and no request, even after a second of
        // looper time.
        word.setText("  ");
        activity.findViewById(R.id.bt_search).performClick();
        assertEquals("请输入要搜索的片名", ShadowToast.getTextOfLatestToast());
        Host.idle(Duration.ofSeconds(1));
        assertEquals(0, server.getRequestCount());

        word.setText("river");
        activity.findViewById(R.id.bt_search).performClick();
        // Position 1 is "River Two", whose id "12" goes to PlayActivity.
        waitFor(() -> results.getCount() == 2);
        assertEquals("River Two", results.getItemAtPosition(1));
        shadowOf(results).performItemClick(1);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("12", play.getStringExtra("v_id"));
    }

    @Test
    public void userPageShowsTheAppNameAndVersion() {
        UserActivity activity = Robolectric.setupActivity(UserActivity.class);
        // The app name and the version name as this build reports them.
        assertEquals("Yuebo\n版本 6.0", ((TextView) activity.findViewById(R.id.tv_user)).getText().toString());
    }
}
