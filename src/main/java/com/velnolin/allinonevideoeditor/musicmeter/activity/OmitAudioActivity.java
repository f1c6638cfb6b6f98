/*
 * Lets the user pick a time range inside one song, previews the song with ExoPlayer while the
 * range is dragged, and, once a file name is entered, passes the range to ShowProgressActivity
 * with from_where set to "omit_audio". onCreate reads the Song from the intent, initViews builds
 * the player, the seekbar bounds and the banner ad, and setClickListeners wires the buttons. The
 * song must be set before initViews runs. The range seekbar holds the live selection, while
 * startPosition and endPosition hold the last settled range, so drag callbacks seek only when a
 * thumb has moved. The player is paused in onPause and released in onBackPressed or onDestroy,
 * together with the audio focus it requested.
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
import com.velnolin.allinonevideoeditor.musicmeter.utils.Utils;
import com.velnolin.allinonevideoeditor.musicmeter.widget.MyEditText;
import com.velnolin.allinonevideoeditor.musicmeter.widget.MyTextView;

public class OmitAudioActivity extends AppCompatActivity {

    CrystalRangeSeekbar ranageseekbar;
    MyTextView min_value, max_value;
    ImageView back_arrow;

    private SimpleExoPlayerView player_view;
    private SimpleExoPlayer simpleexoplayer;
    /**
     * Whether playback should run once the player is ready: set true in initViews, cleared on
     * focus loss, and copied back from the player on release; it is read only when initPlayer
     * creates a player.
     */
    private boolean playWhenReady;
    private AudioManager audiomanager;
    /**
     * One listener instance is passed to every focus request and to abandonAudioFocus, which lets
     * AudioManager match the abandon call to the earlier requests.
     */
    AudioManager.OnAudioFocusChangeListener audiofocuslistener = new AudioFocusListener();
    private BandwidthMeter bandwidthmeter;
    Bundle extras;

    /**
     * The last settled selection, in the seekbar's units. Both are written by the final-value
     * callback, by updateRangeValues and by the cut button. An endPosition of 0 is read as "no
     * range settled yet".
     */
    int startPosition, endPosition;
    Song song;
    String songPath;
    ImageView  minus_image_start_point, plus_image_start_point, refresh_image_start_point;
    ImageView minus_image_end_point, plus_image_end_point, refresh_image_end_point;
    RelativeLayout cut_now_layout, cancel_layout;

    private Timeline.Window timelineWindow;

    private DefaultTrackSelector trackSelector;
    private DataSource.Factory dataSourceFactory;

    RelativeLayout addlayout;
    AdView adview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_omit_audio);
        // The ad is loaded only when a network connection is reported.
        if (AppApplication.isNetworkConnected(this)) {
            AppApplication.loadBannerInterstitialAd(this);
        }

        // The intent must carry a "song" parcelable, because initViews reads song.data and
        // song.duration.
        extras = getIntent().getExtras();
        if (extras != null) {
            song = extras.getParcelable("song");
        }

        initViews();
        setClickListeners();
    }

    @SuppressLint("WrongConstant")
    private void initViews()
    {
        // song.data is the path that the player, the MediaExtractor and the later song_path extra
        // all use, so a Song without data fails here.
        songPath = song.data;

        audiomanager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        // Starting true makes the preview begin playing as soon as the first prepare completes.
        playWhenReady = true;
        bandwidthmeter = new DefaultBandwidthMeter();

        max_value = (MyTextView) findViewById(R.id.max_value);
        min_value = (MyTextView) findViewById(R.id.min_value);

        cut_now_layout = (RelativeLayout) findViewById(R.id.cut_now_layout);
        ranageseekbar = findViewById(R.id.ranageseekbar);
        back_arrow = (ImageView) findViewById(R.id.back_arrow);

        minus_image_start_point = (ImageView) findViewById(R.id.minus_image_start_point);
        plus_image_start_point = (ImageView) findViewById(R.id.plus_image_start_point);
        refresh_image_start_point = (ImageView) findViewById(R.id.refresh_image_start_point);

        minus_image_end_point = (ImageView) findViewById(R.id.minus_image_end_point);
        plus_image_end_point = (ImageView) findViewById(R.id.plus_image_end_point);
        refresh_image_end_point = (ImageView) findViewById(R.id.refresh_image_end_point);

        cancel_layout= (RelativeLayout) findViewById(R.id.cancel_layout);

        // The user agent is built from the app plus the fixed label, and the bandwidth meter is
        // passed as the transfer listener, so it sees the bytes each data source reads.
        dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "mediaPlayerSample"), (TransferListener<? super DataSource>) bandwidthmeter);
        timelineWindow=new Timeline.Window();

        initPlayer();

        // The seekbar spans 0 to song.duration. The /1000 applied before formatTime treats these
        // units as milliseconds, so a duration of 180000 shows as 180 seconds.
        ranageseekbar.setMinValue(0F);
        ranageseekbar.setMaxValue(song.duration);

        initAds();
    }

    private void initPlayer()
    {
        // The null check makes a second call a no-op while a player exists; releasePlayer clears
        // the field.
        if (simpleexoplayer == null)
        {
            // Transient focus is requested before playback starts; later loss events arrive at
            // AudioFocusListener, which pauses the player.
            audiomanager.requestAudioFocus(audiofocuslistener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            player_view = findViewById(R.id.player_view);
            player_view.requestFocus();

            trackSelector = new DefaultTrackSelector(new AdaptiveTrackSelection.Factory(bandwidthmeter));

            simpleexoplayer = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector(), new DefaultLoadControl());
            simpleexoplayer.addListener(new PlayerEventListener());
            player_view.setPlayer(simpleexoplayer);
            simpleexoplayer.setPlayWhenReady(playWhenReady);
            // The source is built from the parsed path with no event handler or listener, so load
            // errors reach only the player's own state callbacks.
            simpleexoplayer.prepare(new ExtractorMediaSource(Uri.parse(songPath),dataSourceFactory, new DefaultExtractorsFactory(), null, null));

            try {
                // The extractor opens the path and is released right away. Any exception is only
                // printed, and the player set up above is left as it is.
                MediaExtractor extractor = new MediaExtractor();
                extractor.setDataSource(songPath);
                extractor.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void releasePlayer()
    {
        if (simpleexoplayer != null)
        {
            // The current play state is saved before release, so a new player created later would
            // resume in the same state.
            playWhenReady = simpleexoplayer.getPlayWhenReady();
            simpleexoplayer.release();
            // Clearing the reference makes releasePlayer a no-op on its next call, which matters
            // because both onBackPressed and onDestroy call it.
            simpleexoplayer=null;
            trackSelector=null;
            // The audio focus is given up with the player.
            audiomanager.abandonAudioFocus(audiofocuslistener);
        }
    }

    /**
     * Pausing keeps the player, its position and its buffers, unlike releasePlayer.
     */
    private void pausePlayer() {
        if (simpleexoplayer != null) {
            simpleexoplayer.setPlayWhenReady(false);
        }
    }

    /**
     * Only onPlayerStateChanged acts; every other callback is empty.
     */
    class PlayerEventListener implements Player.EventListener
    {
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

            // Focus is requested again on each state change while play is wanted, so playback
            // resumed after a focus loss holds focus again.
            if (playWhenReady) {
                audiomanager.requestAudioFocus(audiofocuslistener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
            // When the player drops to STATE_IDLE, as it does after a playback error, it is
            // rewound to 0 and set to play.
            if (playbackState == Player.STATE_IDLE) {
                simpleexoplayer.seekTo(0);
                simpleexoplayer.setPlayWhenReady(true);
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
        public void onPlaybackParametersChanged(PlaybackParameters playbackparameters) {
        }

        @Override
        public void onSeekProcessed() {
        }
    }

    class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

        @Override
        public void onAudioFocusChange(int focusChange) {

            // Both transient and permanent loss pause the player.
            // AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK and focus gain fall through, so playback does not
            // restart on its own.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                if (simpleexoplayer != null) {
                    simpleexoplayer.setPlayWhenReady(false);
                    playWhenReady = false;
                }
            }
        }
    }



    /**
     * Shows the given range in the two labels, stores it as the settled range, and seeks when the
     * seekbar's selection differs from it. startPosition and endPosition are overwritten before
     * the comparison. When a caller passes the seekbar's own selected values, as the step buttons
     * here do, the two sides match and no seek happens.
     */
    public final void updateRangeValues(Number minVal, Number maxVal) {

        // The values are divided by 1000 before formatting, so 65000 is shown as 65 seconds.
        min_value.setText(Utils.formatTime(this, (long) minVal / 1000));
        max_value.setText(Utils.formatTime(this, (long) maxVal / 1000));

        long clampedMinVal =(long) ranageseekbar.getSelectedMinValue();
        long clampedMaxVal =(long) ranageseekbar.getSelectedMaxValue();

        startPosition = minVal.intValue();
        endPosition = maxVal.intValue();

        if (startPosition != clampedMinVal) {
            if (simpleexoplayer != null) {
                simpleexoplayer.seekTo(clampedMinVal);
            }
        }
        // As in the drag listener, an end of 0 skips the end seek. When both seeks run, the end
        // seek runs second and decides the position.
        if (endPosition != 0 &&  endPosition != clampedMaxVal) {
            if (simpleexoplayer != null) {
                simpleexoplayer.seekTo(clampedMaxVal);
            }
        }
    }

    private void setClickListeners()
    {
        refresh_image_end_point.setOnClickListener(new ResetEndClickListener());

        refresh_image_start_point.setOnClickListener(new ResetStartClickListener());

        minus_image_start_point.setOnClickListener(new MinusStartClickListener());

        plus_image_start_point.setOnClickListener(new PlusStartClickListener());

        plus_image_end_point.setOnClickListener(new PlusEndClickListener());

        minus_image_end_point.setOnClickListener(new MinusEndClickListener());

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

        // Called on each thumb move during a drag. It updates both labels live and seeks the
        // preview to the moved thumb.
        ranageseekbar.setOnRangeSeekbarChangeListener(new OnRangeSeekbarChangeListener() {
            @Override
            public void valueChanged(Number minVal, Number maxVal)
            {
                // These casts unbox the listener's Number arguments to long before they are
                // compared with the int positions.
                long min = (long) minVal;
                long max = (long) maxVal;


                min_value.setText(Utils.formatTime(OmitAudioActivity.this, min / 1000));
                max_value.setText(Utils.formatTime(OmitAudioActivity.this, max / 1000));

                // startPosition and endPosition hold the selection from the last released drag, so
                // only a thumb that moved since then triggers a seek. When both differ, the max
                // seek runs second and wins, so the preview starts at the end thumb. An endPosition
                // of 0 means no range has been settled yet, and the end seek is skipped.
                if (startPosition != min)
                {
                    if (simpleexoplayer != null) {
                        simpleexoplayer.seekTo(min);
                    }
                }

                if (endPosition != 0 && endPosition != max)
                {
                    if (simpleexoplayer != null) {
                        simpleexoplayer.seekTo(max);
                    }
                }
            }
        });

        // Called once a drag is released. It records the settled range that the next drag's
        // callbacks compare against, and logs it.
        ranageseekbar.setOnRangeSeekbarFinalValueListener(new OnRangeSeekbarFinalValueListener() {
            @Override
            public void finalValue(Number minValue, Number maxValue) {
                Log.d("CRS=>", minValue + " : " + maxValue);

                startPosition = minValue.intValue();
                endPosition = maxValue.intValue();
            }
        });

        cut_now_layout.setOnClickListener(new CutNowClickListener());
    }

    /**
     * Moves the start thumb back to 0 and keeps the current end.
     */
    class ResetStartClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ranageseekbar.setMinStartValue(0F).setMaxStartValue((long)ranageseekbar.getSelectedMaxValue()).apply();
        }
    }

    /**
     * Moves the end thumb to song.duration and keeps the current start.
     */
    class ResetEndClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ranageseekbar.setMinStartValue((long)ranageseekbar.getSelectedMinValue()).setMaxStartValue(song.duration).apply();
        }
    }

    /**
     * Steps the start thumb one unit of 1000 earlier. The values go through String.valueOf and
     * Long.parseLong, so a string that is not a whole number throws NumberFormatException, an
     * IllegalArgumentException, and the click is ignored.
     */
    class MinusStartClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            String minVal =String.valueOf(ranageseekbar.getSelectedMinValue());
            String maxVal =String.valueOf(ranageseekbar.getSelectedMaxValue());

            try {
                if (!minVal.isEmpty() && !maxVal.isEmpty())
                {
                    long minValueLong = Long.parseLong(minVal);
                    long maxValueLong = Long.parseLong(maxVal);

                    // Steps only while the start is above 0. updateRangeValues runs first, so the
                    // labels and the stored range show the values from before the step.
                    if (minValueLong > 0)
                    {
                        updateRangeValues(ranageseekbar.getSelectedMinValue(), ranageseekbar.getSelectedMaxValue());
                        ranageseekbar.setMinStartValue(minValueLong - 1000).setMaxStartValue(maxValueLong).apply();
                    }
                }
            } catch (IllegalArgumentException ignored) {

            }
        }
    }

    class PlusStartClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            String minVal =String.valueOf(ranageseekbar.getSelectedMinValue());
            String maxVal =String.valueOf(ranageseekbar.getSelectedMaxValue());

            try {
                if (!minVal.isEmpty() && !maxVal.isEmpty())
                {
                    long minValueLong = Long.parseLong(minVal);
                    long maxValueLong = Long.parseLong(maxVal);

                    // Steps only while the gap exceeds 2000, so a gap over 1000 remains
                    // afterwards. For example, start 3000 and end 6000 gives 3000 < 4000, and the
                    // start moves to 4000. A second click sees 4000 < 4000 as false and does
                    // nothing.
                    if (minValueLong < (maxValueLong -2000)) {
                        updateRangeValues(ranageseekbar.getSelectedMinValue(), ranageseekbar.getSelectedMaxValue());
                        ranageseekbar.setMinStartValue(minValueLong + 1000).setMaxStartValue(maxValueLong).apply();
                    }
                }
            } catch (IllegalArgumentException ignored) {

            }
        }
    }

    class PlusEndClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            String minVal =String.valueOf(ranageseekbar.getSelectedMinValue());
            String maxVal =String.valueOf(ranageseekbar.getSelectedMaxValue());

            try {
                if (!minVal.isEmpty() && !maxVal.isEmpty())
                {
                    long minValueLong = Long.parseLong(minVal);
                    long maxValueLong = Long.parseLong(maxVal);

                    // The step of 1000 is allowed while the end is at most song.duration. The end
                    // is set before the unchanged start.
                    if (maxValueLong <= song.duration) {
                        updateRangeValues(ranageseekbar.getSelectedMinValue(), ranageseekbar.getSelectedMaxValue());
                        ranageseekbar.setMaxStartValue(maxValueLong + 1000).setMinStartValue(minValueLong).apply();
                    }
                }
            } catch (IllegalArgumentException ignored) {

            }
        }
    }

    class MinusEndClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            String minVal =String.valueOf(ranageseekbar.getSelectedMinValue());
            String maxVal =String.valueOf(ranageseekbar.getSelectedMaxValue());

            try {
                if (!minVal.isEmpty() && !maxVal.isEmpty())
                {
                    long minValueLong = Long.parseLong(minVal);
                    long maxValueLong = Long.parseLong(maxVal);

                    // Mirrors the start step. For example, start 2000 and end 5000 gives 5000 >
                    // 4000, so the end drops to 4000. At end 4000 the check fails and the click
                    // does nothing.
                    if (maxValueLong > (minValueLong+2000))
                    {
                        updateRangeValues(ranageseekbar.getSelectedMinValue(), ranageseekbar.getSelectedMaxValue());
                        ranageseekbar.setMaxStartValue(maxValueLong - 1000).setMinStartValue(minValueLong).apply();
                    }
                }
            } catch (IllegalArgumentException ignored) {

            }
        }
    }

    // Unused: adjusts the seekbar's bounds instead of its selection.
    class PlusStartBoundsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            String minVal =String.valueOf(ranageseekbar.getSelectedMinValue());
            String maxVal =String.valueOf(ranageseekbar.getSelectedMaxValue());

            try {
                if (!minVal.isEmpty() && !maxVal.isEmpty())
                {
                    long minValueLong = Long.parseLong(minVal);
                    long maxValueLong = Long.parseLong(maxVal);

                    if (minValueLong < (maxValueLong -2000)) {
                        updateRangeValues(ranageseekbar.getSelectedMinValue(), ranageseekbar.getSelectedMaxValue());
                        // setMinValue and setMaxValue move the track's limits, so the whole track
                        // becomes one second past the current start up to the current end.
                        ranageseekbar.setMinValue(minValueLong + 1000).setMaxValue(maxValueLong).apply();
                    }
                }
            } catch (IllegalArgumentException ignored) {

            }
        }
    }

    // Unused: adjusts the seekbar's bounds instead of its selection.
    class MinusStartBoundsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            String minVal =String.valueOf(ranageseekbar.getSelectedMinValue());
            String maxVal =String.valueOf(ranageseekbar.getSelectedMaxValue());

            try {
                if (!minVal.isEmpty() && !maxVal.isEmpty())
                {
                    long minValueLong = Long.parseLong(minVal);
                    long maxValueLong = Long.parseLong(maxVal);

                    if (minValueLong > 0)
                    {
                        updateRangeValues(ranageseekbar.getSelectedMinValue(), ranageseekbar.getSelectedMaxValue());
                        // Lowers the track's lower limit by 1000 below the current start and sets
                        // its upper limit to the current end.
                        ranageseekbar.setMinValue(minValueLong - 1000).setMaxValue(maxValueLong).apply();
                    }
                }
            } catch (IllegalArgumentException ignored) {

            }
        }
    }

    // Unused: adjusts the seekbar's bounds instead of its selection.
    class ResetStartBoundsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Puts the track's lower limit back at 0 and makes the current end its upper limit.
            ranageseekbar.setMinValue(0F).setMaxValue((long)ranageseekbar.getSelectedMaxValue()).apply();
        }
    }

    /**
     * Checks the selection and, if it passes, pauses the preview and asks for the output file
     * name.
     */
    class CutNowClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {

            // The settled range is overwritten with the seekbar's selection at click time, and
            // later drag callbacks compare against these values.
            startPosition = ranageseekbar.getSelectedMinValue().intValue();
            endPosition = ranageseekbar.getSelectedMaxValue().intValue();

            // The checks run in order, and the range must lie strictly inside the song. With a
            // duration of 10000, the range 0..5000 shows the start error, 2000..10000 shows the
            // end error, and 2000..5000 opens the dialog.
            if( startPosition == 0 && endPosition == 0)
            {
                AppApplication.showCustomToast(OmitAudioActivity.this, getResources().getString(R.string.select_range_error));
            }else if( startPosition == 0)
            {
                AppApplication.showCustomToast(OmitAudioActivity.this, getResources().getString(R.string.select_range_error_start));
            }else if( endPosition == song.duration)
            {
                AppApplication.showCustomToast(OmitAudioActivity.this, getResources().getString(R.string.select_range_error_end));
            }
            else
            {
                // The preview is paused before the dialog opens, so it does not keep playing
                // behind it.
                pausePlayer();
                showFileNameDialog();
            }
        }
    }

    // Unused: adjusts the seekbar's bounds instead of its selection.
    class ResetEndBoundsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Sets the track's lower limit to the current start and its upper limit back to
            // song.duration.
            ranageseekbar.setMinValue((long)ranageseekbar.getSelectedMinValue()).setMaxValue(song.duration).apply();
        }
    }

    private void showFileNameDialog()
    {
        final Dialog dialog = new Dialog(this, R.style.NewDialog);
        dialog.setContentView(R.layout.enter_file_name_dialog);
        // The dialog closes only through its cancel image, its cancel text or a valid OK press,
        // and not by a touch outside it.
        dialog.setCanceledOnTouchOutside(false);

        // The window is widened to full screen width and sized to its content in height.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        MyTextView ok_text = (MyTextView) dialog.findViewById(R.id.ok_text);
        MyTextView cancel_text = (MyTextView) dialog.findViewById(R.id.cancel_text);
        final MyTextView error_message_text = (MyTextView) dialog.findViewById(R.id.error_message_text);
        final MyEditText filename_edittext = (MyEditText) dialog.findViewById(R.id.filename_edittext);
        ImageView convert_image = (ImageView) dialog.findViewById(R.id.convert_image);
        ImageView cancel_image = (ImageView) dialog.findViewById(R.id.cancel_image);

        // The shared file-name layout shows the omit icon for this screen.
        convert_image.setImageResource(R.drawable.ic_omit);

        cancel_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The field is prefilled with the song title passed through
        // AppApplication.appendTimestamp.
        filename_edittext.setText(AppApplication.appendTimestamp(song.title));

        ok_text.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View view) {
                String filename=filename_edittext.getText().toString();

                // Only an empty name is rejected. The error text is shown, and the field and the
                // error text are handed to AppApplication.clearTextOnInput.
                if(filename.isEmpty())
                {
                    error_message_text.setVisibility(View.VISIBLE);
                    AppApplication.clearTextOnInput(filename_edittext, error_message_text);
                } else
                {
                    // The dialog is dismissed before the next activity starts. This activity stays
                    // open underneath with its player paused, not released.
                    dialog.dismiss();

                    Intent intent = new Intent(OmitAudioActivity.this, ShowProgressActivity.class);
                    intent.putExtra("from_where", "omit_audio");
                    intent.putExtra("file_name", filename);
                    // The range is read from the seekbar when OK is pressed, in the same units as
                    // song.duration, and passed as long extras.
                    intent.putExtra("min_value", (long)ranageseekbar.getSelectedMinValue());
                    intent.putExtra("max_value", (long)ranageseekbar.getSelectedMaxValue());
                    intent.putExtra("song_path", song.data);
                    intent.putExtra("song_duration", song.duration);
                    intent.putExtra("song_name", song.title);
                    startActivity(intent);
                }
            }
        });

        cancel_text.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @SuppressLint("WrongConstant")
    private void initAds() {
        // The banner container is made visible and given the ad only when a network connection is
        // reported and createBannerAd returns an ad.
        addlayout = (RelativeLayout) findViewById(R.id.addlayout);
        if (AppApplication.isNetworkConnected(this)) {
            adview = AppApplication.createBannerAd(this);
            if (adview != null) {
                findViewById(R.id.add_linear).setVisibility(View.VISIBLE);
                addlayout.addView(adview);
            }
        }
    }

    @Override
    public void onResume() {
        // The banner is resumed before super.onResume. The player is not restarted here, so the
        // preview stays paused after returning.
        if (adview != null) {
            adview.resume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // The player is paused here, not released; release happens in onBackPressed or onDestroy.
        pausePlayer();
        if (adview != null) {
            adview.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // This is a no-op if onBackPressed already released the player, because releasePlayer
        // checks for null first.
        releasePlayer();
        if (adview != null) {
            // The banner is destroyed after the player is released and before super.onDestroy.
            adview.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The player and the audio focus are released before the activity finishes, so no audio
        // continues past this screen.
        releasePlayer();
        super.onBackPressed();
    }
}
