/*
 * Plays a song with ExoPlayer and, on "cut now", asks for an output file name before handing the
 * song path, duration and name to ShowProgressActivity tagged "reverse_audio". The song arrives as
 * the "song" parcelable extra. onCreate reads it before setupViews builds the data source, the
 * player and the banner ad. The player, the audio manager and the playWhenReady field are shared
 * with the inner listeners: the focus listener pauses on focus loss, and the player listener asks
 * for focus again whenever playback is wanted and rewinds an idle player. Back and cancel both go
 * through onBackPressed, which releases the player and gives up focus; onDestroy does the same,
 * and the null check in releasePlayer makes a second call do nothing.
 */
package com.velnolin.allinonevideoeditor.musicmeter.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaExtractor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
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
import com.google.android.exoplayer2.trackselection.TrackSelection;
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
import com.velnolin.allinonevideoeditor.musicmeter.model.Song;
import com.velnolin.allinonevideoeditor.musicmeter.widget.MyEditText;
import com.velnolin.allinonevideoeditor.musicmeter.widget.MyTextView;

import java.io.IOException;

/**
 * Holds one player at a time in the player field, and that field is null whenever no player
 * exists. The playWhenReady field carries the play or pause choice across a release and rebuild.
 */
public class ReverseAudioActivity extends AppCompatActivity {


    private boolean playWhenReady;
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioFocusListener(this);
    ImageView backArrow;
    Song song;
    Bundle extras;
    RelativeLayout adContainer;
    RelativeLayout cutNowLayout;
    RelativeLayout cancelLayout;
    String songPath;
    private DataSource.Factory dataSourceFactory;
    private AudioManager audioManager;
    private SimpleExoPlayerView playerView;
    private Timeline.Window window;
    private DefaultTrackSelector trackSelector;
    AdView adView;
    private SimpleExoPlayer player;
    private BandwidthMeter bandwidthMeter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reverse_audio);
        if (AppApplication.isNetworkConnected(this)) {
            AppApplication.loadBannerInterstitialAd(this);
        }

        // The launching intent must carry a "song" extra, because setupViews reads song.data
        // straight away.
        extras = getIntent().getExtras();
        if (extras != null)
            song = extras.getParcelable("song");
        setupViews();

        setClickListeners();
    }


    @SuppressLint("WrongConstant")
    private void setupViews() {
        // songPath is fixed once here and is used both as the player's source and by the
        // MediaExtractor check in initPlayer.
        songPath = song.data;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        playWhenReady = true;
        bandwidthMeter = new DefaultBandwidthMeter();
        cutNowLayout = findViewById(R.id.cut_now_layout);
        cancelLayout = findViewById(R.id.cancel_layout);
        backArrow = findViewById(R.id.back_arrow);
        // The bandwidth meter is passed as the data source's transfer listener so it is told about
        // the bytes this factory's sources load.
        dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "mediaPlayerSample"), (TransferListener) bandwidthMeter);
        window = new Timeline.Window();
        // Must run after dataSourceFactory and bandwidthMeter are set, since initPlayer reads
        // both.
        initPlayer();
        setupAd();
    }

    private void initPlayer() {
        // This guard stops a second call from creating a second player and requesting audio focus
        // again.
        if (player == null) {

            // Focus is requested before the player exists. A loss reported before the player is
            // built finds player null, so it leaves the playWhenReady field unchanged.
            audioManager.requestAudioFocus(audioFocusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            playerView = findViewById(R.id.player_view);
            playerView.requestFocus();
            TrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory(bandwidthMeter);

            trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            player = ExoPlayerFactory.newSimpleInstance(this,
                    new DefaultTrackSelector(), new DefaultLoadControl());

            // The listener is attached before prepare so that the state changes prepare causes
            // reach onPlayerStateChanged.
            player.addListener(new PlayerEventListener(this));

            playerView.setPlayer(player);

            // Uses the default extractors, so the container format is detected from the file
            // itself.
            MediaSource audioSource = new ExtractorMediaSource(Uri.parse(songPath),
                    dataSourceFactory, new DefaultExtractorsFactory(), null, null);
            player.prepare(audioSource);
            // This is set after prepare so playback starts as soon as enough is buffered, unless
            // a focus loss or releasePlayer has turned it off. Set while idle, the listener would
            // clear it.
            player.setPlayWhenReady(playWhenReady);

            // Opens the file with MediaExtractor and releases it at once. Nothing read from it is
            // kept, and an IOException is only printed, so playback setup goes on either way.
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(songPath);
                extractor.release();
            } catch (IOException exception) {
                exception.printStackTrace();
            }

        }
    }

    /**
     * Saves the play/pause intent before releasing, so a rebuilt player starts in the same state.
     * Nulling player keeps the null checks in the other methods valid. The audio focus is given
     * up with the player.
     */
    private void releasePlayer() {
        if (player != null) {
            playWhenReady = player.getPlayWhenReady();
            player.release();
            player = null;
            trackSelector = null;
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }

    class PlayerEventListener implements Player.EventListener {
        final ReverseAudioActivity activity;

        PlayerEventListener(ReverseAudioActivity activity) {
            this.activity = activity;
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

        /**
         * The playWhenReady parameter hides the activity field of the same name, so this checks
         * the player's own flag and not the saved one.
         */
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if (playWhenReady) {
                // Asks for focus again each time playback is wanted, since focus given up on an
                // earlier loss is not requested back anywhere else.
                audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
            // Rewinds an idle player to the start and leaves it paused.
            if (playbackState == Player.STATE_IDLE) {
                player.seekTo(0);
                player.setPlayWhenReady(false);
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

    class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        final ReverseAudioActivity activity;

        AudioFocusListener(ReverseAudioActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Only permanent and transient losses act here. A regain does not restart playback, so
            // the user must press play again.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:

                    if (player != null) {
                        player.setPlayWhenReady(false);
                        // Clearing the field as well means releasePlayer, and any player rebuilt
                        // later, keeps the paused state.
                        playWhenReady = false;
                    }
                    break;
            }

        }
    }

    class CancelClickListener implements View.OnClickListener {
        final ReverseAudioActivity activity;

        CancelClickListener(ReverseAudioActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {

            // Goes through onBackPressed so the player is released and focus given up before the
            // activity closes.
            onBackPressed();
        }
    }

    class BackArrowClickListener implements View.OnClickListener {
        final ReverseAudioActivity activity;

        BackArrowClickListener(ReverseAudioActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    }

    class CutNowClickListener implements View.OnClickListener {
        final ReverseAudioActivity activity;

        CutNowClickListener(ReverseAudioActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            // Stops audio before the dialog opens. The player is kept, so it can be resumed after
            // the dialog is dismissed.
            pausePlayer();
            showFileNameDialog();

        }
    }

    private void pausePlayer() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }

    }

    private void setClickListeners() {
        cancelLayout.setOnClickListener(new CancelClickListener(this));

        backArrow.setOnClickListener(new BackArrowClickListener(this));
        cutNowLayout.setOnClickListener(new CutNowClickListener(this));
    }

    private void showFileNameDialog() {
        final Dialog dialog = new Dialog(this,R.style.NewDialog);
        dialog.setContentView(R.layout.enter_file_name_dialog);
        // Only the cancel image and the cancel text close the dialog, not a touch outside it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        final MyTextView okTextView = (MyTextView) dialog.findViewById(R.id.ok_text);
        final MyTextView cancelTextView = (MyTextView) dialog.findViewById(R.id.cancel_text);
        final MyTextView errorMessageText = (MyTextView) dialog.findViewById(R.id.error_message_text);
        final MyEditText fileNameEditText = (MyEditText) dialog.findViewById(R.id.filename_edittext);
        ImageView cancelImage = (ImageView) dialog.findViewById(R.id.cancel_image);
        ImageView convertImage = (ImageView) dialog.findViewById(R.id.convert_image);
        convertImage.setImageResource(R.drawable.ic_reverse_video);
        cancelImage.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View view) {
                                               dialog.dismiss();
                                           }
                                       }
        );
        // The suggested name is the song title run through appendTimestamp.
        fileNameEditText.setText(AppApplication.appendTimestamp(song.title));
        okTextView.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View view) {
                String fileNameString = fileNameEditText.getText().toString();
                // Only a zero-length name is refused. A name made only of spaces, such as "  ",
                // passes and is sent on as it is.
                if (fileNameString.isEmpty()) {
                    errorMessageText.setVisibility(View.VISIBLE);
                    AppApplication.clearTextOnInput(fileNameEditText, errorMessageText);

                } else {
                    dialog.dismiss();
                    // The receiving activity gets the raw input path and duration from the song,
                    // not from the player.
                    Intent progressIntent = new Intent(ReverseAudioActivity.this, ShowProgressActivity.class);
                    progressIntent.putExtra("from_where", "reverse_audio");
                    progressIntent.putExtra("file_name", fileNameString);
                    progressIntent.putExtra("input_file_path", song.data);
                    progressIntent.putExtra("song_duration", song.duration);
                    startActivity(progressIntent);

                }


            }
        });

        cancelTextView.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View view) {
                                                  dialog.dismiss();
                                              }
                                          }

        );
        dialog.show();
    }

    @SuppressLint("WrongConstant")
    private void setupAd() {
        adContainer = findViewById(R.id.addlayout);
        // adView is set only when the network is connected and createBannerAd returns a view.
        // Otherwise it stays null, which every lifecycle method checks for before use.
        if (AppApplication.isNetworkConnected(this)) {
            adView = AppApplication.createBannerAd(this);
            if (adView != null) {
                // The add_linear wrapper is made visible only once there is an ad to show.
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
        // Pauses but keeps the player. Only onBackPressed and onDestroy release it.
        pausePlayer();
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releasing first gives up audio focus before the ad and the activity are torn down.
        releasePlayer();
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Releases before super finishes the activity. The saved playWhenReady is kept but is not
        // used once the activity is gone.
        releasePlayer();
        super.onBackPressed();
    }
}
