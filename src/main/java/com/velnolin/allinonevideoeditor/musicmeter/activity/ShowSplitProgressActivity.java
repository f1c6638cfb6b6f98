/*
 * Splits one audio file into two parts with the FFmpeg binary wrapper, then shows both output
 * files with play and share actions. onCreate loads the binary, binds the views and reads the
 * intent extras; for the "split_audio" source it picks free output names and starts the command.
 * ExecuteCallback then either fills the two result rows, registers both files with the MediaStore
 * and reveals the song layout, or shows a failure dialog that deletes partial outputs. The fields
 * set in onCreate and startSplit (fromWhere, extension, outputPath1/2, duration1/2) are read later
 * by the callbacks and click listeners. While a command runs, back opens a dialog that can kill it
 * and remove both outputs.
 */
package com.velnolin.allinonevideoeditor.musicmeter.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.android.gms.ads.AdView;
import com.velnolin.allinonevideoeditor.R;
import com.velnolin.allinonevideoeditor.musicmeter.application.AppApplication;
import com.velnolin.allinonevideoeditor.musicmeter.utils.Command;
import com.velnolin.allinonevideoeditor.musicmeter.utils.Utils;
import com.velnolin.allinonevideoeditor.musicmeter.widget.CircularSeekBar;
import com.velnolin.allinonevideoeditor.musicmeter.widget.MyTextView;

import java.io.File;

public class ShowSplitProgressActivity extends AppCompatActivity {

    /**
     * inputPath is the source file and fileName1/2 are the base names from the extras.
     * outputName1/2 are those base names plus any numeric suffix that startSplit adds to avoid
     * existing files.
     */
    String inputPath,fileName1,fileName2,outputName1,outputName2;
    String outputPath1,outputPath2;
    /**
     * extension comes from inputPath, so both outputs keep the input's extension. It also picks
     * the player route in the play handlers.
     */
    String fromWhere,songName,extension;

    ImageView backArrow;
    MyTextView titleText;
    LinearLayout progressLayout;
    LinearLayout songLayout;
    CircularSeekBar seekBar;
    MyTextView songNameText, artistNameText, songPathText,durationText,formatText;
    RelativeLayout shareLayout,playLayout;
    MyTextView songNameText2, artistNameText2, songPathText2,durationText2,formatText2,warningText;
    RelativeLayout shareLayout2,playLayout2;
    ProgressBar progressBar;
    MyTextView progressCountText,timeText;

    Bundle extras;

    FFmpeg ffmpeg;
    /**
     * duration1 and duration2 are divided by 1000 before formatting in onSuccess, so they are
     * handled as milliseconds.
     */
    int splitDuration,totalDuration,duration1,duration2;

    RelativeLayout addLayout;
    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_split_progress);

        if (AppApplication.isNetworkConnected(ShowSplitProgressActivity.this))
            AppApplication.loadBannerInterstitialAd(ShowSplitProgressActivity.this);

        // This sets the ffmpeg field, which runFFmpegCommand and onBackPressed call methods on.
        loadFFmpegBinary();

        // Views are bound before the extras are read, because onCreate sets titleText and the
        // split's callbacks write into these views.
        initViews();

        extras = getIntent().getExtras();

        // With no extras, no split starts and fromWhere stays null, but the listeners below are
        // still attached.
        if (extras != null) {

            fromWhere = extras.getString("from_where");

            // This requires "from_where" in the extras, since equals is called on it directly. No
            // other value starts a split here.
            if (fromWhere.equals("split_audio") ){

                titleText.setText(getResources().getString(R.string.split_audio));

                inputPath = extras.getString("input_file");
                extension = Utils.getFileExtension(inputPath);

                splitDuration = extras.getInt("split_duration");
                songName = extras.getString("song_name");

                fileName1 = extras.getString("file_name1");
                fileName2 = extras.getString("file_name2");

                totalDuration = extras.getInt("total_song_duration");

                // Example: total_song_duration 180000 and split_duration 60000 give duration1 =
                // 60000 and duration2 = 120000. These are later shown as 60 and 120 seconds.
                duration1 = splitDuration;
                duration2 = (totalDuration-splitDuration);
                // startSplit runs last because it needs inputPath, extension, splitDuration and
                // both file names set above.
                startSplit();
            }
        }
        setClickListeners();
    }

    /**
     * Reuses the permission_alert layout as a one-button error dialog. Only the OK text deletes
     * the partial outputs. The close image just dismisses and leaves any files in place.
     */
    private void showFailureDialog()
    {
        final Dialog dialog = new Dialog(this, R.style.NewDialog);
        dialog.setContentView(R.layout.permission_alert);
        dialog.setCanceledOnTouchOutside(false);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        MyTextView messageText = (MyTextView) dialog.findViewById(R.id.message_text);
        MyTextView okText = (MyTextView) dialog.findViewById(R.id.ok_text);
        ImageView cancelImage = (ImageView) dialog.findViewById(R.id.cancel_image);
        // The layout may not contain a cancel image, so the listener is only attached when it is
        // found.
        if (cancelImage != null) {
            cancelImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        messageText.setText(getResources().getString(R.string.fail_message));

        okText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The paths are null if startSplit never ran, so there is nothing to delete then.
                if (outputPath1 != null) {
                    File temp = new File(outputPath1);
                    if (temp.exists()) {
                        temp.delete();
                    }
                }
                if (outputPath2 != null) {
                    File temp = new File(outputPath2);
                    if (temp.exists()) {
                        temp.delete();
                    }
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Chooses two output files in AppApplication.splitAudioDir that do not exist yet, stores their
     * names and paths in the fields, and hands the split command to runFFmpegCommand.
     */
    private void startSplit()
    {
        String audioFileName1 = fileName1;
        String audioFileName2 = fileName2;
        String audioFileExtension = "." + extension;

        File outDir = new File(AppApplication.splitAudioDir);
        if (!outDir.exists()) {
            // mkdirs creates any missing parent folders too. Its result is not checked.
            outDir.mkdirs();
        }

        File outFile1 = new File(outDir, audioFileName1 + audioFileExtension);
        File outFile2 = new File(outDir, audioFileName2 + audioFileExtension);
        
        // One counter serves both loops. Example with names "a" and "b" and extension mp3: if
        // a.mp3 and a1.mp3 exist, output one becomes a2.mp3 with n = 2. If b.mp3 also exists, n
        // moves on to 3, so output two becomes b3.mp3.
        int n = 0;
        outputName1 = audioFileName1;
        outputName2 = audioFileName2;


        while (outFile1.exists()) {
            n++;
            outFile1 = new File(outDir, audioFileName1 + n + audioFileExtension);
            outputName1 = audioFileName1 + n;
        }
        
        while (outFile2.exists()) {
            n++;
            outFile2 = new File(outDir, audioFileName2 + n + audioFileExtension);
            outputName2 = audioFileName2 + n;
        }

        // The paths are kept in fields so the failure dialog, cancel dialog, play handlers and
        // share handlers can reach the same files.
        outputPath1 = outFile1.getAbsolutePath();
        outputPath2 = outFile2.getAbsolutePath();

        // Both absolute output paths and splitDuration go to Command.buildSplitCommand, which
        // builds the argument array for the binary.
        String[] command = Command.buildSplitCommand(inputPath,splitDuration, outFile1.getAbsolutePath(),outFile2.getAbsolutePath());
        runFFmpegCommand(command);
    }

    @SuppressLint("WrongConstant")
    private void runFFmpegCommand(String[] command) {
        try {
            ffmpeg.execute(command, new ExecuteCallback());
        } catch (FFmpegCommandAlreadyRunningException e) {
            progressBar.setVisibility(View.GONE);
            warningText.setVisibility(View.GONE);
        }
    }

    /**
     * Inserts a video row whose DATE_ADDED is in seconds since the epoch and whose MIME type is
     * always video/mp4. It then asks the media scanner to index the file. Only onSuccess calls
     * this, when fromWhere is "split_video".
     */
    private void addVideoToMediaStore(String filename, String filepath,float duration) {
        ContentValues videoValues = new ContentValues();
        long dateTaken = System.currentTimeMillis();
        videoValues.put(MediaStore.Video.Media.TITLE, filename);
        videoValues.put(MediaStore.Video.Media.DATE_ADDED, (int) (dateTaken / 1000));
        videoValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        videoValues.put(MediaStore.Video.Media.DATA, filepath);
        videoValues.put(MediaStore.Video.Media.DURATION, duration);
        getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoValues);
        // The media scanner takes file URIs only.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filepath))));
    }

    /**
     * Inserts an audio row marked as music, with the MIME type looked up from the file's
     * extension. Artist and album are set to the app name, and DATE_ADDED is in seconds. It then
     * asks the media scanner to index the file.
     */
    protected void addAudioToMediaStore(String filename, String filepath,float duration) {
        ContentValues values = new ContentValues();
        long dateTaken = System.currentTimeMillis();
        values.put(MediaStore.Audio.Media.TITLE, filename);
        values.put(MediaStore.Audio.Media.DATE_ADDED, (int) (dateTaken / 1000));
        // MimeTypeMap returns null for an extension it does not know, and that null is stored as
        // the MIME type.
        values.put(MediaStore.Audio.Media.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(Utils.getFileExtension(filepath)));
        values.put(MediaStore.Audio.Media.DATA, filepath);
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);
        values.put(MediaStore.Audio.Media.ARTIST, getResources().getString(R.string.app_name));
        values.put(MediaStore.Audio.Media.ALBUM, getResources().getString(R.string.app_name));
        values.put(MediaStore.Audio.Media.DURATION, duration);
        getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // The media scanner takes file URIs only.
        this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filepath))));
    }

    /**
     * Reuses an existing FFmpeg instance and starts loading the binary with LoadCallback. An
     * unsupported device shows the not-supported toast, and any other exception is ignored.
     */
    private void loadFFmpegBinary() {
        try {
            if (ffmpeg == null) {
                ffmpeg = FFmpeg.getInstance(this);
            }
            ffmpeg.loadBinary(new LoadCallback(this));
        } catch (FFmpegNotSupportedException e) {
            showNotSupportedError();
        } catch (Exception e) {
        }
    }

    private void showNotSupportedError() {
        AppApplication.showCustomToast(this, getResources().getString(R.string.not_support_error));
    }

    /**
     * Binds every view the callbacks and listeners use, then sets up the banner. Both result rows
     * are bound here even though they are filled only after a successful split.
     */
    private void initViews() {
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

        songNameText2 = (MyTextView) findViewById(R.id.song_name_2);
        artistNameText2 = (MyTextView) findViewById(R.id.artist_name_2);
        songPathText2 = (MyTextView) findViewById(R.id.song_path_2);

        durationText2 = (MyTextView) findViewById(R.id.duration_text_2);
        formatText2 = (MyTextView) findViewById(R.id.formate_text_2);
        
        warningText = (MyTextView) findViewById(R.id.SongWarninngMixingextra);

        shareLayout2 = (RelativeLayout) findViewById(R.id.share_layout_2);
        playLayout2 = (RelativeLayout) findViewById(R.id.play_layout_2);

        progressBar = (ProgressBar) findViewById(R.id.progressbar);

        progressCountText = (MyTextView) findViewById(R.id.ProgressCountTextView);
        
        timeText = (MyTextView) findViewById(R.id.time_text);

        initAds();
    }

    /**
     * The banner is added only with a network connection and a non-null ad. Otherwise adView stays
     * null, and the lifecycle methods check for that.
     */
    @SuppressLint("WrongConstant")
    private void initAds() {
        addLayout = (RelativeLayout) findViewById(R.id.addlayout);
        if (AppApplication.isNetworkConnected(ShowSplitProgressActivity.this)) {

            adView = AppApplication.createBannerAd(ShowSplitProgressActivity.this);

            if (adView != null) {

                findViewById(R.id.add_linear).setVisibility(View.VISIBLE);
                addLayout.addView(adView);
            }
        }
    }

    @Override
    public void onResume() {
        // The play handlers use alpha 0.5 as a lock against repeated taps. Resetting it here lets
        // the buttons work again after returning from the player.
        playLayout.setAlpha(1f);
        playLayout2.setAlpha(1f);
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
     * Load result handler. A failure shows the same not-supported toast as the
     * FFmpegNotSupportedException path, and success does nothing.
     */
    class LoadCallback extends LoadBinaryResponseHandler {

        final ShowSplitProgressActivity activity;

        LoadCallback(ShowSplitProgressActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSuccess() {
        }

        @Override
        public void onFailure() {
            activity.showNotSupportedError();
        }
    }

    /**
     * Handles the split command's outcome. onSuccess and onFailure update the UI, and the other
     * callbacks do nothing.
     */
    class ExecuteCallback extends ExecuteBinaryResponseHandler {

        @Override
        public void onStart() {
        }

        @SuppressLint("WrongConstant")
        @Override
        public void onSuccess(String message) {

            songNameText.setText(outputName1);
            songPathText.setText(outputPath1);
            // Milliseconds become whole seconds before formatting, so 60500 is shown as 60.
            durationText.setText(Utils.formatDuration(ShowSplitProgressActivity.this, (duration1 / 1000L)));
            formatText.setText(Utils.getFileExtension(outputPath1));
            artistNameText.setText(getResources().getString(R.string.app_name));

            songNameText2.setText(outputName2);
            songPathText2.setText(outputPath2);
            durationText2.setText(Utils.formatDuration(ShowSplitProgressActivity.this, (duration2 / 1000L)));
            formatText2.setText(Utils.getFileExtension(outputPath2));
            artistNameText2.setText(getResources().getString(R.string.app_name));

            // Only "split_video" goes to the video MediaStore; every other fromWhere value is
            // registered as audio. Each file's duration goes in as its millisecond count.
            if (fromWhere.equals("split_video")) {
                addVideoToMediaStore(outputName1, outputPath1, duration1);
                addVideoToMediaStore(outputName2, outputPath2, duration2);
            }
            else {
                addAudioToMediaStore(outputName1, outputPath1, duration1);
                addAudioToMediaStore(outputName2, outputPath2, duration2);
            }

            // The results row appears only after both files are registered.
            progressBar.setVisibility(View.GONE);
            warningText.setVisibility(View.GONE);
            songLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgress(String message) {
        }

        @SuppressLint("WrongConstant")
        @Override
        public void onFailure(String message) {

        	// The progress views are hidden before the dialog opens, so the dialog's OK can then
        	// delete whatever partial outputs exist.
        	progressBar.setVisibility(View.GONE);
            warningText.setVisibility(View.GONE);
        	
        	showFailureDialog();
        }

        @Override
        public void onFinish() {

        }
    }

    /**
     * Sends the arrow through onBackPressed, so a running command gets the same confirmation as
     * the system back button.
     */
    class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    }

    /**
     * Shares the first output. For audio it passes a URI from Utils.getFileUri to
     * Utils.shareAudio; otherwise it passes the raw path to Utils.shareFile. Any exception is
     * ignored, so a failed share leaves no message.
     */
    class ShareClickListener implements View.OnClickListener {

        final ShowSplitProgressActivity activity;

        ShareClickListener(ShowSplitProgressActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            try {
                if (activity.outputPath1 != null) {
                    if (activity.fromWhere.equals("split_audio")) {
                        Utils.shareAudio(activity, Utils.getFileUri(activity, activity.outputPath1));
                    } else {
                        Utils.shareFile(activity, activity.outputPath1);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While a command runs, back goes through the confirmation dialog, whose yes button stops
        // it, deletes both outputs and finishes. Otherwise normal back handling runs.
        if (ffmpeg.isFFmpegCommandRunning()) {
            // The File objects are built from the current output paths so the dialog's yes button
            // can delete exactly these two files.
            showCancelDialog(getResources().getString(R.string.cancel_process_alert),new File(outputPath1),new File(outputPath2));
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Attaches the back, share and play handlers for both result rows. The two play handlers
     * follow the same routing and differ only in which output path and layout they use.
     */
    private void setClickListeners() {

        backArrow.setOnClickListener(new BackClickListener());

        shareLayout.setOnClickListener(new ShareClickListener(ShowSplitProgressActivity.this));

        playLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    if (outputPath1 != null) {
                        // The alpha is set to 0.5 before launching, so a second tap does nothing
                        // until onResume or the catch block restores it to 1.
                        if (playLayout.getAlpha() != 0.5f) {
                            playLayout.setAlpha(0.5f);

                            if (fromWhere.equals("split_audio")) {
                                if (extension.equals("flac")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(new File(outputPath1)) : FileProvider.getUriForFile(
                                            ShowSplitProgressActivity.this,
                                            "com.sigmacode.allinonevideoeditor.musicmeter" + ".provider",
                                            new File(outputPath1)), "audio/*");
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(intent);
                                } else if (extension.equals("m4a")) {
                                    openPlayNowActivity("video" ,outputPath1);
                                }
                                else {
                                    openPlayNowActivity("audio" ,outputPath1);
                                }
                            } else {
                                if (extension.equals("flv") || extension.equals("avi")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(new File(outputPath1)) : FileProvider.getUriForFile(
                                            ShowSplitProgressActivity.this,
                                            "com.sigmacode.allinonevideoeditor.musicmeter" + ".provider",
                                            new File(outputPath1)), "video/*");
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(intent);
                                }
                                else {
                                    openPlayNowActivity("video",outputPath1);
                                }
                            }

                        }
                    }
                } catch (Exception e) {
                    // Nothing was opened, so the button takes taps again.
                    playLayout.setAlpha(1f);
                }
            }
        });

        // Shares the second output with the same audio and other split as ShareClickListener,
        // ignoring any exception.
        shareLayout2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    if (outputPath2 != null) {
                        if (fromWhere.equals("split_audio")) {
                            Utils.shareAudio(ShowSplitProgressActivity.this, Utils.getFileUri(ShowSplitProgressActivity.this, outputPath2));
                        } else {
                            Utils.shareFile(ShowSplitProgressActivity.this, outputPath2);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });

        // Same routing as the first play button, applied to outputPath2 and playLayout2.
        playLayout2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    if (outputPath2 != null) {
                        if (playLayout2.getAlpha() != 0.5f) {
                            playLayout2.setAlpha(0.5f);

                            if (fromWhere.equals("split_audio")) {
                                if (extension.equals("flac")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(new File(outputPath2)) : FileProvider.getUriForFile(
                                            ShowSplitProgressActivity.this,
                                            "com.sigmacode.allinonevideoeditor.musicmeter" + ".provider",
                                            new File(outputPath2)), "audio/*");
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(intent);
                                }
                                else if (extension.equals("m4a")) {
                                    openPlayNowActivity("video" ,outputPath2);
                                }
                                else {
                                    openPlayNowActivity("audio" ,outputPath2);
                                }
                            } else {
                                if (extension.equals("flv") || extension.equals("avi")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(new File(outputPath2)) : FileProvider.getUriForFile(
                                            ShowSplitProgressActivity.this,
                                            "com.sigmacode.allinonevideoeditor.musicmeter" + ".provider",
                                            new File(outputPath2)), "video/*");
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(intent);
                                }
                                else {
                                    openPlayNowActivity("video",outputPath2);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Nothing was opened, so this button takes taps again.
                    playLayout2.setAlpha(1f);
                }
            }
        });
    }

    /**
     * Starts PlayNowActivity with the player type in "from_where" and the file path in
     * "play_path".
     */
    private void openPlayNowActivity(String type,String path)
    {
        Intent playIntent = new Intent(ShowSplitProgressActivity.this,PlayNowActivity.class);
        playIntent.putExtra("from_where",type);
        playIntent.putExtra("play_path",path);
        startActivity(playIntent);
    }

    /**
     * Yes/No confirmation. No and the close image only dismiss the dialog and leave the command
     * running. Yes stops the command, deletes the given files and closes the activity.
     */
    @SuppressLint("WrongConstant")
    public void showCancelDialog(String message, final File outFile1, final File outFile2) {
        final Dialog dialog = new Dialog(this, R.style.NewDialog);
        dialog.setContentView(R.layout.permission_alert);
        dialog.setCanceledOnTouchOutside(false);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        MyTextView messageText = (MyTextView) dialog.findViewById(R.id.message_text);
        MyTextView okText = (MyTextView) dialog.findViewById(R.id.ok_text);
        MyTextView cancelText = (MyTextView) dialog.findViewById(R.id.cancel_text);
        okText.setText(getResources().getString(R.string.yes));
        cancelText.setText(getResources().getString(R.string.no));
        cancelText.setVisibility(View.VISIBLE);

        ImageView cancelImage = (ImageView) dialog.findViewById(R.id.cancel_image);
        if (cancelImage != null) {
            cancelImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        messageText.setText(message);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        okText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // The running command is stopped before its output files are deleted.
                ffmpeg.killRunningProcesses();

                // Each file is deleted only when it is non-null and exists, since a split that was
                // stopped early may not have created both.
                if (outFile1 != null && outFile1.exists()) {
                    outFile1.delete();
                }
                if (outFile2 != null && outFile2.exists()) {
                    outFile2.delete();
                }
                // The activity is closed even if a delete fails, because delete's result is
                // ignored.
                finish();
            }
        });
        dialog.show();
    }
}
