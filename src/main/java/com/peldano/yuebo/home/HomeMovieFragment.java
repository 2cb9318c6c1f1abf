/*
 * Shows a home feed of movies in a RecyclerView, built from a rotating banner row, a title row and
 * rows of three grid tiles, filled from the getHomeMBan and getHomeMovie endpoints. requestData
 * fetches each endpoint with OkHttp off the UI thread and posts the body to handler, tagged 1 for
 * banner data and 2 for movie data. handleMessage rebuilds the shared lists from the JSON array,
 * notifies the adapter and toggles the empty view. The adapter derives its rows from those lists
 * alone. Setup, pull-to-refresh, load-more and the empty view each request both endpoints, and
 * tapping a slide or tile opens PlayActivity with the video's v_id.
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
 * bannerImages, bannerItems and gridItems are shared by the handler, the gesture listeners and the
 * adapter. Only bannerImages exists before onCreateView runs.
 */
public class HomeMovieFragment extends Fragment {

    private RecyclerView recyclerView;
    private SmartRefreshLayout refreshLayout;
    DeliveryHeader deliveryHeader;
    private TextView emptyView;

    /**
     * Holds the v_spic URLs shown as slides, index-aligned with bannerItems. An empty list makes
     * the adapter report no rows at all.
     */
    ArrayList<String> bannerImages = new ArrayList<>();//轮播图
    private ArrayList<VideoItem> bannerItems;
    /**
     * Movies in reply order, shown three per row. Leftover items beyond a full triple are not
     * displayed.
     */
    private ArrayList<VideoItem> gridItems;

    /**
     * Assigned in setupRefresh before any request goes out, since every handled message ends with
     * notifyDataSetChanged.
     */
    HomeMovieAdapter adapter;

    //handler信息读取更新
    private Handler handler=new Handler()
    {
        // Bound to the looper of the thread that builds the fragment, so parsing and list updates
        // never run on OkHttp's threads. what 1 parses banner data, what 2 parses movie data, and
        // the 0 from onFailure falls through both cases.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String jsonS=msg.obj.toString();
            JSONObject data;
            try {
                // If the text is not a JSON array, this throws before either case runs and the
                // lists stay unchanged.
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
                            // An exception inside the loop goes to the catch with the already
                            // added entries kept. Both lists are appended only after all reads, so
                            // their lengths match.
                            data=jsonArray.getJSONObject(i);
                            VideoItem videoItem=new VideoItem();
                            videoItem.setId(data.getString("v_id"));
                            videoItem.setName(data.getString("v_name"));
                            videoItem.setState(data.getString("v_state"));
                            videoItem.setSpic(data.getString("v_spic"));
                            // Stored at the same index as the VideoItem, which the banner click
                            // lookup depends on.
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
                            // "0" becomes 完结 and any other value n becomes 更新至n, e.g. "3" gives
                            // 更新至3. If getString yields null, equals throws and the loop stops in
                            // the catch.
                            if(data.getString("v_state").equals("0"))//完结
                            {
                                videoItem.setState("完结");
                            }
                            else
                            {
                                videoItem.setState("更新至"+data.getString("v_state"));
                            }

                            videoItem.setSpic(data.getString("v_spic"));
                            // Movie items keep v_pic in addition to v_spic; banner items keep only
                            // v_spic.
                            videoItem.setPic(data.getString("v_pic"));
                            gridItems.add(videoItem);
                        }
                        break;
                }

            } catch (Exception e) {
                if(getActivity()!=null){//not after the fragment has left its activity
                    Toast.makeText(getActivity(),"拉取数据异常",Toast.LENGTH_SHORT).show();
                }
            }
            // Runs for every message, failed or not, so the visible rows always follow the lists.
            adapter.notifyDataSetChanged();
            // The empty view re-requests both endpoints; their replies replace the lists.
            if(adapter.getItemCount()==0){
                // Depends only on bannerImages through getItemCount: movie data without banner
                // data still leaves the feed empty and this view visible.
                emptyView.setVisibility(View.VISIBLE);
                // Each empty result sets a fresh listener, replacing the previous one.
                emptyView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestData("getHomeMBan");
                        requestData("getHomeMovie");
                    }
                });
            }else{
                emptyView.setVisibility(View.GONE);
            }
        }
    };

    public HomeMovieFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * The lists are created before setupRefresh, which attaches the adapter and starts the first
     * requests; handler code and listeners dereference them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_homemovie, container, false);
        emptyView=view.findViewById(R.id.tv_refreash);
        recyclerView=view.findViewById(R.id.rc_homemovie);
        refreshLayout=view.findViewById(R.id.smartll);
        refreshLayout.setEnableRefresh(true);
        refreshLayout.setEnableLoadmore(true);
        bannerItems=new ArrayList<>();
        gridItems=new ArrayList<>();
        setupRefresh();
        return view;
    }

    /**
     * Registers the two gesture listeners, attaches a new adapter, then sends the first banner and
     * movie requests. Relies on the views and lists assigned in onCreateView.
     */
    private void setupRefresh()
    {
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {//刷新
            @Override
            public void onRefresh(final RefreshLayout refreshlayout) {

                // Clearing the lists and notifying right away empties the feed, with getItemCount
                // at 0, until the new replies are parsed.
                bannerItems.clear();
                gridItems.clear();
                bannerImages.clear();
                adapter.notifyDataSetChanged();
                requestData("getHomeMBan");
                requestData("getHomeMovie");

                // The animation ends after a fixed 2000 ms delay, not when the data arrives.
                refreshlayout.finishRefresh(2000);
            }
        });
        refreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {//加载
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                // Load-more re-requests the same data; the replies replace the lists.
                requestData("getHomeMBan");
                requestData("getHomeMovie");
                // Uses the same fixed 2000 ms delay as refresh.
                refreshlayout.finishLoadmore(2000);
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter=new HomeMovieAdapter();
        recyclerView.setAdapter(adapter);
        // The replies can come back in either order. The feed shows rows once the banner reply has
        // filled bannerImages.
        requestData("getHomeMBan");
        requestData("getHomeMovie");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    //okhttp，请求banner相关信息、movie信息
    private void requestData(final String matter){
        // A new client for every request. The URL is appexapi + c/ + matter + .php, e.g. matter
        // getHomeMovie requests <appexapi>c/getHomeMovie.php.
        OkHttpClient client=new OkHttpClient();
        final Request request=new Request.Builder()
                .url(getString(R.string.appexapi)+"c/"+matter+".php")
                .build();

        Call call=client.newCall(request);

        // The callbacks run on an OkHttp worker thread, so they only post messages and leave all
        // list and view work to handler.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failures are logged and handed to the handler, where the exception text fails
                // to parse as JSON: the failure toast shows, and the empty view if nothing is
                // loaded.
                Log.e("this","error**************"+"HomemovieFragment");
                handler.sendMessage(handler.obtainMessage(0,e));
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole body is read as a string, and the status code is not examined before
                // it is handed on.
                String body=response.body().string();
                Message msg= handler.obtainMessage();

                // Only getHomeMBan yields what 1; any other matter yields what 2.
                if(matter.equals("getHomeMBan"))//banner
                {
                    msg.what=1;
                }
                else//movie
                {
                    msg.what=2;
                }

                msg.obj=body;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * A single holder type for banner, title and grid rows. Only the views for the type passed to
     * the constructor are looked up; all other fields stay null.
     */
    class HomeMovieViewHolder extends RecyclerView.ViewHolder {

        //for banner
        Banner banner;
        LinearLayout bannerContainer;

        //for title
        TextView moreButton;

        //for grid，设置为全局变量，具体位置在bindholder中绑定
        ImageView image1,image2,image3;
        TextView title1,title2,title3;
        TextView desc1,desc2,desc3;

        public HomeMovieViewHolder(View itemView, int viewType) {
            super(itemView);
            // Type values 0, 1 and other match bannerType, titleType and gridType in the adapter.
            if(viewType==0)
            {
                banner=itemView.findViewById(R.id.banner);
                bannerContainer=itemView.findViewById(R.id.ll_tjbanner_ky);
            }
            else if(viewType==1)
            {
                moreButton=itemView.findViewById(R.id.tv_gomore);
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
     * Rows are fixed by position: 0 is the banner, 1 is the title, and 2 onward are grid rows of
     * three movies. getItemViewType and bindHolder both use that mapping, so the holder passed to
     * a bind always has the fields it needs.
     */
    private class HomeMovieAdapter extends RecyclerView.Adapter {
        private int bannerType=0;
        private int titleType=1;
        private int gridType=2;
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((HomeMovieViewHolder) holder,position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        //viewType绑定方法
        public HomeMovieViewHolder createHolder(ViewGroup parent, int viewType) {
            // Stays null only for a type other than 0, 1 or 2, which getItemViewType never
            // produces.
            HomeMovieViewHolder holder=null;
            if(viewType==bannerType)
            {
                View itemView= LayoutInflater.from(getContext()).inflate(R.layout.item_banner,parent,false);
                holder=new HomeMovieViewHolder(itemView,bannerType);
            }
            else if(viewType==titleType)
            {
                View itemView= LayoutInflater.from(getContext()).inflate(R.layout.item_smalltitle,parent,false);
                holder=new HomeMovieViewHolder(itemView,titleType);
            }
            else if(viewType==gridType)
            {
                View itemView= LayoutInflater.from(getContext()).inflate(R.layout.item_cannel,parent,false);
                holder=new HomeMovieViewHolder(itemView,gridType);
            }
            return holder;
        }

        //不同viewtype视图绑定
        public void bindHolder(final HomeMovieViewHolder holder, final int position) {
            // For grid row p the items are (p-2)*3, (p-2)*3+1 and (p-2)*3+2; e.g. row 2 shows
            // items 0, 1 and 2. Only full triples are counted, so these indices exist.
            if(position==0)//banner
            {
                holder.banner.setImageLoader(new BannerImageLoader());
                holder.banner.setImages(bannerImages);
                holder.banner.setDelayTime(5000);//轮播时间
                holder.banner.start();
                holder.banner.setOnBannerListener(new OnBannerListener() {
                    @Override
                    public void OnBannerClick(int i) {
                        // Valid because bannerItems and bannerImages are filled in step, so the
                        // slide index maps to the same movie.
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
                // This holder looks up no title view, so only the more text is changed here.
                holder.moreButton.setText("");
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
                Glide.with(HomeMovieFragment.this).load(gridItems.get((position-2)*3).getImage()).into(holder.image1);
                Glide.with(HomeMovieFragment.this).load(gridItems.get((position-2)*3+1).getImage()).into(holder.image2);
                Glide.with(HomeMovieFragment.this).load(gridItems.get((position-2)*3+2).getImage()).into(holder.image3);
                //click
                holder.image1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent=new Intent(getActivity(),PlayActivity.class);
                        // The tap reads gridItems at click time using the position captured at
                        // bind, so it takes the id currently at that index.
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

        //为不同position绑定不同type
        @Override
        public int getItemViewType(int position) {
            // Must stay consistent with bindHolder's position checks, because each holder only has
            // the views for its own type.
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
         * Gives 0 while bannerImages is empty, whatever gridItems holds. With banners present, 7
         * movies give 2 + 2 = 4 rows and the seventh movie is not shown.
         */
        @Override
        public int getItemCount() {
            if(bannerImages.size()==0)
            {
                return 0;
            }
            else {
                //banner与标题2个视图+剩余grid中三个一组
                return 2 + gridItems.size() / 3;
            }
        }
    }

    /**
     * Starts the statistics page record under 主界面; onPause ends it with recordPageEnd, so the two
     * calls bracket the visible period.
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
