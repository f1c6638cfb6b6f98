/*
 * Runs one audio job, picked by the "from_where" extra, through the FFmpeg library and shows its
 * progress and result. onCreate copies the job's extras into fields. The job method then picks an
 * output name that does not clash, records outputPath and outputName, and passes a command to
 * ffmpeg. The response handlers read the "time=" value from progress lines to compute a percent of
 * the expected duration. On success they fill the result card and register the file in MediaStore.
 * The omit job chains a split into two part files and a concat. Failure or cancel kills the
 * process and deletes the partial output.
 */
package com.velnolin.allinonevideoeditor.musicmeter.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.android.gms.ads.AdView;
import com.velnolin.allinonevideoeditor.R;
import com.velnolin.allinonevideoeditor.musicmeter.application.AppApplication;
import com.velnolin.allinonevideoeditor.musicmeter.model.Song;
import com.velnolin.allinonevideoeditor.musicmeter.utils.Command;
import com.velnolin.allinonevideoeditor.musicmeter.utils.Utils;
import com.velnolin.allinonevideoeditor.musicmeter.widget.CircularSeekBar;
import com.velnolin.allinonevideoeditor.musicmeter.widget.MyTextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

/**
 * Job state lives in fields because the ffmpeg handlers are called back later and read outputPath,
 * outputName and duration when they fire. Each job method sets these before its command starts.
 */
public class ShowProgressActivity extends AppCompatActivity {

    RelativeLayout playLayout;
    /**
     * outputPath stays null until a job method picks the output file, and for the omit job until
     * its split succeeds. The back, share and play handlers all check it.
     */
    String inputPath, outputPath, convertExtension, fromWhere, fileFormat, songName;
    String fileName, outputName;
    float firstVolume, secondVolume, tempo, pitch;
    FFmpeg ffmpeg;
    /**
     * Expected output length in milliseconds. The percent is the parsed "time=" value in
     * milliseconds times 100 divided by this. With 180000, a time of 00:01:30.00 gives 90000 ms
     * and 50%. The result card shows it after dividing by 1000.
     */
    float duration;
    LinearLayout progressLayout, failLayout;
    LinearLayout songLayout;
    CircularSeekBar seekBar;
    MyTextView songNameText, artistNameText, songPathText, durationText, formatText, progressCountText;
    RelativeLayout shareLayout;
    MyTextView titleText, timeText;
    ArrayList<Song> selectedSongs;
    Bundle extras;
    AdView adView;
    RelativeLayout addLayout;
    ImageView backArrow;
    /**
     * Part files of the omit job. They are kept in fields so the cancel dialog can delete them
     * while the split or concat runs. They stay null for every other job.
     */
    File firstTempFile, secondTempFile;
    int bitrate;
    /**
     * Omit-job values. songDuration is the whole song length, and minValue and maxValue bound the
     * span that is cut out. They are used in the same unit as duration.
     */
    long songDuration, minValue, maxValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for the whole job. onBackPressed clears the flag before leaving.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_show_progress);

        // Ads load only with a network connection. loadAd applies the same check to the banner.
        if (AppApplication.isNetworkConnected(this)) {
            AppApplication.loadBannerInterstitialAd(this);
        }


        // ffmpeg must exist and the views must be bound before a job starts, because the job
        // methods call ffmpeg.execute and the handlers write into the views.
        initFFmpeg();
        bindViews();

        // Without extras no job starts and the progress layout stays as inflated.
        extras = getIntent().getExtras();
        if (extras != null) {
            fromWhere = extras.getString("from_where");
            // Each branch reads one job's extras, sets the title, and starts that job. An
            // unmatched from_where value starts nothing.
            if (fromWhere.equals("join_audio")) {
                // The join branch reads no duration. buildJoinCommand adds the songs' durations
                // into the field, which starts at 0.
                selectedSongs = extras.getParcelableArrayList("selected_song_list");
                fileFormat = extras.getString("input_file_formate");
                fileName = extras.getString("file_name");
                titleText.setText(getResources().getString(R.string.join_audio));
                joinAudio();
            } else if (fromWhere.equals("convert_audio")) {
                titleText.setText(getResources().getString(R.string.convert_audio));
                duration = extras.getInt("song_duration");
                convertExtension = extras.getString("convert_extension_type");
                inputPath = extras.getString("input_file_path");
                fileName = extras.getString("file_name");
                convertAudio();
            } else if (fromWhere.equals("omit_audio")) {
                titleText.setText(getResources().getString(R.string.omit_audio));
                inputPath = extras.getString("song_path");
                // The output keeps the input's extension.
                fileFormat = Utils.getFileExtension(inputPath);
                fileName = extras.getString("file_name");
                minValue = extras.getLong("min_value");
                maxValue = extras.getLong("max_value");
                songDuration = extras.getInt("song_duration");
                songName = extras.getString("song_name");
                // The kept length is the part before the cut plus the part after it. With
                // songDuration 200000, minValue 30000 and maxValue 80000, duration is 30000 +
                // 120000 = 150000.
                duration = minValue + (songDuration - maxValue);
                omitAudio();
            } else if (fromWhere.equals("bitrate_audio")) {
                titleText.setText(getResources().getString(R.string.bitrate_audio));
                inputPath = extras.getString("input_file_path");
                fileName = extras.getString("file_name");
                fileFormat = Utils.getFileExtension(inputPath);
                duration = extras.getInt("song_duration");
                bitrate = extras.getInt("selected_bitrate");
                changeBitrate();
            } else if (fromWhere.equals("speed_audio")) {
                titleText.setText(getResources().getString(R.string.speed_audio));
                inputPath = extras.getString("input_file_path");
                fileName = extras.getString("file_name");
                fileFormat = Utils.getFileExtension(inputPath);
                duration = extras.getInt("song_duration");
                tempo = extras.getFloat("tempo");
                pitch = extras.getFloat("pitch");
                // The sample rate is read from the input before the speed command is built.
                // changeSpeed scales it by pitch.
                changeSpeed(duration, getSampleRate());
            } else if (fromWhere.equals("reverse_audio")) {
                titleText.setText(getResources().getString(R.string.reverse_audio));
                inputPath = extras.getString("input_file_path");
                fileName = extras.getString("file_name");
                fileFormat = Utils.getFileExtension(inputPath);
                duration = extras.getInt("song_duration");
                reverseAudio();
            } else if (fromWhere.equals("mix_audio")) {
                titleText.setText(getResources().getString(R.string.audio_mixer));
                selectedSongs = extras.getParcelableArrayList("selected_song_list");
                // The mixed output uses the first selected song's extension.
                fileFormat = Utils.getFileExtension(selectedSongs.get(0).data);
                fileName = extras.getString("file_name");
                firstVolume = extras.getFloat("first_volume");
                secondVolume = extras.getFloat("second_volume");
                String audioType = extras.getString("audio_type");
                // The durations are gathered so that both the output length and the order of
                // inputs follow audio_type: "short" takes the shorter song's length, and any other
                // value takes the longer one.
                ArrayList<Integer> durationList = new ArrayList<>();
                for (int i = 0; i < selectedSongs.size(); i++) {
                    durationList.add(selectedSongs.get(i).duration);
                }
                int maxDuration = Collections.max(durationList);
                int minDuration = Collections.min(durationList);
                if (audioType.equals("short")) {
                    duration = minDuration;
                    // The song whose length equals the chosen duration is passed first, and its
                    // own volume travels with it. With song 0 at 120000 and song 1 at 90000 under
                    // "short", duration is 90000 and song 1 goes first with secondVolume. Equal
                    // lengths take the first branch.
                    if (selectedSongs.get(0).duration == minDuration) {
                        mixSongs(selectedSongs.get(0).data, selectedSongs.get(1).data, firstVolume, secondVolume, audioType);
                    } else if (selectedSongs.get(1).duration == minDuration) {
                        mixSongs(selectedSongs.get(1).data, selectedSongs.get(0).data, secondVolume, firstVolume, audioType);
                    }
                } else {
                    duration = maxDuration;
                    if (selectedSongs.get(0).duration == maxDuration) {
                        mixSongs(selectedSongs.get(0).data, selectedSongs.get(1).data, firstVolume, secondVolume, audioType);
                    } else if (selectedSongs.get(1).duration == maxDuration) {
                        mixSongs(selectedSongs.get(1).data, selectedSongs.get(0).data, secondVolume, firstVolume, audioType);
                    }
                }
            }
        }


        // Listeners are attached after the job starts. Their handlers check ffmpeg state and
        // outputPath when tapped, not now.
        setClickListeners();

    }

    /**
     * Reads the sample rate of track 0 of inputPath with MediaExtractor. Any exception, such as an
     * unreadable source or a format without a sample-rate key, falls back to 44100.
     */
    private int getSampleRate() {
        try {
            MediaExtractor extractor = new MediaExtractor();
            extractor.setDataSource(inputPath);
            MediaFormat format = extractor.getTrackFormat(0);
            // The track format was already obtained, so releasing the extractor here does not
            // affect the read below.
            extractor.release();
            if (format != null) {
                return format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 44100;
    }

    /**
     * Writes into the mixer folder with the first song's extension. Command.mixAudio receives the
     * duration set in onCreate, both volumes in input order, and audio_type.
     */
    private void mixSongs(String firstInputPath, String secondInputPath, float firstVolume, float secondVolume, String audioType) {
        File audioDir = new File(AppApplication.AUDIO_MIXER_DIR);
        if (!audioDir.exists()) audioDir.mkdirs();
        String outputFileName = fileName;
        String audioExtension = "." + fileFormat;
        outputName = outputFileName;
        // If name.ext exists, the loop tries name1.ext, name2.ext and so on, and outputName
        // follows the suffix. With track.mp3 and track1.mp3 present, the output is track2.mp3 and
        // is named track2.
        File outputFile = new File(audioDir, outputFileName + audioExtension);
        int i = 0;
        while (outputFile.exists()) {
            outputFile = new File(audioDir, outputFileName + (++i) + audioExtension);
            outputName = outputFileName + i;
        }
        outputPath = outputFile.getAbsolutePath();
        runCommand(Command.mixAudio(firstInputPath, secondInputPath, firstVolume, secondVolume, audioType, duration, outputFile.getAbsolutePath()));
    }

    @SuppressLint("WrongConstant")
    private void loadAd() {
        // Adds a banner into the ad container and reveals its wrapper only when a network is
        // present and an ad view was created. Otherwise the wrapper keeps its layout visibility.
        addLayout = (RelativeLayout) findViewById(R.id.addlayout);
        if (AppApplication.isNetworkConnected(this)) {
            adView = AppApplication.createBannerAd(this);
            if (adView != null) {
                findViewById(R.id.add_linear).setVisibility(View.VISIBLE);
                addLayout.addView(adView);
            }
        }
    }

    @Override
    public void onResume() {
        // Restores the play button after returning from a player. PlayClickListener dims it to 0.5
        // to ignore repeat taps while a player opens.
        playLayout.setAlpha(1);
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
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Writes into the reverse folder with the input's extension, using the same numbered-name
     * search as the other jobs.
     */
    private void reverseAudio() {
        File audioDir = new File(AppApplication.reverseAudioDir);
        if (!audioDir.exists()) audioDir.mkdirs();
        String outputFileName = fileName;
        String audioExtension = "." + fileFormat;
        outputName = outputFileName;
        File outputFile = new File(audioDir, outputFileName + audioExtension);
        int i = 0;
        while (outputFile.exists()) {
            outputFile = new File(audioDir, outputFileName + (++i) + audioExtension);
            outputName = outputFileName + i;
        }
        outputPath = outputFile.getAbsolutePath();
        runCommand(Command.reverseAudio(inputPath, outputFile.getAbsolutePath()));
    }

    /**
     * Always writes mp3. The rate passed to Command.changeSpeed is the input rate times pitch. The
     * expected length is duration divided by tempo times pitch. With 44100 Hz, pitch 1.2, tempo
     * 1.0 and 60000 ms, the rate is 52920 and the expected length 50000 ms.
     */
    private void changeSpeed(float duration, int samplingRate) {
        File audioDir = new File(AppApplication.speedAudioDir);
        if (!audioDir.exists()) audioDir.mkdirs();
        String outputFileName = fileName;
        String audioExtension = ".mp3";
        outputName = outputFileName;
        File outputFile = new File(audioDir, outputFileName + audioExtension);
        int i = 0;
        while (outputFile.exists()) {
            outputFile = new File(audioDir, outputFileName + (++i) + audioExtension);
            outputName = outputFileName + i;
        }
        outputPath = outputFile.getAbsolutePath();
        executeWithProgress(Command.changeSpeed(inputPath, tempo, samplingRate * pitch, outputPath), duration / (tempo * pitch));
    }

    /**
     * Works like ExecuteProgressHandler but reads the duration parameter, which shadows the field.
     * The percent, the total shown and the MediaStore duration therefore use the scaled length.
     * Exceptions from execute are caught here and the job does not start.
     */
    private void executeWithProgress(String[] cmd, final float duration) {
        try {
            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String s) {
                    showFailure();
                }

                @SuppressLint("WrongConstant")
                @Override
                public void onSuccess(String s) {
                    songNameText.setText(outputName);
                    songPathText.setText(outputPath);
                    // Utils.formatDuration receives whole seconds: 50000 ms becomes 50.
                    durationText.setText(Utils.formatDuration(ShowProgressActivity.this, ((long) duration) / 1000));
                    formatText.setText(Utils.getFileExtension(outputPath));
                    artistNameText.setText(getResources().getString(R.string.app_name));
                    saveToMediaStore(outputPath, duration);
                    progressLayout.setVisibility(View.GONE);
                    songLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onProgress(String message) {
                    // Takes the text between "time=" and " bitrate", for example 00:01:30.00.
                    // Progress lines lacking either marker are ignored.
                    int startIndex = message.indexOf("time=");
                    int endIndex = message.indexOf(" bitrate");
                    if (startIndex != -1 && endIndex != -1) {
                        String time = message.substring(startIndex + 5, endIndex);
                        if (!time.isEmpty()) {
                            try {
                                final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                // Parsing as a UTC time on 1970-01-01 makes getTime return the
                                // elapsed milliseconds, here 90000.
                                Date date = dateFormat.parse("1970-01-01 " + time);
                                int progress = (int) (float) date.getTime();
                                // The percent uses integer division, and values above 100 are not
                                // shown. A duration below 1 ms becomes 0 after the cast, so the
                                // division throws and the catch prints it.
                                int percent = progress * 100 / (int) (duration);
                                if (percent <= 100) {
                                    seekBar.setProgress(percent);
                                    progressCountText.setText(percent + "%");
                                }
                                // Shows the elapsed time as hh:mm:ss beside the total from
                                // Utils.formatMillis. Unlike the percent, this line also runs when
                                // the percent passed 100.
                                timeText.setText(String.format("%02d:%02d:%02d", progress / (1000 * 60 * 60), (progress / (1000 * 60)) % 60, (progress / 1000) % 60) + " / " + Utils.formatMillis((int) duration));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }

                @Override
                public void onStart() {
                }

                @Override
                public void onFinish() {
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Writes into the bitrate folder with the input's extension. The chosen bitrate goes to
     * Command.changeBitrate.
     */
    private void changeBitrate() {
        File audioDir = new File(AppApplication.bitrateAudioDir);
        if (!audioDir.exists()) audioDir.mkdirs();
        String outputFileName = fileName;
        String audioExtension = "." + fileFormat;
        outputName = outputFileName;
        File outputFile = new File(audioDir, outputFileName + audioExtension);
        int i = 0;
        while (outputFile.exists()) {
            outputFile = new File(audioDir, outputFileName + (++i) + audioExtension);
            outputName = outputFileName + i;
        }
        outputPath = outputFile.getAbsolutePath();
        runCommand(Command.changeBitrate(inputPath, bitrate, outputFile.getAbsolutePath()));
    }

    /**
     * Splits the input around the span from minValue to maxValue into two files, named songName
     * plus 1 and songName plus 2. One counter i serves both name loops. With song1.mp3 taken, the
     * first part is song11.mp3, and if song2.mp3 is also taken the second is tried as song22.mp3.
     */
    private void omitAudio() {
        File audioDir = new File(AppApplication.omitAudioDir);
        if (!audioDir.exists()) audioDir.mkdirs();
        String outputFileName1 = songName + "1";
        String outputFileName2 = songName + "2";
        String audioExtension = "." + fileFormat;
        File firstPartFile = new File(audioDir, outputFileName1 + audioExtension);
        File secondPartFile = new File(audioDir, outputFileName2 + audioExtension);
        int i = 0;
        while (firstPartFile.exists()) {
            firstPartFile = new File(audioDir, outputFileName1 + (++i) + audioExtension);
        }
        while (secondPartFile.exists()) {
            secondPartFile = new File(audioDir, outputFileName2 + (++i) + audioExtension);
        }
        // Stored so that a cancel during the split or the concat can delete the parts.
        firstTempFile = firstPartFile;
        secondTempFile = secondPartFile;
        // outputPath is still null during the split, so a failure or cancel at this stage finds no
        // final output to delete.
        runCutCommand(Command.splitAudio(minValue, maxValue, inputPath, firstPartFile.getAbsolutePath(), secondPartFile.getAbsolutePath()), firstPartFile, secondPartFile, audioDir);
    }

    /**
     * Runs the split with no progress display. On success it resets the dial to 0% and picks the
     * final name in the same folder from fileName and the input extension. It then starts the
     * concat of both parts, which the join handler tracks against the kept duration.
     */
    private void runCutCommand(String[] cmd, final File firstPart, final File secondPart, final File audioDir) {
        try {
            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String s) {
                    showFailure();
                }

                @Override
                public void onSuccess(String s) {
                    progressCountText.setText("0%");
                    seekBar.setProgress(0);
                    String outputFileName = fileName;
                    String ext = "." + fileFormat;
                    outputName = outputFileName;
                    File outputFile = new File(audioDir, outputFileName + ext);
                    int i = 0;
                    while (outputFile.exists()) {
                        outputFile = new File(audioDir, outputFileName + (++i) + ext);
                        outputName = outputFileName + i;
                    }
                    outputPath = outputFile.getAbsolutePath();
                    // Both parts are handed on so that the concat handler can delete them once the
                    // joined file exists.
                    runJoinCommand(Command.concatAudio(firstPart.getAbsolutePath(), secondPart.getAbsolutePath(), outputFile.getAbsolutePath()), firstPart, secondPart);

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
        } catch (FFmpegCommandAlreadyRunningException e) {

        }
    }

    /**
     * Here the extension comes from convert_extension_type, so the output format follows the
     * chosen type rather than the input.
     */
    private void convertAudio() {
        File audioDir = new File(AppApplication.convertAudioDir);
        if (!audioDir.exists()) audioDir.mkdirs();
        String outputFileName = fileName;
        String audioExtension = "." + convertExtension;
        outputName = outputFileName;
        File outputFile = new File(audioDir, outputFileName + audioExtension);
        int i = 0;
        while (outputFile.exists()) {
            outputFile = new File(audioDir, outputFileName + (++i) + audioExtension);
            outputName = outputFileName + i;
        }
        outputPath = outputFile.getAbsolutePath();
        runCommand(Command.convertAudio(inputPath, outputFile.getAbsolutePath()));
    }

    private void setClickListeners() {
        backArrow.setOnClickListener(new BackClickListener());
        shareLayout.setOnClickListener(new ShareClickListener());
        playLayout.setOnClickListener(new PlayClickListener());
    }

    /**
     * Passes outputPath and a mode string. PlayClickListener sends "video" for m4a files and
     * "audio" otherwise.
     */
    private void openPlayNowActivity(String whereGo) {
        Intent intent = new Intent(this, PlayNowActivity.class);
        intent.putExtra("from_where", whereGo);
        intent.putExtra("play_path", outputPath);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // With no ffmpeg instance, or when no command is running, it clears keep-screen-on and
        // leaves. Any exception thrown here is caught, and the activity then stays open.
        try {
            if (ffmpeg == null) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                super.onBackPressed();
            } else {
                // While a command runs, the dialog asks first; its yes stops the command and
                // discards the output. Otherwise the activity simply closes.
                if (ffmpeg.isFFmpegCommandRunning())
                    showCancelDialog(getResources().getString(R.string.cancel_process_alert), outputPath == null ? null : new File(outputPath));
                else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    super.onBackPressed();
                }
            }
        } catch (Exception e) {
        }
    }

    @SuppressLint("WrongConstant")
    public void showCancelDialog(String messageText, final File file) {
        final Dialog dialog = new Dialog(this, R.style.NewDialog);
        dialog.setContentView(R.layout.permission_alert);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        MyTextView message = (MyTextView) dialog.findViewById(R.id.message_text);
        MyTextView ok_text = (MyTextView) dialog.findViewById(R.id.ok_text);
        MyTextView cancel_text = (MyTextView) dialog.findViewById(R.id.cancel_text);
        ImageView imageCancel = (ImageView) dialog.findViewById(R.id.cancel_image);
        imageCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ok_text.setText(getResources().getString(R.string.yes));
        cancel_text.setText(getResources().getString(R.string.no));
        cancel_text.setVisibility(View.VISIBLE);
        message.setText(messageText);
        cancel_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ok_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Killing first stops ffmpeg from writing further into the files deleted below.
                // The omit part files are removed as well as the given output.
                ffmpeg.killRunningProcesses();
                if (firstTempFile != null && firstTempFile.exists())
                    firstTempFile.delete();
                if (secondTempFile != null && secondTempFile.exists())
                    secondTempFile.delete();
                if (file != null && file.exists()) file.delete();
                finish();
            }
        });
        dialog.show();
    }


    /**
     * Always writes mp3 into the join folder. buildJoinCommand supplies the inputs and the summed
     * duration.
     */
    private void joinAudio() {
        File audioDir = new File(AppApplication.joinAudioDir);
        if (!audioDir.exists()) audioDir.mkdirs();
        String outputFileName = fileName;
        String audioExtension = ".mp3";
        outputName = outputFileName;
        File outputFile = new File(audioDir, outputFileName + audioExtension);
        int i = 0;
        while (outputFile.exists()) {
            outputFile = new File(audioDir, outputFileName + (++i) + audioExtension);
            outputName = outputFileName + i;
        }
        outputPath = outputFile.getAbsolutePath();
        runCommand(buildJoinCommand(selectedSongs, outputFile.getAbsolutePath()));
    }

    // Builds the ffmpeg concat command for the selected songs and adds up their durations
    private String[] buildJoinCommand(ArrayList<Song> selectedSongs, String destination) {
        // For two songs the filter text is "-filter_complex,[0:0][1:0]concat=n=2:v=0:a=1 [a]". It
        // splits into "-filter_complex" and the graph, where [i:0] selects stream 0 of input i.
        ArrayList<String> inputArgs = new ArrayList<>();
        StringBuilder filter_complex = new StringBuilder();
        filter_complex.append("-filter_complex,");
        for (int i = 0; i < selectedSongs.size(); i++) {
            // Adds each song's length to the field, which starts at 0 for the join job. This must
            // run once per activity, because a second call would add the lengths again.
            this.duration = selectedSongs.get(i).duration + this.duration;
            inputArgs.add("-i");
            inputArgs.add(selectedSongs.get(i).data);
            filter_complex.append("[");
            filter_complex.append(i);
            filter_complex.append(":0");
            filter_complex.append("]");
        }
        filter_complex.append("concat=n=").append(selectedSongs.size()).append(":v=0:a=1 [a]");
        // Each path stays one argument, commas included. The filter arguments are joined with
        // commas and split again; the filter graph holds no commas and stays one argument.
        String[] inputPart = inputArgs.toArray(new String[0]);
        String[] filterPart = filter_complex.toString().split(",");
        // "-map [a]" writes the concat result as the only output stream.
        String[] outputPart = {"-map", "[a]", "-preset", "ultrafast", destination};
        // The three parts are copied back to back, giving "-i a -i b -filter_complex graph -map
        // [a] -preset ultrafast destination".
        final String[] finalCommand = new String[inputPart.length + filterPart.length + outputPart.length];
        System.arraycopy(inputPart, 0, finalCommand, 0, inputPart.length);
        System.arraycopy(filterPart, 0, finalCommand, inputPart.length, filterPart.length);
        System.arraycopy(outputPart, 0, finalCommand, inputPart.length + filterPart.length, outputPart.length);
        return finalCommand;
    }

    /**
     * Runs the concat that finishes the omit job, tracked against the kept duration. On success it
     * shows and registers the output, then deletes both part files. On failure showFailure deletes
     * the partial output.
     */
    private void runJoinCommand(String[] command, final File firstPart, final File secondPart) {
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

                @Override
                public void onFailure(String s) {
                    showFailure();
                }

                @SuppressLint("WrongConstant")
                @Override
                public void onSuccess(String s) {
                    songNameText.setText(outputName);
                    songPathText.setText(outputPath);
                    durationText.setText(Utils.formatDuration(ShowProgressActivity.this, ((long) duration) / 1000));
                    formatText.setText(Utils.getFileExtension(outputPath));
                    artistNameText.setText(getResources().getString(R.string.app_name));
                    saveToMediaStore(outputPath, duration);
                    progressLayout.setVisibility(View.GONE);
                    songLayout.setVisibility(View.VISIBLE);
                    // The parts are removed only after the joined file has been shown and
                    // registered.
                    if (firstPart.exists()) firstPart.delete();
                    if (secondPart.exists()) secondPart.delete();
                }

                @Override
                public void onProgress(String message) {
                    int startIndex = message.indexOf("time=");
                    int endIndex = message.indexOf(" bitrate");
                    if (startIndex != -1 && endIndex != -1) {
                        String time = message.substring(startIndex + 5, endIndex);
                        if (!time.isEmpty()) {
                            try {
                                final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                Date date = dateFormat.parse("1970-01-01 " + time);
                                int progress = (int) (float) date.getTime();
                                int percent = progress * 100 / (int) (duration);
                                if (percent <= 100) {
                                    seekBar.setProgress(percent);
                                    progressCountText.setText(percent + "%");
                                }
                                timeText.setText(String.format("%02d:%02d:%02d", progress / (1000 * 60 * 60), (progress / (1000 * 60)) % 60, (progress / 1000) % 60) + " / " + Utils.formatMillis((int) duration));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onFinish() {
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * A load failure shows a not-supported toast. On success nothing is needed, since each job
     * calls execute itself.
     */
    class LoadBinaryHandler extends LoadBinaryResponseHandler {
        @Override
        public void onFailure() {
            showNotSupported();
        }

        @Override
        public void onSuccess() {
        }
    }

    @SuppressLint("WrongConstant")
    private void showFailure() {
        ffmpeg.killRunningProcesses();
        if (outputPath != null) {
            File file = new File(outputPath);
            if (file.exists()) {
                file.delete();
            }
        }
        progressLayout.setVisibility(View.GONE);
        songLayout.setVisibility(View.GONE);
        failLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Runs a command with ExecuteProgressHandler, which reads the duration field. If another
     * command is already running, the exception is printed, this job does not start, and the
     * progress layout stays shown.
     */
    private void runCommand(String[] command) {
        try {
            ffmpeg.execute(command, new ExecuteProgressHandler());
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handler shared by the convert, bitrate, reverse, mix and join jobs. It reads outputName,
     * outputPath and duration from the activity each time a callback fires.
     */
    class ExecuteProgressHandler extends ExecuteBinaryResponseHandler {

        @Override
        public void onFailure(String s) {
            showFailure();
        }

        @SuppressLint("WrongConstant")
        @Override
        public void onSuccess(String s) {
            songNameText.setText(outputName);
            songPathText.setText(outputPath);
            durationText.setText(Utils.formatDuration(ShowProgressActivity.this, ((long) duration) / 1000));
            formatText.setText(Utils.getFileExtension(outputPath));
            artistNameText.setText(getResources().getString(R.string.app_name));
            saveToMediaStore(outputPath, duration);
            progressLayout.setVisibility(View.GONE);
            songLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgress(String message) {
            int startIndex = message.indexOf("time=");
            int endIndex = message.indexOf(" bitrate");
            if (startIndex != -1 && endIndex != -1) {
                String time = message.substring(startIndex + 5, endIndex);
                if (!time.isEmpty()) {
                    try {
                        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Date date = dateFormat.parse("1970-01-01 " + time);
                        int progress = (int) (float) date.getTime();
                        int percent = progress * 100 / (int) (duration);
                        if (percent <= 100) {
                            seekBar.setProgress(percent);
                            progressCountText.setText(percent + "%");
                            // Here the time text updates only together with the percent, using the
                            // durationformatprogress string. 3725000 ms gives 3725 s: 1 hour, a
                            // remainder of 125, 2 minutes and 5 seconds.
                            int totalSeconds = progress / 1000;
                            long hours = totalSeconds / 3600;
                            int remainder = totalSeconds % 3600;
                            long minutes = remainder / 60;
                            int seconds = remainder % 60;
                            String currentDuration = String.format(getResources().getString(R.string.durationformatprogress), hours, minutes, seconds);
                            String totalDuration = Utils.formatMillis((int) duration);
                            timeText.setText(currentDuration + "/" + totalDuration);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onFinish() {
        }
    }

    /**
     * Inserts a row for the new file into the external audio table. It stores outputName as the
     * title, the app name as artist and album, the MIME type looked up from the extension, and the
     * given duration.
     */
    protected void saveToMediaStore(String filePath, float duration) {
        ContentValues content = new ContentValues();
        long current = System.currentTimeMillis();
        content.put(MediaStore.Audio.Media.TITLE, outputName);
        // DATE_ADDED is stored in seconds, hence the division of the millisecond clock by 1000.
        content.put(MediaStore.Audio.Media.DATE_ADDED, (int) (current / 1000));
        content.put(MediaStore.Audio.Media.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(Utils.getFileExtension(filePath)));
        content.put(MediaStore.Audio.Media.DATA, filePath);
        content.put(MediaStore.Audio.Media.IS_MUSIC, true);
        content.put(MediaStore.Audio.Media.ARTIST, getResources().getString(R.string.app_name));
        content.put(MediaStore.Audio.Media.ALBUM, getResources().getString(R.string.app_name));
        content.put(MediaStore.Audio.Media.DURATION, duration);
        getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, content);
        // Asks the media scanner to scan the written file; it takes file URIs only.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filePath))));
    }

    private void initFFmpeg() {
        // loadBinary reports through LoadBinaryHandler. An FFmpegNotSupportedException is only
        // printed, with no toast.
        ffmpeg = FFmpeg.getInstance(this);
        try {
            ffmpeg.loadBinary(new LoadBinaryHandler());
        } catch (FFmpegNotSupportedException e) {
            e.printStackTrace();
        }
    }

    private void showNotSupported() {
        AppApplication.showCustomToast(this, getResources().getString(R.string.not_support_error));
    }

    /**
     * Must run after setContentView. It also calls loadAd, since the ad container lives in the
     * same layout.
     */
    private void bindViews() {
        backArrow = (ImageView) findViewById(R.id.back_arrow);
        titleText = (MyTextView) findViewById(R.id.title);
        progressLayout = (LinearLayout) findViewById(R.id.progress_layout);
        songLayout = (LinearLayout) findViewById(R.id.song_layout);
        seekBar = (CircularSeekBar) findViewById(R.id.seekbarMixing);
        songNameText = (MyTextView) findViewById(R.id.song_name);
        artistNameText = (MyTextView) findViewById(R.id.artist_name);
        songPathText = (MyTextView) findViewById(R.id.song_path);
        durationText = (MyTextView) findViewById(R.id.duration_text);
        formatText = (MyTextView) findViewById(R.id.formate_text);
        shareLayout = (RelativeLayout) findViewById(R.id.share_layout);
        playLayout = (RelativeLayout) findViewById(R.id.play_layout);
        progressCountText = (MyTextView) findViewById(R.id.ProgressCountTextView);
        timeText = (MyTextView) findViewById(R.id.time_text);
        failLayout = (LinearLayout) findViewById(R.id.fail_layout);
        loadAd();
    }

    /**
     * The on-screen arrow reuses onBackPressed, so it shows the same cancel prompt while a command
     * runs.
     */
    class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    }

    /**
     * Does nothing before outputPath exists. Errors from building the share URI or starting the
     * share are ignored.
     */
    class ShareClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            try {
                if (outputPath != null) {
                    Utils.shareFile(ShowProgressActivity.this, Utils.getShareUri(ShowProgressActivity.this, outputPath));
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Dimming to 0.5 marks a launch in progress, so taps do nothing until onResume restores full
     * alpha.
     */
    class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            try {
                if (outputPath != null) {
                    if (playLayout.getAlpha() != 0.5) {
                        playLayout.setAlpha(0.5f);
                        String extension = Utils.getFileExtension(outputPath);
                        // flac files open in an outside player through ACTION_VIEW with read
                        // permission. Below Android N a file URI is used. From N on, a
                        // FileProvider content URI is used, since the platform rejects file URIs
                        // passed to other apps there.
                        if (extension.equals("flac")) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            Uri uri = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(new File(outputPath)) : FileProvider.getUriForFile(ShowProgressActivity.this, "com.sigmacode.allinonevideoeditor.musicmeter.provider", new File(outputPath));
                            intent.setDataAndType(uri, "audio/*");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                        } else if (extension.equals("m4a")) {
                            openPlayNowActivity("video");
                        } else {
                            openPlayNowActivity("audio");
                        }
                    }
                }
            } catch (Exception e) {
                // Nothing was opened, so the button takes taps again.
                playLayout.setAlpha(1);
            }
        }
    }

}
