/*
 * Lets the user pick a new bitrate for one audio file, previews the file, and hands the job to a
 * progress screen. onCreate runs ffmpeg with only an input, so it prints the file's stream info.
 * ExecuteCallback passes that text to parseBitrate, which stores the original bitrate and makes it
 * the seek bar's maximum. An ExoPlayer plays the file meanwhile; audio focus is requested when it
 * starts and on each play, and is given up on release. The seek bar and its plus, minus and reset
 * buttons set selectedBitrate, and the convert button opens a file-name dialog that starts
 * ShowProgressActivity with that value.
 */
package com.velnolin.allinonevideoeditor.musicmeter.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaExtractor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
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
import com.velnolin.allinonevideoeditor.musicmeter.model.Song;
import com.velnolin.allinonevideoeditor.musicmeter.widget.MyEditText;
import com.velnolin.allinonevideoeditor.musicmeter.widget.MyTextView;

import java.io.IOException;

public class AudioBitrateActivity extends AppCompatActivity {
    /**
     * Parcelable read from the extras under "song". Its data field is the file path used for
     * ffmpeg, the player and the output intent, its title seeds the default file name, and its
     * duration is passed on.
     */
    Song song;
    String inputPath;

    private SimpleExoPlayerView playerView;
    /**
     * Play flag applied to a newly built player. initViews sets it true, losing focus sets it
     * false, and releasePlayer saves the player's current value into it.
     */
    private boolean playWhenReady;
    private SimpleExoPlayer player;
    private BandwidthMeter bandwidthMeter;
    private DataSource.Factory dataSourceFactory;
    private Timeline.Window window;
    private DefaultTrackSelector trackSelector;
    private AudioManager audioManager;
    AdView adView;
    /**
     * Pauses on both permanent and transient focus loss, and clears playWhenReady so a rebuilt
     * player also starts paused. Gains and ducking are ignored, so playback never resumes by
     * itself here.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {

            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) {

                if (player != null) {
                    player.setPlayWhenReady(false);
                    playWhenReady = false;
                }
            }
        }
    };
    ImageView back_arrow,refresh_image_start_point,plus_image_start_point,minus_image_start_point;
    RelativeLayout cut_now_layout,cancel_layout,addlayout;
    MyTextView original_bitrate, new_bitrate;
    SeekBar ranageseekbar;
    FFmpeg ffmpeg;
    Bundle extras;
    /**
     * Stays 0 until parseBitrate succeeds. The convert button compares it with selectedBitrate to
     * refuse a conversion to the same rate.
     */
    int originalBitrate = 0;
    /**
     * Mirrors the seek bar's progress through onProgressChanged. A value of 0 means no bitrate has
     * been chosen.
     */
    int selectedBitrate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_bitrate);

        if (AppApplication.isNetworkConnected(this)) {
            AppApplication.loadBannerInterstitialAd(this);
        }


        // loadFfmpegBinary assigns the ffmpeg field, so it must run before runFfmpegCommand below
        // uses it.
        loadFfmpegBinary();

        extras = getIntent().getExtras();
        if (extras != null) {
            song = extras.getParcelable("song");
        }
        // Must run before the ffmpeg command, because parseBitrate writes to original_bitrate and
        // ranageseekbar, which initViews looks up.
        initViews();
        // No output file is given, so ffmpeg only reports the input's details, including its
        // "bitrate: N kb/s" line. "-hide_banner" leaves out the build header.
        String[] cmd = new String[]{"-y", "-i", song.data, "-hide_banner"};
        runFfmpegCommand(cmd);
        setupListeners();
    }
    /**
     * If a command is already running, the exception is only printed and this run is skipped, so
     * no bitrate is read for this screen.
     */
    private void runFfmpegCommand(String command[]) {
        try {
            ffmpeg.execute(command, new ExecuteCallback());
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }
    }
    // Reads the "bitrate: N kb/s" value from the ffmpeg output
    private int parseBitrate(String fullInfo) {
        try {
            String afterBitrateLabel = fullInfo.toLowerCase().split("bitrate: ")[1].trim();
            String bitrate = afterBitrateLabel.split("kb/s")[0].trim();
            int bitrateInt = Integer.parseInt(bitrate);
            originalBitrate = bitrateInt;
            original_bitrate.setText(bitrateInt + " kb/s");
            // If the parsed rate is 0, the range becomes 0–100 so the seek bar still works.
            if (originalBitrate != 0) {
                ranageseekbar.setMax(originalBitrate);
            } else {
                ranageseekbar.setMax(100);

            }
        } catch (Exception e) {

        }
        // Returns the stored field. Both callers, the ffmpeg callbacks, ignore it.
        return originalBitrate;
    }
    private void loadFfmpegBinary() {
        try {
            if (ffmpeg == null)
                ffmpeg = FFmpeg.getInstance(AudioBitrateActivity.this);
            // A failed load reaches LoadBinaryCallback.onFailure, which shows the same
            // not-supported message as the exception below.
            ffmpeg.loadBinary(new LoadBinaryCallback());
        } catch (FFmpegNotSupportedException e) {
            showNotSupportedError();
        } catch (Exception e) {

        }
    }
    private void showNotSupportedError() {

        AppApplication.showCustomToast(AudioBitrateActivity.this, getResources().getString(R.string.not_support_error));
    }
    @SuppressLint("WrongConstant")
    private void initViews() {
        // Copied before initPlayer, which turns this path into a Uri for playback and also opens
        // it with MediaExtractor.
        inputPath=song.data;
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        playWhenReady = true;
        bandwidthMeter = new DefaultBandwidthMeter();
        new_bitrate = findViewById(R.id.new_bitrate);
        original_bitrate = findViewById(R.id.original_bitrate);
        cut_now_layout = findViewById(R.id.cut_now_layout);
        ranageseekbar = findViewById(R.id.ranageseekbar);
        back_arrow=findViewById(R.id.back_arrow);
        refresh_image_start_point=findViewById(R.id.refresh_image_start_point);
        plus_image_start_point=findViewById(R.id.plus_image_start_point);
        minus_image_start_point=findViewById(R.id.minus_image_start_point);
        cancel_layout=findViewById(R.id.cancel_layout);

        // DefaultBandwidthMeter also implements ExoPlayer's TransferListener, so the cast holds.
        // The meter then observes the bytes this data source reads.
        dataSourceFactory = new DefaultDataSourceFactory(AudioBitrateActivity.this, Util.getUserAgent(AudioBitrateActivity.this, "mediaPlayerSample"), (TransferListener) bandwidthMeter);
        window = new Timeline.Window();
        initPlayer();
        initAdView();
    }
    @SuppressLint("WrongConstant")
    private void initAdView() {
        addlayout=findViewById(R.id.addlayout);
        if (AppApplication.isNetworkConnected(this)){
            adView =AppApplication.createBannerAd(this);
            if (adView!=null){
                findViewById(R.id.add_linear).setVisibility(View.VISIBLE);
                addlayout.addView(adView);
            }
        }
    }
    private void initPlayer() {
        if (player == null) {

            // Focus is requested once here before playback starts. PlayerListener requests it
            // again whenever the player is set to play.
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            playerView = (SimpleExoPlayerView) findViewById(R.id.player_view);
            playerView.requestFocus();
            trackSelector = new DefaultTrackSelector((new AdaptiveTrackSelection.Factory(bandwidthMeter)));
            player = ExoPlayerFactory.newSimpleInstance(AudioBitrateActivity.this, new DefaultTrackSelector(), new DefaultLoadControl());
            player.addListener(new PlayerListener(AudioBitrateActivity.this));
            playerView.setPlayer(player);
            // Normally true from initViews, so the preview starts as soon as the media is
            // prepared. It is false only if focus was lost first.
            player.setPlayWhenReady(playWhenReady);

            Uri uri = Uri.parse(inputPath);
            MediaSource mediaSource = new ExtractorMediaSource(uri, dataSourceFactory, new DefaultExtractorsFactory(), null, null);
            player.prepare(mediaSource);

            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(inputPath);
                extractor.release();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }
    /**
     * Saves the current play state before release, then clears the references so initPlayer can
     * start over. The audio focus is given up with the player.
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
    private void pausePlayer() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }
    private void setupListeners() {

        // The minus and plus buttons step the bitrate by one. SeekBar clamps progress to 0..max,
        // so minus at 0 stays at 0 and plus at the maximum stays there. Each setProgress also
        // fires onProgressChanged, which keeps selectedBitrate in step.
        minus_image_start_point.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ranageseekbar.setProgress(ranageseekbar.getProgress()
                        - 1);
            }
        });
        plus_image_start_point.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ranageseekbar.setProgress(ranageseekbar.getProgress()
                        + 1);
            }
        });
        refresh_image_start_point.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets to 0, which the convert button treats as no bitrate chosen.
                ranageseekbar.setProgress(0);
            }
        });
        cancel_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });
        back_arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ranageseekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for user drags and for setProgress calls from the buttons alike. This
                // keeps selectedBitrate and the label equal to the shown progress.
                selectedBitrate = progress;
                new_bitrate.setText("" + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        cut_now_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked in this order. For example, with an original of 320: a selection of 0
                // shows the no-bitrate error, 320 asks for a different rate, and 128 pauses the
                // preview and opens the dialog.
                if (selectedBitrate == 0) {
                   AppApplication.showCustomToast(AudioBitrateActivity.this,getResources().getString(R.string.no_bitrate_error));
                } else if (selectedBitrate == originalBitrate) {
                    AppApplication.showCustomToast(AudioBitrateActivity.this,getResources().getString(R.string.select_bitrate_error));
                } else {
                    pausePlayer();
                    showFileNameDialog();
                }
            }
        });

    }

    @SuppressLint("WrongConstant")
    private void showFileNameDialog() {
        Dialog dialog = new Dialog(this, R.style.NewDialog);
        dialog.setContentView(R.layout.enter_file_name_dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        MyTextView ok_text,cancel_text;
        ImageView cancel_image;
        ok_text = dialog.findViewById(R.id.ok_text);
        cancel_text = dialog.findViewById(R.id.cancel_text);
        MyTextView bitrate_warning_text = (MyTextView) dialog.findViewById(R.id.bitrate_warning_text);
        cancel_image = dialog.findViewById(R.id.cancel_image);

        // The dialog layout has a warning and an icon that this screen turns on for the bitrate
        // task.
        bitrate_warning_text.setVisibility(View.VISIBLE);
        ImageView convert_image = (ImageView) dialog.findViewById(R.id.convert_image);
        convert_image.setImageResource(R.drawable.ic_bitrate);

        cancel_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        MyTextView error_message_text;
        error_message_text = dialog.findViewById(R.id.error_message_text);
        MyEditText fileNameEditText = dialog.findViewById(R.id.filename_edittext);
        // The default name is the song title passed through AppApplication.appendTimestamp.
        fileNameEditText.setText(AppApplication.appendTimestamp(song.title));

        ok_text.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View v) {
                String fileNameText = fileNameEditText.getText().toString();
                // An empty name shows the error and keeps the dialog open. clearTextOnInput is
                // given the field and the error view.
                if (fileNameText.isEmpty()) {
                    error_message_text.setVisibility(View.VISIBLE);
                    AppApplication.clearTextOnInput(fileNameEditText, error_message_text);
                    return;
                } else {
                    dialog.dismiss();
                    Intent intent = new Intent(AudioBitrateActivity.this, ShowProgressActivity.class);
                    // "bitrate_audio" tells ShowProgressActivity which task to run. The bitrate is
                    // read from the seek bar when OK is pressed, so it equals selectedBitrate.
                    intent.putExtra("from_where", "bitrate_audio");
                    intent.putExtra("file_name", fileNameText);
                    intent.putExtra("input_file_path", song.data);
                    intent.putExtra("selected_bitrate", ranageseekbar.getProgress());
                    intent.putExtra("song_duration", song.duration);
                    startActivity(intent);
                }
            }
        });
        cancel_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Only a failed load acts, by showing the not-supported message. onStart does nothing.
     */
    class LoadBinaryCallback extends LoadBinaryResponseHandler {

        @Override
        public void onFailure() {
            showNotSupportedError();
        }

        @Override
        public void onStart() {
        }

    }

    /**
     * Both onFailure and onSuccess pass the output to parseBitrate, so the stream info is read
     * whichever way the info-only command ends.
     */
    class ExecuteCallback extends ExecuteBinaryResponseHandler {

        @Override
        public void onProgress(String message) {
        }

        @Override
        public void onFailure(String message) {
            parseBitrate(message);
        }

        @Override
        public void onSuccess(String message) {
            parseBitrate(message);
        }

        @Override
        public void onFinish() {

        }

        @Override
        public void onStart() {
        }

    }

    /**
     * Keeps the activity so it can reach its audioManager and player from player events.
     */
    class PlayerListener implements Player.EventListener {

        final AudioBitrateActivity activity;

        PlayerListener(AudioBitrateActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onSeekProcessed() {
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }

        /**
         * Each state change while set to play requests focus again, so playing after a loss gets
         * focus back. When playback ends, the player rewinds to 0 and pauses, so the next play
         * starts from the beginning.
         */
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if (playWhenReady) {
                activity.audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
            if (playbackState == Player.STATE_ENDED) {

                activity.player.seekTo(0);
                activity.player.setPlayWhenReady(false);

            }

        }

    }

    @Override
    public void onResume() {
        // Resumes the banner ad, if one was created, before the activity itself resumes.
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }

    /**
     * Leaving the screen only pauses the player. It is released in onBackPressed or onDestroy.
     */
    @Override
    public void onPause() {
        pausePlayer();
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Frees the player and its audio focus before destroying the ad. If onBackPressed already
        // released the player, the null check in releasePlayer makes this a no-op.
        releasePlayer();
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        // The back arrow and the cancel layout both come here, so the player and its focus are
        // freed before the activity finishes.
        releasePlayer();
        super.onBackPressed();
    }

}
