/*
 * Runs a timed progress animation from 1 to 100 percent on a circular seek bar, then swaps to a
 * completion panel, with a banner ad when a network is connected. onCreate wires the views, starts
 * ProgressTask and then sets the click handlers. The task's background loop and its UI callbacks
 * share the activity's progress counter and views. Back, the arrow and the OK text all lead to
 * onBackPressed, which returns RESULT_OK once complete is true and otherwise asks for
 * confirmation. Confirming cancels the task, and its onCancelled finishes the activity.
 */
package com.velnolin.allinonevideoeditor.musicmeter.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.velnolin.allinonevideoeditor.R;
import com.velnolin.allinonevideoeditor.musicmeter.application.AppApplication;
import com.velnolin.allinonevideoeditor.musicmeter.widget.CircularSeekBar;
import com.velnolin.allinonevideoeditor.musicmeter.widget.MyTextView;

public class RefreshActivity extends AppCompatActivity {


    int progress;
    ImageView backArrow;
    MyTextView progressText,okText;
    CircularSeekBar seekBar;
    LinearLayout progressLayout,completeLayout;
    RelativeLayout addLayout;
    ProgressTask progressTask;
    AdView adView;
    /**
     * onBackPressed reads this flag. It becomes true only when onComplete receives the task's true
     * result.
     */
    Boolean complete=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refresh);

        initViews();
        startProgress();
        setupClickListeners();
    }

    private void setupClickListeners() {
       okText.setOnClickListener(new RefreshOkClickListener(this));
       backArrow.setOnClickListener(new RefreshBackClickListener(this));
    }

    class RefreshBackClickListener implements View.OnClickListener
    {
        final RefreshActivity activity;
        RefreshBackClickListener(RefreshActivity activity) {
            this.activity=activity;
        }

        @Override
        public void onClick(View view) {
            activity.onBackPressed();
        }
    }

    /**
     * Does the same as the back arrow. The outcome depends on complete, not on which view was
     * tapped.
     */
    class RefreshOkClickListener implements View.OnClickListener
    {

        final RefreshActivity activity;
        RefreshOkClickListener(RefreshActivity activity) {
            this.activity=activity;

        }

        @Override
        public void onClick(View view) {
            activity.onBackPressed();
        }
    }
    /**
     * Back never finishes the activity directly while the task runs. Leaving then needs the
     * dialog's yes button, which cancels the task so that onCancelled calls finish.
     */
    @Override
    public void onBackPressed() {
       if(complete)
       {
           setResult(RESULT_OK,new Intent());
           finish();
       }
       else
       {
           showExitDialog(getResources().getString(R.string.scan_alert));
       }

    }

    /**
     * Yes cancels the task but does not finish here; finishing happens later in
     * ProgressTask.onCancelled. The cross image and No only close the dialog, and touches outside
     * it are ignored.
     */
    @SuppressLint("WrongConstant") public void showExitDialog(String msg)
    {
        final Dialog dialog=new Dialog(this,R.style.NewDialog);
        dialog.setContentView(R.layout.permission_alert);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        MyTextView messageText=(MyTextView)dialog.findViewById(R.id.message_text);
        MyTextView okTextView=(MyTextView)dialog.findViewById(R.id.ok_text);
        MyTextView cancelText=(MyTextView)dialog.findViewById(R.id.cancel_text);
        ImageView cancelView=(ImageView)dialog.findViewById(R.id.cancel_image);
        okTextView.setText(getResources().getString(R.string.yes));
        cancelText.setText(getResources().getString(R.string.no));
        cancelText.setVisibility(View.VISIBLE);
        messageText.setText(msg);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        okTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // progressTask is null only before startProgress. cancel(true) also interrupts a
                // worker thread that is sleeping.
                if (progressTask!= null)
                {
                    progressTask.cancel(true);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }



    private void initViews()
    {
        backArrow=(ImageView)findViewById(R.id.back_arrow);
        seekBar=(CircularSeekBar)findViewById(R.id.seekbar);
        progressText=(MyTextView)findViewById(R.id.progress_text);
        progressLayout=(LinearLayout)findViewById(R.id.progress_layout);
        completeLayout=(LinearLayout)findViewById(R.id.complete_layout);
        okText=(MyTextView)findViewById(R.id.ok_text);
        setupAdView();
    }
    @SuppressLint("WrongConstant") private void setupAdView()
    {
        addLayout=(RelativeLayout)findViewById(R.id.addlayout);
        if (AppApplication.isNetworkConnected(this)) {
            adView = AppApplication.createBannerAd(RefreshActivity.this);
            if (adView != null) {
                findViewById(R.id.add_linear).setVisibility(View.VISIBLE);
                addLayout.addView(adView);
            }
        }
    }
    @Override
    protected void onResume() {
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops the worker from publishing further updates to the views of a destroyed
        // activity.
        if (progressTask != null) {
            progressTask.cancel(true);
        }
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * progress starts at 1 while the bar shows 0, so the first published value is 1. With the
     * argument 100, the loop publishes 1 through 100, one every 250 ms, about 25 seconds in all.
     */
    public void startProgress()
    {
        seekBar.setMax(100);
        progress=1;
        seekBar.setProgress(0);
        progressTask=new ProgressTask(this);
        progressTask.execute(100);
    }

    class ProgressTask extends AsyncTask<Integer,Integer,Boolean>
    {
        final RefreshActivity refreshActivity;
        ProgressTask(RefreshActivity refreshActivity) {
            this.refreshActivity=refreshActivity;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Integer... integers) {
            return runProgress(integers);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            onComplete(aBoolean);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        /**
         * The loop ends only when progress passes values[0], even after cancellation. Cancelled
         * iterations skip the sleep and the publish but still increment, so the count races to 101
         * and true is returned. An interrupt during sleep skips that step's publish, but the count
         * still advances.
         */
        protected Boolean runProgress(Integer... values)
        {
            while (refreshActivity.progress<=values[0])
            {
                if(!isCancelled())
                {
                    try {
                        Thread.sleep(250);
                        publishProgress(refreshActivity.progress);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
                refreshActivity.progress++;
            }

            return true;
        }

        /**
         * AsyncTask runs this on the UI thread only when the task was not cancelled. It hides the
         * ring and sets complete, so the next back press returns RESULT_OK.
         */
        @SuppressLint("WrongConstant") protected void onComplete(Boolean value)
        {
            refreshActivity.progressLayout.setVisibility(View.GONE);
            refreshActivity.completeLayout.setVisibility(View.VISIBLE);
            refreshActivity.complete=value;
        }

        protected void updateProgress(Integer... values)
        {
            // For example, the value 42 shows "42%" and moves the bar, whose max is 100, to 42.
            refreshActivity.progressText.setText(values[0]+"%");
            refreshActivity.seekBar.setProgress(values[0]);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if(isCancelled())
            {
                refreshActivity.finish();
            }
        }
    }
}
