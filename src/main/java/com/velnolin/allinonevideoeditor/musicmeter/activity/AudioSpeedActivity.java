/*
 * Plays a chosen song through ExoPlayer so the user can preview it at a changed tempo and pitch,
 * then passes those values on to ShowProgressActivity for saving. onCreate reads the Song from the
 * intent extras. initViews builds the data source factory and starts the player through
 * initPlayer, and setListeners wires the buttons and seek bars. Both seek bars turn their progress
 * into a factor with progressToSpeed, store it in tempo or pitch, and push both values to the live
 * player through setPlaybackSpeed. Audio focus is requested when the player is created and given
 * up when it is released; onPause only pauses, while onDestroy and the back key release the
 * player.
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
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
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

public class AudioSpeedActivity extends AppCompatActivity {
    private BandwidthMeter bandwidthMeter;
    private SimpleExoPlayer player;
    private DataSource.Factory dataSourceFactory;
    private SimpleExoPlayerView playerView;
    private AudioManager audioManager;
    /**
     * The flag initPlayer hands to the player; releasePlayer saves the player's flag here, and
     * losing audio focus clears it.
     */
    private boolean playWhenReady;
    private DefaultTrackSelector trackSelector;
    private Timeline.Window window;
    AdView adView;
    Bundle extras;
    String filePath;
    Song song;
    /**
     * The same listener instance is used for every focus request and for abandonAudioFocus, so
     * giving up focus matches the earlier requests.
     */
    AudioManager.OnAudioFocusChangeListener focusListener = new AudioFocusListener(this);
    SeekBar speedSeekBar, pitchSeekBar;
    ImageView refreshImage, plusImage, minusImage, backArrow, plusPitchImage, minusPitchImage,
            refreshPitchImage;
    MyTextView speedText, pitchText, cancelText;
    /**
     * Tempo and pitch factors, where 1.0 is unchanged; each seek bar listener updates one of them,
     * and both go to the player and to the save intent.
     */
    private float tempo = 1.0f;
    private float pitch = 1.0f;
    RelativeLayout addLayout, cutNowLayout;
    LinearLayout pitchLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_speed);
        Log.d("Enter....", "Enter....1.1");
        // The interstitial is loaded only when a network is available.
        if (AppApplication.isNetworkConnected(this)) {
            Log.d("Enter....", "Enter....11");
            AppApplication.loadBannerInterstitialAd(this);
        }
        // The intent must carry a Song under "song", because initViews reads song.data straight
        // away.
        extras = getIntent().getExtras();
        if (extras != null) {
            song = extras.getParcelable("song");
        }
        initViews();
        setListeners();
    }

    @SuppressLint("WrongConstant")
    private void initViews() {
        // The song's data path is used both as the player URI and as the MediaExtractor source.
        filePath = song.data;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        playWhenReady = true;
        bandwidthMeter = new DefaultBandwidthMeter();
        speedText = findViewById(R.id.speed_text);
        cutNowLayout = findViewById(R.id.cut_now_layout);
        speedSeekBar = findViewById(R.id.ranageseekbar);
        backArrow = findViewById(R.id.back_arrow);
        cancelText = findViewById(R.id.cancel_text);
        plusImage = findViewById(R.id.plus_image);
        minusImage = findViewById(R.id.minus_image);
        pitchSeekBar = findViewById(R.id.pitchseekbarbar);
        pitchText = findViewById(R.id.pitch_text);
        refreshImage = findViewById(R.id.refresh_image);
        pitchLayout = findViewById(R.id.pitch_layout);
        minusPitchImage = findViewById(R.id.minus_image_pitch);
        plusPitchImage = findViewById(R.id.plus_image_pitch);
        refreshPitchImage = findViewById(R.id.refresh_image_pitch);
        pitchLayout.setVisibility(View.VISIBLE);
        // DefaultBandwidthMeter also implements TransferListener, so one meter serves the track
        // selection factory and watches this data source's transfers.
        dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "mediaPlayerSample"), (TransferListener) bandwidthMeter);
        window = new Timeline.Window();
        initPlayer();
        setupAd();
    }

    // internal methods
    private void initPlayer() {
        // The null check means a second call does nothing while a player exists; releasePlayer
        // clears the field so a later call builds a new player.
        if (player == null) {
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            playerView = findViewById(R.id.player_view);
            playerView.requestFocus();
            TrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory(bandwidthMeter);
            trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            player = ExoPlayerFactory.newSimpleInstance(
                    this, new DefaultTrackSelector(), new DefaultLoadControl());
            player.addListener(new PlayerEventListener(this));

            playerView.setPlayer(player);
            // The null handler and listener mean the media source reports no load events; errors
            // reach only PlayerEventListener.
            player.prepare(new ExtractorMediaSource(Uri.parse(filePath),
                    dataSourceFactory, new DefaultExtractorsFactory(), null, null));
            // playWhenReady is true from initViews, so playback starts once the source is
            // prepared. It is set after prepare: set while idle, the listener would clear it.
            player.setPlayWhenReady(playWhenReady);
            // The file is opened with MediaExtractor and released at once; nothing read from it is
            // kept, and an IOException is only printed.
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(filePath);
                extractor.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps the current play flag so that a later initPlayer resumes in the same state.
     * trackSelector is cleared together with the player, and the audio focus is given up.
     */
    private void releasePlayer() {
        if (player != null) {
            playWhenReady = player.getPlayWhenReady();
            player.release();
            player = null;
            trackSelector = null;
            audioManager.abandonAudioFocus(focusListener);
        }
    }

    private void pausePlayer() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    /**
     * Does nothing when there is no player, so seek bar changes after release only update the text
     * and the fields.
     */
    private void setPlaybackSpeed(float speed, float pitch) {
        if (player != null) {
            player.setPlaybackParameters(new PlaybackParameters(speed, pitch));
        }
    }


    private void setListeners() {
        refreshImage.setOnClickListener(new SpeedResetListener(this));
        plusImage.setOnClickListener(new SpeedPlusListener(this));
        minusImage.setOnClickListener(new SpeedMinusListener(this));
        refreshPitchImage.setOnClickListener(new PitchResetListener(this));
        plusPitchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pitchSeekBar.setProgress(pitchSeekBar.getProgress() + 1);
            }
        });
        minusPitchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pitchSeekBar.setProgress(pitchSeekBar.getProgress() - 1);
            }
        });
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 30 gives (30 + 50) / 100 = 0.8, shown as "0.8" and used as the
                // new tempo.
                float value = progressToSpeed(speedSeekBar);
                speedText.setText(value + "");
                tempo = value;
                // The current pitch is sent along, so changing speed keeps the pitch the user
                // already chose.
                setPlaybackSpeed(tempo, pitch);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        pitchSeekBar.setOnSeekBarChangeListener(new PitchSeekBarListener());
        cutNowLayout.setOnClickListener(new ShowSaveDialogListener());
    }

    // To Show Save Audio Dialog
    private void showSaveDialog() {
        final Dialog dialog = new Dialog(this, R.style.NewDialog);
        dialog.setContentView(R.layout.enter_file_name_dialog);
        dialog.setCanceledOnTouchOutside(false);
        // Without this the dialog would keep its theme's default size; it is stretched to full
        // width and wrapped to its content height.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        MyTextView okText = dialog.findViewById(R.id.ok_text);
        MyTextView cancelText = dialog.findViewById(R.id.cancel_text);
        final MyTextView errorText = dialog.findViewById(R.id.error_message_text);
        final MyEditText fileNameEditText = dialog.findViewById(R.id.filename_edittext);
        ImageView cancelImage = dialog.findViewById(R.id.cancel_image);
        ImageView convertImage = dialog.findViewById(R.id.convert_image);
        convertImage.setImageResource(R.drawable.ic_speed);
        cancelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // The suggested name is the song title passed through AppApplication.appendTimestamp; the
        // user can edit it.
        fileNameEditText.setText(AppApplication.appendTimestamp(song.title));
        okText.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View view) {
                String fileName = fileNameEditText.getText().toString();
                // An empty name shows the error text and leaves the dialog open; nothing is
                // started.
                if (fileName.isEmpty()) {
                    errorText.setVisibility(View.VISIBLE);
                    AppApplication.clearTextOnInput(fileNameEditText, errorText);
                } else {
                    dialog.dismiss();
                    // The progress screen receives the name, source path, current pitch and tempo
                    // floats and song duration, with "from_where" set to "speed_audio".
                    Intent intent = new Intent(AudioSpeedActivity.this, ShowProgressActivity.class);
                    intent.putExtra("from_where", "speed_audio");
                    intent.putExtra("file_name", fileName);
                    intent.putExtra("input_file_path",song.data);
                    intent.putExtra("pitch",pitch);
                    intent.putExtra("tempo",tempo);
                    intent.putExtra("song_duration",song.duration);
                    startActivity(intent);
                }
            }
        });
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shared by both seek bars: progress + 50, divided by 100, so 0 gives 0.5, 50 gives 1.0 and
     * 100 gives 1.5.
     */
    public float progressToSpeed(SeekBar seekBar) {
        float factor = (float) (seekBar.getProgress() + 50);
        factor = factor / 100;
        return factor;
    }


    // To Set Banner Ad
    @SuppressLint("WrongConstant")
    private void setupAd() {
        addLayout = findViewById(R.id.addlayout);
        // A banner is added only when online and createBannerAd returns a view; otherwise the ad
        // container stays as the layout left it.
        if (AppApplication.isNetworkConnected(this)) {
            adView = AppApplication.createBannerAd(this);
            if (adView != null) {
                findViewById(R.id.add_linear).setVisibility(View.VISIBLE);
                addLayout.addView(adView);
            }
        }
    }

    // To Perform Different Activity Lifecycle Method
    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Pausing keeps the player and its position, so the user can resume from the same point.
        pausePlayer();
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Also runs after onBackPressed, where the player is already null and this call does
        // nothing.
        releasePlayer();
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        // The player and audio focus are released before the screen closes.
        releasePlayer();
        super.onBackPressed();
    }

    //class for EventListener
    class PlayerEventListener implements Player.EventListener {
        final AudioSpeedActivity activity;

        PlayerEventListener(AudioSpeedActivity audioSpeedActivity) {
            activity = audioSpeedActivity;
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {

        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Focus is requested again each time playback is requested.
            if (playWhenReady) {
                activity.audioManager.requestAudioFocus(activity.focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
            // When the player goes idle (before prepare or after an error), it is rewound to the
            // start and stopped.
            if (playbackState == Player.STATE_IDLE) {
                activity.player.seekTo(0L);
                activity.player.setPlayWhenReady(false);
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {

        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {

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


    //class SpeedResetListener
    class SpeedResetListener implements View.OnClickListener {
        final AudioSpeedActivity activity;

        SpeedResetListener(AudioSpeedActivity audioSpeedActivity) {
            activity = audioSpeedActivity;
        }

        @Override
        public void onClick(View view) {
            // Progress 50 maps to 1.0 in progressToSpeed; setProgress fires onProgressChanged only
            // if the value changes, and that updates the text and the player.
            activity.speedSeekBar.setProgress(50);
        }
    }


    //class SpeedPlusListener
    class SpeedPlusListener implements View.OnClickListener {
        final AudioSpeedActivity activity;

        SpeedPlusListener(AudioSpeedActivity audioSpeedActivity) {
            activity = audioSpeedActivity;
        }

        @Override
        public void onClick(View view) {
            // One step is 0.01 in speed; SeekBar clamps the value to its own range, so pressing at
            // the end does nothing.
            activity.speedSeekBar.setProgress(activity.speedSeekBar.getProgress() + 1);
        }
    }


    //class SpeedMinusListener
    class SpeedMinusListener implements View.OnClickListener {
        final AudioSpeedActivity activity;

        SpeedMinusListener(AudioSpeedActivity audioSpeedActivity) {
            activity = audioSpeedActivity;
        }

        @Override
        public void onClick(View view) {
            activity.speedSeekBar.setProgress(activity.speedSeekBar.getProgress() - 1);
        }
    }

    /**
     * Works like the speed listener but sets pitch, sending the current tempo along.
     */
    class PitchSeekBarListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            float value = progressToSpeed(pitchSeekBar);
            pitchText.setText(value + "");
            pitch = value;
            setPlaybackSpeed(tempo, pitch);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    //class PitchResetListener
    class PitchResetListener implements View.OnClickListener {
        final AudioSpeedActivity activity;

        PitchResetListener(AudioSpeedActivity audioSpeedActivity) {
            activity = audioSpeedActivity;
        }

        @Override
        public void onClick(View view) {
            // Puts pitch back to 1.0 through the same progress mapping.
            activity.pitchSeekBar.setProgress(50);
        }
    }

    class AudioFocusListener implements
            AudioManager.OnAudioFocusChangeListener {

        final AudioSpeedActivity activity;

        AudioFocusListener(AudioSpeedActivity audioSpeedActivity) {
            activity = audioSpeedActivity;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Transient and permanent loss both stop playback and clear the saved flag, so a
            // rebuilt player does not start on its own; no focus gain case is handled, so playback
            // does not resume by itself.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                if (activity.player != null) {
                    activity.player.setPlayWhenReady(false);
                    activity.playWhenReady = false;
                }
            }
        }
    }


    //class ShowSaveDialogListener
    class ShowSaveDialogListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The preview is paused first so it does not keep playing behind the name dialog.
            pausePlayer();
            showSaveDialog();
        }
    }
}
