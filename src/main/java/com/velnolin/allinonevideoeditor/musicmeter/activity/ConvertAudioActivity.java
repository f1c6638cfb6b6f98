/*
 * Previews a song and lets the user pick a target audio format and an output name, then hands the
 * conversion to ShowProgressActivity. onCreate reads a Song parcelable, and initViews derives the
 * input path, builds the playback objects, starts an ExoPlayer on that path, fills a three-column
 * grid with five extensions and shows the song's current extension. The convert button asks the
 * grid adapter for the selected position, opens a file-name dialog and passes the chosen
 * extension, name, path and duration as intent extras. The player, the playWhenReady field and the
 * audio focus listener are shared with the nested listeners; the player is paused in onPause and
 * released on back or destroy.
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
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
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
import com.velnolin.allinonevideoeditor.musicmeter.model.Song;
import com.velnolin.allinonevideoeditor.musicmeter.utils.Utils;
import com.velnolin.allinonevideoeditor.musicmeter.widget.MyEditText;
import com.velnolin.allinonevideoeditor.musicmeter.widget.MyTextView;

import java.io.IOException;

public class ConvertAudioActivity extends AppCompatActivity {

    /**
     * Created during field initialization with this activity, so one listener instance serves both
     * requesting and abandoning focus, and abandonAudioFocus must get the same listener as the
     * request.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioFocusListener(this);

    RecyclerView formatRecycler;
    /**
     * Indexed by the position the grid adapter reports, so its order defines what each grid cell
     * converts to; position 2, for example, maps to "flac".
     */
    String[] formatExtensions;
    MyTextView formatTypeText;
    RelativeLayout cancelLayout;
    RelativeLayout convertNowLayout;
    AdapterForFormateType formatAdapter;
    ImageView backArrow;
    RelativeLayout addLayout;
    AdView adView;

    private BandwidthMeter bandwidthMeter;
    private SimpleExoPlayer player;
    private DataSource.Factory dataSourceFactory;
    private SimpleExoPlayerView playerView;
    private DefaultTrackSelector trackSelector;
    private Timeline.Window window;
    String inputFilePath;
    Bundle extras;
    /**
     * Left null when the intent has no extras; initViews reads song.data, so callers must supply a
     * "song" parcelable.
     */
    Song song;
    private AudioManager audioManager;
    private boolean playWhenReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_convert_audio);

        formatExtensions = new String[]{"mp3", "wav", "flac", "m4a", "aac"};

        if (AppApplication.isNetworkConnected(this)) {
            AppApplication.loadBannerInterstitialAd(this);
        }

        extras = getIntent().getExtras();
        if (extras != null)
            song = extras.getParcelable("song");

        // Listeners are attached after initViews because they are set on views it finds.
        initViews();
        setupClickListeners();
    }


    /**
     * Order matters here: audioManager, bandwidthMeter and dataSourceFactory must exist before
     * initPlayer, which requests focus and builds the media source from them.
     */
    @SuppressLint("WrongConstant")
    private void initViews() {
        inputFilePath = song.data;
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        playWhenReady = true;
        bandwidthMeter = new DefaultBandwidthMeter();
        convertNowLayout = findViewById(R.id.convert_now_layout);
        cancelLayout = findViewById(R.id.cancel_layout);
        backArrow = findViewById(R.id.back_arrow);
        formatTypeText = findViewById(R.id.formate_type);
        formatRecycler = findViewById(R.id.formate_type_recyceler);
        // The bandwidth meter doubles as the data source's transfer listener, and the user agent
        // string comes from Util.getUserAgent with the given name.
        dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "mediaPlayerSample"), (TransferListener<? super DataSource>) bandwidthMeter);
        window = new Timeline.Window();

        initPlayer();
        // The song's extension, taken from its path, is handed to the adapter along with the full
        // list and is also shown as text.
        setupFormatList(Utils.getFileExtension(song.data));
        formatTypeText.setText(Utils.getFileExtension(song.data));
        initAdView();
    }


    private void setupFormatList(String extension) {

        // Three columns lay out the five formats as one row of three and one row of two.
        formatRecycler.setLayoutManager(new GridLayoutManager(this, 3));
        formatRecycler.setHasFixedSize(true);
        formatAdapter = new AdapterForFormateType(this, formatExtensions, extension);
        formatRecycler.setAdapter(formatAdapter);
    }

    /**
     * The null check makes repeated calls do nothing until releasePlayer has cleared player.
     */
    private void initPlayer() {
        if (player == null) {

            // Focus is requested before the player is created.
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            playerView = findViewById(R.id.player_view);
            playerView.requestFocus();

            trackSelector = new DefaultTrackSelector(new AdaptiveTrackSelection.Factory(bandwidthMeter));
            player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector(), new DefaultLoadControl());
            player.addListener(new PlayerEventListener(this));

            playerView.setPlayer(player);
            MediaExtractor extractor;
            // The media source is built from the file path parsed as a Uri; the two trailing nulls
            // pass no event handler and no listener.
            player.prepare(new ExtractorMediaSource(Uri.parse(inputFilePath), dataSourceFactory, new DefaultExtractorsFactory(), null, null));
            // Set after prepare so playback starts as soon as media is ready: set while idle, the
            // listener would clear it. The field is true at start, cleared on focus loss, and
            // saved by releasePlayer.
            player.setPlayWhenReady(playWhenReady);
            // A MediaExtractor is opened on the same path and released at once. An IOException
            // from setDataSource is only printed and does not stop the playback already prepared
            // above.
            try {
                extractor = new MediaExtractor();
                extractor.setDataSource(inputFilePath);
                extractor.release();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Of all the callbacks, only onPlayerStateChanged acts; the rest are empty.
     */
    static class PlayerEventListener implements Player.EventListener {
        private final ConvertAudioActivity activity;

        PlayerEventListener(ConvertAudioActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroup, TrackSelectionArray trackSelections) {

        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

            // Each state report with playWhenReady true asks for transient focus again, so
            // pressing play after a focus loss acquires focus again.
            if (playWhenReady)
                activity.audioManager.requestAudioFocus(activity.audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            // Entering the idle state rewinds to the start and clears the play flag, so playback
            // does not start again on its own.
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

    /**
     * Saves the current play intent before releasing. Nulling player lets initPlayer build a new
     * one. The audio focus is given up with the player.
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


    /**
     * Only the two loss codes pause playback. AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK and focus gains
     * are ignored, so playback never resumes by itself when focus returns.
     */
    static class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

        private final ConvertAudioActivity activity;

        AudioFocusListener(ConvertAudioActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {

            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                    focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // player is null after releasePlayer; in that case the focus change is ignored and
                // the field is left unchanged.
                if (activity.player != null) {
                    activity.player.setPlayWhenReady(false);
                    activity.playWhenReady = false;
                }
            }
        }
    }

    /**
     * A banner is attached only when online and when createBannerAd returns non-null, and only
     * then is add_linear made visible; otherwise adView stays null.
     */
    @SuppressLint("WrongConstant")
    private void initAdView() {
        addLayout = findViewById(R.id.addlayout);
        if (AppApplication.isNetworkConnected(this)) {
            adView = AppApplication.createBannerAd(this);
            if (adView != null) {
                findViewById(R.id.add_linear).setVisibility(View.VISIBLE);
                addLayout.addView(adView);
            }
        }
    }

    /**
     * Only the banner resumes here; the player stays paused from onPause until the user presses
     * play.
     */
    @Override
    public void onResume() {
        if (adView != null)
            adView.resume();
        super.onResume();
    }

    @Override
    public void onPause() {
        // Pausing only, not releasing. The player survives until back or onDestroy.
        pausePlayer();
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    /**
     * If onBackPressed has already released the player, this releasePlayer call finds player null
     * and does nothing.
     */
    @Override
    protected void onDestroy() {
        releasePlayer();
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        releasePlayer();
        super.onBackPressed();
    }

    /**
     * Clears only the play flag, so the prepared media and current position are kept, unlike with
     * releasePlayer.
     */
    private void pausePlayer() {
        if (player != null)
            player.setPlayWhenReady(false);
    }

    /**
     * Cancel and the back arrow both go through onBackPressed, so the player is released before
     * the screen closes.
     */
    private void setupClickListeners() {

        cancelLayout.setOnClickListener(new CancelClickListener(this));
        backArrow.setOnClickListener(new BackArrowClickListener(this));
        convertNowLayout.setOnClickListener(new ConvertClickListener(this));
    }


    static class CancelClickListener implements View.OnClickListener {
        private final ConvertAudioActivity activity;

        CancelClickListener(ConvertAudioActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.onBackPressed();
        }
    }

    static class BackArrowClickListener implements View.OnClickListener {
        private final ConvertAudioActivity activity;

        BackArrowClickListener(ConvertAudioActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.onBackPressed();
        }
    }

    static class ConvertClickListener implements View.OnClickListener {
        private final ConvertAudioActivity activity;

        ConvertClickListener(ConvertAudioActivity activity) {
            this.activity = activity;
        }

        /**
         * getSelectedPosition returns -1 when no format is chosen; in that case a toast is shown
         * and no dialog opens.
         */
        @Override
        public void onClick(View v) {
            activity.pausePlayer();
            int selectedPosition = activity.formatAdapter.getSelectedPosition();
            if (selectedPosition == -1) {
                AppApplication.showCustomToast(activity, activity.getResources().getString(R.string.select_formate_error));
                return;
            }
            activity.pausePlayer();
            activity.showFileNameDialog(selectedPosition);
        }
    }

    /**
     * position indexes formatExtensions. The dialog spans the full width and is not dismissed by
     * touching outside it.
     */
    private void showFileNameDialog(final int position) {

        final Dialog dialog = new Dialog(this, R.style.NewDialog);

        dialog.setContentView(R.layout.enter_file_name_dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        MyTextView ok = dialog.findViewById(R.id.ok_text);
        MyTextView cancel = dialog.findViewById(R.id.cancel_text);
        final MyTextView errorMessageText = dialog.findViewById(R.id.error_message_text);
        final MyEditText fileNameEditText = dialog.findViewById(R.id.filename_edittext);
        // The suggested name is the song title passed through AppApplication.appendTimestamp.
        fileNameEditText.setText(AppApplication.appendTimestamp(song.title));
        ImageView convertImage = dialog.findViewById(R.id.convert_image);
        convertImage.setImageResource(R.drawable.ic_convert);
        ImageView cancelImage = dialog.findViewById(R.id.cancel_image);
        cancelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View view) {
                String input = fileNameEditText.getText().toString();
                // Only a completely empty name is rejected, so a name made of spaces passes. On
                // rejection the error text is made visible and clearTextOnInput receives the field
                // and the message view.
                if (input.isEmpty()) {
                    errorMessageText.setVisibility(View.VISIBLE);
                    AppApplication.clearTextOnInput(fileNameEditText, errorMessageText);
                } else {
                    dialog.dismiss();
                    // This activity is not finished here, so it stays below ShowProgressActivity
                    // with its player paused.
                    Intent intent = new Intent(ConvertAudioActivity.this, ShowProgressActivity.class);
                    intent.putExtra("from_where", "convert_audio");
                    intent.putExtra("file_name", input);
                    intent.putExtra("input_file_path", song.data);
                    // The extension is looked up when OK is pressed, using the position captured
                    // when the dialog was opened.
                    intent.putExtra("convert_extension_type", formatExtensions[position]);
                    intent.putExtra("song_duration", song.duration);
                    startActivity(intent);
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }


}
