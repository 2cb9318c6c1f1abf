/*
 * Lets the user pick episodes of one video and download them as files into a fixed folder under
 * the downloader's save root. onCreate requests the video's play data, which messageHandler turns
 * into episode titles and ids shown as a grid of buttons, and also requests an ad image. Tapping
 * an episode resolves its download URL, either at once or by a chain of asynchronous HTTP calls
 * that ends in message 7, and appends the result to downloadUrls and downloadNames. The OK button
 * hands those two lists to startDownloads, which starts one download task per entry and shows
 * progress for the first nine. OkHttp callbacks only set fields and post messages, so all view and
 * list updates happen in messageHandler on the main thread.
 */
package com.peldano.yuebo;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.peldano.yuebo.utils.SignUtil;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownlistActivity extends AppCompatActivity {
    RecyclerView episodeList;
    ItemAdapter episodeAdapter;

    /**
     * Indexed by download position; the download listeners only touch indices below 9. It is empty
     * until onCreate fills it, which happens before any download can start.
     */
    NumberProgressBar[] progressBars = {};

    Button downloadAllButton;
    ImageView adImage;
    DownloadManager downloadManager;

    String videoId;
    String videoName;
    String fetchedUrl;
    String playData;
    String siteCode;
    String siteName;
    String adImageUrl;
    String adLink;

    /**
     * downloadNames and downloadUrls are parallel: entry i of each describes the same file. Both
     * are appended together on the main thread, so they always stay the same length.
     */
    ArrayList<String> downloadNames;
    /**
     * episodeTitles and episodeIds are parallel as well and are filled only by parsePlayData;
     * index i is the position of the button in the grid.
     */
    ArrayList<String> episodeTitles;
    ArrayList<String> episodeIds;
    ArrayList<String> downloadUrls;

    int[] selectedIndices = {};
    private String pendingName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downlist);
        // Must run before startDownloads creates any FileDownloader task.
        FileDownloader.setup(this);
        // The launching intent must carry extras with the keys v_id and v_name; a missing extras
        // bundle throws here.
        videoId = getIntent().getExtras().getString("v_id");
        videoName = getIntent().getExtras().getString("v_name");
        episodeIds = new ArrayList<>();
        episodeTitles = new ArrayList<>();
        downloadUrls = new ArrayList<>();
        downloadNames = new ArrayList<>();
        // The request is asynchronous and its result comes back through messageHandler on the main
        // thread, which can only run after onCreate returns, so episodeAdapter is already set when
        // parsePlayData uses it.
        fetchPlayData(videoId);
        episodeList = (RecyclerView) findViewById(R.id.rc_downlist);
        // Five columns of episode buttons.
        GridLayoutManager downlayoutManager = new GridLayoutManager(this, 5);
        episodeList.setLayoutManager(downlayoutManager);

        episodeAdapter = new ItemAdapter();
        episodeList.setAdapter(episodeAdapter);

        Button ok = (Button) findViewById(R.id.bt_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Passes the live lists, so only episodes whose URLs have been resolved by the
                // time of the tap are downloaded; episodes still waiting on a network reply are
                // left out.
                startDownloads(downloadNames, downloadUrls);
            }
        });
        Button oked = (Button) findViewById(R.id.bt_oked);
        oked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent downkylist = new Intent(DownlistActivity.this,LocalMovieActivity.class);
                startActivity(downkylist);
            }
        });
        adImage = (ImageView) findViewById(R.id.iv_downad);
        loadAd("http://backend.example/exad");
        // Ten views are looked up, but the download listeners only use indices 0 to 8.
        progressBars = new NumberProgressBar[]{(NumberProgressBar) findViewById(R.id.np_01),
                (NumberProgressBar) findViewById(R.id.np_02), (NumberProgressBar) findViewById(R.id.np_03),
                (NumberProgressBar) findViewById(R.id.np_04), (NumberProgressBar) findViewById(R.id.np_05),
                (NumberProgressBar) findViewById(R.id.np_05), (NumberProgressBar) findViewById(R.id.np_05),
                (NumberProgressBar) findViewById(R.id.np_05), (NumberProgressBar) findViewById(R.id.np_05),
                (NumberProgressBar) findViewById(R.id.np_05)};
        // Its click handler is attached only inside startDownloads.
        downloadAllButton = (Button) findViewById(R.id.bt_delall);
    }

    /**
     * 加载弹窗广告
     */
    private void loadAd(String path) {
        OkHttpClient adclient = new OkHttpClient();
        Request getRequest = new Request.Builder().url(path).addHeader("User-Agent", "Dalvik/*").build();
        Call call = adclient.newCall(getRequest);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("error", "e***********:" + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Runs on an OkHttp worker thread, so only the fields are set here and the image
                // work is left to message 5.
                String apihtml = response.body().string();
                if (apihtml != null && !apihtml.equals("")) {
                    // response format: imageUrl$$linkUrl
                    String[] images = apihtml.split("\\$\\$");
                    adImageUrl = images[0];
                    // For example the body img$$link gives adImageUrl img and adLink link. A body
                    // without $$ leaves adLink null, and message 5 then attaches no click handler.
                    adLink = images.length > 1 ? images[1] : null;
                    Message message = new Message();
                    message.what = 5;
                    messageHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Requests the play data for one video id from the API base in the appexapi string resource.
     * Only the v_playdata field of the first array element is kept, and message 0 is posted only
     * when that field is non-empty. Network and parse failures are only logged, so the grid stays
     * empty.
     */
    private void fetchPlayData(String idname) {
        okhttp3.OkHttpClient okHttpClient = new OkHttpClient();
        Request getRequest = new Request.Builder().url(getString(R.string.appexapi)+"getDowndata.php?key=" + idname).addHeader("User-Agent", "Dalvik/*").build();
        Call call = okHttpClient.newCall(getRequest);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("error", "e***********:" + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String apihtml = response.body().string();
                try {
                    if (apihtml != null && !apihtml.equals("")) {
                        JSONArray jsonArray = JSON.parseArray(apihtml);
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        playData = jsonObject.getString("v_playdata");
                        if (playData != null && !playData.equals("")) {
                            Message message = messageHandler.obtainMessage();
                            message.what = 0;
                            messageHandler.sendMessage(message);
                        }
                    }
                } catch (Exception e) {
                    Log.e("error", "e***********:" + e);
                }
            }
        });
    }

    /**
     * Play data format: siteName$$title$id#title$id#...
     */
    private void parsePlayData(String pd) {
        // For siteA$$Ep1$abc#Ep2$def this sets siteName to siteA, the titles to Ep1 and Ep2, and
        // the ids to abc and def. Entries are appended and never cleared, so the data should be
        // parsed only once. A string without $$, or an entry without $, throws
        // ArrayIndexOutOfBoundsException.
        String[] sites = pd.split("\\$\\$");
        siteName = sites[0];
        String[] urls = sites[1].split("#");
        for (int i = 0; i < urls.length; i++) {
            String[] ss = urls[i].split("\\$");
            episodeIds.add(ss[1]);
            episodeTitles.add(ss[0]);
        }
        episodeAdapter.notifyDataSetChanged();
    }

    /**
     * First step for one site label: asks the backend for the episode's file info, then passes the
     * first file's api URL, its url template and the grid position to resolveDownloadUrl. Any
     * parse failure posts message 6, which opens the error dialog; a network failure is only
     * logged.
     */
    private void resolveQqUrl(String vid, int position) {
        OkHttpClient okHttpClient = new OkHttpClient();
        Request getRequest = new Request.Builder().url("http://backend.example/expurl/1.php?type=qq&vid=" + vid).addHeader("User-Agent", "Dalvik/*").build();
        Call call = okHttpClient.newCall(getRequest);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("error", "e***********:" + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String apihtml = response.body().string();
                try {
                    if (apihtml != null && !apihtml.equals("")) {
                        // Expected shape: a result string that holds JSON whose files field is an
                        // array; only element 0 is used.
                        JSONObject jsonObjectResult = JSON.parseObject(apihtml);
                        String result = jsonObjectResult.getString("result");
                        JSONObject jsonObject = JSON.parseObject(result);
                        String files = jsonObject.getString("files");
                        JSONArray jsonArray = JSON.parseArray(files);
                        JSONObject jsonObjectFiles = jsonArray.getJSONObject(0);
                        String api = jsonObjectFiles.getString("api");
                        String downUrl = jsonObjectFiles.getString("url");
                        resolveDownloadUrl(api, downUrl, position);
                    }
                } catch (Exception e) {
                    messageHandler.sendEmptyMessage(6);
                }

            }
        });
    }

    /**
     * Second step: fetches url, whose JSONP answer carries a key, and completes the urlhead
     * template with that key. The grid position travels as arg1 of message 7, so the handler can
     * pair the finished URL with its title.
     */
    private void resolveDownloadUrl(String url, final String urlhead, final int position) {
        OkHttpClient okHttpClient = new OkHttpClient();
        Request getRequest = new Request.Builder().url(url).addHeader("User-Agent", "Dalvik/*").build();
        Call call = okHttpClient.newCall(getRequest);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("error", "e***********:" + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String apihtml = response.body().string();
                try {
                    // JSONP response: strip the callback wrapper
                    String[] json = apihtml.split("\\(");
                    // For a body cb({"key":"K"}) the split gives {"key":"K"}) at index 1, and
                    // removing every ')' leaves the JSON object.
                    JSONObject jsonObject = JSON.parseObject(json[1].replace(")", ""));
                    String key = jsonObject.getString("key");
                    // The REP_VKEY placeholder is removed and the key is appended, so
                    // a?vkey=REP_VKEY with key K becomes a?vkey=K.
                    String url = urlhead.replace("REP_VKEY", "");
                    url = url + key;
                    // A null key, or an empty result such as an empty template with an empty key,
                    // posts message 6 instead.
                    if (key != null && !url.equals("")) {
                        messageHandler.obtainMessage(7, position, 0, url).sendToTarget();
                    } else {
                        messageHandler.sendEmptyMessage(6);
                    }
                } catch (Exception e) {
                    messageHandler.sendEmptyMessage(6);
                }

            }
        });
    }

    /**
     * Called for message 6 on the main thread. The positive button tries to open a group-join link
     * through openQqScanner with the qqzonekey resource; the negative button only closes the
     * dialog.
     */
    private void showParseError() {
        AlertDialog.Builder parseErrorBuilder = new AlertDialog.Builder(this);
        parseErrorBuilder.setTitle("视频解析下载失败");
        parseErrorBuilder.setMessage("网络异常波动，解析中断，尝试重新点击解析下载，点击确定加群反馈");
        parseErrorBuilder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                openQqScanner(getString(R.string.qqzonekey));
                dialogInterface.dismiss();
            }
        });
        parseErrorBuilder.setNegativeButton(R.string.exit_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        parseErrorBuilder.show();
    }

    /**
     * Resolves one episode for the remaining site labels. The backend receives the site code, the
     * episode id and a signature of a fixed salt prefix plus the id, and its plain-text body is
     * used directly as the download URL.
     */
    private void fetchSignedUrl(String siteName, final String vid, final int position) {
        String sign = "";
        Log.e("comein", "comeinginininininin:" + vid);
        try {
            sign = SignUtil.sign("YOUR_SIGN_SALT" + vid);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        OkHttpClient okHttpClient = new OkHttpClient();
        Request getRequest = new Request.Builder().url("http://backend.example/expurl2/6.php?type=" + siteName + "&vid=" + vid + "&sign=" + sign).build();
        Call call = okHttpClient.newCall(getRequest);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("error", "e***********:" + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String apihtml = response.body().string();
                // fetchedUrl is shared by all pending requests and each response overwrites it.
                // The URL that is actually queued travels inside the message, so overlapping taps
                // do not mix up their results.
                fetchedUrl = apihtml;

                // A non-2xx status or an empty body posts message 6; a network failure is only
                // logged.
                if (response.isSuccessful() && !fetchedUrl.equals("")) {
                    messageHandler.obtainMessage(7, position, 0, fetchedUrl).sendToTarget();
                } else {
                    messageHandler.sendEmptyMessage(6);
                }

            }
        });
    }


    class ItemHolder extends RecyclerView.ViewHolder {
        Button numberButton;

        public ItemHolder(View view) {
            super(view);
            numberButton = (Button) view.findViewById(R.id.tv_playnumber);

        }
    }

    /**
     * Shows one button per episode. The item count follows episodeIds and the labels come from
     * episodeTitles; parsePlayData fills both together, so their lengths match.
     */
    private class ItemAdapter extends RecyclerView.Adapter {
        /**
         * Every item has the same view type.
         */
        private int viewType = 1;

        @Override
        public int getItemViewType(int position) {
            return viewType;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int position) {
            bindHolder((ItemHolder) viewholder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewgroup, int viewType) {
            return createItemView(viewgroup, viewType);
        }

        public ItemHolder createItemView(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getBaseContext()).inflate(R.layout.item_text, parent, false);
            return new ItemHolder(v);
        }

        public void bindHolder(final ItemHolder holder, final int position) {
            holder.numberButton.setText(episodeTitles.get(position));

            holder.numberButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Marks the button as chosen. The mark is never undone, and tapping the same
                    // button again queues the episode a second time.
                    holder.numberButton.setBackgroundResource(R.drawable.buttonstyledown);

                    // For this site label the stored id is already the download URL, so it is
                    // queued at once. The other labels resolve asynchronously and queue through
                    // message 7, so the list order follows the order of the responses, not the
                    // order of the taps.
                    if (siteName.equals("猫云")) {
                        Log.e("itswho", "its++++" + episodeIds.get(position));
                        String downurl=episodeIds.get(position);
                        downloadUrls.add(downurl);
                        downloadNames.add(episodeTitles.get(position));

                    } else {
                        // A label with no case here only changes the button background. siteCode
                        // holds the code of the site tapped last.
                        switch (siteName){
                            case "腾讯":
                                siteCode = "qq";
                                Log.e("itswho", "its++++" + episodeIds.get(position));
                                resolveQqUrl(episodeIds.get(position), position);
                                break;
                            case "qqmtv":
                                siteCode = "qqmtv";
                                Log.e("itswho", "its++++" + episodeIds.get(position));
                                fetchSignedUrl(siteCode, episodeIds.get(position), position);
                                break;
                            case "芒果":
                                siteCode = "hunantv";
                                Log.e("itswho", "its++++" + episodeIds.get(position));
                                fetchSignedUrl(siteCode, episodeIds.get(position), position);
                                break;
                            case "芒果vip":
                                siteCode = "vmgtv";
                                Log.e("itswho", "its++++" + episodeIds.get(position));
                                fetchSignedUrl(siteCode, episodeIds.get(position), position);
                                break;
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // The list is empty until play data arrives, which gives an empty grid.
            if (episodeIds == null || episodeIds.size() == 0) {
                return 0;
            } else {
                return episodeIds.size();
            }
        }
    }

    /**
     * Returns true only when filePath resolves to a location inside folder. The separator appended
     * to the base stops a sibling folder such as dfhdownloadOther from matching dfhdownload.
     * Canonical paths resolve .. segments, so a title containing ../ that leads out of the folder
     * is rejected. Any IOException counts as outside.
     */
    private static boolean isInsideFolder(String folder, String filePath) {
        try {
            String base = new File(folder).getCanonicalPath() + File.separator;
            return new File(filePath).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns whether an activity was started for the deep link. When no app can handle the link,
     * startActivity throws and false is returned.
     */
    private boolean openQqScanner(String key) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        boolean returnValue = false;
        try {
            startActivity(intent);
            returnValue = true;
        } catch (Exception e) {// 加群失败
        }
        return returnValue;
    }


    /**
     * Shows a notice dialog, then creates one download task for each list entry. names and urls
     * must be parallel lists of the same length, because entry j of each is read together. Calling
     * this method again, as the resume button does, creates tasks again for every entry.
     */
    public void startDownloads(final ArrayList<String> downloadNames, final ArrayList<String> urls) {
        AlertDialog.Builder downloadingBuilder = new AlertDialog.Builder(this);
        downloadingBuilder.setTitle("视频正在解析下载中");
        downloadingBuilder.setMessage("在确保该页面在进程中不被杀掉的情况下可以后台继续其他行为");
        downloadingBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        downloadingBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        final AlertDialog downAlert = downloadingBuilder.create();
        downAlert.show();
        int size = urls.size();
        for (int j = 0; j < size; j++) {
            // The file name joins a fixed prefix, the video name and the episode title; for
            // example, video V and title 01 give dfhmovieV01.mp4.
            String name = "dfhmovie" + videoName + downloadNames.get(j) + ".mp4";
            String url = urls.get(j);
            final int position=j;

            // LocalMovieActivity lists this same folder, so files saved here show up there.
            final String path = FileDownloadUtils.getDefaultSaveRootPath()
                    + File.separator + "dfhdownload" + File.separator;
            String filePath=path+name;
            // An entry whose name would resolve outside the folder is skipped. j still advances,
            // so later tasks keep their own progress bar index.
            if (!isInsideFolder(path, filePath)) {
                continue;
            }
            FileDownloadListener fileDownloadListener=new FileDownloadListener() {
                @Override
                protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                }

                @Override
                protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {

                }

                @Override
                protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    // only the first nine tasks have a progress bar
                    if(position<9){
                        progressBars[position].setVisibility(View.VISIBLE);
                        // Sizes are shown in KB using integer division: 5,242,880 bytes in total
                        // with 1,048,576 done gives a max of 5120 and a progress of 1024. A file
                        // smaller than 1 KB gives a max of 0.
                        progressBars[position].setMax(totalBytes/1024);
                        progressBars[position].setProgress(soFarBytes/1024);
                    }
                }

                @Override
                protected void blockComplete(BaseDownloadTask task) {

                }

                @Override
                protected void retry(BaseDownloadTask task, Throwable e, int soFarBytes, int totalBytes) {

                }

                @Override
                protected void completed(BaseDownloadTask task) {
                    // The notice dialog closes when the first task finishes, even if other tasks
                    // are still running.
                    downAlert.dismiss();
                    Toast.makeText(DownlistActivity.this, "下载完成",
                            Toast.LENGTH_SHORT).show();
                    if(position<9){
                        progressBars[position].setVisibility(View.VISIBLE);
                        // A max and progress of 1 show the bar as full, whatever the byte counts
                        // were.
                        progressBars[position].setMax(1);
                        progressBars[position].setProgress(1);
                    }

                }

                @Override
                protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                }

                @Override
                protected void error(BaseDownloadTask task, Throwable ex) {
                    Toast.makeText(DownlistActivity.this, "下载出错",
                            Toast.LENGTH_SHORT).show();
                }

                @Override
                protected void warn(BaseDownloadTask task) {

                }

            };
            // The tag is the list index; the listener uses its captured position, not the tag.
            FileDownloader.getImpl().create(url)
                    .setPath(filePath)
                    .setTag(Integer.valueOf(j))
                    .setListener(fileDownloadListener).start();

        }
        // This listener is replaced on every call. Depending on its label, the button either
        // pauses every FileDownloader task or calls startDownloads again on the current lists.
        downloadAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label compared here must match the text set below. Any other starting label
                // makes the first tap restart the downloads.
                if(downloadAllButton.getText().equals("一键暂停下载任务")){
                    FileDownloader.getImpl().pauseAll();
                    downloadAllButton.setText("继续下载");
                }else{
                    startDownloads(DownlistActivity.this.downloadNames,downloadUrls);
                    downloadAllButton.setText("一键暂停下载任务");
                }
            }
        });
    }

    /**
     * 接收其他线程的消息，准备UI及交互
     */
    private Handler messageHandler = new Handler() {

        // Because the field is initialised while the activity is built on the main thread, the
        // handler uses the main looper. Every case therefore runs on the UI thread and may touch
        // views and the lists.
        @Override
        //接收message并且执行更新UI操作
        public void handleMessage(Message message) {
            switch (message.what) {
                // The play data has arrived; parsePlayData fills the lists and refreshes the grid.
                case 0:
                    parsePlayData(playData);
                    episodeAdapter.notifyDataSetChanged();
                    break;
                case 5:
                    // 广告图加载
                    if(adImageUrl !=null &&!adImageUrl.equals("")){
                        Glide.with(DownlistActivity.this)
                                .load(adImageUrl)
                                .into(adImage);
                    }
                    // The click handler is set only for a non-empty link, so an ad without a link
                    // cannot be clicked.
                    if(adLink !=null &&!adLink.equals("")){
                        adImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent jumpWeb = new Intent();
                                jumpWeb.setAction("android.intent.action.VIEW");
                                Uri content_url = Uri.parse(adLink);
                                jumpWeb.setData(content_url);
                                startActivity(jumpWeb);
                            }
                        });
                    }
                    break;
                // Posted by the resolution steps on a parse error or an empty result.
                case 6:
                    showParseError();
                    break;
                case 7:
                    // 解析出的下载地址，在主线程加入下载列表
                    downloadUrls.add((String) message.obj);
                    // arg1 is the grid position, so the title at that index is paired with the URL
                    // carried in obj.
                    downloadNames.add(episodeTitles.get(message.arg1));
                    break;
            }
        }
    };
}
