/*
 * Runs one ffmpeg job chosen by intent extras and shows its progress and result. At present the
 * only job is "video_to_audio", which trims a video into an audio file. onCreate loads the ffmpeg
 * binary, binds the views, reads the extras and builds a free output path, then runCommand hands
 * the argument array to ffmpeg with an FFmpegExecuteHandler. That handler turns ffmpeg's progress
 * lines into a percentage and an elapsed time. On success it clears the shared temp folders, fills
 * the result card and registers the file with MediaStore; on failure it kills ffmpeg and shows the
 * failure layout. outputPath, outputName, videoDuration and fromWhere are shared by the start
 * path, the handler and the play, share and back listeners.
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
import com.velnolin.allinonevideoeditor.musicmeter.command.VideoCommand;
import com.velnolin.allinonevideoeditor.musicmeter.utils.Utils;
import com.velnolin.allinonevideoeditor.musicmeter.widget.CircularSeekBar;
import com.velnolin.allinonevideoeditor.musicmeter.widget.MyTextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class ShowVideoProgressActivity extends AppCompatActivity {
    ProgressBar progressBar;
    ImageView backArrow;
    MyTextView titleText;
    CircularSeekBar seekBar;
    MyTextView progressCountText;
    MyTextView songNameText, artistNameText, songPathText, durationText, formatText,timeText;
    RelativeLayout playLayout,shareLayout,adContainer;
    LinearLayout progressLayout,failLayout,songLayout;
    String outputPath, outputName;
    String fileName,inputFilePath,fromWhere,convertExtension;
    /**
     * Holds milliseconds read from an int extra: onProgress divides parsed elapsed milliseconds by
     * it, and onSuccess divides it by 1000 for the displayed length.
     */
    float videoDuration;
    /**
     * minValue and maxValue go to VideoCommand.buildCutArgs as the trim bounds; videoWidth and
     * videoHeight are read only by scanVideo, for "resize_video".
     */
    int minValue,maxValue,videoHeight,videoWidth;
    Bundle extras;
    /**
     * Set by onFailure and onFinish, and read only by onBackPressed in its "reverse_video" branch.
     */
    boolean finished = false;
    FFmpeg ffmpeg;
    AdView adView;
    MyTextView warningText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake during the job; onBackPressed clears the flag only on the paths
        // where it lets the screen close.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_show_progress);
        if (AppApplication.isNetworkConnected(this)) {
            AppApplication.loadBannerInterstitialAd(this);
        }
        // loadFFmpeg must come before startConversion, because runCommand calls execute on the
        // ffmpeg field that loadFFmpeg assigns; bindViews must also run first, because the handler
        // callbacks update the views it looks up.
        loadFFmpeg();
        bindViews();

        extras = getIntent().getExtras();
        // With no extras, or with any other from_where value, no job starts, but the click
        // listeners below are still attached.
        if (extras != null ) {

            fromWhere = extras.getString("from_where");

            if (fromWhere.equals("video_to_audio")){
                titleText.setText(getResources().getString(R.string.video_to_audio));
                inputFilePath = extras.getString("input_file_path");
                fileName = extras.getString("file_name");
                // The int extra is widened to float, so a value of 83000 becomes 83000.0
                // milliseconds.
                videoDuration = extras.getInt("video_duration");
                minValue = extras.getInt("min_value");
                maxValue = extras.getInt("max_value");
                convertExtension = extras.getString("convert_extension_type");
                startConversion();
            }
        }
        setClickListeners();
    }



    @SuppressLint("WrongConstant")
    private void setupAds() {
        adContainer = findViewById(R.id.addlayout);
        if (AppApplication.isNetworkConnected(this)) {
            adView = AppApplication.createBannerAd(this);
            if (adView != null) {
                findViewById(R.id.add_linear).setVisibility(View.VISIBLE);
                adContainer.addView(adView);
            }
        }
    }

    @Override
    public void onResume() {
        // Undoes the 0.5 alpha that PlayClickListener uses as its busy mark, so after returning
        // from a player the play button takes taps again.
        playLayout.setAlpha(1.0f);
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
     * Passes outputPath as "play_path", so it must already be set; PlayClickListener returns early
     * while it is null.
     */
    private void openPlayNow(String from_where){
        Intent playIntent = new Intent(ShowVideoProgressActivity.this, PlayNowActivity.class);
        playIntent.putExtra("from_where", from_where);
        playIntent.putExtra("play_path", outputPath);
        startActivity(playIntent);
    }

    private void setClickListeners() {
        playLayout.setOnClickListener(new PlayClickListener(this));
        backArrow.setOnClickListener(new BackClickListener(this));
        shareLayout.setOnClickListener(new ShareClickListener(this));
    }

    @SuppressLint("WrongConstant")
    private void showFailure() {
        cleanupTempFiles(true);
        ffmpeg.killRunningProcesses();
        progressLayout.setVisibility(View.GONE);
        songLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        warningText.setVisibility(View.GONE);
        failLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Deletes only the direct children through Utils.deleteFile and keeps the directory itself,
     * unlike deleteRecursive.
     */
    private void deleteDirectoryContents(File directory) {
        if (directory.isDirectory()) {
            for (String child : directory.list()) {
                File file = new File(directory, child);
                Utils.deleteFile(ShowVideoProgressActivity.this,file.getAbsolutePath());
            }
        }
    }

    /**
     * Picks a file name that doesn't exist yet in the video-to-audio folder: with fileName "clip"
     * and extension "mp3" it tries clip.mp3, then clip1.mp3, clip2.mp3 and so on. outputName keeps
     * the chosen name without its suffix, for the MediaStore title and the result card.
     */
    private void startConversion(){
        File outputDir = new File(AppApplication.videoToAudioDir);
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }
        String outputSuffix = "." + convertExtension;
        outputName = this.fileName;
        File outputFile = new File(outputDir, outputName + outputSuffix);
        int counter = 0;
        // append a number until the output name is free
        while (outputFile.exists()){
            ++counter;
            outputFile = new File(outputDir, fileName + counter + outputSuffix);
            outputName = fileName + counter;
        }
        outputPath = outputFile.getAbsolutePath();
        // The job starts right away, and its outcome arrives through FFmpegExecuteHandler.
        runCommand(VideoCommand.buildCutArgs(inputFilePath, outputPath,minValue,maxValue));
    }

    @Override
    public void onBackPressed() {

        // In "reverse_video" the screen may close only after the job finished; until then, back
        // asks for confirmation and passes no file to delete.
        if (fromWhere.equals("reverse_video")){
            if (finished){
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                super.onBackPressed();
            }else {
                showCancelDialog(getResources().getString(R.string.cancel_process_alert),null);
            }
        }else {
            // For the other flows, back asks for confirmation while a command runs and hands over
            // the partial output so Yes can delete it; when idle it closes at once.
            if (ffmpeg.isFFmpegCommandRunning()){
                showCancelDialog(getResources().getString(R.string.cancel_process_alert), new File(outputPath));
            }else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                super.onBackPressed();
            }
        }
    }

    /**
     * Yes stops ffmpeg, deletes the given partial output and the temp folders and closes the
     * screen. No and the close icon only dismiss, and tapping outside does nothing.
     */
    @SuppressLint("WrongConstant")
    public void showCancelDialog(String message, final File cancelFile) {
        final Dialog dialog = new Dialog(this, R.style.NewDialog);
        dialog.setContentView(R.layout.permission_alert);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        MyTextView messageText = (MyTextView)dialog.findViewById(R.id.message_text);
        MyTextView okText = (MyTextView)dialog.findViewById(R.id.ok_text);
        MyTextView cancelText = (MyTextView)dialog.findViewById(R.id.cancel_text);
        ImageView cancelImage = (ImageView)dialog.findViewById(R.id.cancel_image);
        cancelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        okText.setText(getResources().getString(R.string.yes));
        cancelText.setText(getResources().getString(R.string.no));
        cancelText.setVisibility(View.VISIBLE);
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
                // ffmpeg is stopped before the partial file is deleted, so the process is no
                // longer writing the file that is removed.
                ffmpeg.killRunningProcesses();
                if (cancelFile != null && cancelFile.exists()) cancelFile.delete();
                cleanupTempFiles(true);
                finish();
            }
        });
        dialog.show();
    }

    /**
     * When a command is already running, the exception is swallowed, so this request is dropped
     * and none of its handler callbacks fire.
     */
    private void runCommand(String[] cmd) {
        try {
            ffmpeg.execute(cmd, new FFmpegExecuteHandler());
        }
        catch (FFmpegCommandAlreadyRunningException e) {

        }
    }

    /**
     * Success and failure clear the same folders: the resize-image folder is emptied but kept,
     * while the join and reverse folders are removed with everything in them.
     */
    private void cleanupTempFiles(boolean isFailed) {
        File resizeImageDir = new File(AppApplication.slideShowResizeImageDir);
        if (resizeImageDir.exists()) {
            deleteDirectoryContents(resizeImageDir);
        }

        File joinVideoTempDir = new File(AppApplication.joinVideoTempDir);
        if (joinVideoTempDir.exists()) {
            deleteRecursive(joinVideoTempDir);
        }

        File reverseSplit = new File(AppApplication.reverseVideoSplitDir);
        if (reverseSplit.exists()) {
            deleteRecursive(reverseSplit);
        }

        File reverseReverse = new File(AppApplication.reverseVideoPartsReverseDir);
        if (reverseReverse.exists()) {
            deleteRecursive(reverseReverse);
        }

        File reverseJoin = new File(AppApplication.reverseVideoPartsJoinDir);
        if (reverseJoin.exists()) {
            deleteRecursive(reverseJoin);
        }
    }

    /**
     * Inserts a MediaStore video row and then asks the media scanner to read the file. DATE_ADDED
     * is in seconds, so 5000 ms is stored as 5.
     */
    private void scanVideo(String filePath, float duration) {
        ContentValues values = new ContentValues();
        long currentTimeMillis = System.currentTimeMillis();
        values.put(MediaStore.MediaColumns.TITLE, outputName);
        values.put(MediaStore.MediaColumns.DATE_ADDED, (int) (currentTimeMillis / 1000));
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        values.put(MediaStore.MediaColumns.DATA, filePath);
        values.put(MediaStore.Video.Media.DURATION,duration);
        // For "resize_video" the WIDTH column gets a "widthxheight" string built from the two size
        // fields.
        if (fromWhere.equals("resize_video")){
            values.put(MediaStore.Video.Media.WIDTH,videoWidth+"x"+videoHeight);
        }
        getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        // The media scanner takes file URIs only, so the broadcast carries the file's.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filePath))));
    }

    /**
     * Deletes depth first and stops at the first child that can't be deleted, returning false and
     * leaving the rest. When list() returns null, no children are visited and only the delete of
     * the entry itself is tried.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            if (children != null) {
                for (String child : children) {
                    if (!deleteRecursive(new File(fileOrDirectory, child))){
                        return false;
                    }
                }
            }
        }
        return fileOrDirectory.delete();
    }

    /**
     * Like scanVideo, but the MIME type comes from the file extension through MimeTypeMap, the row
     * is marked as music, and the app name is stored as artist and album.
     */
    protected void scanAudio(String filePath, float duration) {
        ContentValues values = new ContentValues();
        long currentTimeMillis = System.currentTimeMillis();
        values.put(MediaStore.MediaColumns.TITLE, outputName);
        values.put(MediaStore.MediaColumns.DATE_ADDED, (int) (currentTimeMillis / 1000));
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(Utils.getFileExtension(filePath)));
        values.put(MediaStore.MediaColumns.DATA, filePath);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);
        values.put(MediaStore.Audio.AudioColumns.ARTIST, getResources().getString(R.string.app_name));
        values.put(MediaStore.Audio.AudioColumns.ALBUM, getResources().getString(R.string.app_name));
        values.put(MediaStore.Audio.Media.DURATION,duration);
        getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filePath))));
    }

    /**
     * Reuses the FFmpeg instance across calls. An unsupported device shows a toast here, a failed
     * load shows it from FFmpegLoadHandler, and any other exception is ignored.
     */
    private void loadFFmpeg() {
        try {
            if (ffmpeg == null) {
                ffmpeg = FFmpeg.getInstance(this);
            }
            ffmpeg.loadBinary(new FFmpegLoadHandler(this));
        }
        catch (FFmpegNotSupportedException e) {
            showNotSupported();
        }
        catch (Exception ignored) {

        }
    }

    private void showNotSupported() {
        AppApplication.showCustomToast(ShowVideoProgressActivity.this,getResources().getString(R.string.not_support_error));
    }

    /**
     * Ends with setupAds, because that method looks up the ad container in the layout that
     * setContentView has just inflated.
     */
    private void bindViews(){
        backArrow = (ImageView)findViewById(R.id.back_arrow);
        titleText = (MyTextView)findViewById(R.id.title);
        progressLayout = (LinearLayout)findViewById(R.id.progress_layout);
        songLayout = (LinearLayout)findViewById(R.id.song_layout);
        seekBar = (CircularSeekBar)findViewById(R.id.seekbarMixing);
        songNameText = (MyTextView)findViewById(R.id.song_name);
        artistNameText = (MyTextView)findViewById(R.id.artist_name);
        songPathText = (MyTextView)findViewById(R.id.song_path);
        durationText = (MyTextView)findViewById(R.id.duration_text);
        formatText = (MyTextView)findViewById(R.id.formate_text);
        shareLayout = (RelativeLayout)findViewById(R.id.share_layout);
        playLayout = (RelativeLayout)findViewById(R.id.play_layout);
        progressCountText = (MyTextView)findViewById(R.id.ProgressCountTextView);
        timeText = (MyTextView)findViewById(R.id.time_text);
        progressBar = (ProgressBar)findViewById(R.id.progressbar);
        warningText = (MyTextView)findViewById(R.id.warningtext);
        failLayout = (LinearLayout)findViewById(R.id.fail_layout);
        setupAds();
    }

    /**
     * Only a failed load is reported, through the same toast as an unsupported device; a
     * successful load needs no action.
     */
    class FFmpegLoadHandler extends LoadBinaryResponseHandler {
        ShowVideoProgressActivity activity;

        FFmpegLoadHandler(ShowVideoProgressActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onFailure() {
            activity.showNotSupported();
        }

        @Override
        public void onSuccess() {

        }
    }

    /**
     * Receives the callbacks of the single ffmpeg command that runCommand starts, and updates the
     * views and shared fields of the outer activity.
     */
    class FFmpegExecuteHandler extends ExecuteBinaryResponseHandler {
        @Override
        public void onFailure(String message) {
            // Marks the job done before showFailure, so a later back press in "reverse_video"
            // closes the screen instead of asking.
            finished = true;
            showFailure();
        }

        @SuppressLint("WrongConstant")
        @Override
        public void onSuccess(String message) {
            // The temp folders are cleared before the result card is filled and the file is
            // registered.
            cleanupTempFiles(false);
            songNameText.setText(outputName);
            songPathText.setText(outputPath);
            // Converts milliseconds to whole seconds for display: 83000 gives 83.
            durationText.setText(Utils.formatSeconds(ShowVideoProgressActivity.this,(long)videoDuration/1000));
            formatText.setText(Utils.getFileExtension(outputPath));
            artistNameText.setText(getResources().getString(R.string.app_name));
            // Registers the output as audio for "video_to_audio" and as video for every other
            // flow.
            if (fromWhere.equals("video_to_audio")){
                scanAudio(outputPath,videoDuration);
            }else {
                scanVideo(outputPath,videoDuration);
            }
            progressLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            warningText.setVisibility(View.GONE);
            songLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgress(String message) {
            // elapsed time sits between "time=" and " bitrate" in ffmpeg's progress line
            int timeIndex = message.indexOf("time=");
            int timeEndIndex = message.indexOf(" bitrate");
            if (timeIndex != -1 && timeEndIndex != -1) {
                // Skips the five characters of "time=" so the substring starts at the clock value.
                timeIndex += 5;
                // For a line containing "time=00:01:23.00 bitrate=128k", this yields
                // "00:01:23.00". Parsed with a fixed epoch date in UTC, that becomes 83000 ms.
                String timeString = message.substring(timeIndex, timeEndIndex);
                if (!timeString.isEmpty()) {
                    try {
                        SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                        inputFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                        float videoTime = inputFormatter.parse("1970-01-01 " + timeString).getTime();
                        // Integer percentage of the full length: 83000 ms of a 166000 ms video
                        // gives 83000 * 100 / 166000 = 50.
                        int percent =  (int)videoTime * 100 / (int)videoDuration;
                        // Readings above 100 are skipped, so the seek bar and the text never go
                        // past full.
                        if (percent <= 100){
                            seekBar.setProgress(percent);
                            progressCountText.setText(percent+"%");
                            // Whole seconds: 83 gives 0 hours, 1 minute and 23 seconds.
                            int seconds = ((int) videoTime / 1000);
                            long hours = seconds / 3600;
                            seconds = seconds % 3600;
                            long minutes = seconds / 60;
                            seconds = seconds % 60;
                            String format = getResources().getString(R.string.durationformatprogress);
                            // Shows the elapsed hours, minutes and seconds through the
                            // durationformatprogress string, then "/" and the total length
                            // formatted by Utils.formatMillis.
                            timeText.setText(String.format(format,hours,minutes,seconds)+"/"+ Utils.formatMillis((int)videoDuration));
                        }

                    }
                    catch (Exception e) {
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
            // Runs after either outcome and sets the flag that onBackPressed checks in
            // "reverse_video".
            finished = true;
        }
    }

    /**
     * Opens the finished file and sets the button's alpha to 0.5 as a busy mark that blocks
     * repeated taps until onResume restores it.
     */
    class PlayClickListener implements View.OnClickListener {
        ShowVideoProgressActivity activity;
        PlayClickListener(ShowVideoProgressActivity activity){
            this.activity = activity;
        }
        @Override
        public void onClick(View view) {
            try {
                if (outputPath == null) {
                    return;
                }
                if (playLayout.getAlpha() == 0.5){
                    return;
                }
                playLayout.setAlpha(0.5f);
                String extension = Utils.getFileExtension(outputPath);
                if (fromWhere.equals("video_to_audio")){
                    // FLAC files go to an outside viewer chosen by the system; other audio
                    // extensions open in PlayNowActivity.
                    if (extension.equals("flac")){
                        Intent showMediaIntent = new Intent();
                        showMediaIntent.setAction(Intent.ACTION_VIEW);
                        Uri fileUri;
                        // From Android N on, a file URI can't be handed to another app, so a
                        // FileProvider content URI is used, and the read grant lets the viewer
                        // open it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            fileUri = FileProvider.getUriForFile(activity, "com.sigmacode.allinonevideoeditor.musicmeter.provider", new File(outputPath));
                        } else {
                            fileUri = Uri.fromFile(new File(outputPath));
                        }
                        showMediaIntent.setDataAndType(fileUri, "audio/*");
                        showMediaIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(showMediaIntent);
                    }else {
                        openPlayNow("audio");
                    }
                }
            } catch (Exception ignored) {
                // Nothing was opened, so the button takes taps again.
                playLayout.setAlpha(1);
            }
        }
    }

    /**
     * Goes through onBackPressed, so the confirmation rules for a running job apply to the
     * on-screen arrow too.
     */
    class BackClickListener implements View.OnClickListener {
        ShowVideoProgressActivity activity;
        BackClickListener(ShowVideoProgressActivity activity){
            this.activity = activity;
        }
        @Override
        public void onClick(View view) {
            activity.onBackPressed();
        }
    }

    /**
     * Shares "create_gif" output through Utils.shareGif and every other output through
     * Utils.shareMedia. It does nothing until outputPath is set, and exceptions are ignored.
     */
    class ShareClickListener implements View.OnClickListener {
        ShowVideoProgressActivity activity;
        ShareClickListener(ShowVideoProgressActivity activity){
            this.activity = activity;
        }
        @Override
        public void onClick(View view) {
            try {
                if (outputPath == null) {
                    return;
                }
                if (fromWhere.equals("create_gif")){
                    Utils.shareGif(activity,outputPath);
                }else {
                    Utils.shareMedia(activity,outputPath);
                }
            } catch (Exception ignored) {

            }
        }
    }

}
