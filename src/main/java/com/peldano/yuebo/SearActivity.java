/*
 * Sends the typed word to the backend's search endpoint and lists the names it returns; tapping a
 * row starts PlayActivity with that row's id. search runs the request through OkHttp, whose
 * callback posts the reply body to handler, and handler rebuilds the list on the main thread.
 * resultIds and resultAdapter are filled in step, so one list position indexes both.
 */
package com.peldano.yuebo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Searches the videos by a word and lists their names; a tap plays that video.
 */
public class SearActivity extends AppCompatActivity {
    private EditText wordView;
    private ArrayAdapter<String> resultAdapter;
    /**
     * Ids of the listed videos, kept at the same positions as the names in resultAdapter.
     */
    private ArrayList<String> resultIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sear);
        wordView = (EditText) findViewById(R.id.et_search);
        ListView resultList = (ListView) findViewById(R.id.lv_search);
        resultAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        resultList.setAdapter(resultAdapter);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SearActivity.this, PlayActivity.class);
                intent.putExtra("v_id", resultIds.get(position));
                startActivity(intent);
            }
        });
        findViewById(R.id.bt_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming turns a blank or space-only entry into "", which search rejects without
                // sending a request.
                search(wordView.getText().toString().trim());
            }
        });
    }

    private void search(String word) {
        if (word.equals("")) {
            Toast.makeText(this, "请输入要搜索的片名", Toast.LENGTH_SHORT).show();
            return;
        }
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(getString(R.string.appexapi) + "getSearch.php?key=" + word).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Message message = handler.obtainMessage();
                message.obj = response.body().string();
                handler.sendMessage(message);
            }
        });
    }

    /** Replaces the list with the videos found: a JSON array of video objects. */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Both lists are cleared before parsing, so a reply that fails to parse leaves an
            // empty list along with the toast.
            resultIds.clear();
            resultAdapter.clear();
            try {
                JSONArray videos = JSON.parseArray((String) msg.obj);
                // Example: [{"v_id":"11","v_name":"River One"},{"v_id":"12","v_name":"River Two"}]
                // puts the names at positions 0 and 1 and the ids "11" and "12" beside them, so
                // tapping position 1 opens id "12".
                for (int i = 0; i < videos.size(); i++) {
                    resultIds.add(videos.getJSONObject(i).getString("v_id"));
                    resultAdapter.add(videos.getJSONObject(i).getString("v_name"));
                }
            } catch (Exception e) {
                Toast.makeText(SearActivity.this, "搜索失败，服务器数据异常", Toast.LENGTH_SHORT).show();
            }
        }
    };
}
