/*
 * Shows a settings screen whose rows open the language picker, or rate the app, share it or open
 * the developer page through AppApplication helpers. A toolbar menu offers the same actions plus a
 * saved-audio list. initViews must run before setClickListeners, because it assigns every view the
 * listeners are attached to. A text view shows the language name for the stored "selected_lang"
 * index, and a banner ad is added only when the network is connected.
 */
package com.velnolin.allinonevideoeditor.musicmeter.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.velnolin.allinonevideoeditor.R;
import com.velnolin.allinonevideoeditor.musicmeter.application.AppApplication;
import com.velnolin.allinonevideoeditor.musicmeter.widget.MyTextView;

public class SettingActivity extends AppCompatActivity {
    SharedPreferences preferences;
    RelativeLayout adContainer;
    MyTextView enjoyText;
    ImageView backArrow;
    LinearLayout settingLayout, rateAppLayout, shareAppLayout, moreAppLayout;
    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initViews();
        setClickListeners();


    }

    private void setClickListeners() {
        backArrow.setOnClickListener(new BackClickListener(this));
        settingLayout.setOnClickListener(new LanguageClickListener(this));
        rateAppLayout.setOnClickListener(new RateAppClickListener(this));
        moreAppLayout.setOnClickListener(new MoreAppClickListener(this));
        shareAppLayout.setOnClickListener(new ShareAppClickListener(this));
    }

    class ShareAppClickListener implements View.OnClickListener {
        final SettingActivity activity;

        ShareAppClickListener(SettingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            AppApplication.shareApp(activity);
        }
    }

    class MoreAppClickListener implements View.OnClickListener {
        final SettingActivity activity;

        MoreAppClickListener(SettingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            AppApplication.openDeveloperPage(activity);
        }
    }

    class RateAppClickListener implements View.OnClickListener {
        final SettingActivity activity;

        RateAppClickListener(SettingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            AppApplication.rateApp(activity);
        }
    }

    class LanguageClickListener implements View.OnClickListener {
        final SettingActivity activity;

        LanguageClickListener(SettingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            // Opens the picker on top of this activity. The language label here is filled only in
            // initViews, not in onResume.
            activity.startActivity(new Intent(activity, ChangeLanguageActivity.class));
        }
    }

    class BackClickListener implements View.OnClickListener {
        final SettingActivity activity;

        BackClickListener(SettingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // BackClickListener calls the activity's onBackPressed, which only defers to the
            // default behaviour.
            onBackPressed();
        }
    }


    private void initViews() {
        preferences = AppApplication.getPreferences(this);

        backArrow = findViewById(R.id.back_arrow);

        settingLayout = findViewById(R.id.setting_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        moreAppLayout = (LinearLayout) findViewById(R.id.more_app);
        shareAppLayout = (LinearLayout) findViewById(R.id.share_app);
        enjoyText = findViewById(R.id.enjoy_txt);
        // The index defaults to 0, which gives the English label. Any value outside 0 to 10
        // matches no branch and leaves the text as the layout sets it.
        int select_lang = preferences.getInt("selected_lang", 0);

        if (select_lang == 0)
            enjoyText.setText(getResources().getString(R.string.english));
        else if (select_lang == 1)
            enjoyText.setText(getResources().getString(R.string.arabic));
        else if (select_lang == 2)
            enjoyText.setText(getResources().getString(R.string.german));
        else if (select_lang == 3)
            enjoyText.setText(getResources().getString(R.string.spanish));
        else if (select_lang == 4)
            enjoyText.setText(getResources().getString(R.string.french));
        else if (select_lang == 5)
            enjoyText.setText(getResources().getString(R.string.indonesian));
        else if (select_lang == 6)
            enjoyText.setText(getResources().getString(R.string.italian));
        else if (select_lang == 7)
            enjoyText.setText(getResources().getString(R.string.japanese));
        else if (select_lang == 8)
            enjoyText.setText(getResources().getString(R.string.korean));
        else if (select_lang == 9)
            enjoyText.setText(getResources().getString(R.string.russian));
        else if (select_lang == 10)
            enjoyText.setText(getResources().getString(R.string.turkish));

        rateAppLayout = findViewById(R.id.rate_app);
        // The toolbar becomes the action bar here, and that is where onCreateOptionsMenu places
        // its items.
        setSupportActionBar(toolbar);
        setupAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.other_menu, menu);
        MenuItem settingItem = menu.findItem(R.id.action_setting);
        // The shared menu's settings entry is hidden on this screen. Returning true lets the rest
        // of the menu show.
        settingItem.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        if (id == android.R.id.home) {
            // Home is consumed with no action, so it neither navigates nor reaches super.
            return true;
        } else if (id == R.id.action_rate) {
            AppApplication.rateApp(this);
            return true;
        } else if (id == R.id.action_savefile) {
            // There is no return in this branch, so after starting CollectionActivity the call
            // falls through to super.onOptionsItemSelected.
            Intent i = new Intent(SettingActivity.this, CollectionActivity.class);
            // "show_type" set to "audio" is the extra CollectionActivity gets with this request.
            i.putExtra("show_type", "audio");
            startActivity(i);

        } else if (id == R.id.action_share) {
            AppApplication.shareApp(this);

            return true;
        } else if (id == R.id.action_moreapp) {
            AppApplication.openDeveloperPage(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @SuppressLint("WrongConstant")
    private void setupAd() {
        adContainer = findViewById(R.id.addlayout);
        // adView stays null when offline or when createBannerAd returns null, and the lifecycle
        // methods skip it then.
        if (AppApplication.isNetworkConnected(this)) {
            adView = AppApplication.createBannerAd(this);
            if (adView != null) {

                findViewById(R.id.add_linear).setVisibility(View.VISIBLE);
                adContainer.addView(adView);
            }
        }
    }


    @Override
    public void onResume() {

        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

}
