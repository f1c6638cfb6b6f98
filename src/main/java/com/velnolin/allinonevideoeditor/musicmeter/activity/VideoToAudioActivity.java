/*
 * Lets the user trim a video's time range, pick an output audio format and a file name, then
 * passes these to ShowVideoProgressActivity. onCreate reads the Video from the intent. initViews
 * then builds the ExoPlayer preview, the format grid and a range seekbar whose values are
 * milliseconds up to the video duration, and setupListeners wires the thumbs, the step buttons and
 * the convert button. The seekbar, the player and lastMinValue and lastMaxValue are shared: moving
 * a range edge seeks the preview to it, and the two fields hold the edges already handled. The
 * player lives from initViews until onBackPressed or onDestroy releases it.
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
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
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
import com.velnolin.allinonevideoeditor.musicmeter.adapter.AdapterForFormateType;
import com.velnolin.allinonevideoeditor.musicmeter.application.AppApplication;
import com.velnolin.allinonevideoeditor.musicmeter.model.Video;
import com.velnolin.allinonevideoeditor.musicmeter.utils.Utils;
import com.velnolin.allinonevideoeditor.musicmeter.widget.MyEditText;
import com.velnolin.allinonevideoeditor.musicmeter.widget.MyTextView;

import java.io.IOException;

public class VideoToAudioActivity extends AppCompatActivity {

    RelativeLayout convert_now_layout;
    ImageView back_arrow;
    MyTextView formate_type;
    RelativeLayout cancel_layout;
    Video video;
    Bundle extras;
    CrystalRangeSeekbar rangeSeekbar;
    ImageView refresh_image_end_point;
    ImageView plus_image_end_point;
    ImageView minus_image_end_point;
    ImageView refresh_image_start_point;
    ImageView plus_image_start_point;
    ImageView minus_image_start_point;
    MyTextView min_value;
    MyTextView max_value;
    String inputFilePath;

    private Timeline.Window window;

    private DataSource.Factory dataSourceFactory;

    private SimpleExoPlayer player;

    private DefaultTrackSelector trackSelector;

    /**
     * Whether the player should run once ready: initPlayer applies it after prepare, releasePlayer
     * copies the player's flag back here, and AudioFocusListener clears it when focus is lost.
     */
    private boolean playWhenReady;

    private SimpleExoPlayerView playerView;
    private AudioManager audioManager;
    private BandwidthMeter bandwidthMeter;
    /**
     * Range edges in milliseconds that the change listener treats as already handled; finalValue
     * sets them when a drag ends and updateRangeLabels sets them before a step button moves an
     * edge, so valueChanged seeks only for an edge that moved since then.
     */
    long lastMinValue, lastMaxValue;
    /**
     * One instance is built with the fields, so initPlayer and releasePlayer request and abandon
     * focus with the same listener object.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioFocusListener(this);

    RelativeLayout adLayout;
    AdView adView;

    RecyclerView formate_type_recyceler;
    AdapterForFormateType formatAdapter;
    /**
     * Output formats in grid order; the adapter's selected position indexes this array, so the
     * extension sent on convert is formatExtensions[selectedPosition].
     */
    String[] formatExtensions = {"mp3", "wav", "flac", "m4a", "aac"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_to_audio);

        // The ad is loaded only when a network connection is reported; loadAd makes the same check
        // for the banner.
        if (AppApplication.isNetworkConnected(VideoToAudioActivity.this)) {
            AppApplication.loadBannerInterstitialAd(VideoToAudioActivity.this);
        }
        // The intent must carry a Video under "video": initViews reads video.data and
        // video.duration without a null check.
        extras = getIntent().getExtras();
        if (extras != null) {
            video = (Video) extras.getParcelable("video");
        }
        initViews();
        setupListeners();
    }

    //initialize all views
    @SuppressLint("WrongConstant")
    private void initViews() {

        // The path feeds the preview source, the extension preselected in the format grid and
        // later the input_file_path extra.
        inputFilePath = video.data;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        playWhenReady = true;

        bandwidthMeter = new DefaultBandwidthMeter();
        convert_now_layout = (RelativeLayout) findViewById(R.id.convert_now_layout);
        back_arrow = (ImageView) findViewById(R.id.back_arrow);
        formate_type = (MyTextView) findViewById(R.id.formate_type);
        cancel_layout = (RelativeLayout) findViewById(R.id.cancel_layout);
        rangeSeekbar = (CrystalRangeSeekbar) findViewById(R.id.ranageseekbar_song);
        refresh_image_end_point = (ImageView) findViewById(R.id.refresh_image_end_point);
        plus_image_end_point = (ImageView) findViewById(R.id.plus_image_end_point);
        minus_image_end_point = (ImageView) findViewById(R.id.minus_image_end_point);
        refresh_image_start_point = (ImageView) findViewById(R.id.refresh_image_start_point);
        plus_image_start_point = (ImageView) findViewById(R.id.plus_image_start_point);
        minus_image_start_point = (ImageView) findViewById(R.id.minus_image_start_point);
        min_value = (MyTextView) findViewById(R.id.min_value);
        max_value = (MyTextView) findViewById(R.id.max_value);
        formate_type_recyceler = (RecyclerView) findViewById(R.id.formate_type_recyceler);
        // Passing the bandwidth meter as the TransferListener lets it observe the bytes the
        // preview source reads.
        dataSourceFactory = new DefaultDataSourceFactory(VideoToAudioActivity.this,
                Util.getUserAgent(VideoToAudioActivity.this, "mediaPlayerSample"), (TransferListener) bandwidthMeter);
        window = new Timeline.Window();
        initPlayer();

        // The source file's own extension is handed to the adapter with the format list and is
        // shown as the current format.
        setupFormatList(Utils.getFileExtension(inputFilePath));
        formate_type.setText(Utils.getFileExtension(inputFilePath));

        rangeSeekbar.setMinValue(0);
        // A duration of -1 gives a 0..0 range instead of a negative maximum.
        if (video.duration != -1) {
            rangeSeekbar.setMaxValue(video.duration);
        } else {
            rangeSeekbar.setMaxValue(0);
        }
        min_value.setText("0.00");
        max_value.setText(Utils.formatDuration(this, video.duration/1000));

        loadAd();
    }

    private void setupFormatList(String extension) {
        // Three format cells per row.
        formate_type_recyceler.setLayoutManager(new GridLayoutManager(VideoToAudioActivity.this, 3));
        formate_type_recyceler.setHasFixedSize(true);
        formatAdapter = new AdapterForFormateType(VideoToAudioActivity.this, formatExtensions, extension);
        formate_type_recyceler.setAdapter(formatAdapter);
    }


    //initialize player
    private void initPlayer() {
        // While a player exists a second call does nothing; releasePlayer sets the field back to
        // null.
        if (player == null) {
            // Transient focus is requested before playback starts, and AudioFocusListener pauses
            // the preview if it is taken away.
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            playerView = (SimpleExoPlayerView) findViewById(R.id.player_view);
            playerView.requestFocus();
            AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
            trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            player = ExoPlayerFactory.newSimpleInstance(VideoToAudioActivity.this, new DefaultTrackSelector(), new DefaultLoadControl());
            player.addListener(new PlayerEventListener(this));
            playerView.setPlayer(player);
            // The preview reads straight from the file path parsed as a Uri, through the factory
            // that reports to the bandwidth meter.
            MediaSource mediaSource = new ExtractorMediaSource(Uri.parse(inputFilePath), dataSourceFactory, new DefaultExtractorsFactory(), null, null);
            player.prepare(mediaSource);
            // Set after prepare: set while idle, the listener would clear it.
            player.setPlayWhenReady(playWhenReady);
            // The file is opened with the platform extractor and released at once; an IOException
            // is only printed, so the preview set up above still stands.
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(inputFilePath);
                extractor.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    private void releasePlayer() {
        if (player != null) {
            // The flag is read before release, because the player can no longer be queried
            // afterwards.
            playWhenReady = player.getPlayWhenReady();
            player.release();
            // With the field null, pausePlayer, the focus listener and the seek calls do nothing,
            // and a later releasePlayer, such as onDestroy after onBackPressed, is a no-op.
            player = null;
            trackSelector = null;
            // The audio focus is given up with the player.
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }

    @SuppressLint("WrongConstant")
    private void loadAd() {
        // The banner is added only when a network is reported and createBannerAd returns a view;
        // otherwise adView stays null, which the lifecycle methods check.
        adLayout = (RelativeLayout) findViewById(R.id.addlayout);
        if (AppApplication.isNetworkConnected(VideoToAudioActivity.this)) {
            adView = AppApplication.createBannerAd(VideoToAudioActivity.this);
            if (adView != null) {
                findViewById(R.id.add_linear).setVisibility(View.VISIBLE);
                adLayout.addView(adView);
            }

        }

    }

    @Override
    public void onResume() {
        // adView is null when no banner was created, so each lifecycle call on it is guarded.
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Pausing keeps the player prepared and keeps its position. Only onBackPressed and
        // onDestroy release it.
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
        // Releasing here stops the preview before the activity finishes; the cancel and back arrow
        // buttons also route through this method.
        releasePlayer();
        super.onBackPressed();
    }

    private void pausePlayer() {
        if (player != null) {
            // Only the play flag is cleared, so the player stays prepared at its position.
            player.setPlayWhenReady(false);
        }
    }

    /**
     * Holds the activity to reach its player and its playWhenReady field.
     */
    private class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        VideoToAudioActivity activity;

        AudioFocusListener(VideoToAudioActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Only the two loss kinds pause the preview; gains and duck requests are ignored, and
            // playback is not resumed when focus returns.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    // fall through
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (activity.player != null) {
                        activity.player.setPlayWhenReady(false);
                        // The field is cleared along with the player's own flag, so both stay
                        // false.
                        activity.playWhenReady = false;
                    }
            }

        }
    }

    /**
     * Only onPlayerStateChanged acts; every other callback is empty.
     */
    private class PlayerEventListener implements Player.EventListener {
        VideoToAudioActivity activity;

        PlayerEventListener(VideoToAudioActivity activity) {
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

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Focus is requested again on each state change while the play flag is set, not just
            // once at startup.
            if (playWhenReady) {
                activity.audioManager.requestAudioFocus(activity.audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
            // ExoPlayer reports idle before prepare and after a stop or a playback error; each
            // time the preview is rewound to 0 and left paused.
            if (playbackState == Player.STATE_IDLE) {
                activity.player.seekTo(0);
                activity.player.setPlayWhenReady(false);
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        /**
         * Errors are not shown here; the idle state that follows an error is handled in
         * onPlayerStateChanged.
         */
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

    //update rangestart and rangeend label
    public final void updateRangeLabels(Number minValue, Number maxValue) {


        // The casts to long need each Number to be a Long, else ClassCastException; labels show
        // whole seconds, so 65400 ms divides to 65.
        min_value.setText(Utils.formatDuration(VideoToAudioActivity.this, ((long) minValue / 1000)));
        max_value.setText(Utils.formatDuration(VideoToAudioActivity.this, ((long) maxValue / 1000)));

        // The seekbar's current selection is then copied into lastMinValue and lastMaxValue, so
        // valueChanged treats these edges as already handled.
        long minVal = (long) rangeSeekbar.getSelectedMinValue();
        long maxVal = (long) rangeSeekbar.getSelectedMaxValue();

        if (lastMinValue != minVal) {
            lastMinValue = minVal;
            if(lastMinValue != minVal && player != null){
                player.seekTo(minVal);
            }
        }
        if (lastMaxValue != maxVal) {
            lastMaxValue = maxVal;
           if(lastMaxValue != 0L && lastMaxValue != maxVal && player != null){
                player.seekTo(maxVal);
            }
        }
    }

    private void setupListeners() {

        // Resets only the end edge to the full duration and keeps the current start.
        refresh_image_end_point.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rangeSeekbar
                        .setMinStartValue((long) rangeSeekbar.getSelectedMinValue())
                        .setMaxStartValue(video.duration).apply();
            }
        });
        // Resets only the start edge to 0 and keeps the current end.
        refresh_image_start_point.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rangeSeekbar
                        .setMinStartValue(0)
                        .setMaxStartValue((long) rangeSeekbar.getSelectedMaxValue()).apply();
            }
        });
        minus_image_start_point.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The selected values go through text and Long.parseLong; text that is not an
                // integer throws NumberFormatException, an IllegalArgumentException, and the catch
                // below drops the click.
                String startVal = String.valueOf(rangeSeekbar.getSelectedMinValue());
                String endVal = String.valueOf(rangeSeekbar.getSelectedMaxValue());

                try {
                    if (!startVal.isEmpty() && !endVal.isEmpty()) {
                        long startValue = Long.parseLong(startVal);
                        long endValue = Long.parseLong(endVal);
                        // The start steps back 1000 ms whenever it is above 0: with 3000..10000
                        // selected, the range becomes 2000..10000.
                        if (startValue > 0) {

                            // The last-value fields are synced to the current selection before the
                            // new start values are applied.
                            updateRangeLabels(rangeSeekbar.getSelectedMinValue(), rangeSeekbar.getSelectedMaxValue());
                            rangeSeekbar
                                    .setMinStartValue((startValue - 1000))
                                    .setMaxStartValue(endValue).apply();

                        }
                    }
                } catch (IllegalArgumentException e) {

                }


            }
        });
        plus_image_start_point.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String startTime = String.valueOf(rangeSeekbar.getSelectedMinValue());
                String endTime = String.valueOf(rangeSeekbar.getSelectedMaxValue());

                try {
                    if (!startTime.isEmpty() && !endTime.isEmpty()) {
                        long startVal = Long.parseLong(startTime);
                        long endVal = Long.parseLong(endTime);
                        // The start steps forward 1000 ms only while it stays more than 2000 ms
                        // below the end: from 7000..10000 it moves to 8000, then 8000 < 8000 fails
                        // and the gap stays at 2000 ms.
                        if (startVal < endVal - 2000) {

                            updateRangeLabels(rangeSeekbar.getSelectedMinValue(), rangeSeekbar.getSelectedMaxValue());

                            rangeSeekbar
                                    .setMinStartValue((startVal + 1000))
                                    .setMaxStartValue(endVal).apply();


                        }
                    }
                } catch (IllegalArgumentException e) {

                }
            }
        });
        plus_image_end_point.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String startTime = String.valueOf(rangeSeekbar.getSelectedMinValue());
                String endTime = String.valueOf(rangeSeekbar.getSelectedMaxValue());

                try {
                    if (!startTime.isEmpty() && !endTime.isEmpty()) {
                        long startVal = Long.parseLong(startTime);
                        long endVal = Long.parseLong(endTime);
                        // The end steps forward 1000 ms while it is at most video.duration; with a
                        // 10000 ms video, an end of 8000 becomes 9000.
                        if(endVal <= video.duration) {
                            updateRangeLabels(rangeSeekbar.getSelectedMinValue(), rangeSeekbar.getSelectedMaxValue());
                            rangeSeekbar
                                    .setMaxStartValue((endVal + 1000))
                                    .setMinStartValue(startVal).apply();
                         }
                    }
                } catch (IllegalArgumentException e) {

                }

            }
        });

        minus_image_end_point.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String startVal = String.valueOf(rangeSeekbar.getSelectedMinValue());
                String endVal = String.valueOf(rangeSeekbar.getSelectedMaxValue());

                try {
                    if (!startVal.isEmpty() && !endVal.isEmpty()) {
                        long startValue = Long.parseLong(startVal);
                        long endValue = Long.parseLong(endVal);
                        // The end steps back 1000 ms only while it is more than 2000 ms past the
                        // start: from 2000..5000 it moves to 4000, then 4000 > 4000 fails.
                        if (endValue > startValue + 2000) {

                            updateRangeLabels(rangeSeekbar.getSelectedMinValue(), rangeSeekbar.getSelectedMaxValue());
                            rangeSeekbar
                                    .setMaxStartValue((endValue - 1000))
                                    .setMinStartValue(startValue).apply();

                        }
                    }

                } catch (IllegalArgumentException e) {

                }

            }
        });
        // Fires while an edge moves: both labels update, and the preview seeks to each edge that
        // differs from its last handled value; if both differ, the later seek to the end edge
        // wins.
        rangeSeekbar.setOnRangeSeekbarChangeListener(new OnRangeSeekbarChangeListener() {
            @Override
            public void valueChanged(Number minValue, Number maxValue) {
                long minVal = (long) minValue;
                long maxVal = (long) maxValue;
                min_value.setText(Utils.formatDuration(VideoToAudioActivity.this, minVal/1000));
                max_value.setText(Utils.formatDuration(VideoToAudioActivity.this, maxVal/1000));
                if (lastMinValue != minVal && player != null) {
                    player.seekTo(minVal);
                }
                if (lastMaxValue != maxVal && player != null) {
                    player.seekTo(maxVal);
                }

            }
        });
        rangeSeekbar.setOnRangeSeekbarFinalValueListener(new OnRangeSeekbarFinalValueListener() {
            @Override
            public void finalValue(Number rangeStart, Number rangeEnd) {

                // Storing the final edges stops further seeks for this drag, since valueChanged
                // compares new values against these fields.
                lastMinValue = (long) rangeStart;
                lastMaxValue = (long) rangeEnd;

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

        convert_now_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // setupFormatList builds the adapter in initViews before this listener is set, so
                // the guard only matters if that order changes.
                if (formatAdapter != null) {

                    int selectedPosition = formatAdapter.getSelectedPosition();

                    // A position of -1 means no format is selected, so a toast asks for one
                    // instead of opening the dialog.
                    if (selectedPosition == -1) {

                        AppApplication.showCustomToast(VideoToAudioActivity.this, getResources().getString(R.string.select_formate_error));

                    } else {

                        // Playback is paused while the name dialog is open.
                        pausePlayer();
                        showFileNameDialog(selectedPosition);

                    }

                }
            }
        });


    }

    //show file name input dialog
    private void showFileNameDialog(int selectedPosition) {

        Dialog dialog = new Dialog(VideoToAudioActivity.this, R.style.NewDialog);
        dialog.setContentView(R.layout.enter_file_name_dialog);
        // Touching outside does not close the dialog; it closes through cancel_image, cancel_text
        // or OK with a non-empty name.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final MyTextView ok_text = (MyTextView) dialog.findViewById(R.id.ok_text);
        final MyTextView cancel_text = (MyTextView) dialog.findViewById(R.id.cancel_text);
        final MyTextView errorMessageText = (MyTextView) dialog.findViewById(R.id.error_message_text);
        final MyEditText fileNameEditText = (MyEditText) dialog.findViewById(R.id.filename_edittext);
        ImageView cancel_image = (ImageView) dialog.findViewById(R.id.cancel_image);

        cancel_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ImageView convert_image = (ImageView) dialog.findViewById(R.id.convert_image);
        convert_image.setImageResource(R.drawable.ic_video_to_audio);
        // The default name is the video title passed through appendTimestamp.
        fileNameEditText.setText(AppApplication.appendTimestamp(video.title));

        ok_text.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("WrongConstant")
            public void onClick(View v) {

                String name = fileNameEditText.getText().toString();
                // Only an empty string is rejected, so a name of spaces passes; on rejection the
                // error text shows and clearTextOnInput is given the field and the message.
                if (name.isEmpty()) {
                    errorMessageText.setVisibility(View.VISIBLE);
                    AppApplication.clearTextOnInput(fileNameEditText, errorMessageText);
                } else {
                    dialog.dismiss();
                    Intent intent = new Intent(VideoToAudioActivity.this, ShowVideoProgressActivity.class);
                    intent.putExtra("from_where", "video_to_audio");
                    intent.putExtra("file_name", name);
                    // Range edges are sent as int milliseconds taken from the seekbar when OK is
                    // tapped.
                    intent.putExtra("min_value", rangeSeekbar.getSelectedMinValue().intValue());
                    intent.putExtra("max_value", rangeSeekbar.getSelectedMaxValue().intValue());
                    intent.putExtra("input_file_path", video.data);
                    // selectedPosition was captured when convert was tapped and indexes
                    // formatExtensions.
                    intent.putExtra("convert_extension_type", formatExtensions[selectedPosition]);
                    // The trimmed length is sent, not the source length: a 2000..12000 selection
                    // sends 10000.
                    intent.putExtra("video_duration", rangeSeekbar.getSelectedMaxValue().intValue() - rangeSeekbar.getSelectedMinValue().intValue());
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
}
