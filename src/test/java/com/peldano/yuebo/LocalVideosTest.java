/*
 * Checks the local-download screens under Robolectric. LocalMovieActivity lists the files in the
 * dfhdownload folder under FileDownloader's save root, starts LocalPlayActivity for a row and
 * deletes a row's file. LocalPlayActivity opens a path in its JjVideoView and shows the player's
 * prepared and buffering events in its overlays. The player events are fired by hand through the
 * Robolectric shadows of VideoView and MediaPlayer.
 */
package com.peldano.yuebo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import cn.com.video.venvy.param.JjVideoView;

@RunWith(RobolectricTestRunner.class)
public class LocalVideosTest {
    private static File downloads() {
        // The library is given the application before its save-root path is read.
        FileDownloader.setup(RuntimeEnvironment.getApplication());
        return new File(FileDownloadUtils.getDefaultSaveRootPath(), "dfhdownload");
    }

    private static String name(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tv_localname)).getText().toString();
    }

    @Test
    public void localMoviesListsTheDownloadsAndPlaysOrDeletesOne() throws Exception {
        File dir = downloads();
        dir.mkdirs();
        File first = new File(dir, "dfhmovie长河第1集.mp4");
        File second = new File(dir, "dfhmovie山海第2集.mp4");
        // One-byte files are enough, since the screen lists them by name.
        Files.write(first.toPath(), new byte[]{1});
        Files.write(second.toPath(), new byte[]{2});

        LocalMovieActivity activity = Robolectric.setupActivity(LocalMovieActivity.class);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rc_localmovie);
        assertEquals(2, list.getChildCount());
        // The listing order is not assumed: the row holding the first file is found by its name.
        int row = name(list, 0).equals(first.getName()) ? 0 : 1;
        assertEquals(second.getName(), name(list, 1 - row));

        list.getChildAt(row).findViewById(R.id.bt_localpaly).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(LocalPlayActivity.class.getName(), play.getComponent().getClassName());
        // The play intent carries the full path and the bare file name.
        assertEquals(first.getAbsolutePath(), play.getStringExtra("local_path"));
        assertEquals(first.getName(), play.getStringExtra("local_name"));

        list.getChildAt(row).findViewById(R.id.bt_localdel).performClick();
        // Runs the main looper so the list update after the delete is applied before the rows are
        // counted.
        Host.idle(Duration.ofMillis(100));
        assertFalse(first.exists());
        assertEquals(1, list.getChildCount());
        assertEquals(second.getName(), name(list, 0));
    }

    @Test
    public void aMissingDownloadFolderShowsAnEmptyList() {
        // The folder is never created in this test, so the screen must cope with a directory that
        // does not exist.
        assertFalse(downloads().exists());
        LocalMovieActivity activity = Robolectric.setupActivity(LocalMovieActivity.class);
        // Counted through the adapter, since an empty list lays out no rows.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rc_localmovie)).getAdapter().getItemCount());
    }

    @Test
    public void localPlayOpensThePathAndShowsBuffering() {
        Intent intent = new Intent().putExtra("local_path", "/sdcard/dfhdownload/a.mp4").putExtra("local_name", "a.mp4");
        LocalPlayActivity activity = Robolectric.buildActivity(LocalPlayActivity.class, intent).setup().get();
        JjVideoView video = (JjVideoView) activity.findViewById(R.id.videolocal);
        ShadowVideoView player = shadowOf(video);
        assertEquals("/sdcard/dfhdownload/a.mp4", player.getVideoPath());
        assertEquals("a.mp4", video.getContentDescription());
        // Before the player is prepared, the opening text is shown.
        assertEquals("正在打开视频…", ((TextView) activity.findViewById(R.id.sdk_ijk_progress_bar_text)).getText().toString());

        MediaPlayer media = new MediaPlayer();
        // Firing the prepared listener by hand hides the opening overlay and starts playback.
        player.getOnPreparedListener().onPrepared(media);
        assertEquals(View.GONE, activity.findViewById(R.id.sdk_ijk_progress_bar_layoutlocal).getVisibility());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        View buffering = activity.findViewById(R.id.sdk_load_layoutlocal);
        shadowOf(media).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals(View.VISIBLE, buffering.getVisibility());
        // The buffering-update listener the screen registered is read from MediaPlayer's field by
        // reflection. Calling it with 42 shows "42%".
        MediaPlayer.OnBufferingUpdateListener updates = ReflectionHelpers.getField(media, "mOnBufferingUpdateListener");
        updates.onBufferingUpdate(media, 42);
        assertEquals("42%", ((TextView) activity.findViewById(R.id.sdk_sdk_ijk_load_buffer_text)).getText().toString());
        // The buffering-end event hides the buffering overlay again.
        shadowOf(media).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertEquals(View.GONE, buffering.getVisibility());
    }
}
