/*
 * Plays two chosen songs at once so the user can set a volume for each before mixing them, then
 * hands the choice on to ShowProgressActivity. onCreate reads the song list from the intent.
 * bindViews fills the views, takes audio focus and prepares two MediaPlayers, each of which starts
 * in onPrepared. setupListeners then wires the controls. Each seek bar goes through getVolume to
 * set its player's volume and label, and the same mapping produces the volumes sent with the mix
 * request. The lifecycle methods and the mix handler share the two player fields; each of them
 * releases a player and sets it to null, so later calls skip it.
 */
package com.velnolin.allinonevideoeditor.musicmeter.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdView;
import com.velnolin.allinonevideoeditor.R;
import com.velnolin.allinonevideoeditor.musicmeter.application.AppApplication;
import com.velnolin.allinonevideoeditor.musicmeter.loader.SongLoader;
import com.velnolin.allinonevideoeditor.musicmeter.model.Song;
import com.velnolin.allinonevideoeditor.musicmeter.widget.MyEditText;
import com.velnolin.allinonevideoeditor.musicmeter.widget.MyTextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Acts as the prepared listener for both players, so onPrepared starts whichever player finishes
 * preparing, whenever it does.
 */
public class AudioMixPreviewActivity extends AppCompatActivity implements MediaPlayer.OnPreparedListener {
    ImageView refresh_image_second;
    ImageView refresh_image_first;
    ImageView plus_image_first;
    ImageView plus_image_second;
    ImageView minus_image_first;
    ImageView minus_image_second;
    MyTextView speed_text_first;
    MyTextView speed_text_second;
    MyTextView first_title;
    MyTextView second_title;
    SeekBar ranageseekbar_first;
    SeekBar ranageseekbar_second;
    RelativeLayout mix_audio;
    RadioButton shortest_video,longest_video;
    RelativeLayout cancel_layout;
    /**
     * Filled from the intent extra. bindViews, the dialog and the mix intent read indexes 0 and 1,
     * so the list must hold at least two songs.
     */
    ArrayList<Song> selectedSongs;
    Bundle extras;
    ImageView album_image_1,album_image_2;
    ImageView back_arrow;
    private AudioManager audioManager;
    /**
     * Both player fields are null before bindViews and after any release, and every use below
     * checks for null first.
     */
    private MediaPlayer firstPlayer;
    private MediaPlayer secondPlayer;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    AdView adView;
    RelativeLayout addLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_mix_preview);
        // Created before bindViews, which passes it to requestAudioFocus, and kept so the same
        // listener can be passed when focus is abandoned.
        audioFocusListener = new AudioFocusListener(AudioMixPreviewActivity.this);
        extras  = getIntent().getExtras();
        // bindViews reads titles, artwork and paths from this list, so the intent must carry it
        // under this key.
        if (extras!=null) {
            selectedSongs = extras.getParcelableArrayList("selected_song_list");
        }

        // bindViews must run before setupListeners, because the listeners are attached to the
        // views it looks up.
        bindViews();
        setupListeners();
    }

    @Override
    public void onBackPressed() {
        // The players are released after super.onBackPressed. Setting the fields to null here
        // stops onDestroy from releasing them a second time.
        super.onBackPressed();
        if (firstPlayer != null) {
            firstPlayer.stop();
            firstPlayer.reset();
            firstPlayer.release();
            firstPlayer = null;
        }
        if (secondPlayer != null) {
            secondPlayer.stop();
            secondPlayer.reset();
            secondPlayer.release();
            secondPlayer = null;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Covers exits that do not pass through onBackPressed. The audio focus is given up too.
        super.onDestroy();
        audioManager.abandonAudioFocus(audioFocusListener);

        if (firstPlayer != null) {
            firstPlayer.stop();
            firstPlayer.reset();
            firstPlayer.release();
            firstPlayer = null;
        }
        if (secondPlayer != null) {
            secondPlayer.stop();
            secondPlayer.reset();
            secondPlayer.release();
            secondPlayer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // adView stays null when there is no network or no banner, so both resume and pause check
        // it.
        if (adView != null) {
            adView.resume();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();

        if (adView != null) {
            adView.pause();
        }
    }

    @SuppressLint("WrongConstant")
    private void setupAdView() {
        addLayout = (RelativeLayout) findViewById(R.id.addlayout);
        // The banner is added only when the app reports a network connection and createBannerAd
        // returns a view. Otherwise add_linear keeps whatever visibility the layout gives it.
        if (AppApplication.isNetworkConnected(AudioMixPreviewActivity.this)) {
            adView = AppApplication.createBannerAd(AudioMixPreviewActivity.this);
            if (adView != null) {
                findViewById(R.id.add_linear).setVisibility(View.VISIBLE);
                addLayout.addView(adView);
            }
        }
    }

    @SuppressLint("WrongConstant")
    private void bindViews() {
        back_arrow = (ImageView) findViewById(R.id.back_arrow);
        minus_image_first = (ImageView) findViewById(R.id.minus_image_first);
        minus_image_second = (ImageView) findViewById(R.id.minus_image_second);
        plus_image_first = (ImageView) findViewById(R.id.plus_image_first);
        plus_image_second = (ImageView) findViewById(R.id.plus_image_second);
        refresh_image_first = (ImageView) findViewById(R.id.refresh_image_first);
        refresh_image_second = (ImageView) findViewById(R.id.refresh_image_second);
        speed_text_first = (MyTextView) findViewById(R.id.speed_text_first);
        speed_text_second = (MyTextView) findViewById(R.id.speed_text_second);
        ranageseekbar_first = (SeekBar) findViewById(R.id.ranageseekbar_first);
        ranageseekbar_second = (SeekBar) findViewById(R.id.ranageseekbar_second);
        mix_audio = (RelativeLayout) findViewById(R.id.mix_audio);
        first_title = (MyTextView) findViewById(R.id.first_title);
        second_title = (MyTextView) findViewById(R.id.second_title);
        cancel_layout = (RelativeLayout) findViewById(R.id.cancel_layout);
        // Titles, artwork and data paths all come from indexes 0 and 1, in that order for the
        // first and second rows.
        first_title.setText(selectedSongs.get(0).title);
        second_title.setText(selectedSongs.get(1).title);
        album_image_1 = (ImageView) findViewById(R.id.album_image_1);
        album_image_2 = (ImageView) findViewById(R.id.album_image_2);
        shortest_video = (RadioButton) findViewById(R.id.shortest_video);
        longest_video = (RadioButton) findViewById(R.id.longest_video);
        shortest_video.setTypeface(Typeface.createFromAsset(getAssets(),"roboto-regular.ttf"));
        longest_video.setTypeface(Typeface.createFromAsset(getAssets(),"roboto-regular.ttf"));

        Glide.with(this).load(SongLoader.getAlbumArtUri(selectedSongs.get(0).songId, selectedSongs.get(0).albumId)).placeholder(R.drawable.ic_default_artwork).centerCrop().into(album_image_1);
        Glide.with(this).load(SongLoader.getAlbumArtUri(selectedSongs.get(1).songId, selectedSongs.get(1).albumId)).placeholder(R.drawable.ic_default_artwork).centerCrop().into(album_image_2);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Focus is requested once here and abandoned both in the mix handler and in onDestroy.
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // Both players prepare asynchronously and start on their own in onPrepared, so neither
        // waits for the other.
        prepareFirstPlayer(selectedSongs.get(0).data);
        prepareSecondPlayer(selectedSongs.get(1).data);

        // Ad setup runs last, after both players have begun preparing.
        setupAdView();

    }

    private void prepareFirstPlayer(String filepath) {
        firstPlayer = createMediaPlayer();
        // A partial wake lock keeps the CPU running while this player plays.
        firstPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        firstPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // A failure here is only logged. The player then never prepares, so it never starts, and
        // a later setVolume call still reaches it.
        try {
            firstPlayer.setDataSource(filepath);
            firstPlayer.setOnPreparedListener(this);
            firstPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e("MUSIC SERVICE", "Error setting data source", e);
        }
    }

    private void prepareSecondPlayer(String filepath) {
        // Same steps as prepareFirstPlayer, applied to the second song; a failure is likewise only
        // logged.
        secondPlayer = createMediaPlayer();
        secondPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        secondPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            secondPlayer.setDataSource(filepath);
            secondPlayer.setOnPreparedListener(this);
            secondPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e("MUSIC SERVICE", "Error setting data source", e);
        }

    }

    // Installs a subtitle controller via reflection so the player does not log subtitle errors on KitKat and later
    private MediaPlayer createMediaPlayer() {
        MediaPlayer mediaPlayer = new MediaPlayer();
        // Players on releases older than KitKat are returned without the subtitle setup.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
            Field field = null;
            try {
                Class mediaTimeProviderClass = Class.forName("android.media.MediaTimeProvider");
                Class subTitleControllerClass = Class.forName("android.media.SubtitleController");
                Class subTitleControllerAnchorClass = Class.forName("android.media.SubtitleController$Anchor");
                Class subTitleControllerListenerClass = Class.forName("android.media.SubtitleController$Listener");

                Constructor constructor = subTitleControllerClass.getConstructor(new Class[]{Context.class, mediaTimeProviderClass, subTitleControllerListenerClass});
                // The controller is built with no time provider and no listener; only its handler
                // is filled in below.
                Object subtitleInstance = constructor.newInstance(this, null, null);

                field = subTitleControllerClass.getDeclaredField("mHandler");

                field.setAccessible(true);
                // new Handler() binds to the calling thread's looper, which is the main thread
                // here because this runs from onCreate through bindViews.
                field.set(subtitleInstance, new Handler());
                field.setAccessible(false);

                Method method = mediaPlayer.getClass().getMethod("setSubtitleAnchor", subTitleControllerClass, subTitleControllerAnchorClass);

                // A null anchor is passed. The player is returned whether or not these reflective
                // steps succeed, since every exception is caught.
                method.invoke(mediaPlayer, subtitleInstance, null);

            } catch (IllegalAccessException e) { 
            	field.setAccessible(false); 
            } catch (Exception e) {
                
            } catch (Throwable e) {
                field.setAccessible(false);
            }
        }

        return mediaPlayer;
    }

    private void setupListeners() {

        // Refresh resets a bar to progress 50, which getVolume maps to 1.0.
        refresh_image_first.setOnClickListener(new RefreshFirstClickListener(this));

        refresh_image_second.setOnClickListener(new RefreshSecondClickListener(this));

        plus_image_first.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SeekBar clamps setProgress to its range, so repeated taps stop at either end.
                // Each step changes the volume by 0.01.
                ranageseekbar_first.setProgress(ranageseekbar_first.getProgress()+1);
            }
        });

        plus_image_second.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ranageseekbar_second.setProgress(ranageseekbar_second.getProgress()+1);
            }
        });

        minus_image_first.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ranageseekbar_first.setProgress(ranageseekbar_first.getProgress()-1);
            }
        });

        minus_image_second.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ranageseekbar_second.setProgress(ranageseekbar_second.getProgress() - 1);
            }
        });

        ranageseekbar_first.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for drags and also for the button taps, because setProgress reports a
                // change whenever the value moves. The label shows the raw float, so progress 30
                // shows 0.8.
                float volume_first = getVolume(ranageseekbar_first);
                speed_text_first.setText(String.valueOf(volume_first));
                // The null check covers the time after the players have been released by the mix
                // handler or on back.
                if (firstPlayer!=null) {
                    firstPlayer.setVolume(volume_first, volume_first);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        ranageseekbar_second.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same mapping as the first bar, applied to the second player and label.
                float volume_second = getVolume(ranageseekbar_second);
                speed_text_second.setText(String.valueOf(volume_second));
                if (secondPlayer!=null) {
                    secondPlayer.setVolume(volume_second, volume_second);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Back arrow and cancel both go through onBackPressed, so they release the players in the
        // same way as the system back key.
        back_arrow.setOnClickListener(new BackArrowClickListener(this));

        cancel_layout.setOnClickListener(new CancelClickListener(this));

        mix_audio.setOnClickListener(new MixAudioClickListener(this));
    }

    class RefreshSecondClickListener implements View.OnClickListener {
        final AudioMixPreviewActivity activity;

        RefreshSecondClickListener(AudioMixPreviewActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            // Only the bar is reset; the change listener then applies the volume and label, if the
            // value actually changed.
            activity.ranageseekbar_second.setProgress(50);
        }
    }

    class RefreshFirstClickListener implements View.OnClickListener {
        final AudioMixPreviewActivity activity;

        RefreshFirstClickListener(AudioMixPreviewActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            activity.ranageseekbar_first.setProgress(50);
        }
    }

    class MixAudioClickListener implements View.OnClickListener {
        final AudioMixPreviewActivity activity;

        MixAudioClickListener(AudioMixPreviewActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {

            // Preview playback ends, and its audio focus is given up, before the name dialog
            // opens. Cancelling the dialog leaves both players null, and playback does not restart.
            if (firstPlayer != null) {
                firstPlayer.stop();
                firstPlayer.reset();
                firstPlayer.release();
                firstPlayer = null;
            }
            if (secondPlayer != null) {
                secondPlayer.stop();
                secondPlayer.reset();
                secondPlayer.release();
                secondPlayer = null;
            }
            audioManager.abandonAudioFocus(audioFocusListener);

            // The dialog reads the seek bars rather than the players, so the chosen volumes are
            // still available after the release above.
            activity.showFileNameDialog();
        }
    }

    class CancelClickListener implements View.OnClickListener {
        final AudioMixPreviewActivity activity;

        CancelClickListener(AudioMixPreviewActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            activity.onBackPressed();
        }
    }

    class BackArrowClickListener implements View.OnClickListener {
        final AudioMixPreviewActivity activity;

        BackArrowClickListener(AudioMixPreviewActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            activity.onBackPressed();
        }
    }

    /**
     * Maps progress p to (p + 50) / 100. For example, 0 gives 0.5 and 50 gives 1.0, and each step
     * adds 0.01. The largest value depends on the bar's max, which the layout sets.
     */
    public float getVolume(SeekBar sb){
        float shiftedProgress = (float) (sb.getProgress()+50);
        return shiftedProgress/100;
    }

    //    showing dialog for entering filename to save audio
    private void showFileNameDialog() {
        final Dialog dialog = new Dialog(AudioMixPreviewActivity.this, R.style.NewDialog);
        dialog.setContentView(R.layout.enter_file_name_dialog);
        // Touches outside do not close the dialog; the cancel image, the cancel text or an
        // accepted OK close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final MyTextView ok_text = (MyTextView) dialog.findViewById(R.id.ok_text);
        MyTextView cancel_text = (MyTextView) dialog.findViewById(R.id.cancel_text);
        final MyTextView error_message_text = (MyTextView) dialog.findViewById(R.id.error_message_text);
        final MyEditText filename_edittext = (MyEditText) dialog.findViewById(R.id.filename_edittext);
        ImageView cancel_image = (ImageView) dialog.findViewById(R.id.cancel_image);
        ImageView convert_image = (ImageView) dialog.findViewById(R.id.convert_image);
        convert_image.setImageResource(R.drawable.ic_mix_audio);
        cancel_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Prefilled with the first song's title passed through appendTimestamp.
        filename_edittext.setText(AppApplication.appendTimestamp(selectedSongs.get(0).title));

        ok_text.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View view) {
                String file_name = filename_edittext.getText().toString();
                // An empty name keeps the dialog open and shows the error text. A name of only
                // spaces is not empty and passes this check.
                if (file_name.isEmpty()) {
                    error_message_text.setVisibility(View.VISIBLE);
                    AppApplication.clearTextOnInput(filename_edittext,error_message_text);
                } else {
                    dialog.dismiss();
                    // Defaults to long. The checks run in order, so the type is long when neither
                    // button is checked, and longest wins if both are checked.
                    String audioType = "long";
                    if (shortest_video.isChecked()) {
                        audioType = "short";
                    }
                    if (longest_video.isChecked()){
                        audioType = "long";
                    }
                    // The extras carry the name, both songs, both volumes as getVolume computes
                    // them at this moment, and the type. from_where marks the request as a mix.
                    Intent intent = new Intent(AudioMixPreviewActivity.this,ShowProgressActivity.class);
                    intent.putExtra("from_where","mix_audio");
                    intent.putExtra("file_name",file_name);
                    intent.putExtra("selected_song_list",selectedSongs);
                    intent.putExtra("first_volume",getVolume(ranageseekbar_first));
                    intent.putExtra("second_volume",getVolume(ranageseekbar_second));
                    intent.putExtra("audio_type",audioType);
                    startActivity(intent);
                    // Finishing here removes this screen from the back stack once the mix request
                    // has been sent.
                    finish();
                }
            }
        });

        cancel_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Called once for each player, so each one starts as soon as its own preparation ends.
        mediaPlayer.start();
    }

    /**
     * Receives audio focus changes for the request made in bindViews. It does not touch either
     * player.
     */
    class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        final AudioMixPreviewActivity activity;

        AudioFocusListener(AudioMixPreviewActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {

        }
    }

}
