/*
 * Shows a toolbar screen that, for the "audio" show type, presents ten audio tool fragments as
 * swipeable tabs, with a banner ad when a network connection is available. onCreate reads the
 * "show_type" extra, then initViews binds the views, installs the toolbar as the action bar and
 * attaches the banner. setupAudioTabs must come after initViews because it uses the bound
 * viewPager and tabLayout. Within it the steps run in order: the adapter first, then linking the
 * TabLayout, then the custom tab views, which look tabs up by index. The banner's lifecycle is
 * forwarded from onResume, onPause and onDestroy.
 */
package com.velnolin.allinonevideoeditor.musicmeter.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.velnolin.allinonevideoeditor.R;
import com.velnolin.allinonevideoeditor.musicmeter.adapter.ViewPagerAdapter;
import com.velnolin.allinonevideoeditor.musicmeter.application.AppApplication;
import com.velnolin.allinonevideoeditor.musicmeter.fragment.BitrateAudioFragment;
import com.velnolin.allinonevideoeditor.musicmeter.fragment.ConvertAudioFragment;
import com.velnolin.allinonevideoeditor.musicmeter.fragment.CutAudioFragment;
import com.velnolin.allinonevideoeditor.musicmeter.fragment.JoinAudioFragment;
import com.velnolin.allinonevideoeditor.musicmeter.fragment.MixAudioFragment;
import com.velnolin.allinonevideoeditor.musicmeter.fragment.OmitAudioFragment;
import com.velnolin.allinonevideoeditor.musicmeter.fragment.ReverseAudioFragment;
import com.velnolin.allinonevideoeditor.musicmeter.fragment.SpeedAudioFragment;
import com.velnolin.allinonevideoeditor.musicmeter.fragment.SplitAudioFragment;
import com.velnolin.allinonevideoeditor.musicmeter.fragment.VideoToAudioFragment;
import com.velnolin.allinonevideoeditor.musicmeter.widget.MyTextView;

public class CollectionActivity extends AppCompatActivity {

    /**
     * Container the banner AdView is added to; it is looked up in initAdView even when no banner
     * is created.
     */
    RelativeLayout addLayout;
    Toolbar toolbar;
    ViewPager viewPager;
    TabLayout tabLayout;
    ImageView backArrow;
    AdView adView;
    /**
     * Stays null when the intent has no extras or no "show_type" key, which skips the tab setup
     * below.
     */
    String showType;
    Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection);

        // When offline the interstitial load is skipped, and this class does not try it again
        // later.
        if (AppApplication.isNetworkConnected(this)) {
            AppApplication.loadBannerInterstitialAd(this);
        }

        // getExtras returns null when the launching intent carries no extras, hence the check.
        extras = getIntent().getExtras();
        if (extras != null)
            showType = extras.getString("show_type");

        initViews();
        // Only the "audio" type builds the pager and tabs. Any other value, or none, leaves them
        // without an adapter.
        if ("audio".equals(showType))
            setupAudioTabs();

        setupBackArrow();
    }


    private void setupBackArrow() {
        backArrow.setOnClickListener(new BackArrowClickListener(this));
    }


    /**
     * Static nested listener that keeps an explicit reference to the activity and routes the back
     * arrow tap to onBackPressed, so it behaves the same as the system back key.
     */
    static class BackArrowClickListener implements View.OnClickListener {
        private final CollectionActivity activity;

        BackArrowClickListener(CollectionActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.onBackPressed();
        }
    }


    private void setupAudioTabs() {
        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);
        // With ten pages, no page is more than nine positions from the current one, so a limit of
        // 11 keeps every created tab fragment alive while swiping.
        viewPager.setOffscreenPageLimit(11);
        // Runs after setupWithViewPager, which creates one tab per adapter page; before that
        // getTabAt would find no tabs.
        setupTabViews(tabLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.other_menu, menu);
        // The shared menu's save item is hidden on this screen, and the other items stay visible.
        menu.findItem(R.id.action_savefile).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_rate:
                AppApplication.rateApp(this);
                return true;

            case R.id.action_share:
                AppApplication.shareApp(this);
                return true;

            case R.id.action_moreapp:
                AppApplication.openDeveloperPage(this);
                return true;

            case R.id.action_setting:
                startActivity(new Intent(this, SettingActivity.class));
                return true;

            // The up button is consumed here without navigating; the back arrow view handles
            // leaving the screen instead.
            case android.R.id.home:
                return true;
        }
        // Any id not matched above falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }


    /**
     * The order of the addFragment calls fixes the page indices 0 to 9 that setupTabViews relies
     * on. For example, the cut tool is page 1 and gets its custom view from getTabAt(1), so
     * reordering or adding a page needs the matching change there.
     */
    private void setupViewPager(ViewPager viewPager) {

        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new JoinAudioFragment(), getResources().getString(R.string.join_audio));
        adapter.addFragment(new CutAudioFragment(), getResources().getString(R.string.cut_audio));
        adapter.addFragment(new ConvertAudioFragment(), getResources().getString(R.string.convert_audio));
        adapter.addFragment(new OmitAudioFragment(), getResources().getString(R.string.omit_audio));
        adapter.addFragment(new SplitAudioFragment(), getResources().getString(R.string.split_audio));
        adapter.addFragment(new BitrateAudioFragment(), getResources().getString(R.string.bitrate_audio));
        adapter.addFragment(new SpeedAudioFragment(), getResources().getString(R.string.speed_audio));
        adapter.addFragment(new ReverseAudioFragment(), getResources().getString(R.string.reverse_audio));
        adapter.addFragment(new VideoToAudioFragment(), getResources().getString(R.string.video_to_audio));
        adapter.addFragment(new MixAudioFragment(), getResources().getString(R.string.mix_audio));
        viewPager.setAdapter(adapter);
    }

    /**
     * Replaces each of the ten default tab views with a MyTextView inflated from custom_tab,
     * labeled with the same string as the page title at that index. The cast requires custom_tab's
     * root to be a MyTextView, and getTabAt(0) through getTabAt(9) assume the pager holds at least
     * ten pages. Otherwise a ClassCastException or NullPointerException follows.
     */
    private void setupTabViews(TabLayout tabLayout) {

        MyTextView tabOne = (MyTextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        tabOne.setText(getResources().getString(R.string.join_audio));
        tabLayout.getTabAt(0).setCustomView(tabOne);

        MyTextView tabTwo = (MyTextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        tabTwo.setText(getResources().getString(R.string.cut_audio));
        tabLayout.getTabAt(1).setCustomView(tabTwo);

        MyTextView tabThree = (MyTextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        tabThree.setText(getResources().getString(R.string.convert_audio));
        tabLayout.getTabAt(2).setCustomView(tabThree);

        MyTextView tabFour = (MyTextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        tabFour.setText(getResources().getString(R.string.omit_audio));
        tabLayout.getTabAt(3).setCustomView(tabFour);

        MyTextView tabFive = (MyTextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        tabFive.setText(getResources().getString(R.string.split_audio));
        tabLayout.getTabAt(4).setCustomView(tabFive);

        MyTextView tabSix = (MyTextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        tabSix.setText(getResources().getString(R.string.bitrate_audio));
        tabLayout.getTabAt(5).setCustomView(tabSix);

        MyTextView tabseven = (MyTextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        tabseven.setText(getResources().getString(R.string.speed_audio));
        tabLayout.getTabAt(6).setCustomView(tabseven);

        MyTextView tabeight = (MyTextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        tabeight.setText(getResources().getString(R.string.reverse_audio));
        tabLayout.getTabAt(7).setCustomView(tabeight);

        MyTextView tabnine = (MyTextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        tabnine.setText(getResources().getString(R.string.video_to_audio));
        tabLayout.getTabAt(8).setCustomView(tabnine);

        MyTextView tabten = (MyTextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        tabten.setText(getResources().getString(R.string.mix_audio));
        tabLayout.getTabAt(9).setCustomView(tabten);

    }

    /**
     * The toolbar must be found before setSupportActionBar, and it then hosts the menu built in
     * onCreateOptionsMenu.
     */
    private void initViews() {

        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tablayout);
        backArrow = findViewById(R.id.back_arrow);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        initAdView();
    }


    /**
     * A banner is attached only when online and when createBannerAd returns non-null; only then is
     * the add_linear wrapper made visible. Otherwise the wrapper keeps its layout-defined
     * visibility and adView stays null.
     */
    @SuppressLint("WrongConstant")
    private void initAdView() {
        addLayout = findViewById(R.id.addlayout);
        if (AppApplication.isNetworkConnected(this)) {
            adView = AppApplication.createBannerAd(this);
            if (adView != null) {
                findViewById(R.id.add_linear).setVisibility(View.VISIBLE);
                addLayout.addView(adView);
            }
        }
    }

    /**
     * adView is null whenever no banner was attached, so each lifecycle forward checks it first;
     * the ad is resumed, paused or destroyed before the superclass call.
     */
    @Override
    public void onResume() {
        if (adView != null)
            adView.resume();
        super.onResume();
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

}
