/*
 * Loads one video's data from the backend and plays its first episode. onCreate reads the video id
 * from the intent, wires the download button and starts fetchPlayData. The OkHttp callback runs
 * off the main thread and hands the raw reply body to handler as a Message. handler parses it on
 * the main thread, stores videoName, fills the title and starts the player; any parse failure ends
 * in a toast. The download button passes videoName on, so it is null if tapped before a reply has
 * been handled.
 */
package com.peldano.yuebo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import cn.com.video.venvy.param.JjVideoView;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Plays the first episode of the video named by the extra "v_id"; its download button opens
 * DownlistActivity for the same video.
 */
public class PlayActivity extends AppCompatActivity {
    private JjVideoView videoView;
    private TextView nameView;
    private String videoId;
    private String videoName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        videoView = (JjVideoView) findViewById(R.id.video_play);
        nameView = (TextView) findViewById(R.id.tv_playname);
        // getExtras() is used without a check, so the activity must be started with an extras
        // bundle; a missing "v_id" leaves videoId null.
        videoId = getIntent().getExtras().getString("v_id");
        Button download = (Button) findViewById(R.id.bt_playdown);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PlayActivity.this, DownlistActivity.class);
                intent.putExtra("v_id", videoId);
                intent.putExtra("v_name", videoName);
                startActivity(intent);
            }
        });
        fetchPlayData();
    }

    private void fetchPlayData() {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(getString(R.string.appexapi) + "getDowndata.php?key=" + videoId).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // An empty message carries no obj, so handleMessage fails inside its try and shows
                // the "no play data" toast.
                handler.sendEmptyMessage(0);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Message message = handler.obtainMessage();
                // The body is read here, on OkHttp's worker thread; only the resulting string
                // crosses to the main thread.
                message.obj = response.body().string();
                handler.sendMessage(message);
            }
        });
    }

    /**
     * Shows the name and plays the first episode. Play data format: siteName$$title$address#...
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                JSONObject video = JSON.parseArray((String) msg.obj).getJSONObject(0);
                videoName = video.getString("v_name");
                // Example: "猫云$$第1集$u1#第2集$u2" splits on "$$" to "第1集$u1#第2集$u2", and its first
                // "#" piece is "第1集$u1". An empty array, or a reply without "$$", throws into the
                // catch.
                String firstEpisode = video.getString("v_playdata").split("\\$\\$")[1].split("#")[0];
                nameView.setText(videoName);
                videoView.setVideoJjTitle(videoName);
                // The piece after the first "$" is the address, u1 in the example above.
                videoView.setResourceVideo(firstEpisode.split("\\$")[1]);
            } catch (Exception e) {
                Toast.makeText(PlayActivity.this, "没有获取到播放数据", Toast.LENGTH_SHORT).show();
            }
        }
    };
}
