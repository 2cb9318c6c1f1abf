/*
 * Hosts the app's main screen: a scrollable tab strip over a five-page ViewPager of category
 * fragments, a toolbar with search and local-video buttons, and a bottom navigation bar. onCreate
 * starts an asynchronous version check, requests runtime permissions, binds the views and builds
 * the pager. The version check fetches a string over HTTP on OkHttp's background thread and posts
 * it to versionHandler, which shows the update dialog on the main thread when the reply differs
 * from "6". The fragments list and tabTitles are parallel arrays that the pager adapter reads by
 * position.
 */
package com.peldano.yuebo;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldano.yuebo.home.HomeDmFragment;
import com.peldano.yuebo.home.HomeFragment;
import com.peldano.yuebo.home.HomeMovieFragment;
import com.peldano.yuebo.home.TvSeriesFragment;
import com.peldano.yuebo.home.VarietyFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.weyye.hipermission.HiPermission;
import me.weyye.hipermission.PermissionCallback;
import me.weyye.hipermission.PermissionItem;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivity extends AppCompatActivity{

    private Fragment currentFragment;
    /**
     * Filled in setupViewPager in the same order as tabTitles; the adapter indexes both by the
     * same position.
     */
    private List<Fragment> fragments;
    private ViewPager viewPager;
    private Toolbar toolbar;

    private ImageView searchView;
    private TabLayout tabLayout;

    private TextView titleView;
    /**
     * Its length sets the page count, so it must stay the same size as fragments.
     */
    private String[] tabTitles = {"推荐","电影", "电视剧", "动漫","综艺"};

    /**
     * Created during activity construction on the main thread, so messages sent from OkHttp's
     * callback thread are handled on the UI thread where the dialog can be shown.
     */
    private Handler versionHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Only what == 1 is handled, which is the value checkVersion sets; other codes are
            // ignored.
            switch (msg.what){
                case 1:
                    Log.e("version","version+:"+msg.obj);
                    // Any reply body other than exactly "6", including an error page or empty
                    // body, triggers the update prompt, unless the activity is already destroyed.
                    if (!msg.obj.equals("6") && !getSupportFragmentManager().isDestroyed()){
                        showUpdateDialog();
                    }
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    });


    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Returning true marks the tapped item as selected; unknown ids return false so the
            // selection does not change.
            boolean result = true;
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    break;
                case R.id.navigation_notifications:
                    // Opens the user screen while still returning true, so the notifications tab
                    // stays highlighted.
                    Intent personal = new Intent(MainActivity.this,UserActivity.class);
                    startActivity(personal);

                    break;
                case R.id.navigation_dashboard:
                    break;
                default:
                    result = false;
                    break;
            }
            return result;
        }

    };
    /**
     * Both buttons open the download URL from resources in a VIEW intent, so neither choice skips
     * the update page.
     */
    private void showUpdateDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
        dialog.setTitle(R.string.haveanewversion);
        dialog.setMessage(R.string.versiontips);
        dialog.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(getString(R.string.appdownloadurl));
                intent.setData(content_url);
                startActivity(intent);
                dialog.dismiss();
            }
        });
        // The exit button repeats the positive button's action: it opens the same download URL and
        // dismisses the dialog.
        dialog.setNegativeButton(R.string.exit_button, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(getString(R.string.appdownloadurl));
                intent.setData(content_url);
                startActivity(intent);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Runs asynchronously; its reply arrives through versionHandler after onCreate has
        // returned.
        checkVersion();

        // Asks for phone state, storage and fine location, each with its own label and icon for
        // the permission prompt.
        List<PermissionItem> permissionItems = new ArrayList<>();
        permissionItems.add(new PermissionItem(Manifest.permission.READ_PHONE_STATE, "手机状态", R.drawable.permission_ic_phone));
        permissionItems.add(new PermissionItem(Manifest.permission.WRITE_EXTERNAL_STORAGE, "存储空间", R.drawable.permission_ic_storage));
        permissionItems.add(new PermissionItem(Manifest.permission.ACCESS_FINE_LOCATION, "位置信息", R.drawable.permission_ic_location));
        HiPermission.create(this)
                .permissions(permissionItems)
                .checkMutiPermission(new PermissionCallback() {
                    // All four callbacks are empty, so startup continues the same way whether
                    // permissions are granted or denied.
                    @Override
                    public void onClose() {

                    }

                    @Override
                    public void onFinish() {

                    }

                    @Override
                    public void onDeny(String permissionName, int permissionIndex) {

                    }

                    @Override
                    public void onGuarantee(String permissionName, int permissionIndex) {

                    }
                });
        // Must run before the lines below, which use tabLayout, searchView and the viewPager set
        // here.
        initViews();
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this,SearActivity.class);
                startActivity(intent);
            }
        });
        setupViewPager();
        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(navigationListener);
        ImageView imgbtn = (ImageView) findViewById(R.id.btnRight);
        imgbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(MainActivity.this, LocalMovieActivity.class);
                startActivity(intent);

            }
        });

    }

    /**
     * Builds the five fragments in tab order, attaches the adapter and links the tab strip to the
     * pager.
     */
    private void setupViewPager() {
        HomeFragment homeFragment = new HomeFragment();
        HomeMovieFragment homeMovieFragment = new HomeMovieFragment();
        TvSeriesFragment tvFragment = new TvSeriesFragment();
        HomeDmFragment dmFragment = new HomeDmFragment();
        VarietyFragment varietyFragment = new VarietyFragment();
        fragments = new ArrayList<>();
        fragments.add(homeFragment);
        fragments.add(homeMovieFragment);
        fragments.add(tvFragment);
        fragments.add(dmFragment);
        fragments.add(varietyFragment);

        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(tabPagerAdapter);
        // A limit of 5 covers all four pages next to any selected one, so every fragment stays
        // alive while the user swipes.
        viewPager.setOffscreenPageLimit(5);
        tabLayout.setupWithViewPager(viewPager);
        // Fills the tabs again from the adapter's titles after setupWithViewPager has linked the
        // pager.
        tabLayout.setTabsFromPagerAdapter(tabPagerAdapter);

    }

    private void initViews(){
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout)findViewById(R.id.tb_dh);
        toolbar = (Toolbar)findViewById(R.id.tlbar);
        searchView = (ImageView)findViewById(R.id.iv_searchlo);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Records the end of the page visit with MiStatInterface each time the activity pauses.
        com.xiaomi.mistatistic.sdk.MiStatInterface.recordPageEnd();
    }

    /**
     * Lets other code switch the pager to a tab; index must be within 0 to 4.
     */
    public void selectTab(int index) {
        viewPager.setCurrentItem(index);
    }



    /**
     * Serves fragments and titles by position from the activity's two parallel collections.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt instance instead of creating one, so each page keeps the
            // fragment made in setupViewPager.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // The count comes from tabTitles; with five titles and five fragments, positions 0 to
            // 4 are valid in both.
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    };


    //判断版本号
    public void checkVersion(){

        // A new client is created for each check; the request goes to the version URL stored in
        // resources.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(getString(R.string.versionurl))
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole body is read as a string on OkHttp's callback thread; it is compared
                // as text, so "6" with trailing whitespace or a newline would still trigger the
                // dialog.
                final String responseData = response.body().string();
                Message msg = new Message();
                msg.what = 1;
                msg.obj = responseData;
                // Hands the reply to versionHandler instead of touching UI here, since this
                // callback is not on the main thread.
                versionHandler.sendMessage(msg);
            }
        });
    }

}
