/*
 * Plays one media file, whose path comes from the launching Intent's extras, in an ExoPlayer view
 * under a toolbar with a back arrow, and shows a banner ad when a network is connected. onCreate
 * reads the extras, then initViews builds the data source factory before initPlayer, which needs
 * it, creates and prepares the player and takes transient audio focus. Two inner listeners react
 * to player state and focus changes through the shared player, audioManager and playWhenReady
 * fields. releasePlayer tears the player down on back press or destroy and gives the focus back.
 */
package com.velnolin.allinonevideoeditor.musicmeter.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaExtractor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.ads.AdView;
import com.velnolin.allinonevideoeditor.R;
import com.velnolin.allinonevideoeditor.musicmeter.application.AppApplication;
import com.velnolin.allinonevideoeditor.musicmeter.widget.MyTextView;

import java.io.IOException;

public class PlayNowActivity extends AppCompatActivity {


    Bundle extras;
    String playPath,fromWhere;
    ImageView backArrow;
    MyTextView titleText;
    RelativeLayout addLayout;
    AdView adView;
    private BandwidthMeter bandwidthMeter;
    private SimpleExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private boolean playWhenReady;
    private SimpleExoPlayerView playerView;
    private AudioManager audioManager;
    private Timeline.Window window;
    private DataSource.Factory dataSourceFactory;
    /**
     * The same instance must go to abandonAudioFocus as went to requestAudioFocus, so it is held
     * in a field rather than built for each call.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener=new AudioFocusListener(this);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_now);
        // Extras may be absent. The two fields are filled only when a Bundle was passed, so
        // playPath can stay null, and then no player is built.
        extras=getIntent().getExtras();
        if(extras!=null)
        {
            playPath=extras.getString("play_path");
            fromWhere=extras.getString("from_where");
        }
        initViews();
        setupBackButton();

    }

    private void setupBackButton()
    {
        backArrow.setOnClickListener(new PlayNowBackClickListener(this));
    }

    /**
     * Order matters here: audioManager, bandwidthMeter and dataSourceFactory are all set before
     * initPlayer, which reads each of them, and the player exists before the playWhenReady block
     * below touches it.
     */
    @SuppressLint("WrongConstant") private void initViews()
    {
        titleText=(MyTextView)findViewById(R.id.title);
        backArrow=(ImageView)findViewById(R.id.back_arrow);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        bandwidthMeter = new DefaultBandwidthMeter();
        // DefaultBandwidthMeter is also a TransferListener, so with this cast every load made
        // through the factory reports its transfers to the meter.
        dataSourceFactory =new DefaultDataSourceFactory(this, Util.getUserAgent(this, "mediaPlayerSample"), (TransferListener) bandwidthMeter);

        window = new Timeline.Window();
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        initPlayer();
        setupAdView();

        // Both branches set playWhenReady to true, so playback starts on its own with or without a
        // network. When playPath was null there is no player, and only the field changes.
        if (!AppApplication.isNetworkConnected(this))
        {
            playWhenReady =true;
            if (player != null)
            {
                player.setPlayWhenReady(playWhenReady);
            }
        }
        else
        {
            playWhenReady = true;
            if (player != null)
            {
                player.setPlayWhenReady(playWhenReady);
            }
        }
    }

    /**
     * The guard builds the player at most once per instance and only when a path arrived. A call
     * while player is set does nothing, and after releasePlayer nulls it a call would build a new
     * one.
     */
    private void initPlayer()
    {
        if (player == null && playPath != null)
        {
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            playerView= (SimpleExoPlayerView) findViewById(R.id.player_view);
            playerView.requestFocus();


            trackSelector = new DefaultTrackSelector(new AdaptiveTrackSelection.Factory(bandwidthMeter));
            player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector(),new DefaultLoadControl());
            player.addListener(new PlayerEventListener(this));
            playerView.setPlayer(player);

            // The two null arguments are the event handler and listener, so load errors from this
            // source are not delivered to any callback here.
            MediaSource mediaSource =new ExtractorMediaSource(Uri.parse(playPath),dataSourceFactory,new DefaultExtractorsFactory(),null,null);
            player.prepare(mediaSource);
            // The extractor only opens the path and is released right away, and no track data is
            // read from it. An IOException is printed and otherwise ignored, so playback setup
            // above is not affected.
            MediaExtractor extractor = new MediaExtractor();
            try
            {
                extractor.setDataSource(playPath);
                extractor.release();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }

    }
    /**
     * Keeps the last play/pause intent in playWhenReady. Nulling player lets the guard in
     * initPlayer build a fresh instance. The audio focus is given up with the player.
     */
    private  void releasePlayer()
    {
        if (player != null)
        {
            playWhenReady = player.getPlayWhenReady();
            player.release();
            player = null;
            trackSelector = null;
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }

    @SuppressLint("WrongConstant") private void setupAdView()
    {
        addLayout=(RelativeLayout)findViewById(R.id.addlayout);
        if (AppApplication.isNetworkConnected(this)) {
            adView = AppApplication.createBannerAd(PlayNowActivity.this);
            if (adView != null) {
                findViewById(R.id.add_linear).setVisibility(View.VISIBLE);
                addLayout.addView(adView);
            }
        }
    }

    /**
     * The ad is resumed before super here and paused before super in onPause. adView stays null
     * when there was no network or no banner was created, hence the checks.
     */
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
        // releasePlayer does nothing once player is null, so this call and the one in
        // onBackPressed can both run without harm.
        releasePlayer();
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity first, and releasePlayer then stops playback
        // at once instead of waiting for onDestroy.
        super.onBackPressed();
        releasePlayer();
    }


    /**
     * Routes the toolbar arrow through the same onBackPressed path as the system back key, so the
     * player is released either way.
     */
    class PlayNowBackClickListener implements View.OnClickListener
    {
        final PlayNowActivity activity;
        PlayNowBackClickListener(PlayNowActivity activity) {
            this.activity=activity;
        }

        @Override
        public void onClick(View view) {
            activity.onBackPressed();
        }
    }

    class PlayerEventListener implements Player.EventListener
    {
        final PlayNowActivity activity;
        PlayerEventListener(PlayNowActivity activity) {
            this.activity=activity;
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
        {
            // Each switch to playing asks for transient focus again, so playback resumed after a
            // focus loss claims it back.
            if (playWhenReady)
            {
                audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
            // When the state becomes STATE_IDLE, the player is rewound to position 0 and set to
            // play. The callback reaches the activity's player field directly rather than a passed
            // reference.
            if(playbackState==Player.STATE_IDLE)
            {
                player.seekTo(0);
                player.setPlayWhenReady(true);
            }

        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        @Override
        public void onSeekProcessed() {
        }
    }

    class AudioFocusListener implements  AudioManager.OnAudioFocusChangeListener
    {
        final PlayNowActivity activity;
        AudioFocusListener(PlayNowActivity activity) {
            this.activity=activity;
        }


        @Override
        public void onAudioFocusChange(int focusChange)
        {
            // Both permanent and transient loss pause playback and record false in playWhenReady.
            // Other focus changes are ignored, so the player does not restart by itself when focus
            // returns.
            if(focusChange==AudioManager.AUDIOFOCUS_LOSS_TRANSIENT||focusChange==AudioManager.AUDIOFOCUS_LOSS)
            {
                if(player!=null)
                {
                    player.setPlayWhenReady(false);
                    playWhenReady=false;
                }
            }
        }

    }
}
