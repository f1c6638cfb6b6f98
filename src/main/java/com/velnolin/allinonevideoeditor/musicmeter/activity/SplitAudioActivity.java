/*
 * Lets the user pick one split point in a song, previews it, and hands it to
 * ShowSplitProgressActivity with two output names. The song arrives as a parcelable extra. Its
 * path feeds an ExoPlayer for preview, and its duration in milliseconds becomes the seek bar's
 * maximum. Every seek bar change, whether from dragging or from the minus, plus and reset buttons,
 * updates splitPosition and seeks the player, so the preview follows the chosen point. The cut
 * button refuses the two ends of the track, pauses playback and opens a naming dialog. Audio
 * focus, the player and the banner ad follow the activity lifecycle.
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
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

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
import com.velnolin.allinonevideoeditor.musicmeter.utils.Utils;
import com.velnolin.allinonevideoeditor.musicmeter.widget.MyEditText;
import com.velnolin.allinonevideoeditor.musicmeter.widget.MyTextView;

import java.io.IOException;

public class SplitAudioActivity extends AppCompatActivity {

    SeekBar rangeSeekBar;
    RelativeLayout cancelLayout, cutNowLayout,adLayout;
    MyTextView minValueText;

    /**
     * Split point in milliseconds, the seek bar's last reported progress; it stays 0 until the bar
     * first changes, which the cut button treats as no selection.
     */
    int splitPosition;

    ImageView backArrow, refreshImage, minusImage, plusImage;

    private SimpleExoPlayerView playerView;
    /**
     * Desired play state carried across player release and re-creation; initialize starts it true,
     * releasePlayer saves it and audio focus loss clears it.
     */
    private boolean playWhenReady;
    private BandwidthMeter bandwidthMeter;
    private DataSource.Factory dataSourceFactory;
    private SimpleExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private AudioManager audioManager;
    private Timeline.Window timelineWindow;
    String filePath;
    Bundle intentExtras;
    Song song;
    AdView adView;
    // pauses playback when audio focus is lost
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioFocusListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_split_audio);
        if (AppApplication.isNetworkConnected(SplitAudioActivity.this)) {
            AppApplication.loadBannerInterstitialAd(SplitAudioActivity.this);
        }
        // song stays null when there are no extras, yet initialize reads song.data and
        // song.duration at once, so the caller must send a "song" parcelable.
        intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            song = intentExtras.getParcelable("song");
        }
        // initialize must run before setClickListeners, because the listeners are attached to
        // views that it looks up.
        initialize();
        setClickListeners();
    }

    @SuppressLint("WrongConstant")
    private void initialize() {
        filePath = song.data;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        playWhenReady = true;
        bandwidthMeter = new DefaultBandwidthMeter();
        minValueText = (MyTextView) findViewById(R.id.min_value);
        cutNowLayout = (RelativeLayout) findViewById(R.id.cut_now_layout);
        rangeSeekBar = (SeekBar) findViewById(R.id.ranageseekbar);
        backArrow = (ImageView) findViewById(R.id.back_arrow);
        minusImage = (ImageView) findViewById(R.id.minus_image_start_point);
        plusImage = (ImageView) findViewById(R.id.plus_image_start_point);
        refreshImage = (ImageView) findViewById(R.id.refresh_image_start_point);
        cancelLayout = (RelativeLayout) findViewById(R.id.cancel_layout);
        // The bandwidth meter also serves as the transfer listener, so it sees the bytes read by
        // every data source this factory creates.
        dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "mediaPlayerSample"), (TransferListener) bandwidthMeter);
        timelineWindow = new Timeline.Window();
        preparePlayer();
        // The bar counts milliseconds, so a 180000 ms song gives a range of 0..180000, and any
        // progress value can be passed straight to seekTo.
        rangeSeekBar.setMax(song.duration);
        setupAd();
    }

    private void preparePlayer() {
        // The guard makes repeat calls no-ops while a player exists.
        if (player == null) {
            // the result from requestAudioFocus is not checked
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            // setup player
            playerView = (SimpleExoPlayerView) findViewById(R.id.player_view);
            playerView.requestFocus();
            TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
            trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            player = ExoPlayerFactory.newSimpleInstance(SplitAudioActivity.this, new DefaultTrackSelector(), new DefaultLoadControl());
            player.addListener(new PlayerEventListener());
            playerView.setPlayer(player);
            // The two trailing nulls give no event handler and no load event listener.
            MediaSource mediaSource = new ExtractorMediaSource(Uri.parse(filePath), dataSourceFactory, new DefaultExtractorsFactory(), null, null);

            // play the source; play-when-ready is set after prepare, since set while idle the
            // listener would clear it
            player.prepare(mediaSource);
            player.setPlayWhenReady(playWhenReady);

            // The extractor is opened on the file path and released at once; an IOException is
            // only printed, so an unreadable file does not end the activity.
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(filePath);
                extractor.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // Keeps the current play/pause intent so a later preparePlayer can restore it. The
            // audio focus is given up with the player.
            playWhenReady = player.getPlayWhenReady();
            player.release();
            // Nulling the player lets preparePlayer build a fresh one, and it makes a second
            // release a no-op, as when onBackPressed is followed by onDestroy.
            player = null;
            trackSelector = null;
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }

    private void pausePlayer() {
        if (player != null) {
            // Only the play intent is cleared; the player and its position stay, so the chosen
            // point survives leaving the screen.
            player.setPlayWhenReady(false);
        }
    }

    private void setClickListeners() {
        refreshImage.setOnClickListener(new RefreshClickListener());
        minusImage.setOnClickListener(new MinusClickListener());
        plusImage.setOnClickListener(new PlusClickListener());
        cancelLayout.setOnClickListener(new CancelClickListener());
        backArrow.setOnClickListener(new BackArrowClickListener());
        rangeSeekBar.setOnSeekBarChangeListener(new RangeSeekBarListener());
        cutNowLayout.setOnClickListener(new CutNowClickListener());
    }

    // stops playback when audio focus is lost
    class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Transient and permanent loss are handled alike, and gain events fall through, so
            // playback does not resume on its own when focus returns.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS: {
                    if (player != null) {
                        player.setPlayWhenReady(false);
                        // Clearing the stored flag as well keeps a player rebuilt by preparePlayer
                        // from starting to play.
                        playWhenReady = false;
                    }
                    break;
                }
            }
        }
    }

    @SuppressLint("WrongConstant")
    private void showSplitDialog() {
        // The dialog cannot be closed by touching outside it; only the cancel image, the cancel
        // text or a valid OK close it.
        final Dialog dialog = new Dialog(SplitAudioActivity.this, R.style.NewDialog);
        dialog.setContentView(R.layout.enter_file_name_dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.file_name_2_linear);
        // Showing the second name row makes this dialog ask for two names, one for each output
        // piece.
        linearLayout.setVisibility(View.VISIBLE);
        final MyTextView okText = (MyTextView) dialog.findViewById(R.id.ok_text);
        ImageView imageView = (ImageView) dialog.findViewById(R.id.convert_image);
        imageView.setImageResource(R.drawable.ic_omit);
        ImageView cancelImage = (ImageView) dialog.findViewById(R.id.cancel_image);
        cancelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        MyTextView fileNameText1 = (MyTextView) dialog.findViewById(R.id.file_name_text1);
        fileNameText1.setText(getResources().getString(R.string.enter_file_name1));
        MyTextView cancelText = (MyTextView) dialog.findViewById(R.id.cancel_text);
        final MyTextView errorMessageText = (MyTextView) dialog.findViewById(R.id.error_message_text);
        final MyEditText fileName1EditText = (MyEditText) dialog.findViewById(R.id.filename_edittext);
        final MyEditText fileName2EditText = (MyEditText) dialog.findViewById(R.id.filename_edittext2);
        final MyTextView errorMessageText2 = (MyTextView) dialog.findViewById(R.id.error_message_text2);
        // Both names are prefilled from the song title, so the user can accept them unchanged.
        fileName1EditText.setText(AppApplication.buildTimestampedName(getResources().getString(R.string.app_name), song.title));
        fileName2EditText.setText(AppApplication.appendTimestamp(song.title));

        okText.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View v) {
                String fileName1 = fileName1EditText.getText().toString();
                String fileName2 = fileName2EditText.getText().toString();
                // Names are checked in order, and each tap flags only the first empty one;
                // clearTextOnInput receives the field together with its error label.
                if (fileName1.isEmpty()) {
                    errorMessageText.setVisibility(View.VISIBLE);
                    AppApplication.clearTextOnInput(fileName1EditText, errorMessageText);
                } else if (fileName2.isEmpty()) {
                    errorMessageText2.setVisibility(View.VISIBLE);
                    AppApplication.clearTextOnInput(fileName2EditText, errorMessageText2);
                } else {
                    // The extras carry the split point and the total length in milliseconds plus
                    // the source path; for example, split_duration 60000 with a total of 180000
                    // marks pieces of 60 s and 120 s.
                    dialog.dismiss();
                    Intent splitProgressIntent = new Intent(SplitAudioActivity.this, ShowSplitProgressActivity.class);
                    splitProgressIntent.putExtra("from_where", "split_audio");
                    splitProgressIntent.putExtra("file_name1", fileName1);
                    splitProgressIntent.putExtra("file_name2", fileName2);
                    splitProgressIntent.putExtra("split_duration", splitPosition);
                    splitProgressIntent.putExtra("total_song_duration", song.duration);
                    splitProgressIntent.putExtra("input_file", song.data);
                    splitProgressIntent.putExtra("song_name", song.title);
                    startActivity(splitProgressIntent);
                }
            }
        });
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @SuppressLint("WrongConstant")
    private void setupAd() {
        adLayout = (RelativeLayout) findViewById(R.id.addlayout);
        // The banner and its container appear only when a network is available and an ad view was
        // created; otherwise adView stays null and the lifecycle methods skip it.
        if (AppApplication.isNetworkConnected(SplitAudioActivity.this)) {
            adView = AppApplication.createBannerAd(this);
            if (adView != null) {
                findViewById(R.id.add_linear).setVisibility(View.VISIBLE);
                adLayout.addView(adView);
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
        // Playback pauses on leaving, but the player is kept; it is released only on back or in
        // onDestroy.
        pausePlayer();
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        releasePlayer();
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Releasing before finishing stops the audio and returns focus at once instead of waiting
        // for onDestroy.
        releasePlayer();
        super.onBackPressed();
    }

    /**
     * Only onPlayerStateChanged acts; all the other callbacks are empty.
     */
    class PlayerEventListener implements Player.EventListener {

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
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Focus is requested again on every state change while play is wanted, including the
            // first one after prepare.
            if (playWhenReady) {
                audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
            // An idle player, as after a failed prepare or a stop, is rewound to the start and
            // paused.
            if (playbackState == Player.STATE_IDLE) {
                player.seekTo(0L);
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

    class RangeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // fromUser is ignored, so programmatic changes from the minus, plus and reset buttons
            // update the split point and seek the player just as a drag does.
            splitPosition = progress;
            // Progress is in milliseconds; 65432 becomes 65 whole seconds for the label, and the
            // remainder is dropped.
            minValueText.setText(Utils.formatTime(SplitAudioActivity.this, progress / 1000));
            player.seekTo(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    class CutNowClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A split at either end would leave one piece empty, so 0 and the exact full duration
            // are refused, each with its own message.
            if (splitPosition == 0) {
                AppApplication.showCustomToast(SplitAudioActivity.this, getResources().getString(R.string.split_error));
            } else if (splitPosition == song.duration) {
                AppApplication.showCustomToast(SplitAudioActivity.this, getResources().getString(R.string.split_error_end));
            } else {
                pausePlayer();
                showSplitDialog();
            }
        }
    }

    class RefreshClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Moving to 0 fires onProgressChanged only if the bar was not already at 0.
            rangeSeekBar.setProgress(0);
        }
    }

    class MinusClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int position = rangeSeekBar.getProgress();
            // Steps back one second; SeekBar clamps values below 0, so a progress of 400 goes to
            // 0, not -600.
            if (position > 0) {
                rangeSeekBar.setProgress(position - 1000);
            }
        }
    }

    class PlusClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int position = rangeSeekBar.getProgress();
            // Steps forward one second, clamped at the bar's maximum; with a duration of 180000
            // and a progress of 179500 the bar stops at 180000, which the cut button then refuses.
            if (position < song.duration) {
                rangeSeekBar.setProgress(position + 1000);
            }
        }
    }

    class CancelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Cancel and the back arrow both go through onBackPressed, so the player is released
            // just as it is with the system back key.
            onBackPressed();
        }
    }

    class BackArrowClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    }

}
