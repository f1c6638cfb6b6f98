/*
 * Shows the list of app languages and stores the user's choice. The activity extends
 * BaseLanguageActivity, so the saved language is already applied when the layout loads.
 * changeLanguage saves the new index and an "is_update" flag, then restarts this screen so the new
 * locale takes effect. On back, that flag decides between restarting the task at AudioListActivity
 * and a plain back. A message with a tappable part opens an email client so users can offer
 * translations.
 */
package com.velnolin.allinonevideoeditor.musicmeter.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.velnolin.allinonevideoeditor.R;
import com.velnolin.allinonevideoeditor.musicmeter.adapter.LanguageAdapter;
import com.velnolin.allinonevideoeditor.musicmeter.application.AppApplication;
import com.velnolin.allinonevideoeditor.musicmeter.widget.MyTextView;

import java.util.ArrayList;

public class ChangeLanguageActivity extends BaseLanguageActivity {
    ImageView backArrow;
    RelativeLayout adLayout;
    AdView adView;
    RecyclerView languageList;
    MyTextView languageMsg;
    SharedPreferences appPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_language);
        initViews();
        setupLanguageList();
        setupBackButton();
        setupLanguageMessage();

    }

    //To Set Language Message With Email Link
    public void setupLanguageMessage() {
        String text = this.getResources().getString(R.string.language_msg);
        String linkText = this.getResources().getString(R.string.here);
        // The translated message must contain the translated link word; if not, indexOf gives -1
        // and the span range is invalid.
        int linkStart = text.indexOf(linkText);
        int linkEnd = linkStart + linkText.length();

        languageMsg.setMovementMethod(LinkMovementMethod.getInstance());
        // SPANNABLE makes the view keep a Spannable, which is why getText can be cast to Spannable
        // below.
        languageMsg.setText(text, TextView.BufferType.SPANNABLE);
        languageMsg.setLinkTextColor(Color.parseColor("#be1411"));
        // A transparent highlight hides the tap highlight on the link.
        languageMsg.setHighlightColor(Color.TRANSPARENT);
        ((Spannable) languageMsg.getText()).setSpan(new MailLinkSpan(this), linkStart, linkEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    // To change language to the selected position and restart this screen
    @SuppressLint("WrongConstant")
    public void changeLanguage(int lang_pos) {
        // "is_update" tells onBackPressed that the language changed, so the earlier screens must
        // be rebuilt.
        appPreferences.edit().putBoolean("is_update", true).apply();
        appPreferences.edit().putInt("selected_lang", lang_pos).apply();
        // The same intent is reused, and finish plus start with no animation makes the restart
        // look like an in-place refresh in the new language.
        Intent i = getIntent();
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        startActivity(i);
        overridePendingTransition(0, 0);
    }

    //To setup list of different language
    private void setupLanguageList() {
        languageList.setLayoutManager(new GridLayoutManager(this, 1));
        ArrayList<String> dataList = new ArrayList<>();
        dataList.add(getResources().getString(R.string.english));
        dataList.add(getResources().getString(R.string.arabic));
        dataList.add(getResources().getString(R.string.german));
        dataList.add(getResources().getString(R.string.spanish));
        dataList.add(getResources().getString(R.string.french));
        dataList.add(getResources().getString(R.string.indonesian));
        dataList.add(getResources().getString(R.string.italian));
        dataList.add(getResources().getString(R.string.japanese));
        dataList.add(getResources().getString(R.string.korean));
        dataList.add(getResources().getString(R.string.russian));
        dataList.add(getResources().getString(R.string.turkish));
        LanguageAdapter languageAdapter = new LanguageAdapter(this, dataList);
        // Position i in this list is the index stored as "selected_lang", so this order must match
        // the index mapping in BaseLanguageActivity.
        languageAdapter.setSelectedLanguage(appPreferences.getInt("selected_lang", 0));
        languageList.setAdapter(languageAdapter);
    }

    // To setup back button
    private void setupBackButton() {
        backArrow.setOnClickListener(new BackClickListener(this));
    }

    class BackClickListener implements View.OnClickListener {
        final ChangeLanguageActivity activity;

        BackClickListener(ChangeLanguageActivity changeLanguageActivity) {
            activity = changeLanguageActivity;
        }

        @Override
        public void onClick(View view) {
            activity.onBackPressed();
        }
    }

    //To Initialize Views
    private void initViews() {
        appPreferences = AppApplication.getPreferences(this);
        backArrow = findViewById(R.id.back_arrow);
        languageList = findViewById(R.id.language_list);
        languageMsg = findViewById(R.id.language_msg);
        setupAd();
    }

    //To Restart Application With Updated Language
    @Override
    public void onBackPressed() {
        // After a change, the flag is cleared first so the next back press works normally. The
        // whole task is then restarted at AudioListActivity, since finishAffinity closes the older
        // activities that still show the old language.
        if (appPreferences.getBoolean("is_update", false)) {
            appPreferences.edit().putBoolean("is_update", false).apply();
            startActivity(new Intent(ChangeLanguageActivity.this, AudioListActivity.class));
            finishAffinity();
        } else {
            super.onBackPressed();
        }
    }

    // To Set Banner Ad
    @SuppressLint("WrongConstant")
    private void setupAd() {
        adLayout = findViewById(R.id.addlayout);
        // Same banner setup as the other screens: a banner is added only when online and
        // createBannerAd returns a view.
        if (AppApplication.isNetworkConnected(this)) {
            adView = AppApplication.createBannerAd(this);
            if (adView != null) {
                findViewById(R.id.add_linear).setVisibility(View.VISIBLE);
                adLayout.addView(adView);
            }
        }
    }

    // To Perform Different Activity Lifecycle Method
    @Override
    public void onResume() {
        // The banner's resume, pause and destroy follow this activity's lifecycle.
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

    //class for spanned email link
    class MailLinkSpan extends ClickableSpan {
        final ChangeLanguageActivity activity;

        MailLinkSpan(ChangeLanguageActivity changeLanguageActivity) {
            activity = changeLanguageActivity;
        }

        @Override
        public void onClick(View view) {
            // ACTION_SENDTO with a mailto URI limits the chooser to email apps; the subject is the
            // app name plus the translate text.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                    Uri.fromParts("mailto", "translate@mail.example", null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.app_name) + " " + activity.getResources().getString(R.string.translate));
            emailIntent.putExtra(Intent.EXTRA_TEXT, activity.getResources().getString(R.string.translate_msg));
            activity.startActivity(Intent.createChooser(emailIntent, activity.getResources().getString(R.string.choose_client)));
        }

    }
}
