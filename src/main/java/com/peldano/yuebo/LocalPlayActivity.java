/*
 * Plays a local video file through the JjVideoView player, with its path and title taken from the
 * launching intent's extras. onCreate binds the player, the loading overlay and the buffering
 * overlay, then calls playVideo. playVideo attaches the callbacks that update those overlays,
 * configures the player and finally hands it the file path. The loading overlay is hidden once
 * opening succeeds, and the buffering text is refreshed only while the buffering view is showing.
 */
package com.peldano.yuebo;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.video.venvy.param.JjVideoRelativeLayout;
import cn.com.video.venvy.param.JjVideoView;
import cn.com.video.venvy.param.OnJjBufferCompleteListener;
import cn.com.video.venvy.param.OnJjBufferStartListener;
import cn.com.video.venvy.param.OnJjBufferingUpdateListener;
import cn.com.video.venvy.param.OnJjOpenStartListener;
import cn.com.video.venvy.param.OnJjOpenSuccessListener;
import cn.com.video.venvy.param.OnJjOutsideLinkClickListener;
import cn.com.video.venvy.param.VideoJjMediaContoller;

public class LocalPlayActivity extends AppCompatActivity {
    /**
     * Player view bound from the layout; every listener and setting in playVideo is applied to
     * this instance.
     */
    private JjVideoView videoView;
    /**
     * Loading overlay shown while the video opens; the open-success callback sets it to GONE.
     */
    private View progressLayout;
    /**
     * Receives the loading text passed to the open-start callback.
     */
    private TextView progressText;

    /**
     * Shows the buffer percentage while the buffering view is visible.
     */
    private TextView bufferText;
    /**
     * Buffering overlay handed to the player, and also the visibility check that gates buffer-text
     * updates.
     */
    private View bufferingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_play);
        // The views must be bound before playVideo runs, because its listeners dereference these
        // fields.
        videoView = (JjVideoView) findViewById(R.id.videolocal);
        progressLayout = findViewById(R.id.sdk_ijk_progress_bar_layoutlocal);
        progressText = (TextView) findViewById(R.id.sdk_ijk_progress_bar_text);

        bufferingView = findViewById(R.id.sdk_load_layoutlocal);
        bufferText = (TextView) findViewById(R.id.sdk_sdk_ijk_load_buffer_text);

        // 配置SDK播放控制器
        videoView.setMediaController(new VideoJjMediaContoller(this, true));

        // White text so the percentage stays readable on the buffering overlay.
        bufferText.setTextColor(Color.WHITE);

        // 播放本地视频
        playVideo(getIntent().getExtras().getString("local_path"),getIntent().getExtras().getString("local_name"));
    }

    /**
     * Listeners and configuration are all set before setResourceVideo passes the path, so the open
     * callbacks are attached when loading starts.
     */
    private void playVideo(String path,String title) {
        // 监听外链广告点击回调
        videoView.setOnJjOutsideLinkClick(new OnJjOutsideLinkClickListener() {
            // Both outside-link callbacks are empty, so link clicks and closes have no effect
            // here.
            public void onJjOutsideLinkClose() {
            }

            public void onJjOutsideLinkClick(String url) {
            }
        });
        // 设定缓冲布局
        videoView.setMediaBufferingView(bufferingView);
        /**
         * 设置视频打开开始监听器
         */
        videoView.setOnJjOpenStart(new OnJjOpenStartListener() {
            // The progress string from the player is shown as-is in the loading overlay.
            public void onJjOpenStart(String progress) {
                progressText.setText(progress);// 显示SDK返回的加载文本
            }
        });

        // 设置视频打开成功监听器
        videoView.setOnJjOpenSuccess(new OnJjOpenSuccessListener() {
            public void onJjOpenSuccess() {
                // 视频成功打开，隐藏加载布局
                progressLayout.setVisibility(View.GONE);
            }
        });

        // 开始缓冲监听器
        videoView.setOnJjBufferStart(new OnJjBufferStartListener() {
            @Override
            public void onJjBufferStartListener(int percent) {
                Log.e("Video++","====================缓冲值====="+percent);
            }
        });
        // 播放中实时缓冲更新监听器
        videoView.setOnJjBufferingUpdateListener(new OnJjBufferingUpdateListener() {
            @Override
            public void onJjBufferingUpdate(int percent) {
                // Updates are skipped while the buffering overlay is hidden, so the text changes
                // only during visible buffering.
                if (bufferingView.getVisibility() == View.VISIBLE) {
                    // The displayed value comes from getBufferPercentage() rather than the
                    // callback's percent argument; the argument is only logged.
                    bufferText.setText(videoView.getBufferPercentage()+"%");
                    Log.e("Video++","====================缓冲值2====="+percent);
                }
            }
        });

        // 播放中缓冲结束监听器
        videoView.setOnJjBufferComplete(new OnJjBufferCompleteListener() {
            @Override
            public void onJjBufferCompleteListener(int percent) {
            }
        });

        // 配置
        videoView.setVideoJjAppKey(getString(R.string.videojjid));
        videoView.setVideoJjPageName(getString(R.string.theapkpackagename));
        videoView.setMediaCodecEnabled(true);
        videoView.setVideoJjSaveExitTime(true);
        videoView.setVideoJjType(1);
        videoView.setVideoJjTitle(title);

        videoView.setResourceVideo(path);
        // 设置视频主Layout的点击桥梁
        RelativeLayout jj_rl_popups = (RelativeLayout) findViewById(R.id.ll_localroot);
        JjVideoRelativeLayout jj_relativelayout = (JjVideoRelativeLayout) findViewById(R.id.jjlayoutlocal);
        // Passes the popup root layout to the player's container so it is brought to the front
        // over the video.
        jj_relativelayout.setJjToFront(jj_rl_popups);
    }
}
