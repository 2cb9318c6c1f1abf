/*
 * Shows a TV-series home page as one RecyclerView: an auto-scrolling banner, a title row, then
 * rows of three items. Two endpoints are fetched with OkHttp on background threads, and each body
 * is passed through a main-thread Handler that parses it with fastjson. The Handler then replaces
 * either the banner lists or the grid list and refreshes the adapter. The adapter reads those same
 * lists and shows nothing until the banner list has at least one entry. Pull-to-refresh, load-more
 * and a tap on the empty view all fetch both endpoints again.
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

public class TvSeriesFragment extends Fragment {

    private RecyclerView recyclerView;
    ContentAdapter adapter;
    private SmartRefreshLayout refreshLayout;
    private TextView emptyView;
    /**
     * Filled only from the grid endpoint (what=2) and read three entries per adapter row.
     */
    private ArrayList<VideoItem> gridItems;
    /**
     * Kept index-aligned with bannerImages, because both are cleared and appended in the same
     * loop; a banner click index is looked up here.
     */
    private ArrayList<VideoItem> bannerItems;
    /**
     * Responses from both endpoints arrive here through requestData. message.what tells them
     * apart: 1 is the banner list and 2 is the grid list. Each response holds a whole list and
     * replaces the one it is for.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message message){
            super.handleMessage(message);
            // obj is either the response body string or, on network failure, the IOException;
            // toString covers both.
            String data = message.obj.toString();
            try {
                // Any exception from parsing or reading fields falls into the catch below, so the
                // adapter is still notified afterwards.
                JSONArray jsonArray= JSON.parseArray(data);
                switch (message.what) {
                    case 1:
                        int size = jsonArray.size();
                        // Both banner lists are cleared before the loop so a banner position means
                        // the same entry in each; if a field read throws partway through, the
                        // entries parsed so far remain.
                        bannerImages.clear();
                        bannerItems.clear();
                        for (int i = 0; i < size; i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            VideoItem videoItem=new VideoItem();
                            videoItem.setId(jsonObject.getString("v_id"));
                            videoItem.setName(jsonObject.getString("v_name"));
                            videoItem.setState(jsonObject.getString("v_state"));
                            videoItem.setSmallPic(jsonObject.getString("v_spic"));
                            bannerImages.add(jsonObject.getString("v_spic"));
                            bannerItems.add(videoItem);
                        }
                        break;
                    case 2:
                        int sizea = jsonArray.size();
                        // Cleared before the loop, so each grid response replaces the list; an
                        // exception partway leaves only the entries read before it.
                        gridItems.clear();
                        for (int i = 0; i < sizea; i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            VideoItem videoItem=new VideoItem();
                            videoItem.setId(jsonObject.getString("v_id"));
                            videoItem.setName(jsonObject.getString("v_name"));
                            // A state of "0" becomes the finished label; any other value is
                            // prefixed, e.g. "12" becomes "更新至12". A missing v_state throws here
                            // and ends in the catch.
                            if(jsonObject.getString("v_state").equals("0")){
                                videoItem.setState("完结");
                            }else {
                                videoItem.setState("更新至"+jsonObject.getString("v_state"));
                            }
                            videoItem.setSmallPic(jsonObject.getString("v_spic"));
                            videoItem.setPic(jsonObject.getString("v_pic"));
                            gridItems.add(videoItem);
                        }
                        break;
                }
            }catch (Exception e){
                if (getActivity()!=null){//not after the fragment has left its activity
                    Toast.makeText(getActivity(),"网络异常，服务器数据未下发",Toast.LENGTH_SHORT).show();
                }
            }

            // Runs after success and failure alike, so the list and the empty view always reflect
            // whatever the lists now hold.
            adapter.notifyDataSetChanged();
            // The count is 0 whenever no banner entry is loaded, even if the grid list has items.
            if (adapter.getItemCount()==0){
                emptyView.setVisibility(View.VISIBLE);
                // The listener is set again each time the list is found empty; each tap fetches
                // both endpoints.
                emptyView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The replies replace the lists, so entries already present are not
                        // repeated.
                        requestData("getHomeTBan");
                        requestData("getHomeTv");
                    }
                });
            }else {
                emptyView.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Banner image URLs from v_spic, handed to the Banner widget; its size alone decides whether
     * the adapter shows anything.
     */
    ArrayList<String> bannerImages = new ArrayList<>();
    boolean loaded;
    DeliveryHeader deliveryHeader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hometv, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.rc_hometv);
        refreshLayout = (SmartRefreshLayout) view.findViewById(R.id.smartll);
        refreshLayout.setEnableRefresh(true);
        refreshLayout.setEnableLoadmore(true);
        emptyView = (TextView) view.findViewById(R.id.tv_refreash);
        // The lists are created before setupRefresh, which sends the first requests whose
        // responses the handler writes into them.
        bannerItems = new ArrayList<>();
        gridItems = new ArrayList<>();
        setupRefresh();
        return view;
    }

    /**
     * Wires refresh and load-more, then creates the adapter before the first requests, because the
     * handler calls adapter.notifyDataSetChanged when a response arrives.
     */
    private void setupRefresh() {
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // Emptying all three lists and notifying at once hides every row until new
                // responses arrive; the empty view is only updated by the handler.
                bannerItems.clear();
                gridItems.clear();
                bannerImages.clear();
                adapter.notifyDataSetChanged();
                requestData("getHomeTBan");
                requestData("getHomeTv");
                // The refresh animation is closed after 2000 ms whatever the state of the two
                // requests.
                refreshlayout.finishRefresh(2000);
            }
        });
        refreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                // The same endpoints again; their responses replace the lists.
                requestData("getHomeTBan");
                requestData("getHomeTv");
                // Closed after 2000 ms like the refresh; no further page is requested, so the list
                // size does not grow.
                refreshlayout.finishLoadmore(2000);
            }
        });
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(manager);
        adapter = new ContentAdapter();
        recyclerView.setAdapter(adapter);
        // The two requests run independently and may answer in either order; each response updates
        // only its own lists.
        requestData("getHomeTBan");
        requestData("getHomeTv");

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * 请求服务器数据
     * @param category  服务器接口名称
     */
    private void requestData(final String category) {
        // A new client is built per call; enqueue runs the request and its callbacks off the main
        // thread, which is why results go through the handler.
        OkHttpClient okHttpClient = new OkHttpClient();
        // For category "getHomeTv" the URL is the appexapi string followed by "c/getHomeTv.php";
        // getString needs the fragment to be attached.
        Request request = new Request.Builder().url(getString(R.string.appexapi)+"c/"+category+".php")
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is logged and handed to the handler, where the exception text
                // fails to parse as JSON: the toast shows, and the empty view if nothing is loaded.
                Log.e("this", "error************Hometv");
                // what is 0 here, which matches neither case in the handler.
                handler.sendMessage(handler.obtainMessage(0, e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The HTTP status is not checked, so any body, including an error page, goes
                // through the same parse path.
                String data = response.body().string();
                Message message = handler.obtainMessage();    //创建一个消息对象
                // The banner endpoint maps to what=1; every other category, here only the grid
                // one, maps to 2.
                if(category.equals("getHomeTBan")){
                    message.what=1;
                }else {
                    message.what=2;
                }
                message.obj=data;
                handler.sendMessage(message);
            }
        });
    }

    /**
     * 列表中banner、标题和三列条目共用的ViewHolder
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        Banner banner;
        LinearLayout bannerLayout;
        TextView moreText,smallTitle;
        ImageView image1,image2,image3;
        TextView name1,name2,name3;
        TextView desc1,desc2,desc3;
        /**
         * Only the views for the given type are looked up; the fields for the other two types stay
         * null, so a holder may only be bound at a position of its own type.
         */
        public ItemViewHolder(View itemView,int viewType) {
            super(itemView);
            if (viewType==0){
                banner = (Banner) itemView.findViewById(R.id.banner);
                bannerLayout = (LinearLayout) itemView.findViewById(R.id.ll_tjbanner_ky);
            }else if (viewType==1){
                moreText = (TextView) itemView.findViewById(R.id.tv_gomore);
                smallTitle = (TextView) itemView.findViewById(R.id.tv_smalltitle);
            }else{
                image1 = (ImageView) itemView.findViewById(R.id.iv_picc1);
                image2 = (ImageView) itemView.findViewById(R.id.iv_picc2);
                image3 = (ImageView) itemView.findViewById(R.id.iv_picc3);
                name1 = (TextView) itemView.findViewById(R.id.tv_namec1);
                name2 = (TextView) itemView.findViewById(R.id.tv_namec2);
                name3 = (TextView) itemView.findViewById(R.id.tv_namec3);
                desc1 = (TextView) itemView.findViewById(R.id.tv_desc1);
                desc2 = (TextView) itemView.findViewById(R.id.tv_desc2);
                desc3 = (TextView) itemView.findViewById(R.id.tv_desc3);
            }
        }
    }

    /**
     * 动态添加视频推荐界面
     */
    private class ContentAdapter extends RecyclerView.Adapter {
        /**
         * These values match the viewType checks in ItemViewHolder: 0 banner, 1 title, 2 grid row.
         */
        private int typeBanner = 0,typeTitle = 1,typeGrid = 2;
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemViewHolder) holder, position);
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
        public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
            // Stays null for a type other than 0–2; getItemViewType never returns one.
            ItemViewHolder itemViewHolder = null;
            if (viewType == typeBanner){
                View viewBanner = LayoutInflater.from(getContext()).inflate(R.layout.item_banner, parent, false);
                itemViewHolder = new ItemViewHolder(viewBanner, typeBanner);
            }else if (viewType == typeTitle){
                View view = LayoutInflater.from(getContext()).inflate(R.layout.item_smalltitle, parent, false);
                itemViewHolder = new ItemViewHolder(view, typeTitle);
            } else if (viewType == typeGrid){
                View view = LayoutInflater.from(getContext()).inflate(R.layout.item_cannel, parent, false);
                itemViewHolder = new ItemViewHolder(view, typeGrid);
            }
            return itemViewHolder;
        }
        public void bindItem(ItemViewHolder itemViewHolder, final int position) {
            // The banner is reconfigured and restarted on every bind of position 0, with the
            // current bannerImages list and a 5000 ms switch interval.
            if (position == 0) {
                itemViewHolder.banner.setImageLoader(new com.peldano.yuebo.utils.BannerImageLoader());//图片加载框架
                itemViewHolder.banner.setImages(bannerImages);
                itemViewHolder.banner.setDelayTime(5000);//5秒切换banner
                itemViewHolder.banner.start();
                itemViewHolder.banner.setOnBannerListener(new OnBannerListener() {
                        @Override
                        public void OnBannerClick(int position) {
                        // This position is the banner's own page index, which lines up with
                        // bannerItems because both lists are filled together.
                        String vID = bannerItems.get(position).getId();
                        Intent intent = new Intent(getActivity(),PlayActivity.class);
                        intent.putExtra("v_id",vID);
                        startActivity(intent);
                    }
                });
            } else if (position == 1) {
                // The "more" text is blanked so the title row shows only the section title.
                itemViewHolder.moreText.setText("");
                itemViewHolder.smallTitle.setText("电视剧推荐");
            } else {
                // Row p shows grid entries 3(p-2) to 3(p-2)+2; e.g. position 3 shows entries 3, 4
                // and 5.
                itemViewHolder.name1.setText(gridItems.get((position-2)*3).getName());
                itemViewHolder.name2.setText(gridItems.get((position-2)*3+1).getName());
                itemViewHolder.name3.setText(gridItems.get((position-2)*3+2).getName());
                itemViewHolder.desc1.setText(gridItems.get((position-2)*3).getState());
                itemViewHolder.desc2.setText(gridItems.get((position-2)*3+1).getState());
                itemViewHolder.desc3.setText(gridItems.get((position-2)*3+2).getState());
                Glide.with(TvSeriesFragment.this).load(gridItems.get((position-2)*3).getImage()).into(itemViewHolder.image1);
                Glide.with(TvSeriesFragment.this).load(gridItems.get((position-2)*3+1).getImage()).into(itemViewHolder.image2);
                Glide.with(TvSeriesFragment.this).load(gridItems.get((position-2)*3+2).getImage()).into(itemViewHolder.image3);
                // position is captured as final; gridItems is read at click time, so after a
                // reload the tap opens whatever entry is then at that index.
                itemViewHolder.image1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), PlayActivity.class);
                        intent.putExtra("v_id",gridItems.get((position-2)*3).getId());
                        startActivity(intent);
                    }
                });
                itemViewHolder.image2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), PlayActivity.class);
                        intent.putExtra("v_id",gridItems.get((position-2)*3+1).getId());
                        startActivity(intent);
                    }
                });
                itemViewHolder.image3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), PlayActivity.class);
                        intent.putExtra("v_id",gridItems.get((position-2)*3+2).getId());
                        startActivity(intent);
                    }
                });
            }
        }
        @Override
        public int getItemViewType(int position) {
            // Position 0 is always the banner and position 1 the title; all later positions are
            // grid rows.
            if (position == 0) {
                return typeBanner;
            } else if (position == 1) {
                return typeTitle;
            } else {
                return typeGrid;
            }
        }
        @Override
        public int getItemCount() {
            // Without banner images the list is empty, and the handler then shows the empty view.
            if (bannerImages.size()==0){
                return 0;
            }else {
                // Two fixed rows plus whole rows of three: with 7 grid entries the count is 2 +
                // 7/3 = 4, and entry 6 is not shown.
                return (1 + 1 + gridItems.size()/3);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts statistics for this page under the name "主界面"; onPause ends it, so the two calls
        // stay paired.
        com.xiaomi.mistatistic.sdk.MiStatInterface.recordPageStart(getActivity(),"主界面");
    }

    @Override
    public void onPause() {
        super.onPause();
        com.xiaomi.mistatistic.sdk.MiStatInterface.recordPageEnd();
    }
}
