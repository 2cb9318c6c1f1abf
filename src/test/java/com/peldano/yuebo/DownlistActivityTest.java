/*
 * Drives DownlistActivity under Robolectric against a MockWebServer that Host puts behind the
 * JVM's HTTP proxy, so requests to the backend host reach replies keyed by path. Each test serves
 * play data, opens the screen and taps the first episode. It then checks how the episode's address
 * is resolved, how the download lands on disk, and which toast or dialog a failure shows.
 * Downloads also need startRequestedService, because the test itself must build and start the
 * FileDownloader service the app asks for.
 */
package com.peldano.yuebo;

import static com.peldano.yuebo.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class DownlistActivityTest {
    /**
     * Replies by path; the server's dispatcher reads this same map, so bodies added after the
     * server starts are still served.
     */
    private final Map<String, MockResponse> responses = new HashMap<>();
    private MockWebServer server;

    @After
    public void stop() throws Exception {
        // Releases the FileDownloader service binding made during the test before the server goes
        // down.
        FileDownloader.getImpl().unBindService();
        server.shutdown();
    }

    private void serve(String target, String body) {
        responses.put(target, new MockResponse().setBody(body));
    }

    /** Opens the screen for a video whose play data is served, and taps its first episode. */
    private DownlistActivity openAndTapFirstEpisode(String id, String name, String playData) throws Exception {
        serve("/api/getDowndata.php?key=" + id, "[{\"v_playdata\":\"" + playData + "\"}]");
        // The server is started once per test and then reused; later calls only add replies to the
        // shared map.
        if (server == null) {
            server = Host.serve(responses);
        }
        Intent intent = new Intent().putExtra("v_id", id).putExtra("v_name", name);
        DownlistActivity activity = Robolectric.buildActivity(DownlistActivity.class, intent).setup().get();
        RecyclerView episodes = (RecyclerView) activity.findViewById(R.id.rc_downlist);
        // Episode buttons appear only after the play data reply is handled on the main looper, so
        // the looper runs until the list has a child.
        waitFor(() -> episodes.getChildCount() > 0);
        episodes.getChildAt(0).performClick();
        return activity;
    }

    /** The host's part: starts the download service that the app asked for. */
    private static void startRequestedService() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Robolectric only records the started service intent. The test waits for that intent and
        // checks that it names the shared main-process service. It then creates the service and
        // delivers onStartCommand itself.
        waitFor(() -> app.peekNextStartedService() != null);
        Intent service = app.getNextStartedService();
        assertEquals(FileDownloadService.SharedMainProcessService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(FileDownloadService.SharedMainProcessService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void aQueuedEpisodeIsDownloadedIntoDfhdownload() throws Exception {
        // 150 KiB of bytes that vary with position (i*31 cut to a byte), so a lost or shifted
        // chunk fails the byte comparison.
        byte[] media = new byte[150 * 1024];
        for (int i = 0; i < media.length; i++) {
            media[i] = (byte) (i * 31);
        }
        responses.put("/media/7-1.mp4", new MockResponse().setBody(new Buffer().write(media)));
        // The ad reply is an image address and a link joined by "$$".
        serve("/exad", "http://backend.example/ad.png$$http://backend.example/page");
        // Play data with two episodes; only the first one carries a served address.
        DownlistActivity activity = openAndTapFirstEpisode("7", "长河", "猫云$$第1集$http://backend.example/media/7-1.mp4#第2集$x");
        assertEquals("第1集", ((Button) ((RecyclerView) activity.findViewById(R.id.rc_downlist)).getChildAt(0)).getText().toString());

        activity.findViewById(R.id.bt_ok).performClick();
        startRequestedService();
        waitFor(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
        // The saved name joins "dfhmovie", the video name and the episode name, inside the
        // dfhdownload folder under FileDownloader's save root.
        File file = new File(FileDownloadUtils.getDefaultSaveRootPath() + "/dfhdownload/dfhmovie长河第1集.mp4");
        assertArrayEquals(media, Files.readAllBytes(file.toPath()));
        NumberProgressBar progress = (NumberProgressBar) activity.findViewById(R.id.np_01);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Once the download completes, the progress bar is visible and full.
        assertEquals(progress.getMax(), progress.getProgress());

        Button pause = (Button) activity.findViewById(R.id.bt_delall);
        // The pause button toggles: its text switches to the resume label and back.
        pause.performClick();
        assertEquals("继续下载", pause.getText().toString());
        pause.performClick();
        assertEquals("一键暂停下载任务", pause.getText().toString());

        activity.findViewById(R.id.iv_downad).performClick();
        assertEquals("http://backend.example/page", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.bt_oked).performClick();
        assertEquals(LocalMovieActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // an ad without a link still shows its image: the play data, the ad, then the image
        serve("/exad", "http://backend.example/ad2.png");
        // Requests so far; the second open should add exactly three.
        int asked = server.getRequestCount();
        openAndTapFirstEpisode("7", "长河", "猫云$$第1集$http://backend.example/media/7-1.mp4");
        waitFor(() -> server.getRequestCount() == asked + 3);
    }

    @Test
    public void tencentAndSignedEpisodesResolveTheirAddresses() throws Exception {
        // For a qq-type episode, the parse reply names a key API and a file URL holding REP_VKEY.
        // The key read from the JSONP reply replaces that placeholder, giving vkey=K8.
        serve("/expurl/1.php?type=qq&vid=vid8", "{\"result\":{\"files\":[{\"api\":\"http://backend.example/key.php?vid=vid8&cb=jsonp1\","
                + "\"url\":\"http://backend.example/media/vid8.mp4?vkey=REP_VKEY\"}]}}");
        serve("/key.php?vid=vid8&cb=jsonp1", "jsonp1({\"key\":\"K8\"})");
        DownlistActivity tencent = openAndTapFirstEpisode("8", "山海", "腾讯$$第1集$vid8");
        // downloadUrls fills only after both replies are handled, so the looper runs until it is
        // not empty.
        waitFor(() -> !tencent.downloadUrls.isEmpty());
        assertEquals(Arrays.asList("http://backend.example/media/vid8.mp4?vkey=K8"), tencent.downloadUrls);

        // the sign is the MD5 of the app's salt and the video id
        serve("/expurl2/6.php?type=hunantv&vid=vid9&sign=7c3fbc2b2ad8839cf8ea87a9f201c353", "http://backend.example/media/vid9.mp4");
        DownlistActivity signed = openAndTapFirstEpisode("9", "云中", "芒果$$第1集$vid9");
        waitFor(() -> !signed.downloadUrls.isEmpty());
        assertEquals(Arrays.asList("http://backend.example/media/vid9.mp4"), signed.downloadUrls);
        assertEquals(Arrays.asList("第1集"), signed.downloadNames);
    }

    @Test
    public void anUnresolvedAddressShowsTheParseErrorAndAFailedDownloadItsToast() throws Exception {
        // With an empty file URL and an empty key, no address can be built, and the parse-error
        // dialog opens.
        serve("/expurl/1.php?type=qq&vid=vid5", "{\"result\":{\"files\":[{\"api\":\"http://backend.example/key.php\",\"url\":\"\"}]}}");
        serve("/key.php", "jsonp1({\"key\":\"\"})");
        openAndTapFirstEpisode("5", "空", "腾讯$$第1集$vid5");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog parseError = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) parseError.findViewById(android.R.id.message)).getText().toString().startsWith("网络异常波动"));

        // a key reply that is no JSONP at all
        serve("/expurl/1.php?type=qq&vid=vid4", "{\"result\":{\"files\":[{\"api\":\"http://backend.example/key4.php\",\"url\":\"u\"}]}}");
        serve("/key4.php", "<html>busy</html>");
        openAndTapFirstEpisode("4", "忙", "腾讯$$第1集$vid4");
        // A reply without the JSONP wrapper also opens a dialog, seen here as a new latest dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != parseError);

        // gone.mp4 has no reply, so the server answers 404 and the download ends with its error
        // toast.
        DownlistActivity missing = openAndTapFirstEpisode("6", "无", "猫云$$第1集$http://backend.example/media/gone.mp4");
        missing.findViewById(R.id.bt_ok).performClick();
        startRequestedService();
        waitFor(() -> "下载出错".equals(ShadowToast.getTextOfLatestToast()));
    }
}
