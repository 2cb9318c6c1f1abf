/*
 * Builds a home list of a banner followed by up to four titled rows of six videos, filled from a
 * chain of HTTP requests. requestData fetches one endpoint at a time and starts the next only
 * after a reply arrives: first the banner, then four categories. Replies therefore reach the
 * handler in that order. The handler parses each JSON array into the shared lists: the banner
 * reply replaces them, and each category reply appends to recommendVideos. The adapter derives its
 * row count, and which slice of recommendVideos each row shows, from those list sizes, and it is
 * notified after every message. Pull-to-refresh, load-more and the retry text each restart the
 * chain from the banner endpoint.
 */
package com.peldano.yuebo.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.scwang.smartrefresh.header.DeliveryHeader;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.peldano.yuebo.MainActivity;
import com.peldano.yuebo.PlayActivity;
import com.peldano.yuebo.R;
import com.peldano.yuebo.utils.BannerImageLoader;
import com.peldano.yuebo.utils.VideoItem;
import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HomeFragment extends Fragment{
    private SmartRefreshLayout refreshLayout ;
    private RecyclerView recyclerView ;
    HomeAdapter adapter ;
    DeliveryHeader header ;
    private TextView refreshText ;
    /**
     * Items from the four category replies, appended in arrival order. The adapter treats each run
     * of six as one picture row, so indices 6k to 6k+5 belong to the k-th picture row below the
     * banner.
     */
    private ArrayList<VideoItem> recommendVideos ;
    /**
     * Banner items, kept index-aligned with bannerImages because both are filled in the same loop.
     * A banner click at index i opens bannerVideos.get(i).
     */
    private ArrayList<VideoItem> bannerVideos ;
    /**
     * Image addresses (v_spic) shown by the banner. Its size decides whether the list has any rows
     * at all; see getItemCount.
     */
    ArrayList<String> bannerImages = new ArrayList<>() ;
    boolean loaded ;
    /**
     * Order matches the reply order fixed by the switch in requestData, so title k sits above the
     * k-th category's items.
     */
    String [] categoryNames = {"电影","电视剧","动漫","综艺",""} ;
    /**
     * Only endpoints[0] is read. The order of the later requests is written out in requestData's
     * switch, so a change to the chain must be made there as well.
     */
    final String [] endpoints = new String[]{"getHomeBan","getHomeMovie","getHomeTv","getHomeDm","getHomeZy"} ;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with attachToRoot false; the fragment manager attaches the returned view
        // itself.
        View view = inflater.inflate(R.layout.fragment_tuijian ,
                container, false);
        header = (DeliveryHeader) view.findViewById(R.id.fungameheader);
        refreshLayout=(SmartRefreshLayout)view.findViewById(R.id.smartll);
        // Both gestures are enabled here, and initViews sets their listeners.
        refreshLayout.setEnableRefresh(true);
        refreshLayout.setEnableLoadmore(true);
        refreshText = (TextView)view.findViewById(R.id.tv_refreash) ;
        recyclerView = (RecyclerView)view.findViewById(R.id.rc_home) ;
        // The lists are created before initViews starts the first request, because the handler and
        // the adapter both read them.
        bannerVideos = new ArrayList<>() ;
        recommendVideos = new ArrayList<>() ;
        initViews() ;
        return view ;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page timing for the statistics SDK. This call and recordPageEnd in onPause bracket each
        // period the fragment is in the foreground.
        MiStatInterface.recordPageStart(getActivity(), "主界面") ;
    }

    @Override
    public void onPause() {
        super.onPause();
        MiStatInterface.recordPageEnd() ;
    }

    public void initViews(){
        // The request is asynchronous and its reply is handled on the handler's looper, so the
        // adapter created below exists by the time the handler calls notifyDataSetChanged.
        requestData(endpoints[0]);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // Emptying the lists and notifying first makes getItemCount return 0 at once, so
                // the old rows disappear before the new chain refills them.
                bannerVideos.clear();
                recommendVideos.clear();
                bannerImages.clear();
                adapter.notifyDataSetChanged();
                requestData(endpoints[0]) ;
                // Ends the refresh animation after 2000 ms, whether or not any reply has arrived.
                refreshlayout.finishRefresh(2000);
            }
        });
        refreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                // Loading more restarts the whole chain; the banner reply that starts it replaces
                // the banner and recommendation entries.
                requestData(endpoints[0]) ;
                // Same fixed 2000 ms delay as the refresh gesture.
                refreshlayout.finishLoadmore(2000);

            }
        });
        // Vertical list: row 0 is the banner, then title and picture rows alternate, as chosen by
        // getItemViewType.
        LinearLayoutManager manager = new LinearLayoutManager(getContext()) ;
        recyclerView.setLayoutManager(manager);
        adapter = new HomeAdapter() ;
        recyclerView.setAdapter(adapter);
    }

    private void requestData(final String endpoint){
        if (getActivity() == null) return ;//the chain ends once the fragment has left its activity
        OkHttpClient client = new OkHttpClient() ;
        // The base address comes from the appexapi string resource. For getHomeTv, for example,
        // the request goes to that base followed by getHomeTv.php.
        Request request = new Request.Builder().url(getString(R.string.appexapi)+endpoint+".php").build() ;
        Call call = client.newCall(request) ;
        call.enqueue(new Callback() {
            // A failed request does not call the next endpoint, so every category after it stays
            // missing until the next refresh. The failure goes to the handler, where the exception
            // text fails to parse as JSON: the toast shows, and the retry text if nothing is loaded.
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendMessage(handler.obtainMessage(0, e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Runs on OkHttp's worker thread, so the body is passed as text to the handler
                // instead of touching the lists or views here.
                String string=response.body().string();
                Log.e("url","url++"+string);
                Message message=handler.obtainMessage();
                // what 1 marks the banner reply, which replaces the lists. Every other endpoint is
                // a category reply with what 2, which appends.
                if (endpoint.equals("getHomeBan")){
                    message.what=1;
                }else{
                    message.what=2;
                }
                message.obj=string;
                // The message is queued before the next request starts, so handler messages arrive
                // in chain order and recommendVideos fills category by category.
                handler.sendMessage(message);
                // 依次请求下一个分类的数据
                switch (endpoint){
                    // getHomeZy has no case, so its reply ends the chain.
                    case "getHomeBan" :
                        requestData("getHomeMovie");
                        break ;
                    case "getHomeMovie" :
                        requestData("getHomeTv");
                        break ;
                    case "getHomeTv" :
                        requestData("getHomeDm");
                        break ;
                    case "getHomeDm" :
                        requestData("getHomeZy");
                        break ;
                }
            }
        });
    }
    /**
     * One holder class serves all three row layouts. The type passed in decides which group of
     * fields is looked up, and the other groups stay null, so a holder may only be bound at
     * positions of its own type.
     */
    class HomeViewHolder extends RecyclerView.ViewHolder{
        //banner
        Banner banner ;
        LinearLayout bannerContainer ;
        //title
        TextView smallTitle ;
        TextView moreButton ;
        //pic
        TextView name1, desc1 ;
        ImageView pic1 ;
        TextView name2, desc2 ;
        ImageView pic2 ;
        TextView name3, desc3 ;
        ImageView pic3 ;
        TextView name4, desc4 ;
        ImageView pic4 ;
        TextView name5, desc5 ;
        ImageView pic5 ;
        TextView name6, desc6 ;
        ImageView pic6 ;
        public HomeViewHolder(View itemView , int type) {
            super(itemView);
            if (type==0){
           banner = (Banner)itemView.findViewById(R.id.banner) ;
          bannerContainer = (LinearLayout)itemView.findViewById(R.id.ll_tjbanner_ky );
           }else if (type==1){
              //title
              smallTitle = (TextView)itemView.findViewById(R.id.tv_smalltitle) ;
              moreButton = (TextView)itemView.findViewById(R.id.tv_gomore) ;
            }else{
              name1 = (TextView)itemView.findViewById(R.id.tv_name1) ;
              desc1 = (TextView)itemView.findViewById(R.id.tv_des1) ;
              pic1 = (ImageView) itemView.findViewById(R.id.iv_pic1) ;

              name2 = (TextView)itemView.findViewById(R.id.tv_name2) ;
              desc2 = (TextView)itemView.findViewById(R.id.tv_des2) ;
              pic2 = (ImageView) itemView.findViewById(R.id.iv_pic2) ;

              name3 = (TextView)itemView.findViewById(R.id.tv_name3) ;
              desc3 = (TextView)itemView.findViewById(R.id.tv_des3) ;
              pic3 = (ImageView) itemView.findViewById(R.id.iv_pic3) ;

              name4 = (TextView)itemView.findViewById(R.id.tv_name4) ;
              desc4 = (TextView)itemView.findViewById(R.id.tv_des4) ;
              pic4 = (ImageView) itemView.findViewById(R.id.iv_pic4) ;

              name5 = (TextView)itemView.findViewById(R.id.tv_name5) ;
              desc5 = (TextView)itemView.findViewById(R.id.tv_des5) ;
              pic5 = (ImageView) itemView.findViewById(R.id.iv_pic5) ;

              name6 = (TextView)itemView.findViewById(R.id.tv_name6) ;
              desc6 = (TextView)itemView.findViewById(R.id.tv_des6) ;
              pic6 = (ImageView) itemView.findViewById(R.id.iv_pic6) ;
            }
        }
    }

    /**
     * Position 0 is the banner, odd positions are category titles, and even positions from 2 are
     * six-picture rows. The number of rows follows the list sizes.
     */
    private class HomeAdapter extends RecyclerView.Adapter{
        /**
         * View type codes, matched by createHolder, getItemViewType and HomeViewHolder's
         * constructor, which compares against the literals 0 and 1.
         */
        private int bannerType = 0 ;
        private int titleType = 1 ;
        private int picType = 2 ;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createHolder only creates HomeViewHolder instances.
            bindHolder((HomeViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent,viewType) ;
        }

        /**
         * Returns null for any view type other than 0, 1 or 2. getItemViewType() only ever produces those
         * three.
         */
        public HomeViewHolder createHolder(ViewGroup parent , int viewType){
            HomeViewHolder holder = null ;
            if (viewType == bannerType){
                View view = LayoutInflater.from(getContext()).inflate(R.layout.item_banner , parent,false) ;
                holder = new HomeViewHolder(view , bannerType) ;
            }else if (viewType == titleType){
                View view = LayoutInflater.from(getContext()).inflate(R.layout.item_smalltitle , parent , false) ;
                holder = new HomeViewHolder(view , titleType) ;
            }else if (viewType == picType){
                View view = LayoutInflater.from(getContext()).inflate(R.layout.item_smallpic , parent , false) ;
                holder = new HomeViewHolder(view , picType) ;
            }
            return holder ;
        }

        public void bindHolder(HomeViewHolder holder , int position){
            if (position == 0){
              // With no banner images the holder is left untouched. getItemCount returns 0 in that
              // case anyway, so position 0 is only bound once images exist.
              if (bannerImages==null||bannerImages.size()==0){
              }else{
                  // The banner is reconfigured and restarted on every bind, paging every 5000 ms.
                  holder.banner.setImageLoader(new BannerImageLoader());
                  holder.banner.setImages(bannerImages);
                  holder.banner.setDelayTime(5000);
                  holder.banner.start();
                  holder.banner.setOnBannerListener(new OnBannerListener() {
                      @Override
                      public void OnBannerClick(int position) {
                          // The banner's own page index is the index into bannerVideos, which
                          // lines up with bannerImages.
                          String v_id = bannerVideos.get(position).getId() ;
                          Intent intent = new Intent(getActivity() , PlayActivity.class) ;
                          intent.putExtra("v_id",v_id) ;
                          startActivity(intent);
              }
          });
        }
           }else if (position%2 == 1){
              // (position-1)/2 maps title positions 1, 3, 5, 7 to categories 0 to 3. The empty
              // fifth name is never reached, because getItemCount() returns at most 9 rows.
              holder.smallTitle.setText(categoryNames[(position-1)/2]+"推荐") ;
              // The tab opened is the category index plus one: the title at position 3 is category
              // 1 and calls selectTab(2). The cast needs the hosting activity to be a
              // MainActivity.
              holder.moreButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      switch ((position-1)/2){
                          case 0 :
                              ((MainActivity)getActivity()).selectTab(1);
                              break ;
                          case 1 :
                              ((MainActivity)getActivity()).selectTab(2);
                              break ;
                          case 2 :
                              ((MainActivity)getActivity()).selectTab(3);
                              break ;
                          case 3 :
                              ((MainActivity)getActivity()).selectTab(4);
                              break ;
                      }

                  }
              });
            }else{
              // The row at even position p shows items starting at (p/2-1)*6: position 2 gives 0
              // to 5, position 4 gives 6 to 11, and position 8 gives 18 to 23. An index past the
              // end of recommendVideos, for example from a category reply with fewer than six
              // items, throws into the catch below and leaves the cells set so far as they are.
              try{ holder.desc1.setText(recommendVideos.get((position/2-1)*6).getState());
              holder.desc2.setText(recommendVideos.get((position/2-1)*6+1).getState());
              holder.desc3.setText(recommendVideos.get((position/2-1)*6+2).getState());
              holder.desc4.setText(recommendVideos.get((position/2-1)*6+3).getState());
              holder.desc5.setText(recommendVideos.get((position/2-1)*6+4).getState());
              holder.desc6.setText(recommendVideos.get((position/2-1)*6+5).getState());
                holder.name1.setText(recommendVideos.get((position/2-1)*6).getName());
                holder.name2.setText(recommendVideos.get((position/2-1)*6+1).getName());
                Log.e("tv_nn","tv_nn+"+recommendVideos.get((position/2-1)*6+1).getName());
                holder.name3.setText(recommendVideos.get((position/2-1)*6+2).getName());
                holder.name4.setText(recommendVideos.get((position/2-1)*6+3).getName());
                holder.name5.setText(recommendVideos.get((position/2-1)*6+4).getName());
                holder.name6.setText(recommendVideos.get((position/2-1)*6+5).getName());

              // Glide is bound to this fragment, so each load follows the fragment's lifecycle.
              Glide.with(HomeFragment.this)
                      .load(recommendVideos.get((position/2-1)*6).getImageUrl())
                      .into(holder.pic1) ;
              Glide.with(HomeFragment.this)
                      .load(recommendVideos.get((position/2-1)*6+1).getImageUrl())
                      .into(holder.pic2) ;
              Glide.with(HomeFragment.this)
                      .load(recommendVideos.get((position/2-1)*6+2).getImageUrl())
                      .into(holder.pic3) ;
              Glide.with(HomeFragment.this)
                      .load(recommendVideos.get((position/2-1)*6+3).getImageUrl())
                      .into(holder.pic4) ;
              Glide.with(HomeFragment.this)
                      .load(recommendVideos.get((position/2-1)*6+4).getImageUrl())
                      .into(holder.pic5) ;
              Glide.with(HomeFragment.this)
                      .load(recommendVideos.get((position/2-1)*6+5).getImageUrl())
                      .into(holder.pic6) ;
              //监听点击事件
              holder.pic1.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      // Each listener reads recommendVideos when tapped, not when bound, so it
                      // opens whatever item is at that index then. The id is passed under v_id,
                      // the same key the banner click uses.
                      Intent intent = new Intent(getActivity() , PlayActivity.class) ;
                      intent.putExtra("v_id" , recommendVideos.get((position/2-1)*6).getId());
                      startActivity(intent) ;
                  }
              });
                  holder.pic2.setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                          Intent intent = new Intent(getActivity() , PlayActivity.class) ;
                          intent.putExtra("v_id" , recommendVideos.get((position/2-1)*6+1).getId());
                          startActivity(intent) ;
                      }
                  });
                  holder.pic3.setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                          Intent intent = new Intent(getActivity() , PlayActivity.class) ;
                          intent.putExtra("v_id" , recommendVideos.get((position/2-1)*6+2).getId());
                          startActivity(intent) ;
                      }
                  });
                  holder.pic4.setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                          Intent intent = new Intent(getActivity() , PlayActivity.class) ;
                          intent.putExtra("v_id" , recommendVideos.get((position/2-1)*6+3).getId());
                          startActivity(intent) ;
                      }
                  });
                  holder.pic5.setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                          Intent intent = new Intent(getActivity() , PlayActivity.class) ;
                          intent.putExtra("v_id" , recommendVideos.get((position/2-1)*6+4).getId());
                          startActivity(intent) ;
                      }
                  });
                  holder.pic6.setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                          Intent intent = new Intent(getActivity() , PlayActivity.class) ;
                          intent.putExtra("v_id" , recommendVideos.get((position/2-1)*6+5).getId());
                          startActivity(intent) ;
                      }
                  });
            }catch (Exception e){
                // Shown from bind, so the toast appears each time a short row is bound.
                Log.e("error","error++"+e);
                Toast.makeText(getActivity(),"服务器数据异常",Toast.LENGTH_SHORT).show();
            }

            }
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0){
                return bannerType ;
            }
            // For example, 1, 3, 5 and 7 are titles, and 2, 4, 6 and 8 are picture rows.
            return (position % 2 == 1)?titleType:picType ;
        }

        @Override
        public int getItemCount() {

            /**
             * 根据banner数据和推荐数据确定行数
             * */
            if (bannerImages.size() == 0){
                // No banner images means no rows, even when recommended items are present.
                return 0 ;
            }else if ( recommendVideos.size() == 0 ){
                // Banner row only, until the first category reply arrives.
                return 1 ;
            }else if (recommendVideos.size()<12){
                // From here, rows = 1 + 2 * min(4, max(1, n/6)) for n items. n=5 gives 3 (that row
                // then fails in bindHolder), n=13 gives 5, n=20 gives 7, and n=30 is capped at 9.
                return 3 ;
            }else if (recommendVideos.size()<18){
                return 5 ;
            }else if (recommendVideos.size()<24){
                return 7 ;
            }else{
                return 9 ;
            }
        }
    }
    /**
     * 消息处理函数
     * */
    private Handler handler = new Handler(){
        // The Handler is created with the looper of the thread that constructs the fragment, so
        // list changes and notifyDataSetChanged run there, in the order the messages were sent.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // obj is the reply text for what 1 and 2, or the IOException for what 0. what 0
            // matches no case below, so it only reaches the error and retry handling.
            String result = msg.obj.toString() ;
            /**
             * 通过alibaba组件将字符串数据转化为JSON数组
             * */
            try{
                JSONArray array = JSON.parseArray(result);
                switch (msg.what) {
                    case 1:
                        int bannerCount = array.size();
                        // The banner reply starts the chain, so it replaces all three lists.
                        bannerImages.clear();
                        bannerVideos.clear();
                        recommendVideos.clear();
                        for (int i = 0; i < bannerCount; i++) {
                            /**
                             * 遍历JSON数组，组装VideoItem数据
                             * */
                            JSONObject jsonObject = array.getJSONObject(i);
                            // Banner items keep v_state unchanged and get no v_pic, unlike
                            // category items.
                            VideoItem item = new VideoItem();
                            item.setId(jsonObject.getString("v_id"));
                            item.setName(jsonObject.getString("v_name"));
                            item.setState(jsonObject.getString("v_state"));
                            item.setSpic(jsonObject.getString("v_spic"));
                            // Added in the same step as the item, so index i of both lists refers
                            // to the same video.
                            bannerImages.add(jsonObject.getString("v_spic"));
                            bannerVideos.add(item);
                        }
                        break;
                    case 2:
                        int videoCount = array.size();
                        // Category replies append without clearing: four replies of six items fill
                        // indices 0 to 23 in chain order. If a field fails part way, the items
                        // already added stay.
                        for (int i = 0; i < videoCount; i++) {
                            /**
                             * 遍历JSON数组，组装VideoItem数据
                             * */
                            JSONObject jsonObject = array.getJSONObject(i);
                            VideoItem item = new VideoItem();
                            item.setId(jsonObject.getString("v_id"));
                            Log.e("datainfo", "datainfo+" + jsonObject.get("v_id"));
                            item.setName(jsonObject.getString("v_name"));
                            Log.e("datainfo", "datainfo+" + jsonObject.get("v_name"));
                            // A v_state of 0 becomes 完结; any other value n becomes 更新至n, for
                            // example 12 gives 更新至12.
                            if (jsonObject.getString("v_state").equals("0")){
                                item.setState("完结");
                            }else{
                                item.setState("更新至"+jsonObject.getString("v_state"));
                            }
                            item.setSpic(jsonObject.getString("v_spic"));
                            item.setPic(jsonObject.getString("v_pic"));
                            recommendVideos.add(item);
                        }
                        break;
                }
            }catch (Exception e){
                if (getActivity() != null){//not after the fragment has left its activity
                    Toast.makeText(getActivity(),"数据异常，确认网络环境，服务器端数据返回失败",Toast.LENGTH_SHORT).show();
                }
            }

            // Runs after both success and failure, so the rows and the retry text always reflect
            // the current list sizes.
            adapter.notifyDataSetChanged() ;
            // With no banner data the list has no rows, and the retry text is shown instead.
            // Tapping it restarts the chain from getHomeBan, whose reply replaces the lists.
            if (adapter.getItemCount()==0){
                /**
                 * 没有数据时显示重新请求入口
                 * */
                refreshText.setVisibility(View.VISIBLE);
                // setOnClickListener replaces the previous listener, so repeated empty replies
                // still leave one listener, and each tap starts one chain.
                refreshText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestData(endpoints[0]);
                    }
                });
            }else{
                // Hidden once banner images exist, whatever the category replies did.
                refreshText.setVisibility(View.GONE);
            }

        }
    } ;
}
