/*
 * Lets the user choose a start and end point on a song with a range seek bar while an ExoPlayer
 * previews it, then trims that span with an FFmpeg command into a new file. onCreate reads the
 * Song parcelable from the intent, loads the FFmpeg binary, builds the views and player, then
 * wires the listeners. Cut now opens a file-name dialog, and cutAudio picks an unused output name
 * and runs the command. On success the file is added to MediaStore and a dialog offers to open it.
 * The seek bar works in milliseconds, while the command and the time labels use whole seconds.
 */
package com.velnolin.allinonevideoeditor.musicmeter.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaExtractor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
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
import com.velnolin.allinonevideoeditor.musicmeter.utils.Command;
import com.velnolin.allinonevideoeditor.musicmeter.utils.Utils;
import com.velnolin.allinonevideoeditor.musicmeter.widget.MyEditText;
import com.velnolin.allinonevideoeditor.musicmeter.widget.MyProgressDialog;
import com.velnolin.allinonevideoeditor.musicmeter.widget.MyTextView;

import java.io.File;

@SuppressWarnings({"WrongConstant", "deprecation"})
public class CutAudioActivity extends AppCompatActivity {
    private SimpleExoPlayerView playerView;
    private SimpleExoPlayer player;
    // Passed to the player in initPlayer and saved back from it in releasePlayer; the audio focus
    // listener sets it to false on focus loss.
    private boolean playWhenReady;
    private BandwidthMeter bandwidthMeter;
    private DefaultTrackSelector trackSelector;
    private Timeline.Window window;
    private DataSource.Factory dataSourceFactory;
    MyTextView max_value, min_value;
    RelativeLayout cut_now_layout;
    CrystalRangeSeekbar ranageseekbar;
    ImageView minus_image_start_point, plus_image_start_point, refresh_image_start_point,
            minus_image_end_point, plus_image_end_point, refresh_image_end_point;
    RelativeLayout cancelLayout;
    ImageView backArrow;
    String sourcePath;
    RelativeLayout addLayout;
    AdView adView;
    // Last committed range in milliseconds, written by the seek bar's final-value listener and by
    // onRangeChanged. Both being zero means nothing has been committed yet, which blocks Cut now;
    // the drag listener also compares against them to decide which thumb moved.
    long previousMinValue, previousMaxValue;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioFocusListener();
    private AudioManager audioManager;
    // cutAudio sets outputPath and fileName, and they are read later by the FFmpeg success
    // handler, the MediaStore insert, the success dialog and the back-press cancel path.
    // fileExtension comes from the source path in onCreate and is reused for the output name and
    // the MIME type.
    String outputPath, fileName, fileExtension;
    // Obtained in loadFFmpegBinary and queried by onBackPressed and the cancel dialog, so onCreate
    // must reach loadFFmpegBinary before either can run.
    FFmpeg ffmpeg;
    // Source track from the intent. Its data path feeds the player and the command, its duration
    // in milliseconds bounds the seek bar, and its title seeds the default file name.
    Song song;
    Bundle intentExtras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cut_audio);

        if(AppApplication.isNetworkConnected(this)) {
            AppApplication.loadBannerInterstitialAd(this);
        }

        // The song extra has to be present: initViews and setupListeners dereference song
        // directly. Order matters here, because setupListeners attaches to views that initViews
        // looks up.
        intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            song = intentExtras.getParcelable("song");
            fileExtension=Utils.getFileExtension(song.data);
        }
        loadFFmpegBinary();
        initViews();
        setupListeners();
    }



    // Runs after the name dialog closes. It shows a progress dialog that only the callbacks in
    // executeCommand, or its catch block, dismiss.
    private void cutAudio(String fName) {
        MyProgressDialog.show(CutAudioActivity.this);
        File dir = new File(AppApplication.cutAudioDir);
        if (!dir.exists())
            dir.mkdirs();
        // The output keeps the source's extension, so FFmpeg picks the same container type from
        // the file name.
        String extension="."+fileExtension;
        fileName = fName;
        // For the name "song" with extension mp3, the loop tries song.mp3, then song1.mp3,
        // song2.mp3 and so on. fileName keeps the base name without the extension, for the
        // MediaStore title.
        File file = new File(dir, fName + (extension));
        int fileNo = 0;
        // Append a counter until the file name is unused
        while (file.exists()) {
            fileNo++;
            file = new File(dir, fName + fileNo + (extension));
            fileName = fName + fileNo;
        }

        outputPath = file.getAbsolutePath();
        // Seek bar values are milliseconds, and the command gets whole seconds. A start of 12,750
        // ms becomes 12, and an end of 30,400 ms gives a length of 30 - 12 = 18 seconds. The
        // duration passed on for MediaStore stays in milliseconds: 30,400 - 12,750 = 17,650.
        long startValue=(Long) (ranageseekbar.getSelectedMinValue())/1000;
        executeCommand(Command.cutAudioCommand
                        (startValue, sourcePath,(Long) ranageseekbar.getSelectedMaxValue()/1000-startValue,outputPath )
                , ranageseekbar.getSelectedMaxValue().intValue() - ranageseekbar.getSelectedMinValue().intValue());
    }

    // Reuses the permission_alert layout with the failure text; both the close icon and OK only
    // dismiss it.
    private void showFailureDialog() {
        final Dialog dialog = new Dialog(CutAudioActivity.this, R.style.NewDialog);
        dialog.setContentView(R.layout.permission_alert);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        MyTextView message_text = (MyTextView) dialog.findViewById(R.id.message_text);
        ImageView close_image = (ImageView) dialog.findViewById(R.id.cancel_image);
        close_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        MyTextView ok_btn = (MyTextView) dialog.findViewById(R.id.ok_text);
        message_text.setText(getResources().getString(R.string.fail_message));
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // duration is the cut length in milliseconds and is forwarded to addToMediaStore on success.
    // The callbacks run after FFmpeg finishes, and they close the progress dialog that cutAudio
    // opened.
    private void executeCommand(String[] command, final long duration) {
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String s) {
                    MyProgressDialog.dismiss();
                    showFailureDialog();
                }

                @Override
                public void onSuccess(String s) {
                    // The file is registered before the success dialog appears, and that dialog
                    // then reads the same outputPath to open the result.
                    addToMediaStore(outputPath, duration);
                    MyProgressDialog.dismiss();
                    showSuccessDialog(getResources().getString(R.string.save_succefully));
                }

                @Override
                public void onProgress(String s) {
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onFinish() {
                }
            });
        } catch (Exception e) {
            // If execute throws, only the progress dialog is closed and no failure dialog is
            // shown.
            MyProgressDialog.dismiss();
        }
    }


    // Uses the same alert layout as the failure dialog but shows the Cancel text too. OK opens the
    // new file, choosing the viewer by its extension.
    @SuppressLint({"WrongViewCast", "WrongConstant"})
    private void showSuccessDialog(String message) {
        final Dialog dialog = new Dialog(CutAudioActivity.this, R.style.NewDialog);
        dialog.setContentView(R.layout.permission_alert);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        MyTextView message_text = (MyTextView) dialog.findViewById(R.id.message_text);
        MyTextView ok_btn = (MyTextView) dialog.findViewById(R.id.ok_text);
        MyTextView cancel_text = (MyTextView) dialog.findViewById(R.id.cancel_text);
        cancel_text.setVisibility(View.VISIBLE);
        message_text.setText(message);
        ImageView close_image = (ImageView) dialog.findViewById(R.id.cancel_image);
        close_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                String audioPath = outputPath;
                String extension =Utils.getFileExtension(audioPath);
                if (extension.equals("flac")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(new File(audioPath)) : FileProvider.getUriForFile(CutAudioActivity.this, "com.sigmacode.allinonevideoeditor.musicmeter.provider", new File(audioPath)), "audio/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                } else {
                    // m4a output is opened in PlayNowActivity with the "video" mode string; every
                    // other non-flac extension is opened with "audio".
                    if (extension.equals("m4a")) {
                        openPlayNowActivity("video", outputPath);
                    } else {
                        openPlayNowActivity("audio", outputPath);
                    }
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

    // Passes the mode string and the file path under the from_where and play_path extra keys.
    private void openPlayNowActivity(String from_where, String path) {
        Intent intent = new Intent(this, PlayNowActivity.class);
        intent.putExtra("from_where", from_where);
        intent.putExtra("play_path", path);
        startActivity(intent);
    }

    // DATE_ADDED is stored in seconds, so the current milliseconds are divided by 1000. The MIME
    // type follows the file's extension. duration arrives as milliseconds.
    protected void addToMediaStore(String path, float duration) {
        ContentValues values = new ContentValues();
        long current = System.currentTimeMillis();
        // TITLE is the chosen base name, including any counter suffix that cutAudio added, not the
        // song's own title.
        values.put(MediaStore.Audio.Media.TITLE, fileName);
        values.put(MediaStore.Audio.Media.DATE_ADDED, (int) (current / 1000));
        values.put(MediaStore.Audio.Media.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension));
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);
        values.put(MediaStore.Audio.Media.ARTIST, getResources().getString(R.string.app_name));
        values.put(MediaStore.Audio.Media.ALBUM, getResources().getString(R.string.app_name));
        values.put(MediaStore.Audio.Media.DURATION, duration);
        getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // Asks the media scanner to scan the written file; it takes file URIs only.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
    }

    // The banner container is made visible only when there is a connection and AppApplication
    // returns an AdView. Otherwise add_linear keeps the visibility set in the layout.
    @SuppressLint("WrongConstant")
    private void setupAd() {
        addLayout = (RelativeLayout) findViewById(R.id.addlayout);
        if(AppApplication.isNetworkConnected(this)) {
            adView = AppApplication.createBannerAd(this);
            if (adView != null) {
                findViewById(R.id.add_linear).setVisibility(View.VISIBLE);
                addLayout.addView(adView);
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

    // Pausing only clears play-when-ready, so the player keeps its prepared source and position
    // across pause and resume.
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
        releasePlayer();
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While an FFmpeg job runs, back asks before leaving and hands the cancel dialog the
        // output file being written. outputPath was set by cutAudio before the command started.
        // When no job is running, back releases the player and leaves.
        if (ffmpeg.isFFmpegCommandRunning()) {
            showCancelDialog(getResources().getString(R.string.cancel_process_alert), new File(outputPath));
        } else {
            releasePlayer();
            super.onBackPressed();
        }
    }

    // OK kills the running FFmpeg process, deletes the given file if it exists and finishes the
    // activity. The close icon and Cancel only dismiss the dialog, so the job keeps running.
    @SuppressLint("WrongConstant")
    public void showCancelDialog(String messageText, final File file) {
        final Dialog dialog = new Dialog(this, R.style.NewDialog);
        dialog.setContentView(R.layout.permission_alert);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        MyTextView message_text = (MyTextView) dialog.findViewById(R.id.message_text);
        MyTextView ok_text = (MyTextView) dialog.findViewById(R.id.ok_text);
        MyTextView cancel_text = (MyTextView) dialog.findViewById(R.id.cancel_text);
        ImageView cancel_image = (ImageView) dialog.findViewById(R.id.cancel_image);
        cancel_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        cancel_text.setVisibility(View.VISIBLE);
        message_text.setText(messageText);
        cancel_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        ok_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                ffmpeg.killRunningProcesses();
                if (file != null && file.exists()) file.delete();
                finish();

            }
        });
        dialog.show();
    }

    // Does nothing once releasePlayer has set player to null.
    private void pausePlayer() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }


    // The plus and minus buttons call this with the current selection before they shift it. It
    // refreshes both time labels in whole seconds, so 12,750 ms is formatted as 12 seconds. It
    // then records the selection as previousMinValue and previousMaxValue. The Long casts require
    // the seek bar to hand out Long values.
    public final void onRangeChanged(Number minValue, Number maxValue) {
        min_value.setText(Utils.formatDuration(this, (Long) minValue / 1000));
        max_value.setText(Utils.formatDuration(this, (Long) maxValue / 1000));
        long min = (Long) ranageseekbar.getSelectedMinValue();
        long max = (Long) ranageseekbar.getSelectedMaxValue();
        previousMinValue = min;
        previousMaxValue = max;
        if (previousMinValue != min) {
            player.seekTo(min);
        }
        if (previousMaxValue != 0) {
            if (previousMaxValue != max) {
                player.seekTo(max);
            }
        }
    }

    // The plus and minus buttons step the selection by 1,000 ms. Each one rebuilds the range by
    // setting both start values and then calling apply, so the untouched thumb is re-set to its
    // current value.
    private void setupListeners() {
        // Resets only the end thumb to the song's full duration and keeps the current start.
        refresh_image_end_point.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ranageseekbar.setMinStartValue((Long) (ranageseekbar.getSelectedMinValue())).
                        setMaxStartValue(song.duration).apply();
            }
        });

        // Resets only the start thumb to zero and keeps the current end.
        refresh_image_start_point.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ranageseekbar.setMinStartValue(0).
                        setMaxStartValue(((Long) (ranageseekbar.getSelectedMaxValue()))).apply();
            }
        });

        minus_image_start_point.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selection is turned into strings and parsed back to long. The
                // IllegalArgumentException catch also covers the NumberFormatException that such a
                // parse can throw.
                String minValue = String.valueOf(ranageseekbar.getSelectedMinValue());
                String maxValue = String.valueOf(ranageseekbar.getSelectedMaxValue());
                try {
                    if (!minValue.isEmpty() && !maxValue.isEmpty()) {
                        long minValueLong = Long.parseLong(minValue);
                        long maxValueLong = Long.parseLong(maxValue);

                        // The start moves back one second only while it is above zero.
                        if (minValueLong > 0) {
                            onRangeChanged(ranageseekbar.getSelectedMinValue(), ranageseekbar.getSelectedMaxValue());
                            ranageseekbar.setMinStartValue(minValueLong - 1000).
                                    setMaxStartValue(maxValueLong).apply();
                        }

                    }
                } catch (IllegalArgumentException e) {
                }
            }
        });

        plus_image_start_point.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String minValue = String.valueOf(ranageseekbar.getSelectedMinValue());
                String maxValue = String.valueOf(ranageseekbar.getSelectedMaxValue());
                try {
                    if (!minValue.isEmpty() && !maxValue.isEmpty()) {
                        long minValueLong = Long.parseLong(minValue);
                        long maxValueLong = Long.parseLong(maxValue);
                        // The start may advance only while it stays more than two seconds before
                        // the end. With an end of 10,000, a start of 7,999 moves to 8,999, but a
                        // start of 8,000 does not move.
                        if (minValueLong < maxValueLong - 2000) {
                            onRangeChanged(ranageseekbar.getSelectedMinValue(), ranageseekbar.getSelectedMaxValue());
                            ranageseekbar.setMinStartValue(minValueLong + 1000).
                                    setMaxStartValue(maxValueLong).apply();
                        }
                    }
                } catch (IllegalArgumentException e) {
                }
            }
        });

        plus_image_end_point.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String minValue = String.valueOf(ranageseekbar.getSelectedMinValue());
                String maxValue = String.valueOf(ranageseekbar.getSelectedMaxValue());
                try {
                    if (!minValue.isEmpty() && !maxValue.isEmpty()) {
                        long minValueLong = Long.parseLong(minValue);
                        long maxValueLong = Long.parseLong(maxValue);
                        // Extends the end by one second when the current end is at most the song's
                        // duration.
                        if (maxValueLong <= song.duration) {
                            onRangeChanged(ranageseekbar.getSelectedMinValue(), ranageseekbar.getSelectedMaxValue());
                            ranageseekbar.setMaxStartValue(maxValueLong + 1000).
                                    setMinStartValue(minValueLong).apply();
                        }
                    }
                } catch (IllegalArgumentException e) {
                }
            }
        });

        minus_image_end_point.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String minValue = String.valueOf(ranageseekbar.getSelectedMinValue());
                String maxValue = String.valueOf(ranageseekbar.getSelectedMaxValue());
                try {
                    if (!minValue.isEmpty() && !maxValue.isEmpty()) {
                        long minValueLong = Long.parseLong(minValue);
                        long maxValueLong = Long.parseLong(maxValue);
                        // The end may shrink only while it is more than two seconds after the
                        // start. With a start of 3,000, an end of 5,001 drops to 4,001, while an
                        // end of 5,000 stays.
                        if (maxValueLong > minValueLong + 2000) {
                            onRangeChanged(ranageseekbar.getSelectedMinValue(), ranageseekbar.getSelectedMaxValue());
                            ranageseekbar.setMaxStartValue(maxValueLong - 1000).
                                    setMinStartValue(minValueLong).apply();
                        }
                    }
                } catch (IllegalArgumentException e) {
                }
            }
        });

        // Cancel and the back arrow both go through onBackPressed, so the running-job check
        // applies to them as well.
        cancelLayout.setOnClickListener(new View.OnClickListener() {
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

        // During a drag, updates the labels from the live selection and seeks the preview to
        // whichever thumb differs from the last committed range. The end-thumb check is skipped
        // while previousMaxValue is 0, which is the case until a range has been committed.
        ranageseekbar.setOnRangeSeekbarChangeListener(new OnRangeSeekbarChangeListener() {
            @Override
            public void valueChanged(Number minValue, Number maxValue) {

                long min = (Long) ranageseekbar.getSelectedMinValue();
                long max = (Long) ranageseekbar.getSelectedMaxValue();
                min_value.setText(Utils.formatDuration(CutAudioActivity.this, min / 1000));
                max_value.setText(Utils.formatDuration(CutAudioActivity.this, max / 1000));
                if (previousMinValue != min) {
                    player.seekTo(min);
                }
                if (previousMaxValue != 0) {
                    if (previousMaxValue != max) {
                        player.seekTo(max);
                    }

                }


            }
        });

        // Fires when a drag ends. Storing the values here is what lets the next drag tell which
        // thumb moved.
        ranageseekbar.setOnRangeSeekbarFinalValueListener(new OnRangeSeekbarFinalValueListener() {
            @Override
            public void finalValue(Number minValue, Number maxValue) {
                previousMinValue = (Long) minValue;
                previousMaxValue = (Long) maxValue;
            }
        });

        cut_now_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both values stay zero until a drag finishes or a plus or minus button has run
                // onRangeChanged, so Cut now requires one of those first.
                if (previousMinValue == 0 && previousMaxValue == 0) {
                    AppApplication.showCustomToast(CutAudioActivity.this, getResources().getString(R.string.select_range_error));
                    return;
                }
                pausePlayer();
                showFileNameDialog();

            }
        });
    }


    // The name field starts with the song title passed through AppApplication.appendTimestamp. An
    // empty entry shows the error text and keeps the dialog open. Otherwise the dialog closes and
    // cutAudio runs with the typed name, to which cutAudio adds the source's extension.
    private void showFileNameDialog() {
        final Dialog dialog = new Dialog(this, R.style.NewDialog);
        dialog.setContentView(R.layout.enter_file_name_dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        MyTextView ok_text = (MyTextView) dialog.findViewById(R.id.ok_text);
        MyTextView cancel_text = (MyTextView) dialog.findViewById(R.id.cancel_text);
        final MyTextView error_message_text = (MyTextView) dialog.findViewById(R.id.error_message_text);
        final MyEditText filename_edittext = (MyEditText) dialog.findViewById(R.id.filename_edittext);
        ImageView convert_image = (ImageView) dialog.findViewById(R.id.convert_image);
        convert_image.setImageResource(R.drawable.ic_cut);
        ImageView cancel_image = (ImageView) dialog.findViewById(R.id.cancel_image);
        cancel_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        filename_edittext.setText(AppApplication.appendTimestamp(song.title));
        ok_text.setOnClickListener(new View.OnClickListener() {

            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View view) {
                String fileName = filename_edittext.getText().toString();
                if (fileName.isEmpty()) {
                    error_message_text.setVisibility(View.VISIBLE);
                    AppApplication.clearTextOnInput(filename_edittext, error_message_text);
                    return;
                }
                dialog.dismiss();
                cutAudio(fileName);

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

    // Gets the FFmpeg instance once and loads its binary. A load failure or an
    // FFmpegNotSupportedException shows the not-supported toast, and any other exception is
    // ignored.
    private void loadFFmpegBinary() {
        try {
            if (ffmpeg == null) {
                ffmpeg = FFmpeg.getInstance(this);
            }
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    showNotSupportedMessage();
                }

                @Override
                public void onStart() {
                }
            });
        } catch (FFmpegNotSupportedException e) {
            showNotSupportedMessage();
        } catch (Exception e) {

        }
    }

    private void showNotSupportedMessage() {
        String message = getResources().getString(R.string.not_support_error);
        AppApplication.showCustomToast(this, message);
    }


    // Runs after song is set. It builds the data source factory before initPlayer, which needs it
    // for the media source, and only then sets the seek bar bounds.
    @SuppressLint("WrongConstant")
    private void initViews() {
        sourcePath = song.data;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        playWhenReady = true;
        bandwidthMeter = new DefaultBandwidthMeter();
        max_value = (MyTextView) findViewById(R.id.max_value);
        min_value = (MyTextView) findViewById(R.id.min_value);
        cut_now_layout = (RelativeLayout) findViewById(R.id.cut_now_layout);
        ranageseekbar = (CrystalRangeSeekbar) findViewById(R.id.ranageseekbar);
        minus_image_start_point = (ImageView) findViewById(R.id.minus_image_start_point);
        plus_image_start_point = (ImageView) findViewById(R.id.plus_image_start_point);
        refresh_image_start_point = (ImageView) findViewById(R.id.refresh_image_start_point);
        minus_image_end_point = (ImageView) findViewById(R.id.minus_image_end_point);
        plus_image_end_point = (ImageView) findViewById(R.id.plus_image_end_point);
        refresh_image_end_point = (ImageView) findViewById(R.id.refresh_image_end_point);
        cancelLayout = (RelativeLayout) findViewById(R.id.cancel_layout);
        backArrow = (ImageView) findViewById(R.id.back_arrow);
        // The bandwidth meter is also passed as the transfer listener of the data source factory
        // that the media source reads through.
        dataSourceFactory = new DefaultDataSourceFactory(this,
                Util.getUserAgent(this, getResources().getString(R.string.app_name)), (TransferListener<? super DataSource>) bandwidthMeter);
        window = new Timeline.Window();
        initPlayer();
        // The seek bar spans the whole song in milliseconds, for example 0 to 215,000 for a 3:35
        // track, and the two labels are seeded to match.
        ranageseekbar.setMinValue(0);
        ranageseekbar.setMaxValue(song.duration);
        min_value.setText("0.00");
        max_value.setText(Utils.formatDuration(this, song.duration / 1000));
        setupAd();
    }

    // Does nothing if a player already exists. Otherwise it requests transient audio focus,
    // attaches a new player to the view and prepares a media source for the song path.
    private void initPlayer() {
        if (player == null) {
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            playerView = (SimpleExoPlayerView) findViewById(R.id.player_view);
            playerView.requestFocus();
            TrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory(bandwidthMeter);
            trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector(),
                    new DefaultLoadControl());

            player.addListener(new PlayerEventListener());
            playerView.setPlayer(player);

            MediaSource sampleSource = new ExtractorMediaSource(Uri.parse(sourcePath),
                    dataSourceFactory, new DefaultExtractorsFactory(), null, null);
            player.prepare(sampleSource);
            // The field starts true in initViews, so the preview starts playing once prepared. It
            // is set after prepare: set while idle, the listener would clear it.
            player.setPlayWhenReady(playWhenReady);
            // A MediaExtractor is opened on the same path and released straight away. Any
            // exception is only printed, so a failure here does not stop the player setup.
            try {
                MediaExtractor extractor = new MediaExtractor();
                extractor.setDataSource(sourcePath);
                extractor.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Does nothing when the player is already gone, so both onBackPressed and onDestroy can call
    // it.
    private void releasePlayer() {
        if (player != null) {
            // Keeps the play or pause state so that a later initPlayer resumes in the same state.
            // Back and onDestroy release the player, and its audio focus goes with it.
            playWhenReady = player.getPlayWhenReady();
            player.release();
            player = null;
            trackSelector = null;
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }

    // Only onPlayerStateChanged acts on player events; every other callback here is empty.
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
            // Transient focus is requested again whenever playback is wanted, so playing after a
            // focus loss takes the focus back.
            if (playWhenReady) {
                audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            }
            // When the player reaches the idle state, for example after an error, it is rewound to
            // the start and stopped.
            if (playbackState == Player.STATE_IDLE) {
                player.seekTo(0);
                player.setPlayWhenReady(false);
            }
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
        public void onRepeatModeChanged(int repeatMode) {

        }

        @Override
        public void onSeekProcessed() {

        }
    }

    // Both transient and permanent focus loss pause the player and also set the playWhenReady
    // field to false. Every other focus change, including a gain, is ignored, so playback resumes
    // only when it is requested again.
    class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (player != null) {
                        player.setPlayWhenReady(false);
                        playWhenReady = false;
                    }
                    break;
            }
        }
    }

}
