/*
 * Shows a home feed of videos in a RecyclerView, built from a rotating banner row, a title row and
 * rows of three grid tiles, all filled from two JSON endpoints. requestData fetches an endpoint
 * with OkHttp off the UI thread and posts the raw reply to handler, tagged 1 for banner data and 2
 * for grid data. handleMessage parses the array, rebuilds bannerItems and bannerImages or
 * gridItems, then notifies the adapter and shows or hides the empty view. The adapter reads those
 * shared lists directly, so its row count and every bind reflect the last parsed replies. Initial
 * setup, pull-to-refresh, load-more and the empty view each request both endpoints, and tapping a
 * banner slide or grid tile opens PlayActivity with that video's v_id.
 */
package com.peldano.yuebo.home;

import android.content.Context;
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
import com.peldano.yuebo.PlayActivity;
import com.peldano.yuebo.R;
import com.peldano.yuebo.utils.BannerImageLoader;
import com.peldano.yuebo.utils.VideoItem;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The three data lists are shared by the handler, the refresh listeners and the adapter.
 * bannerImages exists from construction, while bannerItems and gridItems are created in
 * onCreateView.
 */
public class HomeDmFragment extends Fragment {

    private RecyclerView recyclerView;

    private TextView emptyView;

    private SmartRefreshLayout refreshLayout;
    DeliveryHeader deliveryHeader;
    /**
     * Image URLs taken from v_spic, kept index-aligned with bannerItems so a slide index also
     * picks its video. Its size alone decides whether the adapter shows any rows.
     */
    ArrayList<String> bannerImages = new ArrayList<>();//轮播图
    private ArrayList<VideoItem> bannerItems;
    /**
     * Grid videos in reply order, shown three per row. A count not divisible by three leaves the
     * last one or two items off screen.
     */
    private ArrayList<VideoItem> gridItems;

    /**
     * Created in setupRefresh before the first request is sent, because handleMessage calls
     * notifyDataSetChanged on every message, including failures.
     */
    HomeDmAdapter adapter;

    //handler信息读取更新
    private Handler handler=new Handler()
    {
        // The no-argument Handler is bound to the looper of the thread that constructs the
        // fragment, so list changes and view updates happen there instead of on OkHttp's worker
        // threads. msg.what picks the parser: 1 for banner, 2 for grid. The 0 sent by onFailure
        // matches no case.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String jsonS=msg.obj.toString();
            JSONObject data;
            try{
                // A reply that is not a JSON array throws here, so neither case runs and the lists
                // keep their previous contents.
                JSONArray jsonArray= JSON.parseArray(jsonS);
                switch (msg.what)
                {
                    case 1://bannerInfo
                        int bannLen=jsonArray.size();
                        // Each reply holds the whole list, so it replaces what was there.
                        bannerImages.clear();
                        bannerItems.clear();
                        for(int i=0;i<bannLen;i++)
                        {
                            // If an entry makes this loop throw, the catch takes over and the
                            // entries added so far stay. Both adds come after every read, so the
                            // two banner lists keep equal length.
                            data=jsonArray.getJSONObject(i);
                            VideoItem videoItem=new VideoItem();
                            videoItem.setId(data.getString("v_id"));
                            videoItem.setName(data.getString("v_name"));
                            videoItem.setState(data.getString("v_state"));
                            videoItem.setSpic(data.getString("v_spic"));
                            // Added at the same index as its VideoItem; the banner click handler
                            // depends on this pairing.
                            bannerImages.add(data.getString("v_spic"));
                            bannerItems.add(videoItem);
                        }
                        break;
                    case 2://gridinfo
                        int gridLen=jsonArray.size();
                        gridItems.clear();
                        for(int i=0;i<gridLen;i++)
                        {
                            data=jsonArray.getJSONObject(i);
                            VideoItem videoItem=new VideoItem();
                            videoItem.setId(data.getString("v_id"));
                            videoItem.setName(data.getString("v_name"));
                            // A v_state of "0" marks a finished series and becomes 完结; any other
                            // value n becomes 更新至n, e.g. "12" gives 更新至12. If getString yields
                            // null, equals throws and the loop ends in the catch.
                            if(data.getString("v_state").equals("0"))//完结
                            {
                                videoItem.setState("完结");
                            }
                            else
                            {
                                videoItem.setState("更新至"+data.getString("v_state"));
                            }

                            videoItem.setSpic(data.getString("v_spic"));
                            // Grid items store both v_spic and v_pic, while banner items store
                            // only v_spic.
                            videoItem.setPic(data.getString("v_pic"));
                            gridItems.add(videoItem);
                        }
                        break;
                }

            } catch (Exception e) {
                if(getActivity()!=null){//not after the fragment has left its activity
                    Toast.makeText(getActivity(),"数据获取失败，服务器通信失败",Toast.LENGTH_SHORT).show();
                }
            }
            // Runs after every message, successful or not, so the rows and the empty view always
            // match the lists' current contents.
            adapter.notifyDataSetChanged();
            // Tapping the empty view fetches both endpoints again; their replies replace the lists.
            if(adapter.getItemCount()==0){
                // getItemCount is 0 only when bannerImages is empty. If grid data exists but
                // banner data does not, this view still shows and no grid rows appear.
                emptyView.setVisibility(View.VISIBLE);
                // The listener is set again on every empty result, replacing the previous one.
                emptyView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestData("getHomeDBan");
                        requestData("getHomeDm");
                    }
                });
            }else{
                emptyView.setVisibility(View.GONE);
            }
        }
    };

    public HomeDmFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    /**
     * Creates bannerItems and gridItems before calling setupRefresh, because that call attaches
     * the adapter and sends the first requests. The handler, the adapter and the listeners all
     * dereference these lists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_homedm, container, false);
        emptyView=view.findViewById(R.id.tv_refreash);
        recyclerView=view.findViewById(R.id.rc_homedm);
        deliveryHeader=view.findViewById(R.id.fungameheader);
        refreshLayout=view.findViewById(R.id.smartll);
        refreshLayout.setEnableRefresh(true);
        refreshLayout.setEnableLoadmore(true);
        bannerItems=new ArrayList<>();
        gridItems=new ArrayList<>();
        setupRefresh();
        return view;
    }

    /**
     * Registers both gesture listeners, attaches a new adapter to the RecyclerView, then sends the
     * first pair of requests. Must run after the lists and views are assigned in onCreateView.
     */
    private void setupRefresh()
    {
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {//刷新

            @Override
            public void onRefresh(final RefreshLayout refreshlayout) {

                // Clears all three lists and notifies the adapter at once, so getItemCount drops
                // to 0 and the feed stays empty until fresh replies arrive.
                bannerItems.clear();
                gridItems.clear();
                bannerImages.clear();
                adapter.notifyDataSetChanged();

                requestData("getHomeDBan");
                requestData("getHomeDm");
                // Ends the refresh animation after a fixed 2000 ms delay, whether or not the
                // replies have come back by then.
                refreshlayout.finishRefresh(2000);
            }
        });
        refreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {//加载
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {

                // Load-more fetches the same endpoints again; their replies replace the lists.
                requestData("getHomeDBan");
                requestData("getHomeDm");
                // Uses the same fixed 2000 ms delay as refresh.
                refreshlayout.finishLoadmore(2000);

            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter=new HomeDmAdapter();
        recyclerView.setAdapter(adapter);
        // The two replies may arrive in either order. Rows appear only once the banner reply has
        // filled bannerImages.
        requestData("getHomeDBan");
        requestData("getHomeDm");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    //okhttp，请求banner相关信息、homedm信息
    private void requestData(final String matter){

        // Builds a new client for each call. The URL is the appexapi string resource followed by
        // c/<matter>.php, so matter getHomeDm requests <appexapi>c/getHomeDm.php.
        OkHttpClient client=new OkHttpClient();

        final Request request=new Request.Builder()
                .url(getString(R.string.appexapi)+"c/"+matter+".php")
                .build();

        Call call=client.newCall(request);

        // enqueue returns at once and runs the callbacks on an OkHttp worker thread, so both
        // callbacks only post messages to handler and never touch the lists or views.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is logged and handed to the handler, where the exception text
                // fails to parse as JSON: the failure toast shows, and the empty view if nothing
                // is loaded.
                Log.e("this","error********"+"HOmedmFragment");
                handler.sendMessage(handler.obtainMessage(0,e));

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reads the whole body into a string without checking the HTTP status, so a
                // non-success reply's body is passed to the handler and parsed like any other.
                String body=response.body().string();
                Message msg= handler.obtainMessage();

                // Only getHomeDBan maps to what 1; every other matter, including getHomeDm, maps
                // to what 2.
                if(matter.equals("getHomeDBan"))
                {
                    msg.what=1;
                }
                else
                {
                    msg.what=2;//getHomeDm
                }

                msg.obj=body;
                handler.sendMessage(msg);
            }
        });

    }

    /**
     * One holder class serves all three row types. The constructor looks up only the views for its
     * type and leaves the other fields null, so each bind may touch only the fields matching its
     * row's type.
     */
    class HomeDmViewHolder extends RecyclerView.ViewHolder {

        //for banner
        Banner banner;
        LinearLayout bannerContainer;

        //for title
        TextView smallTitle;
        TextView moreButton;

        //for grid，设置为全局变量，具体位置在bindholder中绑定
        ImageView image1,image2,image3;
        TextView title1,title2,title3;
        TextView desc1,desc2,desc3;

        public HomeDmViewHolder(View itemView,int viewtype) {
            super(itemView);
            // 0, 1 and any other value correspond to the adapter's bannerType, titleType and
            // gridType.
            if(viewtype==0)
            {
                banner=itemView.findViewById(R.id.banner);
                bannerContainer=itemView.findViewById(R.id.ll_tjbanner_ky);
            }
            else if(viewtype==1)
            {
                moreButton=itemView.findViewById(R.id.tv_gomore);
                smallTitle=itemView.findViewById(R.id.tv_smalltitle);
            }
            else{
                //grid images
                image1=itemView.findViewById(R.id.iv_picc1);
                image2=itemView.findViewById(R.id.iv_picc2);
                image3=itemView.findViewById(R.id.iv_picc3);

                //grid name
                title1=itemView.findViewById(R.id.tv_namec1);
                title2=itemView.findViewById(R.id.tv_namec2);
                title3=itemView.findViewById(R.id.tv_namec3);

                //grid state
                desc1=itemView.findViewById(R.id.tv_desc1);
                desc2=itemView.findViewById(R.id.tv_desc2);
                desc3=itemView.findViewById(R.id.tv_desc3);


            }

        }
    }

    /**
     * Row layout is fixed by position: 0 is the banner, 1 is the title, and 2 onward are grid
     * rows. getItemViewType and bindHolder both branch on position and must agree, because
     * bindHolder uses only the holder fields filled for that type.
     */
    private class HomeDmAdapter extends RecyclerView.Adapter {

        private int bannerType=0;
        private int titleType=1;
        private int gridType=2;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((HomeDmViewHolder) holder,position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent,viewType);
        }

        /**
         * Inflates the layout for the given type. The holder stays null for a type outside 0–2,
         * which getItemViewType never returns.
         */
        public HomeDmViewHolder createHolder(ViewGroup parent, int viewType) {
            HomeDmViewHolder holder=null;
            if(viewType==bannerType)
            {
                View itemView= LayoutInflater.from(getContext()).inflate(R.layout.item_banner,parent,false);
                holder=new HomeDmViewHolder(itemView,bannerType);
            }
            else if(viewType==titleType)
            {
                View itemView= LayoutInflater.from(getContext()).inflate(R.layout.item_smalltitle,parent,false);
                holder=new HomeDmViewHolder(itemView,titleType);
            }
            else if(viewType==gridType)
            {
                View itemView= LayoutInflater.from(getContext()).inflate(R.layout.item_cannel,parent,false);

                holder=new HomeDmViewHolder(itemView,gridType);
            }

            return holder;
        }

        /**
         * Grid row p shows gridItems (p-2)*3 through (p-2)*3+2; e.g. row 3 shows items 3, 4 and 5.
         * getItemCount counts only full triples, so all three indices exist for the lists as
         * counted.
         */
        public void bindHolder(final HomeDmViewHolder holder, final int position) {

            if(position==0)//banner
            {
                // The banner setup repeats on every bind of row 0 and is given the shared
                // bannerImages list. Slides rotate every 5000 ms.
                holder.banner.setImageLoader(new BannerImageLoader());
                holder.banner.setImages(bannerImages);
                holder.banner.setDelayTime(5000);//轮播时间
                holder.banner.start();
                holder.banner.setOnBannerListener(new OnBannerListener() {
                    @Override
                    public void OnBannerClick(int i) {
                        // Slide index i is valid for bannerItems because both lists are filled
                        // together.
                        String vID=bannerItems.get(i).getId();
                        //页面跳转，传递vid
                        Intent intent=new Intent(getActivity(), PlayActivity.class);
                        intent.putExtra("v_id",vID);
                        startActivity(intent);
                    }
                });
            }
            else if(position==1)//title
            {
                // The title row uses fixed text and no reply data.
                holder.moreButton.setText("");
                holder.smallTitle.setText("动漫推荐");

            }
            else//grid
            {
                //title
                holder.title1.setText(gridItems.get((position-2)*3).getName());
                holder.title2.setText(gridItems.get((position-2)*3+1).getName());
                holder.title3.setText(gridItems.get((position-2)*3+2).getName());

                //desc
                holder.desc1.setText(gridItems.get((position-2)*3).getState());
                holder.desc2.setText(gridItems.get((position-2)*3+1).getState());
                holder.desc3.setText(gridItems.get((position-2)*3+2).getState());

                //image
                Glide.with(HomeDmFragment.this).load(gridItems.get((position-2)*3).getImage()).into(holder.image1);
                Glide.with(HomeDmFragment.this).load(gridItems.get((position-2)*3+1).getImage()).into(holder.image2);
                Glide.with(HomeDmFragment.this).load(gridItems.get((position-2)*3+2).getImage()).into(holder.image3);

                //click
                holder.image1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent=new Intent(getActivity(),PlayActivity.class);
                        // position is captured at bind time, but gridItems is read when the tap
                        // happens, so the id comes from whatever the list holds at that moment.
                        intent.putExtra("v_id",gridItems.get((position-2)*3).getId());
                        startActivity(intent);
                    }
                });
                holder.image2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent=new Intent(getActivity(),PlayActivity.class);
                        intent.putExtra("v_id",gridItems.get((position-2)*3+1).getId());
                        startActivity(intent);
                    }
                });
                holder.image3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent=new Intent(getActivity(),PlayActivity.class);
                        intent.putExtra("v_id",gridItems.get((position-2)*3+2).getId());
                        startActivity(intent);
                    }
                });
            }
        }

        @Override
        public int getItemViewType(int position) {
            if(position==0)
            {
                return bannerType;
            }
            else if(position==1)
            {
                return titleType;
            }
            else
            {
                return gridType;
            }
        }

        /**
         * Returns 0 whenever bannerImages is empty, even if grid data has arrived. Otherwise it
         * returns 2 fixed rows plus whole triples; e.g. 10 grid items give 2 + 3 = 5 rows, and
         * item 9 is not shown.
         */
        @Override
        public int getItemCount() {
            if(bannerImages.size()==0)
            {
                return 0;
            }
            else
            {
                return 2+gridItems.size()/3;
            }
        }
    }

    /**
     * Reports a page start to the statistics SDK under the label 主界面. The recordPageEnd call in
     * onPause closes it, pairing the two across the time the fragment is visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        com.xiaomi.mistatistic.sdk.MiStatInterface.recordPageStart(getActivity(),"主界面");
    }

    @Override
    public void onPause() {
        super.onPause();
        com.xiaomi.mistatistic.sdk.MiStatInterface.recordPageEnd();
    }
}
